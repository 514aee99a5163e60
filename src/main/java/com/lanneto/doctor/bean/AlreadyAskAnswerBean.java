/*
 * Holds a paged list of entries with their answers. Code, msg and errors sit beside a DataBean
 * whose list holds ListBean entries, and each entry nests its own CommentsBean list. There is no
 * behaviour; every field is public and is written or read directly. Every type here implements
 * Serializable, so the whole nested object graph can go through Java serialization together.
 */
package com.lanneto.doctor.bean;

import java.io.Serializable;
import java.util.List;

public class AlreadyAskAnswerBean implements Serializable {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    /**
     * Paging block: page, total and current_count are ints while pagesize is a String, so code
     * comparing them must parse pagesize first.
     */
    public static class DataBean implements Serializable {
        public int current_count;
        public List<ListBean> list;
        public String model;
        public int page;
        public String pagesize;
        public int total;

        public static class ListBean implements Serializable {
            /**
             * Null rather than empty when never assigned, so check before iterating.
             */
            public List<CommentsBean> answer_comments;
            public String answer_content;
            public String answer_created_at;
            public int answer_id;
            public int answer_user_id;
            public String answers;
            public String bingli_img;
            public String bingren_age;
            public int bingren_old;
            public int bingren_sex;
            public int comments;
            public String created_at;
            public String from_now_by_hour;
            public String headimg;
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

            public static class CommentsBean implements Serializable {
                public String answer_created_at;
                public String content;
                public String created_at;
                public int device;
                public String from_now_by_hour;
                public String fujian;
                public int id;
                public int source_id;
                public String source_type;
                public int status;
                public int supports;
                /**
                 * Typed as Object, so its runtime class depends on whatever filled it, and callers
                 * must check or cast before use.
                 */
                public Object to_user_id;
                public String type;
                public String updated_at;
                public int user_id;
            }
        }
    }

    public static class ErrorsBean implements Serializable {
        public String message;
    }
}
