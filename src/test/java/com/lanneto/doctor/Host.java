package com.lanneto.doctor;

import static org.junit.Assert.fail;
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
            // As on Android, Retrofit then delivers the replies on the main thread.
            System.setProperty("java.vm.name", "Dalvik");
            server = StubServer.start(0);
            System.setProperty("lanneto.server", server.baseUrl());
            System.setProperty("lanneto.server.dev", server.baseUrl());
        }
        return server;
    }

    /** Runs the main looper until done holds (replies arrive from OkHttp's threads). */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }
}
