/*
 * Holds one page of chat messages together with the doctor and the order they belong to. DataBean
 * carries the paging fields, a list of ListBean messages, a DoctorBean and an OrderBean.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class ChatHistoryBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public int current_count;
        public DoctorBean doctor;
        public List<ListBean> list;
        public OrderBean order;
        public int page;
        /**
         * pagesize is a String while page, total and current_count are ints.
         */
        public String pagesize;
        public int total;

        /**
         * Each message records sender and receiver accounts, the body as a single String, msg_time
         * as a long and an int type. Its order_id matches OrderBean.order_id.
         */
        public static class ListBean {
            public String from_account;
            public String id;
            public String msg_body;
            public long msg_time;
            public int order_id;
            public String to_account;
            public int type;
        }

        public static class DoctorBean {
            public String chuzhen_yiyuan;
            public String description;
            public String real_name;
            public String skill;
            public String small_img;
            public String title;
            public int user_id;
            public String yiyuan_keshi;
            public String zhichengname;
        }

        public static class OrderBean {
            public String age;
            public int doctor_id;
            public String imgs;
            public String mobile;
            public int order_id;
            public int order_status;
            public int sex;
            public String title;
            public int user_id;
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
