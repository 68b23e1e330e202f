package am.video.alldownloader.appsetting;

import am.video.alldownloader.AppHelper;
import am.video.alldownloader.R;
import am.video.alldownloader.RootApp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import com.facebook.ads.AudienceNetworkAds;

/**
 * Asks for consent to ads, starts the ad SDKs, tells MainActivity when ads may load, and shows the
 * rating dialog on the activity last resumed.
 */
public class AdUpdateManager {

    private static final AdUpdateManager instance = new AdUpdateManager();

    /**
     * Set once the user accepted ads, in this run or an earlier one. No loader loads an ad
     * without it.
     */
    public boolean consentGranted;
    /**
     * While set, no ad and no gift item is shown. Nothing sets it yet.
     */
    public boolean ratingEnabled;
    /**
     * Stays false: the app sells nothing that would set it.
     */
    public boolean adFree;

    private ReadyListener readyListener;
    private Activity currentActivity;

    /**
     * Told when ads may load: after consent was given, and after the app's settings were loaded.
     */
    public interface ReadyListener {
        void onBackendLoaded();

        void onConsentGranted();
    }

    public static AdUpdateManager getInstance() {
        return instance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) RootApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Called from MainActivity's onCreate. With consent stored on an earlier start, the settings
     * count as loaded at once; otherwise the consent dialog is shown.
     */
    public void start(Activity activity) {
        currentActivity = activity;
        // A listener left by an earlier MainActivity belongs to a finished screen.
        readyListener = null;
        if (RootApp.getInstance().getPreferences().getBoolean("consentGranted", false)) {
            consentGranted = true;
            onSettingsLoaded();
        } else {
            showConsentDialog(activity);
        }
    }

    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    /**
     * Accept stores the consent and lets ads load; decline stores nothing, so the dialog comes
     * back on the next start. The policy button opens the policy and asks again behind it.
     */
    private void showConsentDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_accept, (dialog, which) -> onConsentAccepted())
                .setNegativeButton(R.string.consent_decline, null)
                .setNeutralButton(R.string.consent_policy, (dialog, which) -> {
                    AppHelper.openPolicy(activity);
                    showConsentDialog(activity);
                })
                .show();
    }

    private void onConsentAccepted() {
        RootApp.getInstance().getPreferences().edit().putBoolean("consentGranted", true).apply();
        initAdSdks();
        if (readyListener != null) {
            readyListener.onConsentGranted();
        }
        onSettingsLoaded();
    }

    /**
     * The settings come from AppSettings.loadFromDefaults, which RootApp has already run.
     */
    private void onSettingsLoaded() {
        RootApp.getInstance().getPreferences().edit().putBoolean("Backend_Loaded", true).apply();
        if (readyListener != null) {
            readyListener.onBackendLoaded();
        }
    }

    /**
     * Rate opens this app's store page; exit finishes the activity last resumed.
     */
    public void showRatingDialog() {
        final Activity activity = currentActivity;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rating_title)
                .setMessage(R.string.rating_message)
                .setPositiveButton(R.string.rating_rate, (dialog, which) ->
                        AppHelper.openPlayStore(activity, activity.getPackageName()))
                .setNegativeButton(R.string.rating_exit, (dialog, which) -> activity.finish())
                .show();
    }

    public boolean isPlayStoreInstall() {
        return "com.android.vending".equals(AppHelper.getInstallerPackage());
    }

    /**
     * Called only once consent was given (RootApp calls it when it was stored), so it also sets
     * consentGranted.
     */
    public void initAdSdks() {
        consentGranted = true;
        AudienceNetworkAds.initialize(RootApp.getInstance());
    }

    /**
     * The height of a standard banner, 50 dp, in pixels.
     */
    public int getBannerHeight(Context context) {
        return Math.round(50 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A smaller height, 40 dp, in pixels.
     */
    public int getSmallBannerHeight(Context context) {
        return Math.round(40 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps the activity the rating dialog is shown on.
     */
    public void onResume(Activity activity) {
        currentActivity = activity;
    }
}
