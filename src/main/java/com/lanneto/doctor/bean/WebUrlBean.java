/*
 * Plain pair of String fields, device and token, with no behaviour.
 */
package com.lanneto.doctor.bean;

public class WebUrlBean {
    public String device;
    public String token;
}
