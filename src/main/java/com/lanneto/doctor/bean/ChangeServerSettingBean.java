/*
 * Holds code, msg, errors and an inner Data reporting two services, each as an open flag plus a
 * price.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class ChangeServerSettingBean {
    public int code;
    public Data data;
    public String msg;
    public List<ErrorsBean> errors;

    public class Data {
        /**
         * Open flags are booleans and prices are Strings, so any numeric price check must parse
         * first.
         */
        public boolean image_text_open;
        public String image_text_price;
        public boolean phone_open;
        public String phone_price;

        public Data() {
        }

        public String toString() {
            return "Data{image_text_open=" + this.image_text_open + ", image_text_price='" + this.image_text_price + "', phone_open=" + this.phone_open + ", phone_price='" + this.phone_price + "'}";
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
