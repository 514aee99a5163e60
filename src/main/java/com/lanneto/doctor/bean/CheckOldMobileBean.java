/*
 * Holds code, both a message String and a msg String, errors, and a DataBean whose next_sign
 * String is its only payload.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class CheckOldMobileBean {
    public int code;
    public DataBean data;
    public String message;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public String next_sign;
    }

    public static class ErrorsBean {
        public String message;
    }
}
