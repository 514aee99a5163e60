/*
 * Holds a large profile-and-settings record. DataBean carries text and flag fields plus three
 * nested groups of counts or amounts: AskInfoBean, ShouyiInfoBean and TiXianInfoBean. The toString
 * methods chain, so printing the outer bean calls DataBean.toString, which in turn calls the
 * AskInfoBean and ShouyiInfoBean versions. A null reference prints as the text null instead of
 * throwing.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class BaseInfoBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    /**
     * Example: code 0, msg null and data null give BaseInfoBean{code=0, msg='null', data=null}.
     */
    public String toString() {
        return "BaseInfoBean{code=" + this.code + ", msg='" + this.msg + "', data=" + this.data + '}';
    }

    public static class DataBean {
        public AskInfoBean ask_info;
        public String audio_check_reason;
        public int audio_open;
        public String book_check_reason;
        public int book_open;
        /**
         * daitixian is a double while ShouyiInfoBean keeps its totals as floats, so mixing them
         * widens to double.
         */
        public double daitixian;
        public String desc;
        public int enter_flag;
        public String failed_reason;
        public String h5_url;
        public String headimg;
        public String im_sdk_appid;
        public int image_text_open;
        public String image_text_reason;
        public String kepu_url;
        public String mobile_star;
        public String name;
        public int order_num;
        public int phone_open;
        public String reg_month;
        public String shanchang;
        public ShouyiInfoBean shouyi_info;
        public int status;
        public TiXianInfoBean tixian_info;
        public String website_tel;
        public String yiyuan;
        public String yiyuan_keshi;
        public String zhicheng;
        public String zhuanjia_zhuye_url;

        /**
         * Prints only a subset of fields; flags such as audio_open and phone_open, the URL fields
         * and tixian_info are left out.
         */
        public String toString() {
            return "DataBean{status=" + this.status + ", mobile_star='" + this.mobile_star + "', name='" + this.name + "', zhicheng='" + this.zhicheng + "', yiyuan='" + this.yiyuan + "', headimg='" + this.headimg + "', shanchang='" + this.shanchang + "', desc='" + this.desc + "', yiyuan_keshi='" + this.yiyuan_keshi + "', ask_info=" + this.ask_info + ", shouyi_info=" + this.shouyi_info + '}';
        }

        public static class TiXianInfoBean {
            public int all;
            public int month;
            public int week;

            public String toString() {
                return "ShouyiInfoBean{month=" + this.month + ", all=" + this.all + '}';
            }
        }

        public static class ShouyiInfoBean {
            public float all;
            public float month;

            /**
             * Float concatenation uses Java's float text form; for example, all set to 12.5f shows
             * as all=12.5.
             */
            public String toString() {
                return "ShouyiInfoBean{month=" + this.month + ", all=" + this.all + '}';
            }
        }

        public static class AskInfoBean {
            public int all;
            public int month;
            public int week;

            public String toString() {
                return "AskInfoBean{month=" + this.month + ", all=" + this.all + ", week=" + this.week + '}';
            }
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
