// Stand-in for the JCore SDK: keeps whether the push SDK may wake the app up by itself.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    static boolean autoWakeup = true;

    public static void enableAutoWakeup(Context context, boolean enable) { autoWakeup = enable; }
}
