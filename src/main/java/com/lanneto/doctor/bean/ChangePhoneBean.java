/*
 * Holds code, msg, errors and a Data with one message. Data is an inner class bound to a
 * ChangePhoneBean instance.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class ChangePhoneBean {
    public int code;
    public Data data;
    public String msg;
    public List<ErrorsBean> errors;

    public class Data {
        public String message;

        public Data() {
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
