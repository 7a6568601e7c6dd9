/*
 * Lock-free task queue subclass whose constructor only passes false to its superclass.
 */
package e1;

import kotlinx.coroutines.internal.LockFreeTaskQueue;

public final class GlobalQueue extends LockFreeTaskQueue {
   public GlobalQueue() {
      super(false);
   }
}
