package com.callarel.vida;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.SSLCertificateSocketFactory;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part of the app's https calls. The Parse SDK makes this factory the default of
 * HttpsURLConnection; on a phone its sockets come from the framework's own Conscrypt, and it casts
 * each to that Conscrypt's socket class. Robolectric gives the JVM another Conscrypt, whose sockets
 * fail that cast: the new socket is handed on as the factory's delegate made it.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {
    @RealObject private SSLCertificateSocketFactory realFactory;

    @Implementation
    protected Socket createSocket() throws IOException {
        return reflector(Factory.class, realFactory).getDelegate().createSocket();
    }

    @ForType(SSLCertificateSocketFactory.class)
    interface Factory {
        SSLSocketFactory getDelegate();
    }
}
