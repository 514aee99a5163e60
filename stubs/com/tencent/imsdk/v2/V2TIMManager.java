// Stand-in for Tencent IM's V2TIMManager: init, login/logout and one-to-one text messages against the app's server stand-in (see IMService).
package com.tencent.imsdk.v2;

import android.content.Context;

public class V2TIMManager {
    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private static final V2TIMMessageManager MESSAGE_MANAGER = new V2TIMMessageManager();

    private final IMService service = IMService.get();

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMMessageManager getMessageManager() {
        return MESSAGE_MANAGER;
    }

    /**
     * Connects to the IM service: listener.onConnecting(), then onConnectSuccess() once the
     * service answers, or onConnectFailed(code, error). The app id is not checked (one service).
     */
    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config, final V2TIMSDKListener listener) {
        IMService.main(listener::onConnecting);
        service.submit(() -> {
            service.ping();
            IMService.main(listener::onConnectSuccess);
        }, listener::onConnectFailed);
        return true;
    }

    /** Checks userSig with the service; afterwards messages to userID reach the message listeners. */
    public void login(final String userID, final String userSig, final V2TIMCallback callback) {
        service.submit(() -> {
            service.login(userID, userSig);
            IMService.main(callback::onSuccess);
        }, callback::onError);
    }

    /** Stops delivering messages; succeeds also when nobody is logged in. */
    public void logout(final V2TIMCallback callback) {
        service.logout();
        IMService.main(callback::onSuccess);
    }

    public void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        if (listener != null && !service.simpleListeners.contains(listener)) service.simpleListeners.add(listener);
    }

    public void removeSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        service.simpleListeners.remove(listener);
    }

    /**
     * Sends text to userID. The message id is known only when the service answers, so this returns
     * null; the message given to onSuccess carries it.
     */
    public String sendC2CTextMessage(String text, final String userID, final V2TIMValueCallback<V2TIMMessage> callback) {
        final V2TIMMessage message = new V2TIMMessage(new V2TIMTextElem(text));
        service.submit(() -> {
            service.send(message, userID);
            IMService.main(() -> callback.onSuccess(message));
        }, callback::onError);
        return null;
    }
}
