/*
 * Holds go_type, order_id and unread_num at the top level and again inside the inner NExtras
 * class, alongside an h5_url.
 */
package com.lanneto.doctor.bean;

public class PushBean {
    public int go_type;
    public String h5_url;
    public NExtras n_extras;
    public String order_id;
    public int unread_num;

    public class NExtras {
        public int go_type;
        public String order_id;
        public int unread_num;

        public NExtras() {
        }
    }
}
