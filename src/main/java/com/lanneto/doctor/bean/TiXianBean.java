/*
 * Holds code, msg, errors and a DataBean of balance and bankInfo, both kept as Strings.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class TiXianBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public String balance;
        public String bankInfo;
    }

    public static class ErrorsBean {
        public String message;
    }
}
