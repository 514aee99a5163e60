// Stand-in for the JPush SDK's message service: started with a tapped notification's extras
// (NotificationMessage.EXTRA), it hands them to onNotifyMessageOpened as the push SDK would.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.jpush.android.api.NotificationMessage;

public class JPushMessageService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(NotificationMessage.EXTRA)) {
            onNotifyMessageOpened(this, new NotificationMessage(intent.getStringExtra(NotificationMessage.EXTRA)));
        }
        return START_NOT_STICKY;
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) { }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
