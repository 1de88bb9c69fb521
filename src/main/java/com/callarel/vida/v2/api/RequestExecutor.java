/*
 * Process-wide entry point that turns an ApiType or a raw URL into an ApiRequestTask and runs it
 * on a cached thread pool. Submitted futures are remembered per Context, so a screen can cancel
 * everything it started. Cache entries are dropped by formatting the same URL template the
 * requests used, so the keys match. onStart runs on the calling thread before submission, while
 * the later callbacks arrive through the handler.
 */
package com.callarel.vida.v2.api;

import android.content.Context;

import com.callarel.api.RetryPolicy;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class RequestExecutor {

	public static RequestExecutor instance;
	
    /**
     * A cached pool creates threads on demand and reuses idle ones, so there is no fixed cap on
     * concurrent requests.
     */
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    /**
     * Context keys are held weakly, so a list disappears once its Context is collected. The
     * futures are held through WeakReference too, so this map alone does not keep them alive.
     */
    private final Map<Context, List<WeakReference<Future<?>>>> requestsByContext =
        new WeakHashMap<Context, List<WeakReference<Future<?>>>>();

    /**
     * A single RetryPolicy instance is shared by every task this executor creates.
     */
    private final RetryPolicy retryPolicy = new RetryPolicy(3);

    public static RequestExecutor getInstance(){
    	if(instance == null){
    		instance = new RequestExecutor();
    	}
    	return instance;
    }
    
	private RequestExecutor(){
	}
    
	public void invalidateApiCache(ApiConfig.ApiType apiType, Object... args){
		// Formats the template exactly as requestApi does. For example, MomentShow with 7 removes
		// the entry stored for the MomentShow url with 7 substituted.
		String url = String.format(ApiConfig.getUrl(apiType), args);
		invalidateCache(url);	
	}
	
	public void invalidateCache(String url){
		ResponseCache.remove(url);
	}
	
    public void requestApi(ApiConfig.ApiType apiType, RequestParams params,
                           ResponseHandler responseHandler, Context context){
    	// Uses NoCache and no format arguments, so it suits only types whose URL has no %d. A
    	// templated URL would make String.format throw MissingFormatArgumentException.
    	requestApi(apiType, params, responseHandler, ApiRequestTask.CachePolicy.NoCache, context, new Object[0]);
    }
    
    public void requestApi(ApiConfig.ApiType apiType, RequestParams params,
                           ResponseHandler responseHandler, ApiRequestTask.CachePolicy cache, Context context, Object... args) {  
    	String url = String.format(ApiConfig.getUrl(apiType), args);
    	submit(apiType, url, params, responseHandler, cache, context);
    }

    public void requestUrl(String url, RequestParams params,
            ResponseHandler responseHandler, ApiRequestTask.CachePolicy cache, Context context){
    	// Raw URLs borrow ExtraApi only for its GET method and one-day cache lifetime. The url
    	// passed here is used without formatting.
    	submit(ApiConfig.ApiType.ExtraApi, url, params, responseHandler, cache, context);
    }
    
    private void submit(ApiConfig.ApiType apiType, String url, RequestParams params,
            ResponseHandler responseHandler, ApiRequestTask.CachePolicy cache, Context context){
    	if (responseHandler != null) {
			// onStart runs synchronously on the caller's thread, before the task is queued.
			responseHandler.onStart();
    	}
    	
    	Future<?> request = (Future<?>) executor.submit(new ApiRequestTask(apiType, url, params,
    			cache, responseHandler, retryPolicy));
    	
    	// Requests submitted with a null Context are not tracked, so cancelRequests cannot reach
    	// them.
    	if (context != null) {
    		List<WeakReference<Future<?>>> requestList = requestsByContext.get(context);
    		if (requestList == null) {
    			requestList = new LinkedList<WeakReference<Future<?>>>();
    			requestsByContext.put(context, requestList);
    		}
    		requestList.add(new WeakReference<Future<?>>(request));
    	}
    }
    
    /**
     * Cancel the requests started for the context.
     * By default, running requests are interrupted.
     *
     * @param context the Context of the request
     */
    public void cancelRequests(Context context) {
        cancelRequests(context, true);
    }

    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        List<WeakReference<Future<?>>> requestList = requestsByContext.get(context);
        if (requestList != null) {
            for (WeakReference<Future<?>> requestRef : requestList) {
                Future<?> request = requestRef.get();
                if (request != null) {
                    // A task cancelled before it starts never runs, so its handler never gets
                    // onSuccess, onError or onComplete. A task already running is interrupted only
                    // when mayInterruptIfRunning is true.
                    request.cancel(mayInterruptIfRunning);
                }
            }
        }
        // The list is dropped after cancelling, so later requests for the same Context start a
        // fresh list.
        requestsByContext.remove(context);
    }
    
}
