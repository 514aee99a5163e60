package com.lanneto.doctor.bean;

public class UpdatePasswordBean {
    public int code;
    public Data data;
    public String msg;

    /**
     * Only message is read from data; other keys are ignored.
     */
    public class Data {
        public String message;

        public Data() {
        }
    }
}
