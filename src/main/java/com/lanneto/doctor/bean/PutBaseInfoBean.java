package com.lanneto.doctor.bean;

public class PutBaseInfoBean {
    public int code;
    public DataBean data;
    public String msg;

    /**
     * Only message and status are read. A missing status reads as 0.
     */
    public static class DataBean {
        public String message;
        public int status;
    }
}
