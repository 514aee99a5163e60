/*
 * Holds one page of orders. DataBean has the paging fields, three unread or unreplied counters,
 * and a list of ListBean orders, each with its own nested DoctorBean.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class OrderListBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        /**
         * Counters default to 0 when unassigned, so 0 cannot be told apart from an absent value.
         */
        public int chating_unread_num;
        public int current_count;
        public int end_unread_num;
        public List<ListBean> list;
        public int page;
        public String pagesize;
        public int total;
        public int unreply_num;

        public static class ListBean {
            public String age;
            public String age_new;
            public String chat_end_time;
            public DoctorBean doctor;
            public int doctor_id;
            public String end_time;
            public int is_free;
            /**
             * last_chat_time and pay_end_time are longs, while end_time, reply_time and pay_time
             * are Strings.
             */
            public long last_chat_time;
            public String mobile;
            public String order_end_time;
            /**
             * order_id is a String here, though OrderDetailBean and ChatHistoryBean type it as an
             * int; convert before matching across them.
             */
            public String order_id;
            public int order_status;
            public String pay_amount;
            public long pay_end_time;
            public String pay_time;
            public String reply_time;
            public String sex;
            public String title;
            public int unread_num;
            public int user_id;

            public static class DoctorBean {
                public String chuzhen_yiyuan;
                public String headimg;
                public String real_name;
                public String small_img;
                public String title;
                public int user_id;
                public String yiyuan_keshi;
                public int zhichengid;
                public String zhichengname;
            }
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
