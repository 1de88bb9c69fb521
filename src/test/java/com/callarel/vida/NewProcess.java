package com.callarel.vida;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Method;

/**
 * Robolectric runs many tests in one process and creates the Application anew for each; on a
 * phone each start of the app is a new process. Before each test, the Parse SDK's per-process
 * state is cleared, so that App.onCreate initializes it as on a fresh start.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
