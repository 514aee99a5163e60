// Stand-in for the JPush SDK: a tapped notification, with the JSON extras the server sent.
package cn.jpush.android.api;

public class NotificationMessage {
    /** Intent extra that carries notificationExtras to JPushMessageService. */
    public static final String EXTRA = "cn.jpush.android.EXTRA";
    public String notificationExtras;

    public NotificationMessage(String notificationExtras) { this.notificationExtras = notificationExtras; }
}
