package d1;

import E0.m_2;
import E0.n_2;
import E0.s_2;

import H0.d_2;

import P0.p_2;

import c1.i_2;

public abstract class a_2 {
   // Reports the failure to the completion, then rethrows it to the caller.
   private static final void a(d_2 completion, Throwable cause) {
      try {
         m_2.a_2 companion = m_2.e;
         // The rethrow below is caught by the same catch block, so the cause leaves through
         // sneakyThrow unchanged.
         completion.resumeWith(m_2.a(n_2.a(cause)));
         throw cause;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Resumes the intercepted coroutine; a failure while starting goes to the completion.
   public static final void b(d_2 coroutine, d_2 completion) {
      try {
         d_2 intercepted = I0.b_2.c(coroutine);
         m_2.a_2 companion = m_2.e;
         i_2.b(intercepted, m_2.a(s_2.a));
      } catch (Throwable e) {
         a(completion, e);
      }
   }

   // Creates the coroutine from the block and value, then resumes it intercepted.
   public static final void c(p_2 block, Object value, d_2 completion) {
      try {
         // Creation sits inside the try, so a failure while building the coroutine also reaches
         // the completion.
         d_2 intercepted = I0.b_2.c(I0.b_2.a(block, value, completion));
         m_2.a_2 companion = m_2.e;
         i_2.b(intercepted, m_2.a(s_2.a));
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
