/*
 * Holds one question with its answer and follow-ups. DataBean carries the question text, image
 * lists, a DoctorBean, a single AnswerBean and a list of CommentBean entries.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class QuestionDetailBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public AnswerBean answer;
        public List<CommentBean> comment;
        public String created_at;
        public String description;
        public DoctorBean doctor;
        public String from_now_by_hour;
        public int id;
        public List<String> img;
        /**
         * is_comment is an int, so it reads 0 when unassigned.
         */
        public int is_comment;
        public String old;
        /**
         * pingtai_butie is a String while price is an int, so combining them needs parsing.
         */
        public String pingtai_butie;
        public int price;
        public String sex;
        public List<String> small_img;
        public String title;
        public int type;
        public int user_id;

        public static class CommentBean {
            public String content;
            public String created_at;
            /**
             * fujian is a list of Strings here, whereas AlreadyAskAnswerBean's CommentsBean holds
             * fujian as a single String.
             */
            public List<String> fujian;
            public List<String> small_img;
            public String type;
            public int user_id;
        }

        public static class AnswerBean {
            public String content;
            public String created_at;
        }

        public static class DoctorBean {
            public String real_name;
            public String small_img;
            public String title;
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
