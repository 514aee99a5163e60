// Stand-in for Tencent IM's V2TIMAdvancedMsgListener: receives every new message, text or image (on the main thread).
package com.tencent.imsdk.v2;

public abstract class V2TIMAdvancedMsgListener {
    public void onRecvNewMessage(V2TIMMessage msg) {
    }
}
