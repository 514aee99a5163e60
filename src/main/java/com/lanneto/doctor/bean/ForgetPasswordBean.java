package com.lanneto.doctor.bean;

public class ForgetPasswordBean {
    public int code;
    public DataBean data;
    public String msg;

    /**
     * Only message is read from data; other keys are ignored.
     */
    public static class DataBean {
        public String message;
    }
}
