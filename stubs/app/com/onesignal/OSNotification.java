package com.onesignal;

/**
 * Stands in for the OneSignal push SDK's OSNotification (the SDK is not served by Maven Central):
 * a received notification.
 */
public class OSNotification {
    public OSNotificationPayload payload;

    public OSNotification(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
