package d1;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CancellableKt {
   // Reports the failure to the completion, then rethrows it to the caller.
   private static final void dispatcherFailure(Continuation completion, Throwable cause) {
      try {
         // The rethrow below is caught by the same catch block, so the cause leaves through
         // sneakyThrow unchanged.
         completion.resumeWith(ResultKt.createFailure(cause));
         throw cause;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Resumes the intercepted coroutine; a failure while starting goes to the completion.
   public static final void startCoroutineCancellable(Continuation coroutine, Continuation completion) {
      try {
         Continuation intercepted = IntrinsicsKt.intercepted(coroutine);
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
      } catch (Throwable e) {
         dispatcherFailure(completion, e);
      }
   }

   // Creates the coroutine from the block and value, then resumes it intercepted.
   public static final void startCoroutineCancellable(Function2 block, Object value, Continuation completion) {
      try {
         // Creation sits inside the try, so a failure while building the coroutine also reaches
         // the completion.
         Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, value, completion));
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
      } catch (Throwable e) {
         dispatcherFailure(completion, e);
      }
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is erased at runtime, so the original throwable is thrown; the return type only
      // lets callers write throw.
      throw (T) thrown;
   }
}
