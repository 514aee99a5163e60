package com.lanneto.doctor.bean;

public class RegisterBean {
    public int code;
    public DataBean data;
    public String msg;

    public static class DataBean {
        public String access_token;
        public int errcode;
        public String expires_in;
        public String message;
        /**
         * status is Object, so Gson fills it with whatever JSON type arrives, numbers as Double.
         */
        public Object status;
        public String token_type;
    }
}
