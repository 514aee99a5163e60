// Stand-in for Tencent IM's V2TIMSimpleMsgListener: receives new one-to-one text messages (on the main thread).
package com.tencent.imsdk.v2;

public abstract class V2TIMSimpleMsgListener {
    public void onRecvC2CTextMessage(String msgID, V2TIMUserInfo sender, String text) {
    }
}
