/*
 * Holds a registration result. DataBean carries token fields, an int errcode and a message, while
 * status is typed Object and needs a type check before use.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class RegisterBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public String access_token;
        public int errcode;
        public String expires_in;
        public String message;
        public Object status;
        public String token_type;
    }

    public static class ErrorsBean {
        public String message;
    }
}
