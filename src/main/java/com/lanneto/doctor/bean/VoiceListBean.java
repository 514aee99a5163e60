/*
 * Holds one page of entries. DataBean has the paging fields and a list of ListBean items, each
 * with a url, title, duration, play count and status fields.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class VoiceListBean {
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

        public static class ListBean {
            public String content;
            public String created_at;
            /**
             * Duration appears twice: duration as a String and duration_second as an int.
             */
            public String duration;
            public int duration_second;
            public int id;
            public int play_count;
            public String remark;
            public String status;
            public String title;
            /**
             * status and tran_status are Strings, while tran_status_val is an int.
             */
            public String tran_status;
            public int tran_status_val;
            public String url;
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
