package e1;

import java.util.concurrent.Executor;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.scheduling.CoroutineScheduler;

public abstract class f_2 extends ExecutorCoroutineDispatcher {
   private final int h;
   private final int i;
   private final long j;
   private final String k;
   private CoroutineScheduler l;

   public f_2(int corePoolSize, int maxPoolSize, long idleKeepAlive, String schedulerName) {
      this.h = corePoolSize;
      this.i = maxPoolSize;
      this.j = idleKeepAlive;
      this.k = schedulerName;
      // The scheduler is built once, here, from the four stored constructor values.
      this.l = this.L();
   }

   private final CoroutineScheduler L() {
      return new CoroutineScheduler(this.h, this.i, this.j, this.k);
   }

   @Override
   public Executor getExecutor() {
      return this.l;
   }

   @Override
   public void dispatch(CoroutineContext context, Runnable block) {
      // dispatch always submits with both flags false; M lets callers set them.
      this.l.dispatch(block, false, false);
   }

   public final void M(Runnable block, boolean taskContext, boolean fair) {
      this.l.dispatch(block, taskContext, fair);
   }
}
