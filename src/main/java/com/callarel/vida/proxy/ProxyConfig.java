/*
 * Mutable holder for an HttpHost proxy, with getter and setter, plus a settable APN name.
 */
package com.callarel.vida.proxy;

import org.apache.http.HttpHost;

public class ProxyConfig {

    private HttpHost proxy;
    private String apnName;

    public HttpHost getProxy() {
        return proxy;
    }

    public void setProxy(HttpHost proxy) {
        this.proxy = proxy;
    }

    public void setApnName(String apnName) {
        this.apnName = apnName;
    }

}
