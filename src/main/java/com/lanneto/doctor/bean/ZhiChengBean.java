package com.lanneto.doctor.bean;

import java.util.List;

public class ZhiChengBean {
    public int code;
    public List<DataBean> data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public int id;
        public String name;
    }

    public static class ErrorsBean {
        public String message;
    }
}
