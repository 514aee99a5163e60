/*
 * Holds code, msg, errors and a DataBean describing an exception through message, file, line and a
 * list of TraceBean frames.
 */
package com.lanneto.doctor.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WriteAnswerBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public String exception;
        public String file;
        public int line;
        public String message;
        public List<TraceBean> trace;

        public static class TraceBean {
            /**
             * Gson's SerializedName maps the JSON key class to classX, because class is a Java
             * keyword and cannot be a field name.
             */
            @SerializedName("class")
            public String classX;
            public String file;
            public String function;
            public int line;
            public String type;
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
