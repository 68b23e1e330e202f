package com.onesignal;

/**
 * Stands in for the OneSignal push SDK's OSNotificationOpenResult (the SDK is not served by Maven
 * Central): what the opened-notification handler gets.
 */
public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;

    public OSNotificationOpenResult(OSNotification notification, OSNotificationAction action) {
        this.notification = notification;
        this.action = action;
    }
}
