/*
 * Owns one shared HTTP client and runs requests through it, rebuilding the client after a failure.
 * Requests hold a read lock while they run and reset holds the write lock, so a rebuild waits for
 * running requests and blocks new ones until the new client is ready. The fresh flag is set when a
 * client is built and cleared when it first runs a request, so failure paths skip resetting a
 * client that has not been used.
 */
package com.callarel.vida.net;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import com.callarel.api.ApiRequest;
import com.callarel.util.NetworkUtil;

public class HttpManager {
	private static final String tag = HttpManager.class.getSimpleName();
	
	private static HttpManager instance = null;
	private HttpClientFactory client;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private boolean fresh = false;
	
	private HttpManager() {
		init();
	}
	
	public static synchronized HttpManager getInstance() {
		if(instance == null)
			instance = new HttpManager();
		
		return instance;
	}

	/**
	 * Builds the client with the API user agent and, when the network utility reports a proxy,
	 * makes it the default route.
	 */
	private void init() {
		fresh = true;
		client = HttpClientFactory.create(ApiRequest.getUserAgent());
		HttpHost httpProxy = NetworkUtil.getProxy().getProxy();
		if(httpProxy != null)
			client.getParams().setParameter("http.route.default-proxy", httpProxy);
	}
	
	/**
	 * execute calls this only after executeOnce has returned and released its read lock; the read
	 * lock cannot be upgraded, so calling this while holding it would block forever. Failures in
	 * shutdown or init are logged and swallowed.
	 */
	public synchronized void reset() {
		lock.writeLock().lock();
		try {
			client.shutdown();
			init();
		}
		catch (Exception e) {
			android.util.Log.e(tag, e.toString(), e);
		}
		finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns the response, or null when a non-IO failure ends the attempt; an IOException is
	 * rethrown after the request is aborted.
	 */
	public HttpResponse execute(HttpRequestBase httpRequest) throws IOException {
		HttpResponse response = null;
		android.util.Log.d(tag, "executing HttpRequest for: " + httpRequest.getURI().toString());
		
		try {
			response = executeOnce(httpRequest);
        }
        catch (IOException e) {
        	android.util.Log.e(tag, e.toString(), e);
            httpRequest.abort();
            if(!fresh)
            	reset();
            throw e;
        }
        catch (NullPointerException ne) {
        	// A NullPointerException gets one retry on the possibly rebuilt client; if the retry
        	// fails too, the error is logged and null is returned.
        	android.util.Log.e(tag, ne.toString(), ne);
            if(!fresh)
            	reset();
        	try {
				response = executeOnce(httpRequest);
	        }
	        catch (Exception e2) {
	        	httpRequest.abort();
	        	android.util.Log.e(tag, e2.toString(), e2);
	        }
        }
        catch (Throwable t) {
        	// Any other failure, errors included, is logged and the request aborted, and the
        	// method returns null instead of throwing.
        	android.util.Log.e(tag, t.toString(), t);
            httpRequest.abort();
            if(!fresh)
            	reset();
        }
        
        return response;
	}

	/**
	 * One attempt on the current client. The read lock keeps reset from shutting the client down
	 * while the request runs.
	 */
	private HttpResponse executeOnce(HttpRequestBase httpRequest) throws IOException {
		lock.readLock().lock();
		try {
			// Pooled connections whose keep-alive has run out are dropped before each attempt so
			// the request does not start on one of them.
			client.getConnectionManager().closeExpiredConnections();
			// Marks this client as used, so a later failure is allowed to rebuild it.
			fresh = false;
			return client.execute(httpRequest);
		}
		finally {
			lock.readLock().unlock();
		}
	}
}
