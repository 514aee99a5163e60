package com.lanneto.doctor.bean;

import java.util.List;

/**
 * Holds a profile record under code, msg and errors. DataBean mixes text fields, image fields kept
 * as Strings, and int codes for province, city, sex, status and zhichengid.
 */
public class AuthBean {
    public int code;
    public DataBean data;
    public String msg;
    public List<ErrorsBean> errors;

    public static class DataBean {
        public String chuzhen_yiyuan;
        public int city;
        public String desc;
        public String failed_reason;
        public String headimg;
        public String id_card;
        public String id_card_image;
        public String mobile;
        public String name;
        public int province;
        public int sex;
        public String shanchang;
        public String skill;
        public String skill_image;
        /**
         * An int, so an unassigned value reads as 0 and cannot be told apart from a real 0.
         */
        public int status;
        public String title;
        public String yishi_img;
        public String yiyuan_area;
        public String yiyuan_keshi;
        public String zhicheng_name;
        public int zhichengid;
    }

    public static class ErrorsBean {
        public String message;
    }
}
