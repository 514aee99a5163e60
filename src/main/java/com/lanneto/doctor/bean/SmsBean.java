/*
 * Holds code, msg, errors and a DataBean of a mobile String with a code String, which is separate
 * from the outer int code.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class SmsBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public String code;
        public String mobile;
    }

    public static class ErrorsBean {
        public String message;
    }
}
