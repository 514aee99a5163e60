/*
 * Holds a version check: an int appUpdate flag, updateVersion text and an apkUrl, beside code, msg
 * and errors.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class CheckVersionBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public String apkUrl;
        public int appUpdate;
        public String updateVersion;
    }

    public static class ErrorsBean {
        public String message;
    }
}
