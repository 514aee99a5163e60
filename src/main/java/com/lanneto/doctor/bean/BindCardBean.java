package com.lanneto.doctor.bean;

public class BindCardBean {
    public int code;
    public Data data;
    public String msg;

    /**
     * This is a non-static inner class, so constructing it with new needs an outer BindCardBean
     * instance.
     */
    public class Data {
        public String message;
        public int status;

        public Data() {
        }
    }
}
