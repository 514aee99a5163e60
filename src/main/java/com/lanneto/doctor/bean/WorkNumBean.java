/*
 * Holds a set of counts and limits: ints for audio_min_time, audio_max_time and several counts,
 * with answer_min_len and chat_appid kept as Strings.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class WorkNumBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public String answer_min_len;
        public int audio_max_time;
        public int audio_min_time;
        public int book_num;
        public String chat_appid;
        public int chat_num;
        public int communt_num;
        public int msg_total;
    }

    public static class ErrorsBean {
        public String message;
    }
}
