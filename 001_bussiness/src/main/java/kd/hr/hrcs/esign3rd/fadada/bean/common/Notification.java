/*
 * Signer-notification settings, set only through getInstance since the class has no setters;
 * fastjson writes the three values through the getters.
 */
package kd.hr.hrcs.esign3rd.fadada.bean.common;

/**
 * Whether and how the service notifies a signer (way "mobile" to the address given).
 */
public class Notification {

    private Boolean sendNotification;
    private String notifyWay;
    private String notifyAddress;

    /**
     * The primitive flag is boxed, so an instance made here never has a null sendNotification,
     * while one made with new has all three fields null.
     */
    public static Notification getInstance(boolean sendNotification, String notifyWay, String notifyAddress) {
        Notification notification = new Notification();
        notification.sendNotification = sendNotification;
        notification.notifyWay = notifyWay;
        notification.notifyAddress = notifyAddress;
        return notification;
    }

    public Boolean getSendNotification() {
        return sendNotification;
    }

    public String getNotifyWay() {
        return notifyWay;
    }

    public String getNotifyAddress() {
        return notifyAddress;
    }
}
