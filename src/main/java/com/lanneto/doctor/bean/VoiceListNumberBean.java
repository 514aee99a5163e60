/*
 * Holds code, msg, errors and data as a list of DataBean pairs, each a name String with an int
 * count.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class VoiceListNumberBean {
    public int code;
    public List<DataBean> data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public int count;
        public String name;
    }

    public static class ErrorsBean {
        public String message;
    }
}
