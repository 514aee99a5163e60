// Stand-in for Tencent IM's V2TIMMessage: one one-to-one text or image message as the IM service stores it.
package com.tencent.imsdk.v2;

import com.tencent.imsdk.message.Message;

import org.json.JSONObject;

/**
 * Holds one text or image message, either built by the send calls or parsed from the service's
 * JSON. getUserID finds the peer by comparing the sender with whoever is logged in at call time.
 */
public class V2TIMMessage {
    public static final int V2TIM_ELEM_TYPE_TEXT = 1;
    public static final int V2TIM_ELEM_TYPE_IMAGE = 3;

    final int elemType;
    final V2TIMTextElem textElem;
    final V2TIMImageElem imageElem;
    String msgID;
    long seq;
    long timestamp;
    String sender;
    String receiver;

    V2TIMMessage(V2TIMTextElem textElem) {
        this.elemType = V2TIM_ELEM_TYPE_TEXT;
        this.textElem = textElem;
        this.imageElem = null;
    }

    V2TIMMessage(V2TIMImageElem imageElem) {
        this.elemType = V2TIM_ELEM_TYPE_IMAGE;
        this.textElem = null;
        this.imageElem = imageElem;
    }

    /** A message from the service: {"msgID","seq","from","to","type":"text"|"image","text","url","timestamp"}. */
    static V2TIMMessage fromJson(JSONObject o) {
        V2TIMMessage m;
        if ("image".equals(o.optString("type"))) {
            V2TIMImageElem image = new V2TIMImageElem(null);
            image.imageList.add(new V2TIMImageElem.V2TIMImage(V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN, o.optString("msgID"), o.optString("url")));
            m = new V2TIMMessage(image);
        } else {
            m = new V2TIMMessage(new V2TIMTextElem(o.optString("text")));
        }
        m.msgID = o.optString("msgID");
        m.seq = o.optLong("seq");
        m.timestamp = o.optLong("timestamp");
        m.sender = o.optString("from");
        m.receiver = o.optString("to");
        return m;
    }

    /** The other side of the conversation, seen from the logged-in user. */
    public String getUserID() {
        String me = IMService.get().loggedInUser();
        return me != null && me.equals(sender) ? receiver : sender;
    }

    public int getElemType() {
        return elemType;
    }

    public V2TIMTextElem getTextElem() {
        return textElem;
    }

    public V2TIMImageElem getImageElem() {
        return imageElem;
    }

    /** Server time of the message, in seconds. */
    public long getTimestamp() {
        return timestamp;
    }

    public Message getMessage() {
        return new Message(sender, receiver, msgID);
    }
}
