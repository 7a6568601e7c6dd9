package d1;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class a_2 {
   // Reports the failure to the completion, then rethrows it to the caller.
   private static final void a(Continuation completion, Throwable cause) {
      try {
         Result.Companion companion = Result.Companion;
         // The rethrow below is caught by the same catch block, so the cause leaves through
         // sneakyThrow unchanged.
         completion.resumeWith(ResultKt.createFailure(cause));
         throw cause;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Resumes the intercepted coroutine; a failure while starting goes to the completion.
   public static final void b(Continuation coroutine, Continuation completion) {
      try {
         Continuation intercepted = IntrinsicsKt.intercepted(coroutine);
         Result.Companion companion = Result.Companion;
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
      } catch (Throwable e) {
         a(completion, e);
      }
   }

   // Creates the coroutine from the block and value, then resumes it intercepted.
   public static final void c(Function2 block, Object value, Continuation completion) {
      try {
         // Creation sits inside the try, so a failure while building the coroutine also reaches
         // the completion.
         Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, value, completion));
         Result.Companion companion = Result.Companion;
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
      } catch (Throwable e) {
         a(completion, e);
      }
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is erased at runtime, so the original throwable is thrown; the return type only
      // lets callers write throw.
      throw (T) thrown;
   }
}
