/*
 * Wraps a Runnable as a Task so the submission time and blocking flag travel with it; run
 * delegates straight to the wrapped block.
 */
package e1;

import kotlinx.coroutines.DebugStringsKt;

final class TaskImpl extends Task {
   public final Runnable block;

   public TaskImpl(Runnable runnable, long nanoTime, boolean isBlocking) {
      super(nanoTime, isBlocking);
      this.block = runnable;
   }

   @Override
   public void run() {
      // run ignores submissionTime and isBlocking, which only appear in toString.
      this.block.run();
   }

   @Override
   public String toString() {
      // E.g. a blocking task submitted at 500 prints as Task[Name@hex, 500, Blocking].
      return "Task[" + DebugStringsKt.getClassSimpleName(this.block) + '@' + DebugStringsKt.getHexAddress(this.block) + ", " + this.submissionTime + ", " + (this.isBlocking ? "Blocking" : "Non-blocking") + ']';
   }
}
