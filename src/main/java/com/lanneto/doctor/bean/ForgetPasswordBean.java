/*
 * Holds code, msg, errors and a DataBean whose single message String is its whole payload.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class ForgetPasswordBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public String message;
    }

    public static class ErrorsBean {
        public String message;
    }
}
