/*
 * Routes LoadTasks to one of two three-thread pools. A cached-thread dispatch executor first asks
 * each task whether its image is local or already on disk. Such tasks go to the local pool and the
 * rest to the remote pool, so downloads do not hold up cached images. Executors are created on
 * first use and rebuilt if shut down, and pool threads are non-daemon and run one step below
 * normal priority.
 */
package com.callarel.vida.v2.image;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskDispatcher {

    private static class PriorityThreadFactory implements ThreadFactory {

        /**
         * Static, so each factory gets a distinct prefix: the first makes pool-1-thread-1,
         * pool-1-thread-2, the second pool-2-thread-1.
         */
        private static final AtomicInteger poolCounter = new AtomicInteger(1);
        private final AtomicInteger threadCounter = new AtomicInteger(1);
        private final ThreadGroup group;
        private final int priority;
        private final String namePrefix;

        PriorityThreadFactory(int threadPriority) {
            this.priority = threadPriority;
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread
                    .currentThread().getThreadGroup();
            namePrefix = "pool-" + poolCounter.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 tells Thread to use its default.
            Thread t = new Thread(group, r, namePrefix
                    + threadCounter.getAndIncrement(), 0);
            if (t.isDaemon())
                t.setDaemon(false);
            t.setPriority(priority);
            return t;
        }
    }

    private ExecutorService remoteExecutor;
    private ExecutorService localExecutor;
    private ExecutorService dispatchExecutor;

    /**
     * isLocalOrCached checks for a disk file, so the check runs on the dispatch executor rather
     * than on the caller's thread.
     */
    void dispatch(final LoadTask task) {
        ensureExecutors();
        dispatchExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (task.isLocalOrCached())
                    localExecutor.submit(task);
                else
                    remoteExecutor.submit(task);
            }
        });
    }

    private void ensureExecutors() {
        if (remoteExecutor == null || remoteExecutor.isShutdown()) {
            remoteExecutor = createPool();
        }
        if (localExecutor == null || localExecutor.isShutdown()) {
            localExecutor = createPool();
        }
        if (dispatchExecutor == null || dispatchExecutor.isShutdown()) {
            dispatchExecutor = Executors.newCachedThreadPool();
        }
    }

    /**
     * Core and maximum are both 3, so the keep-alive time has no effect; waiting tasks are held
     * and ordered by TaskQueue.
     */
    private ExecutorService createPool() {
        TaskQueue<Runnable> taskQueue = new TaskQueue<>();
        return new ThreadPoolExecutor(3, 3, 0L,
                TimeUnit.MILLISECONDS, taskQueue,
                new PriorityThreadFactory(Thread.NORM_PRIORITY - 1));
    }

}
