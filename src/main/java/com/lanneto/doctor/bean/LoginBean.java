/*
 * Holds a login result. DataBean carries the access token, its type and expiry, plus status,
 * enter_flag and a message.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class LoginBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public String toString() {
        return "LoginBean{code=" + this.code + ", msg='" + this.msg + "', data=" + this.data + '}';
    }

    public static class DataBean {
        public String access_token;
        public int enter_flag;
        /**
         * A String, so any expiry arithmetic must parse it first.
         */
        public String expires_in;
        public String message;
        public int status;
        public String token_type;

        public String toString() {
            // Leaves out status, enter_flag and message.
            return "DataBean{access_token='" + this.access_token + "', token_type='" + this.token_type + "', expires_in='" + this.expires_in + "'}";
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
