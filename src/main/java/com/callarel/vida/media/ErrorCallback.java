package com.callarel.vida.media;

/**
 * T is the type of the item whose processing failed.
 */
public interface ErrorCallback<T> {
	/**
	 * Called when there is error while processing item {@code t}. {@code exc} is
	 * the error.
	 */
	void onError(T t, Throwable exc);
}
