/*
 * Holds code, msg, errors and an inner Data with one message String; creating Data needs an
 * enclosing bean instance.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class UpdateJianJieOrShanChangBean {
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
