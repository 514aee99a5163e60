package com.lanneto.doctor.bean;

public class PublicVoiceMessageBean {
    public int code;
    public DataBean data;
    public String msg;

    /**
     * status is an int, so a missing key reads as 0.
     */
    public static class DataBean {
        public String message;
        public int status;
    }
}
