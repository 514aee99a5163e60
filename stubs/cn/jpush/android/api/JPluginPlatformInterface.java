// Stand-in for the JPush SDK's vendor-channel plug-in: the app reports its activities' start/stop.
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;

public class JPluginPlatformInterface {
    public JPluginPlatformInterface(Context context) { }

    public void onStart(Activity activity) { }

    public void onStop(Activity activity) { }
}
