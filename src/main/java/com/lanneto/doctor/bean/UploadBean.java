/*
 * Holds an inner Data of six Strings (file, file1 to file4 and url) beside code, msg and errors,
 * with chained toString methods.
 */
package com.lanneto.doctor.bean;

import java.util.List;

public class UploadBean {
    public int code;
    public Data data;
    public String msg;
    public List<ErrorsBean> errors;

    /**
     * Calls Data.toString for the data part, or prints null when data is unset.
     */
    public String toString() {
        return "UploadBean{code=" + this.code + ", msg='" + this.msg + "', data=" + this.data + '}';
    }

    public class Data {
        public String file;
        public String file1;
        public String file2;
        public String file3;
        public String file4;
        public String url;

        public Data() {
        }

        /**
         * Prints only file, file2 and file3; file1, file4 and url are left out.
         */
        public String toString() {
            return "Data{file='" + this.file + "', file2='" + this.file2 + "', deedsd='" + this.file3 + "'}";
        }
    }

    public static class ErrorsBean {
        public String message;
    }
}
