/*
 * Adds an HTTP Basic Authorization header, built by BasicScheme from the session token as user
 * name and the secret as password, to a request; when either value is null the request goes out
 * unchanged.
 */
package com.callarel.vida.upload;

import com.callarel.vida.v2.config.SessionStore;

import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;

public class BasicAuthHelper {

    public static void addAuthHeader(HttpRequest request) {
        String token = SessionStore.getToken();
        String secret = SessionStore.getSecret();
        if (token == null || secret == null)
            return;

        BasicScheme scheme = new BasicScheme();
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(token, secret);

        try {
            request.addHeader(scheme.authenticate(creds, request));
        } catch (AuthenticationException e) {
        }
    }

}
