package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Stands in for the OneSignal push SDK (com.onesignal.OneSignal), which is not served by Maven
 * Central. Only the members the app calls.
 *
 * There is no push service here. Tags that sendTag stores are kept in the SharedPreferences file
 * "OneSignal_tags" and are what getTags gives back. A tapped notification is
 * {@link #openNotification(String, JSONObject)}: the stand-in's entry for the device opening a
 * notification, which builds the result and calls the handler set at init.
 */
public class OneSignal {
    private static Context appContext;
    private static NotificationOpenedHandler notificationOpenedHandler;

    /** How a notification that arrives while the app is in focus is shown (only what the app uses). */
    public enum OSInFocusDisplayOption {
        Notification
    }

    /** Called when the user opens a notification. */
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    /** Receives the user's tags. */
    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    /**
     * Starts the set-up; init() on the returned builder finishes it.
     *
     * @param context any context of the app.
     * @return the builder.
     */
    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /** Set-up options given before init(). */
    public static class Builder {
        private final Context context;
        private NotificationOpenedHandler openedHandler;

        private Builder(Context context) {
            this.context = context;
        }

        /** The stand-in shows no notifications itself, so the option changes nothing. */
        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        /** The stand-in has no subscription to drop, so the option changes nothing. */
        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        /** Finishes the set-up: the handler given here gets the opened notifications. */
        public void init() {
            appContext = context.getApplicationContext();
            notificationOpenedHandler = openedHandler;
        }
    }

    /**
     * Whether the device's location may be shared. The stand-in sends no location anywhere, so
     * this changes nothing.
     *
     * @param enable false to share no location.
     */
    public static void setLocationShared(boolean enable) {
    }

    /**
     * Stores a tag of this user.
     *
     * @param key   tag name.
     * @param value tag value.
     */
    public static void sendTag(String key, String value) {
        tags().edit().putString(key, value).apply();
    }

    /**
     * Gives the stored tags to the handler (an empty object when there are none).
     *
     * @param handler receives the tags.
     */
    public static void getTags(GetTagsHandler handler) {
        handler.tagsAvailable(new JSONObject(tags().getAll()));
    }

    /**
     * The stand-in's entry for a tapped notification: builds the open result with the given
     * launch address (null for none) and additional data (may be null) and calls the handler set
     * at init, if any.
     *
     * @param launchUrl      the notification's launch address, or null.
     * @param additionalData the notification's custom data, or null.
     */
    public static void openNotification(String launchUrl, JSONObject additionalData) {
        if (notificationOpenedHandler != null) {
            notificationOpenedHandler.notificationOpened(new OSNotificationOpenResult(
                    new OSNotification(new OSNotificationPayload(launchUrl, additionalData)),
                    new OSNotificationAction(OSNotificationAction.ActionType.Opened)));
        }
    }

    private static SharedPreferences tags() {
        return appContext.getSharedPreferences("OneSignal_tags", Context.MODE_PRIVATE);
    }
}
