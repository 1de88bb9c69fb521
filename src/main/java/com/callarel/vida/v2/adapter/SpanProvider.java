package com.callarel.vida.v2.adapter;

/**
 * Lets a grid layout ask the adapter how wide each position should be.
 */
public interface SpanProvider {

    /**
     * To specify the number of spans the item at the given position should
     * occupy.
     */
    public int getSpan(int position);

}
