/*
 * Holds code, msg, errors and a DataBean of a message String and an int status, with no behaviour.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class PutBaseInfoBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public String message;
        public int status;
    }

    public static class ErrorsBean {
        public String message;
    }
}
