package com.lanneto.doctor.bean;

public class ChangePhoneBean {
    public int code;
    public Data data;
    public String msg;

    /**
     * Only message is read from data; any other key in it is ignored.
     */
    public class Data {
        public String message;

        public Data() {
        }
    }
}
