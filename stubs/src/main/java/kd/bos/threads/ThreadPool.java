// Stand-in for the platform's thread pool: a submitted task runs at once in the caller's thread and its Future holds the outcome.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/** Tasks run in the caller's thread: the stand-in's store and entity types are not made for concurrent writers, and callers only wait on the futures. */
public class ThreadPool {
    private final String name;

    ThreadPool(String name) {
        this.name = name;
    }

    /** Runs the task now; an exception it throws comes out of Future.get() as an ExecutionException. */
    public <T> Future<T> submit(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        // Runs now, not on a pool worker thread.
        future.run();
        return future;
    }

    @Override
    public String toString() {
        return name;
    }
}
