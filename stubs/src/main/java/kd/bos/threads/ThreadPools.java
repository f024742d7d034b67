// Stand-in for the platform's thread pool factory: named pools that run their tasks in the caller's thread.
package kd.bos.threads;

public class ThreadPools {
    /**
     * Both sizes are ignored here, unlike a real pool.
     */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(name);
    }
}
