package am.video.alldownloader;

import am.video.alldownloader.activity.MainActivity;
import am.video.alldownloader.appsetting.AdUpdateManager;
import am.video.alldownloader.appsetting.AppSettings;
import am.video.alldownloader.report_f.AcraReportSenderFactory;
import am.video.alldownloader.report_f.CrashReportType;
import am.video.alldownloader.report_f.ErrorActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.acra.ACRA;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.ReportSenderFactory;
import org.json.JSONObject;

public class RootApp extends Application
{
	private SharedPreferences preferences;
	private static RootApp instance;
	private int primaryColor;

	private static final Class<? extends ReportSenderFactory>[] reportSenderFactoryClasses = new Class[] {
			AcraReportSenderFactory.class
	};

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// ACRA is initialised here, before onCreate, so crashes raised during the rest of startup
		// can still be reported.
		initAcra();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// This must be set first, since getInstance() returns null until onCreate runs and the
		// lines below read through it.
		instance = this;

		preferences = instance.getSharedPreferences("example.video.alldownloader1.0", Context.MODE_PRIVATE);
		primaryColor = instance.getResources().getColor(R.color.primary_color);

		AppSettings.getInstance().loadFromDefaults();

		// Ad SDKs start only once consent was stored as true; a missing key counts as no consent.
		if (preferences.getBoolean("consentGranted", false))
		{
			AdUpdateManager.getInstance().initAdSdks();
		}

		OneSignal.startInit(this)
				.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
				.unsubscribeWhenNotificationsAreDisabled(true)
				.setNotificationOpenedHandler(new NotificationClickHandler())
				.init();

		OneSignal.setLocationShared(false);
		OneSignal.sendTag("version_name", "1.0");

		// The TEST_DEVICE flag is requested only until it has been stored once.
		if (!preferences.contains("TEST_DEVICE")) {
			OneSignal.getTags(this::storeTestDeviceFlag);
		}
	}

	// Stores whether the received data carries an "inReview" entry.
	private void storeTestDeviceFlag(JSONObject outcome) {
		// The flag is true whenever the key exists, whatever its value.
		preferences.edit().putBoolean(
				"TEST_DEVICE", outcome.has("inReview")
		).apply();
	}

	// The callback that will run when the notification is opened/clicked.
	private class NotificationClickHandler implements OneSignal.NotificationOpenedHandler
	{
		// This fires when a notification is opened by tapping on it.
		@Override
		public void notificationOpened(OSNotificationOpenResult result)
		{
			// Get custom datas from notification
			OSNotificationAction.ActionType itemTypeEnum = result.action.type;
			JSONObject data = result.notification.payload.additionalData;
			String openURL = result.notification.payload.launchURL;

			String offerType = null;
			if (data != null)
			{
				offerType = data.optString("offerType", null);
			}

			// Only notifications without a launch URL bring MainActivity to the front.
			if (openURL == null)
			{
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				// NEW_TASK is needed because the start comes from the application context rather
				// than an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

			}
		}
	}

	/**
	 * Use to get application instance.
	 *
	 * @return RootApp instance.
	 */
	public static RootApp getInstance()
	{
		return instance;
	}

	/**
	 * SharedPreferences access to retrieve and store user's preferences.
	 *
	 * @return the application's SharedPreferences.
	 */
	public SharedPreferences getPreferences()
	{
		return preferences;
	}

	/**
	 * Check if this device is flagged as a test device.
	 *
	 * @return True if this device is flagged as a test device.
	 */
	public boolean isTestDevice()
	{
		return preferences.getBoolean("TEST_DEVICE", false);
	}

	/**
	 * Primary color of app.
	 *
	 * @return primary color of app.
	 */
	public int getPrimaryColor()
	{
		return primaryColor;
	}

	/**
	 * Increment Application Load Count.
	 *
	 * @param save save the load count.
	 * @return Load count.
	 */
	public int incrementLoadCount(boolean save)
	{
		final String LOAD_COUNT = "LoadTime";

		// The first load returns 1, and with save false, repeated calls keep returning the same
		// number.
		int appLoadCount = preferences.getInt(LOAD_COUNT, 0) + 1;
		if (save)
			preferences.edit().putInt(LOAD_COUNT, appLoadCount).apply();
		return appLoadCount;
	}

	private void initAcra()
	{
		try
		{
			ACRA.init(this, new ConfigurationBuilder(this)
					.setReportSenderFactoryClasses(reportSenderFactoryClasses)
					.setBuildConfigClass(AppConstants.class)
					.build());

		}
		catch (ACRAConfigurationException e)
		{
			// If configuration fails, the app keeps running without ACRA and reports the failure
			// through ErrorActivity.
			e.printStackTrace();
			ErrorActivity.reportError(this, e, null, null,
					ErrorActivity.ErrorOptions.create(CrashReportType.SOMETHING_ELSE, "none", "Could not initialize ACRA crash report", R.string.app_ui_crash)
			);
		}
	}
}
