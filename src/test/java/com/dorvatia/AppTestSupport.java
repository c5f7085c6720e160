package com.dorvatia;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests: the backend replacement started once in-process (and rubio.server
 * pointed at it), the services the app starts run, and the main looper driven until a condition holds.
 */
public final class AppTestSupport {

    private static BackendServer server;

    public static synchronized String backend() throws Exception {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("rubio.server", server.getUrl());
        }
        return server.getUrl();
    }

    /** Runs every service the app has started so far (and those they start), each on this thread. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentService service = Robolectric.buildIntentService(type, intent).create().get();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper (where Retrofit callbacks and service results land) until done() holds. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
