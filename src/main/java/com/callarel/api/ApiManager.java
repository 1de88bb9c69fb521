package com.callarel.api;

import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide singleton that starts one AsyncTask per request and keeps the pending tasks keyed
 * by their formatted url.
 */
public class ApiManager {

	private static ApiManager instance;
	
	// parsed responses keyed by request url, each entry counts as one
	public LruCache<String, JsonResponse> responseCache = new LruCache<String, JsonResponse>(512) {  
        @Override  
        protected int sizeOf(String key, JsonResponse value) {  
        	// Every entry weighs 1, so the limit of 512 counts responses, not bytes.
        	return 1;
        }
	};
	
	/**
	 * A second request to the same url replaces the earlier map entry; the earlier task is not
	 * cancelled and still runs.
	 */
	private final Map<String, RequestTask> pendingTasks = new HashMap<String, RequestTask>();

    private ApiManager() {
    }

    public static ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }
    
    /**
     * Pass the same args used for the request, so the formatted url matches the key in both
     * caches.
     */
    public void invalidate(ApiConfig.Endpoint api, Object... args){
        String cachedUrl = String.format(Locale.US, ApiConfig.getUrl(api), args);
        responseCache.remove(cachedUrl);
        ApiCache.remove(cachedUrl);
    }

    public void request(ApiConfig.Endpoint api, RequestParams params, ApiCallback handler, Object... args) {
        request(api, params, handler, ApiRequest.CacheControl.NoCache, args);
    }

    /**
     * make a api request 
     * @param api	the api endpoint 
     * @param params	the parameters for the request
     * @param handler	the callback to the request
     * @param cacheControl	how the response cache is used, forced to NoCache for non-GET requests
     * @param args	the format arguments for the endpoint url
     */
    public void request(ApiConfig.Endpoint api, RequestParams params, ApiCallback handler, ApiRequest.CacheControl cacheControl, Object... args) {
        String url = String.format(Locale.US, ApiConfig.getUrl(api), args);
        
        // Only GET responses can be cached; every other method is forced to NoCache here.
        if (!ApiConfig.getMethod(api).equals("GET")) {
        	cacheControl = ApiRequest.CacheControl.NoCache;
        }
        
        ApiRequest request = new ApiRequest(api, url, params, handler, cacheControl);
        RequestTask task = new RequestTask(request);
        pendingTasks.put(url, task);
        task.execute();
    }

    public void removePendingTask(String url) {
        pendingTasks.remove(url);
    }

    private static class RequestTask extends AsyncTask<Void, Void, Void> {
        private ApiRequest request;

        public RequestTask(ApiRequest request) {
            this.request = request;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            request.execute();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, so callbacks reach the handler there.
            if (!isCancelled()) {
                request.deliver();
            }
            // remove from task map
            ApiManager.getInstance().removePendingTask(request.getUrl());
        }
    }
}
