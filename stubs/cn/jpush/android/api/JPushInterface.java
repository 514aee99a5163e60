// Stand-in for the JPush SDK (not served by any registry here): keeps the settings the app makes
// and a registration id for this install; no push service is reached.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    static boolean debugMode;
    static boolean smartPush = true;
    static String channel;

    public static void setSmartPushEnable(Context context, boolean enable) { smartPush = enable; }

    public static void setDebugMode(boolean debug) { debugMode = debug; }

    /** Registers this install: the id is made once and kept. */
    public static void init(Context context) {
        SharedPreferences sp = prefs(context);
        if (!sp.contains("rid")) sp.edit().putString("rid", UUID.randomUUID().toString().replace("-", "")).apply();
    }

    public static void setChannel(Context context, String name) { channel = name; }

    /** The id given at init, or "" before it. */
    public static String getRegistrationID(Context context) { return prefs(context).getString("rid", ""); }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush_stub", Context.MODE_PRIVATE);
    }
}
