/*
 * Plain set of five String fields, all null until assigned, with no behaviour.
 */
package com.lanneto.doctor.bean;

public class H5Bean {
    public String askId;
    public String chatId;
    public String orderType;
    public String pageType;
    public String token;
}
