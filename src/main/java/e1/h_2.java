package e1;

public abstract class h_2 implements Runnable {
   public long e;
   public boolean f;

   public h_2(long nanoTime, boolean isBlocking) {
      this.e = nanoTime;
      this.f = isBlocking;
   }

   public h_2() {
      // The default task has time 0 and flag false.
      this(0L, false);
   }
}
