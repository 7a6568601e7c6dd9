package e1;

import kotlinx.coroutines.internal.LockFreeTaskQueue;

public final class d_2 extends LockFreeTaskQueue {
   public d_2() {
      // The only behaviour is passing false to the superclass constructor.
      super(false);
   }
}
