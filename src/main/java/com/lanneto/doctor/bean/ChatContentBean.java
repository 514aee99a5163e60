/*
 * One displayable chat row. msgType selects how it is shown, using the five constants below, and
 * content, picUrl, headUrl and time fill it in.
 */
package com.lanneto.doctor.bean;

public class ChatContentBean {
    /**
     * Five distinct codes from 0 to 4; a msgType outside them matches none of these constants.
     */
    public static final int RECEIVE_MSG_TYPE = 1;
    public static final int RECEIVE_PIC_MSG_TYPE = 4;
    public static final int SEND_MSG_TYPE = 0;
    public static final int SEND_PIC_MSG_TYPE = 3;
    public static final int TIME_MSG_TYPE = 2;
    public String content;
    public String headUrl;
    public int msgType;
    public String picUrl;
    public long time;

    public String toString() {
        return "ChatContentBean{headUrl='" + this.headUrl + "', content='" + this.content + "', picUrl='" + this.picUrl + "', time=" + this.time + ", msgType=" + this.msgType + '}';
    }
}
