/*
 * Adapts a CoroutineScheduler to the coroutine dispatcher API. The constructor stores the pool
 * sizes, keep-alive and name and builds the scheduler from them. Every dispatch path and
 * getExecutor then go to that one scheduler. DefaultScheduler supplies the values, and
 * UnlimitedIoScheduler reaches the same scheduler through dispatchWithContext.
 */
package e1;

import java.util.concurrent.Executor;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.scheduling.CoroutineScheduler;

public abstract class SchedulerCoroutineDispatcher extends ExecutorCoroutineDispatcher {
   private final int corePoolSize;
   private final int maxPoolSize;
   private final long idleWorkerKeepAliveNs;
   private final String schedulerName;
   private CoroutineScheduler coroutineScheduler;

   public SchedulerCoroutineDispatcher(int corePoolSize, int maxPoolSize, long idleKeepAlive, String schedulerName) {
      this.corePoolSize = corePoolSize;
      this.maxPoolSize = maxPoolSize;
      this.idleWorkerKeepAliveNs = idleKeepAlive;
      this.schedulerName = schedulerName;
      // The scheduler is built once, here, from the four stored constructor values.
      this.coroutineScheduler = this.createScheduler();
   }

   private final CoroutineScheduler createScheduler() {
      return new CoroutineScheduler(this.corePoolSize, this.maxPoolSize, this.idleWorkerKeepAliveNs, this.schedulerName);
   }

   /**
    * Code that uses this dispatcher as a plain Executor submits to the same scheduler as dispatch.
    */
   @Override
   public Executor getExecutor() {
      return this.coroutineScheduler;
   }

   @Override
   public void dispatch(CoroutineContext context, Runnable block) {
      // dispatch always submits with both flags false; dispatchWithContext lets callers set them.
      this.coroutineScheduler.dispatch(block, false, false);
   }

   /**
    * The flags pass through unchanged; UnlimitedIoScheduler calls this with taskContext true.
    */
   public final void dispatchWithContext(Runnable block, boolean taskContext, boolean fair) {
      this.coroutineScheduler.dispatch(block, taskContext, fair);
   }
}
