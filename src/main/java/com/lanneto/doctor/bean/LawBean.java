package com.lanneto.doctor.bean;

public class LawBean {
    public int code;
    public DataBean data;
    public String msg;

    /**
     * Four text fields. Any key the reply omits stays null.
     */
    public static class DataBean {
        public String content;
        public String falvshengming;
        public String title;
        public String yisitiaokuan;
    }
}
