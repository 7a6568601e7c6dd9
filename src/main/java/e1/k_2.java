package e1;

import X0.H_2;

// Dispatcher named "Dispatchers.IO"; hands its tasks to the shared default scheduler.
final class k_2 extends H_2 {
   public static final k_2 g;

   private k_2() {
   }

   @Override
   public String toString() {
      return "Dispatchers.IO";
   }

   @Override
   public H_2 J(int parallelism, String name) {
      c1.l_2.a(parallelism);
      // The threshold here is j_2.d, not the j_2.c that Dispatchers.Default uses.
      return parallelism >= j_2.d ? c1.l_2.b(this, name) : super.J(parallelism, name);
   }

   @Override
   public void H(H0.g_2 context, Runnable block) {
      // Tasks go to Dispatchers.Default's scheduler with the second flag true, so both dispatchers
      // share one pool.
      c_2.m.M(block, true, false);
   }

   static {
      k_2 instance = new k_2();
      g = instance;
   }
}
