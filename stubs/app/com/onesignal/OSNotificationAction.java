package com.onesignal;

/**
 * Stands in for the OneSignal push SDK's OSNotificationAction (the SDK is not served by Maven
 * Central): how the notification was opened.
 */
public class OSNotificationAction {
    /** Opened: the notification itself was tapped. */
    public enum ActionType {
        Opened
    }

    public ActionType type;

    public OSNotificationAction(ActionType type) {
        this.type = type;
    }
}
