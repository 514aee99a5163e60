/*
 * Holds code, msg and errors, with data as a list of DataBean entries, each pairing an int bankId
 * with its bankName.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class BankListBean {
    public int code;
    public List<DataBean> data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public int bankId;
        public String bankName;
    }

    public static class ErrorsBean {
        public String message;
    }
}
