package com.callarel.vida;

import android.os.Looper;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * Robolectric runs many tests in one process and creates the Application anew for each; on a
 * phone each start of the app is a new process. Before each test, what lives for a process is
 * cleared: the Parse SDK's state, and the singletons and cached preferences that the app creates
 * lazily (they would hold the previous Application's services).
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {
    private static final String[] PER_PROCESS = {
            "com.callarel.app.App", "com.amap.api.location.LocationManagerProxy",
            "com.callarel.vida.NormalPrefs", "com.callarel.vida.EternalPrefs",
            "com.callarel.vida.v2.config.SessionStore", "com.callarel.camera.CameraPrefs",
            "com.callarel.vida.upload.UploadManager", "com.callarel.vida.net.HttpManager",
            "com.callarel.api.ApiManager", "com.callarel.vida.media.ActivityFilterManager",
            "com.callarel.media.AudioPlayer", "com.callarel.media.VoiceRecorder",
            "com.callarel.vida.view.slideshow.SlideShowManager",
            "com.callarel.vida.view.slideshow.core.StateMachine",
            "com.callarel.vida.v2.api.RequestExecutor"};

    static {
        // The https stand-in serves with the JDK's own TLS, which sets up its elliptic curve groups
        // once per JVM through the first security provider. Robolectric puts its Conscrypt first
        // before each test, and Conscrypt can't describe all of those groups: they are set up
        // here, before it is.
        try {
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(null, null, null);
            tls.createSSLEngine();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onSetupApplicationState() {
        // What the previous test's background work posted once it had ended would run with this
        // process's statics cleared: a new process has no requests left running, and starts with
        // an empty main queue.
        try {
            Object requests = Class.forName("com.callarel.vida.v2.api.RequestExecutor").getField("instance").get(null);
            if (requests != null) {
                Field pool = requests.getClass().getDeclaredField("executor");
                pool.setAccessible(true);
                ExecutorService executor = (ExecutorService) pool.get(requests);
                executor.shutdown();
                executor.awaitTermination(10, TimeUnit.SECONDS);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (Looper.getMainLooper() != null) {
            ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        }
        try {
            Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(null);
            for (String name : PER_PROCESS) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
