package com.lanneto.doctor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;
import com.lanneto.stub.StubServer;

import java.util.function.BooleanSupplier;

/** The server stand-in on loopback for this JVM, and waiting for the app's replies. */
public final class Host {
    private static StubServer server;
    private static int doctors;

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

    /** A new doctor of the given account status, signed in as a login leaves it: token and mobile stored. */
    public static int signIn(int status) {
        String mobile = String.format("139%08d", ++doctors);
        int id = server().createDoctor(mobile, "abc12345", status);
        SPUtils.getInstance().put("token", server().tokenOf(id));
        SPUtils.getInstance().put("autoLogin", true);
        SPUtils.getInstance().put("mobile", mobile);
        return id;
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
