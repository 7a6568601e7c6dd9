package e1;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.internal.LimitedDispatcherKt;
import kotlinx.coroutines.scheduling.TasksKt;

// Dispatcher named "Dispatchers.IO"; hands its tasks to the shared default scheduler.
final class UnlimitedIoScheduler extends CoroutineDispatcher {
   public static final UnlimitedIoScheduler INSTANCE = new UnlimitedIoScheduler();

   private UnlimitedIoScheduler() {
   }

   @Override
   public String toString() {
      return "Dispatchers.IO";
   }

   @Override
   public CoroutineDispatcher limitedParallelism(int parallelism, String name) {
      LimitedDispatcherKt.checkParallelism(parallelism);
      // The threshold here is MAX_POOL_SIZE, not the CORE_POOL_SIZE that Dispatchers.Default uses.
      return parallelism >= TasksKt.MAX_POOL_SIZE ? LimitedDispatcherKt.namedOrThis(this, name) : super.limitedParallelism(parallelism, name);
   }

   @Override
   public void dispatch(CoroutineContext context, Runnable block) {
      // Tasks go to Dispatchers.Default's scheduler with the second flag true, so both dispatchers
      // share one pool.
      DefaultScheduler.INSTANCE.dispatchWithContext(block, true, false);
   }
}
