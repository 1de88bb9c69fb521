/*
 * Thread-safe pool that hands out idle objects or makes new ones from a factory, and keeps at most
 * retainCount idle objects, two by default.
 */
package com.callarel.camera;

import java.util.LinkedList;
import java.util.Queue;

public class ObjectPool<T> {
    private Factory<T> factory;
    private Queue<T> pool;
    private int retainCount;

    public ObjectPool(Factory<T> builder) {
        this(builder, 2);
    }

    public ObjectPool(Factory<T> builder, int retain) {
        factory = builder;
        retainCount = retain;
        pool = new LinkedList<T>();
    }

    public synchronized T obtain() {
        T ret;
        if (pool.size() > 0) {
            ret = pool.poll();
        }else {
            ret = this.factory.create();
        }
        return ret;
    }

    /**
     * Idle objects beyond the limit are dropped oldest first; with a limit of 2 and three queued,
     * the earliest one is discarded.
     */
    public synchronized void recycle(T one) {
        pool.offer(one);
        while (pool.size() > retainCount) {
            pool.poll();
        }
        System.gc();
    }

    public synchronized void clear() {
        pool.clear();
        // After clear, obtain on the empty pool cannot create objects because the factory is gone.
        factory = null;
        System.gc();
    }

    public static interface Factory<T> {
        T create();
    }

}
