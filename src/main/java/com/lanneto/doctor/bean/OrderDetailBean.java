/*
 * Holds everything about one order. DataBean bundles chat limits in ChatConfigBean, the doctor in
 * DoctorBean, the order itself in OrderBean, a list of ReasonBean choices, and the TenOrderBean
 * block of sdk_appid, sign and user fields.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class OrderDetailBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public ChatConfigBean chat_config;
        public DoctorBean doctor;
        public OrderBean order;
        public List<ReasonBean> reason;
        public TenOrderBean ten_order;

        /**
         * Each entry pairs an int reason_id with its reason text.
         */
        public static class ReasonBean {
            public String reason;
            public int reason_id;
        }

        public static class TenOrderBean {
            public String im_user;
            public String sdk_appid;
            public String sign;
            public String to_user;
            public String user_avatar;
        }

        public static class ChatConfigBean {
            /**
             * chat_duration is a double and chat_num an int, while chat_price stays a String.
             */
            public double chat_duration;
            public int chat_num;
            public String chat_price;
        }

        public static class DoctorBean {
            public String chuzhen_yiyuan;
            public String description;
            public String doctor_avatar;
            public String real_name;
            public String skill;
            public String small_img;
            public String title;
            public int user_id;
            public String yiyuan_keshi;
            public String zhichengname;
        }

        /**
         * Time fields mix types: end_time is an int, pay_end_time a long, and chat_end_time,
         * order_end_time and pay_time are Strings. Compare them only after converting to one form.
         */
        public static class OrderBean {
            public String age;
            public String chat_end_time;
            public int chat_num;
            public int doctor_id;
            public double duration;
            public int end_time;
            public String imgs;
            public String mobile;
            public String order_end_time;
            public int order_id;
            public int order_status;
            public long pay_end_time;
            public String pay_time;
            public String refuse_other;
            public String refuse_reason;
            /**
             * sex is a String here, while ChatHistoryBean's OrderBean keeps it as an int.
             */
            public String sex;
            public String title;
            public int type;
            public int user_id;
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
