/*
 * Holds code, msg, errors and an inner Data of five amounts. All the amounts are Strings, so any
 * sum or comparison must parse them first.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class MyShouYiBean {
    public int code;
    public Data data;
    public String msg;
    public List<ErrorsBean> errors;

    public class Data {
        public String cash_out;
        public String incode_month_total;
        public String incode_total;
        public String min_withdrawal_amount;
        public String wait_cash;

        public Data() {
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
