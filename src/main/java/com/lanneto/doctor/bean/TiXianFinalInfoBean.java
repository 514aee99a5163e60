/*
 * Holds pay_amount, platform_amount and received_amount beside a SettingsBean of the minimum
 * amount and two fees, all as Strings.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class TiXianFinalInfoBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public String pay_amount;
        public String platform_amount;
        public String received_amount;
        public SettingsBean settings;

        /**
         * Has the same three fields as TiXianInfoBean.SettingsBean but is a separate type, so
         * values must be copied field by field between them.
         */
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
