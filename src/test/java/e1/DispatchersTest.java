/*
 * Checks that the default and IO dispatchers run work on threads of one shared worker pool, and
 * that the default one refuses to close. Also checks that startCoroutineCancellable runs a block
 * on the dispatcher given as the completion's context and hands its result to that completion. A
 * failure while starting must reach both the completion and the caller.
 */
package e1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.scheduling.TasksKt;

import org.junit.Test;

public class DispatchersTest {

    /**
     * Dispatches one task with an empty context and waits up to ten seconds for the name of the
     * thread that ran it; a task that never runs makes get throw TimeoutException, which fails the
     * test.
     */
    private static String threadOf(kotlinx.coroutines.CoroutineDispatcher dispatcher) throws Exception {
        CompletableFuture<String> thread = new CompletableFuture<>();
        dispatcher.dispatch(EmptyCoroutineContext.INSTANCE, () -> thread.complete(Thread.currentThread().getName()));
        return thread.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void defaultAndIoRunOnTheOneSharedScheduler() throws Exception {
        // Both dispatchers are expected to report a thread whose name starts with this prefix,
        // which shows they use the same scheduler's workers.
        String worker = TasksKt.DEFAULT_SCHEDULER_NAME + "-worker-";
        assertTrue(threadOf(DefaultScheduler.INSTANCE).startsWith(worker));
        assertTrue(threadOf(UnlimitedIoScheduler.INSTANCE).startsWith(worker));
        try {
            // Closing must throw UnsupportedOperationException with exactly this message; a close
            // that returns normally reaches fail.
            DefaultScheduler.INSTANCE.close();
            fail("Dispatchers.Default closed");
        } catch (UnsupportedOperationException expected) {
            assertEquals("Dispatchers.Default cannot be closed", expected.getMessage());
        }
    }

    /** A completion that records what it is resumed with. */
    private static Continuation<Object> completion(CoroutineContext context, CompletableFuture<Object> result) {
        return new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return context;
            }

            @Override
            public void resumeWith(Object value) {
                result.complete(value);
            }
        };
    }

    @Test
    public void startedBlockRunsOnTheDispatcherAndItsResultReachesTheCompletion() throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        // The block returns a plain value without using its continuation, so the coroutine
        // finishes at once and the completion receives a string such as "guard on " followed by
        // the worker's thread name.
        Function2<Object, Continuation<Object>, Object> block =
                (value, continuation) -> value + " on " + Thread.currentThread().getName();
        d1.CancellableKt.startCoroutineCancellable(block, "guard", completion(DefaultScheduler.INSTANCE, result));
        String done = (String) result.get(10, TimeUnit.SECONDS);
        // Passing done as the message shows the actual string if the prefix check fails.
        assertTrue(done, done.startsWith("guard on " + TasksKt.DEFAULT_SCHEDULER_NAME + "-worker-"));
    }

    @Test
    public void failureWhileStartingReachesTheCompletionAndTheCaller() throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        try {
            // A null block makes starting throw NullPointerException; the same exception object
            // must both reach the caller and be passed to the completion wrapped in
            // Result.Failure.
            d1.CancellableKt.startCoroutineCancellable(null, "guard", completion(EmptyCoroutineContext.INSTANCE, result));
            fail("no failure");
        } catch (NullPointerException expected) {
            // The completion is expected to be resumed by the time the caller sees the exception,
            // so a one-second wait is enough.
            Object failure = result.get(1, TimeUnit.SECONDS);
            assertSame(expected, ((Result.Failure) failure).exception);
        }
    }
}
