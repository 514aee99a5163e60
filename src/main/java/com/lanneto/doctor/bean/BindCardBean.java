/*
 * Holds code, msg, errors and a Data of message and status. Data is an inner class, so
 * constructing it needs a BindCardBean instance.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class BindCardBean {
    public int code;
    public Data data;
    public String msg;
    public List<ErrorsBean> errors;

    public class Data {
        public String message;
        public int status;

        public Data() {
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
