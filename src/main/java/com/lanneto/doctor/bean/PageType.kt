package com.lanneto.doctor.bean

/**
 * Each page carries a string value; string lookups must match it exactly.
 */
enum class PageType(val value: String) {
    LOGIN("login"),          // 登录页面
    REGISTER("register"),    // 注册页面
    USER("user"),       // 个人中心页面
    ASK_LIST("askList"),       // 问诊列表
    ASK_DETAILS("askDetails"),     // 问诊详情
    CHAT_LIST("chatList"), // 聊天列表
    CHAT_DETAILS("chatDetails"), // 聊天详情
    CHAT_PAY("chatPay"), // 聊天付款
    HOMEPAGE("homepage")     // 首页
}
