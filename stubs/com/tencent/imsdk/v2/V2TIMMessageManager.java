// Stand-in for Tencent IM's V2TIMMessageManager: image messages, history, read marks and the new-message listener, against the app's server stand-in.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMMessageManager {
    private final IMService service = IMService.get();

    V2TIMMessageManager() {
    }

    /** While logged in, new messages to the user go to listener.onRecvNewMessage (polled about once a second). */
    public void addAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        if (listener != null && !service.advancedListeners.contains(listener)) service.advancedListeners.add(listener);
    }

    public void removeAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        service.advancedListeners.remove(listener);
    }

    /** An image message of the local file imagePath; sendMessage uploads it. */
    public V2TIMMessage createImageMessage(String imagePath) {
        return new V2TIMMessage(new V2TIMImageElem(imagePath));
    }

    /**
     * Sends message to receiver (one-to-one only: a group id is refused). An image is uploaded
     * first (onProgress(100) when done). Returns null: the id is set on the message once sent.
     */
    public String sendMessage(final V2TIMMessage message, final String receiver, String groupID, int priority,
                              boolean onlineUserOnly, V2TIMOfflinePushInfo offlinePushInfo,
                              final V2TIMSendCallback<V2TIMMessage> callback) {
        service.submit(() -> {
            if (groupID != null && !groupID.isEmpty()) {
                throw new IMService.ServiceException(IMService.ERR_INVALID_PARAMETERS, "group messages are not supported");
            }
            service.send(message, receiver);
            IMService.main(() -> {
                if (message.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE) callback.onProgress(100);
                callback.onSuccess(message);
            });
        }, callback::onError);
        return null;
    }

    /** Up to count messages with userID, newest first, older than lastMsg when it is given. */
    public void getC2CHistoryMessageList(final String userID, final int count, V2TIMMessage lastMsg,
                                         final V2TIMValueCallback<List<V2TIMMessage>> callback) {
        final long beforeSeq = lastMsg == null ? 0 : lastMsg.seq;
        service.submit(() -> {
            final List<V2TIMMessage> list = service.history(userID, count, beforeSeq);
            IMService.main(() -> callback.onSuccess(list));
        }, callback::onError);
    }

    /** Marks userID's messages to the logged-in user read. */
    public void markC2CMessageAsRead(final String userID, final V2TIMCallback callback) {
        service.submit(() -> {
            service.markRead(userID);
            IMService.main(callback::onSuccess);
        }, callback::onError);
    }
}
