package e1;

import X0.j0_2;

public abstract class f_2 extends j0_2 {
   private final int h;
   private final int i;
   private final long j;
   private final String k;
   private a_2 l;

   public f_2(int corePoolSize, int maxPoolSize, long idleKeepAlive, String schedulerName) {
      this.h = corePoolSize;
      this.i = maxPoolSize;
      this.j = idleKeepAlive;
      this.k = schedulerName;
      // The scheduler is built once, here, from the four stored constructor values.
      this.l = this.L();
   }

   private final a_2 L() {
      return new a_2(this.h, this.i, this.j, this.k);
   }

   @Override
   public void H(H0.g_2 context, Runnable block) {
      // H always submits with both flags false; M lets callers set them.
      a_2.m(this.l, block, false, false, 6, null);
   }

   public final void M(Runnable block, boolean taskContext, boolean fair) {
      this.l.k(block, taskContext, fair);
   }
}
