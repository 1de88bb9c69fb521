/*
 * Wraps one Apache DefaultHttpClient built on a pooling connection manager, with a fixed user
 * agent and one-minute timeouts. create is the only way to build it; execute, getParams and
 * getConnectionManager pass straight through to the wrapped client, and shutdown closes its pool.
 */
package com.callarel.vida.net;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The HTTP client that HttpManager holds: a pooled Apache client with the app's user agent.
 */
@SuppressWarnings("deprecation")
public class HttpClientFactory {
	/**
	 * 60,000 ms, used both for opening a connection and for waiting on socket reads.
	 */
	private static final int TIMEOUT = 60 * 1000;

	private final DefaultHttpClient client;

	private HttpClientFactory(String userAgent) {
		// The pooling manager lets several threads run requests on this one client at once.
		client = new DefaultHttpClient(new PoolingClientConnectionManager());
		HttpParams params = client.getParams();
		params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
	}

	public static HttpClientFactory create(String userAgent) {
		return new HttpClientFactory(userAgent);
	}

	public HttpParams getParams() {
		return client.getParams();
	}

	public ClientConnectionManager getConnectionManager() {
		return client.getConnectionManager();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public void shutdown() {
		client.getConnectionManager().shutdown();
	}
}
