package com.callarel.vida.v2.image;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Work queue of a dispatcher pool, last in first out: the newest request (the view just shown)
 * is loaded first, ahead of requests for views that may have scrolled away.
 */
public class TaskQueue<E> extends LinkedBlockingDeque<E> {

    @Override
    public boolean offer(E e) {
        return offerFirst(e);
    }
}
