// Stand-in for Tencent IM's internal message record behind V2TIMMessage.getMessage(): sender, receiver and id.
package com.tencent.imsdk.message;

public class Message {
    private final String senderUserID;
    private final String receiverUserID;
    private final String msgID;

    public Message(String senderUserID, String receiverUserID, String msgID) {
        this.senderUserID = senderUserID;
        this.receiverUserID = receiverUserID;
        this.msgID = msgID;
    }

    public String getSenderUserID() {
        return senderUserID;
    }

    public String getReceiverUserID() {
        return receiverUserID;
    }

    public String getMsgID() {
        return msgID;
    }
}
