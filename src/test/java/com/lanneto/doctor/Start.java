package com.lanneto.doctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, with Robolectric as the Android host and the server stand-in on loopback: the
 * application comes from the manifest, the manifest's launcher activity opens, then the screen it
 * leads to; each screen shown is written to target/ as a PNG. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Start {
    @Test
    public void start() throws Exception {
        System.out.println("server stand-in: " + Host.server().baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = Host.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        long shown = System.currentTimeMillis();
        Host.until(() -> System.currentTimeMillis() - shown > 1000); // a second on screen: its picture loads
        picture(launcher, "target/start.png");
        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        Activity second = Host.open(next[0]);
        Host.waitFor(() -> true);
        picture(second, "target/start-2.png");
    }

    /** Draws the activity's window, and the dialog it shows on top, to a PNG. */
    static void picture(Activity activity, String file) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.drawColor(0x88000000);
            canvas.translate((view.getWidth() - top.getWidth()) / 2f, (view.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getName() + " -> " + file);
    }
}
