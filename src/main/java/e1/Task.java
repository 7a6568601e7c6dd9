/*
 * An abstract Runnable that holds a public submission time and blocking flag; the no-argument
 * constructor sets them to 0 and false.
 */
package e1;

public abstract class Task implements Runnable {
   public long submissionTime;
   public boolean isBlocking;

   public Task(long nanoTime, boolean isBlocking) {
      this.submissionTime = nanoTime;
      this.isBlocking = isBlocking;
   }

   public Task() {
      this(0L, false);
   }
}
