package com.onesignal;

import org.json.JSONObject;

/**
 * Stands in for the OneSignal push SDK's OSNotificationPayload (the SDK is not served by Maven
 * Central): the notification's launch address and custom data.
 */
public class OSNotificationPayload {
    public String launchURL;
    public JSONObject additionalData;

    public OSNotificationPayload(String launchURL, JSONObject additionalData) {
        this.launchURL = launchURL;
        this.additionalData = additionalData;
    }
}
