/*
 * Holds a paged list of question entries, each a ListBean with its own answer_comments list. The
 * DataBean adds comment_count to the paging fields, and pagesize is a String while page and total
 * are ints.
 */
package com.lanneto.doctor.bean;

import java.io.Serializable;
import java.util.List;

public class AskAnswerBean implements Serializable {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean implements Serializable {
        public int comment_count;
        public int current_count;
        public List<ListBean> list;
        public String model;
        public int page;
        public String pagesize;
        public int total;

        public static class ListBean implements Serializable {
            public List<AnswerComments> answer_comments;
            public String bingli_img;
            public String bingren_age;
            public int bingren_old;
            public int bingren_sex;
            public String comments_content;
            public String created_at;
            public String from_now_by_hour;
            public int id;
            public String last_reply_time;
            public float pingtai_butie;
            public float price;
            public String question_description;
            public String question_title;
            public String updated_at;
            public int user_id;
            public String user_mobile;
            public String user_name;
            public String views;

            /**
             * Non-static inner class with no fields, so creating one needs an enclosing ListBean
             * instance (listBean.new AnswerComments()), and instances carry no data of their own.
             */
            public class AnswerComments implements Serializable {
                public AnswerComments() {
                }
            }
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
