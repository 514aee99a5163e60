/*
 * Holds one page of records. DataBean has the paging fields, a totalAmount String and a list of
 * ListBean entries, each with amounts, fees, a card number, a remark and a status.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class TiXianDetailBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public int current_count;
        public List<ListBean> list;
        public int page;
        public String pagesize;
        public int total;
        public String totalAmount;

        public static class ListBean {
            /**
             * All money fields here are Strings, so any arithmetic across them needs parsing.
             */
            public String amount;
            public String cardno;
            public String created_at;
            public String final_amount;
            public int id;
            public String pay_fee;
            public String platform_fee;
            public String remark;
            public String status;
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
