package com.lanneto.doctor.bean;

public class UpdateJianJieOrShanChangBean {
    public int code;
    public Data data;
    public String msg;

    /**
     * Non-static inner class; only message is read.
     */
    public class Data {
        public String message;

        public Data() {
        }
    }
}
