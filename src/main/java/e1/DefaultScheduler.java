package e1;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.internal.LimitedDispatcherKt;
import kotlinx.coroutines.scheduling.TasksKt;

// Shared scheduler-backed dispatcher named "Dispatchers.Default"; it cannot be closed.
public final class DefaultScheduler extends SchedulerCoroutineDispatcher {
   /**
    * The single shared instance; the private constructor allows no others.
    */
   public static final DefaultScheduler INSTANCE = new DefaultScheduler();

   private DefaultScheduler() {
      super(TasksKt.CORE_POOL_SIZE, TasksKt.MAX_POOL_SIZE, TasksKt.IDLE_WORKER_KEEP_ALIVE_NS, TasksKt.DEFAULT_SCHEDULER_NAME);
   }

   @Override
   public String toString() {
      return "Dispatchers.Default";
   }

   @Override
   public CoroutineDispatcher limitedParallelism(int parallelism, String name) {
      LimitedDispatcherKt.checkParallelism(parallelism);
      // Parallelism at or above CORE_POOL_SIZE takes the namedOrThis path; smaller values use the superclass.
      return parallelism >= TasksKt.CORE_POOL_SIZE ? LimitedDispatcherKt.namedOrThis(this, name) : super.limitedParallelism(parallelism, name);
   }

   @Override
   public void close() {
      throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
   }
}
