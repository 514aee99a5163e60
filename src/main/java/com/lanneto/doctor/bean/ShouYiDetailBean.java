/*
 * Holds one page of amount records. DataBean has the paging fields, a totalAmount String and a
 * list of ListBean records with amount, time, id, question_id and type.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class ShouYiDetailBean {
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

        /**
         * ListBean is an inner class, so each instance needs an enclosing DataBean to be created.
         */
        public class ListBean {
            public String amount;
            public String created_at;
            public int id;
            public String question_id;
            public String type;

            public ListBean() {
            }
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
