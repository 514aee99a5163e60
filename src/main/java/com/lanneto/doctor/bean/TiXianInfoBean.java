/*
 * Holds balance and bankInfo Strings with a SettingsBean of min_withdrawal_amount, pay_fee and
 * platform_fee, also Strings, beside code, msg and errors.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class TiXianInfoBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public String balance;
        public String bankInfo;
        public SettingsBean settings;

        public static class SettingsBean {
            public String min_withdrawal_amount;
            public String pay_fee;
            public String platform_fee;
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
