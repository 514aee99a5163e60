package com.lanneto.doctor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanneto.stub.StubServer;

import java.util.function.BooleanSupplier;

/** The server stand-in on loopback for this JVM, and waiting for the app's replies. */
public final class Host {
    private static StubServer server;

    /** Starts the stand-in once and points both of RequestManager's hosts at it. */
    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("lanneto.server", server.baseUrl());
            System.setProperty("lanneto.server.dev", server.baseUrl());
        }
        return server;
    }

    /** Runs the main looper until done holds (replies arrive from OkHttp's threads). */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
