/*
 * Wraps a PausableThreadPool with 2 core threads, 3 maximum threads and a 50-slot queue; tasks the
 * pool rejects are parked in pendingTasks instead of being dropped. A single scheduled thread runs
 * drainTask every 500 ms, resubmitting one parked task per tick unless paused. pause and resume
 * apply to both the pool and the drain, and shutdown stops both and discards parked tasks.
 */
package com.callarel.media;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
	private final static String TAG = ThreadPoolManager.class.getSimpleName();
	
	private boolean paused;

    private Queue<Runnable> pendingTasks;

    private Runnable drainTask;

    private RejectedExecutionHandler rejectionHandler;

    private ScheduledExecutorService scheduler;

    private PausableThreadPool executor;

    private boolean hasPendingTasks() {
        return !pendingTasks.isEmpty();
    }

    public ThreadPoolManager() {
        paused = false;
        pendingTasks = new ConcurrentLinkedQueue<Runnable>();
        // Moves at most one task per tick, so a backlog of 20 rejected tasks takes about 10
        // seconds to drain; a resubmitted task that is rejected again goes back to the tail of the
        // queue.
        drainTask = new Runnable() {
            public void run() {
                if (paused) return;
                if (hasPendingTasks() && null != executor){
                    Runnable task = pendingTasks.poll();
                    if (null != task) executor.execute(task);
                    Log.d(TAG, "====== queue size : " + pendingTasks.size());
                }
            }
        };
        rejectionHandler = new RejectedExecutionHandler() {
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                pendingTasks.offer(r);
                Log.d(TAG, "=====Reject task runnable " + r.hashCode() + "====== queue size : " + pendingTasks.size());
            }
        };
        // Rejection happens only once 3 threads are busy and 50 tasks are queued.
        executor = new PausableThreadPool(2,3,3,TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(50),rejectionHandler);

        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(drainTask, 0, 500, TimeUnit.MILLISECONDS);
    }

    public void execute(Runnable r) {
        executor.execute(r);
    }

    public void pause() {
        Log.d(TAG, "==========ThreadPool is pause");
        executor.pause();
        this.paused = true;
    }

    public void resume() {
        Log.d(TAG, "==========ThreadPool is restart");
        executor.resume();
        this.paused = false;
    }

    public void shutdown(){
        Log.d(TAG, "==========ThreadPool is shutdown");
        executor.shutdownNow();
        scheduler.shutdownNow();
        pendingTasks.clear();
    }
}
