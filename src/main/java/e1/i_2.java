package e1;

import kotlinx.coroutines.DebugStringsKt;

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
      return "Task[" + DebugStringsKt.getClassSimpleName(this.g) + '@' + DebugStringsKt.getHexAddress(this.g) + ", " + this.e + ", " + (this.f ? "Blocking" : "Non-blocking") + ']';
   }
}
