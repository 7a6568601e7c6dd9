package e1;

import X0.O_2;

final class i_2 extends h_2 {
   public final Runnable g;

   public i_2(Runnable runnable, long nanoTime, boolean isBlocking) {
      super(nanoTime, isBlocking);
      this.g = runnable;
   }

   @Override
   public void run() {
      // run ignores e and f, which only appear in toString.
      this.g.run();
   }

   @Override
   public String toString() {
      return "Task[" + O_2.a(this.g) + '@' + O_2.b(this.g) + ", " + this.e + ", " + j_2.a(this.f) + ']';
   }
}
