package com.lanneto.doctor.bean;

public class TiXianBean {
    public int code;
    public DataBean data;
    public String msg;

    public static class DataBean {
        /**
         * balance and bankInfo are Strings; parse balance before any arithmetic.
         */
        public String balance;
        public String bankInfo;
    }
}
