// Stand-in for Tencent IM's V2TIMSDKListener: told how connecting to the IM service went (on the main thread).
package com.tencent.imsdk.v2;

public abstract class V2TIMSDKListener {
    public void onConnecting() {
    }

    public void onConnectSuccess() {
    }

    public void onConnectFailed(int code, String error) {
    }
}
