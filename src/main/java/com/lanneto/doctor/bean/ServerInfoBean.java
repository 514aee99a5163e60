/*
 * Holds service settings in two parts. SettingBean gives minimum and maximum cost Strings for two
 * services, and UserDataBean gives the current open flags and prices.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class ServerInfoBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public SettingBean setting;
        public UserDataBean userData;

        public static class SettingBean {
            public String cost_image_text_max;
            public String cost_image_text_min;
            public String cost_phone_max;
            public String cost_phone_min;
        }

        public static class UserDataBean {
            /**
             * Open flags are ints here, not booleans as in ChangeServerSettingBean.
             */
            public int audio_open;
            public int image_text_open;
            public String image_text_price;
            public int phone_open;
            public String phone_price;
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
