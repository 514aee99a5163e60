package com.lanneto.doctor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanneto.stub.StubServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The server stand-in on loopback for this JVM, waiting for the app's replies, and a user's steps on the screens. */
public final class Host {
    /** Bodies for StubServer.failNext: a request the server refuses (code 400), and a success without data. */
    public static final String BUSY = "{\"code\":400,\"msg\":\"服务繁忙\",\"errors\":[{\"message\":\"服务繁忙\"}]}";
    public static final String NO_DATA = "{\"code\":200,\"msg\":\"success\"}";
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

    /** Like waitFor, but the looper's clock runs too, so layout passes and delayed posts happen. */
    public static void until(BooleanSupplier done) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        });
    }

    /** The stand-in's reply to a request made with the signed-in doctor's token. */
    public static JsonObject api(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + SPUtils.getInstance().getString("token"));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the activity the intent names: created, started and resumed as Android does. */
    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen the app starts. */
    public static Intent next() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The dialog on top, once one shows. */
    public static Dialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Lets any reply still on its way arrive. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The first view at or below view that matches. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A click as a user makes it (the view must be clickable), then what it posts runs. */
    public static void tap(View view) {
        shadowOf(view).checkedPerformClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
