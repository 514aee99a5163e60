/*
 * Holds code, msg, errors and a DataBean of four String fields (title, content, falvshengming and
 * yisitiaokuan), each null if unset.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class LawBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public String content;
        public String falvshengming;
        public String title;
        public String yisitiaokuan;
    }

    public static class ErrorsBean {
        public String message;
    }
}
