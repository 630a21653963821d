package com.belvivo.dataschool;

import android.os.AsyncTask;
import android.os.Looper;

import com.facebook.soloader.SoLoader;

import org.junit.rules.ExternalResource;

import java.util.concurrent.TimeUnit;

import schoolserver.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * JUnit rule: the stand-in school server on a free port, reached by the app through the JVM's
 * http.proxyHost/http.proxyPort settings, plus the host's set-up for Fresco.
 */
public class StandInServer extends ExternalResource {
    public SchoolServer server;

    @Override
    protected void before() throws Throwable {
        server = new SchoolServer();
        server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        SoLoader.setInTestMode();
    }

    @Override
    protected void after() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Waits for a request's background work, then runs its reply on the main looper. */
    public void await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
