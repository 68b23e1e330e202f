package am.video.alldownloader.appsetting;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Loads one Audience Network interstitial at a time, shared by every screen.
 */
public class InterstitialAdManager {

    /**
     * A placeholder: the app's real placement id goes here.
     */
    public static final String PLACEMENT_ID = "INTERSTITIAL_PLACEMENT_ID";

    private static final InterstitialAdManager instance = new InterstitialAdManager();

    public InterstitialAd interstitialAd;
    /**
     * True from a request until the network answers.
     */
    public boolean loading;
    /**
     * True from a loaded answer until the ad is shown.
     */
    public boolean loaded;
    /**
     * The listener of every interstitial requested; the network calls it with the answer.
     */
    public final InterstitialAdListener listener = new InterstitialListener();

    private boolean showWhenLoaded;

    public static InterstitialAdManager getInstance() {
        return instance;
    }

    /**
     * Requests an interstitial unless one is loading or loaded. With showWhenLoaded it is shown
     * as soon as it is loaded (at once if it already is); otherwise it waits for showLoadedAd.
     * Nothing loads without consent, or while rating is on or the app is ad-free.
     */
    public void showAd(Activity activity, boolean showWhenLoaded) {
        AdUpdateManager manager = AdUpdateManager.getInstance();
        if (!manager.consentGranted || manager.ratingEnabled || manager.adFree) return;
        if (loaded) {
            if (showWhenLoaded) showLoadedAd(activity);
            return;
        }
        this.showWhenLoaded = showWhenLoaded;
        if (loading) return;
        loading = true;
        interstitialAd = new InterstitialAd(activity, PLACEMENT_ID);
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(listener).build());
    }

    /**
     * Shows the loaded interstitial, if there is one, and returns whether it was shown. The ad
     * opens from the context it was requested with.
     */
    public boolean showLoadedAd(Activity activity) {
        if (!loaded) return false;
        loaded = false;
        return interstitialAd.show();
    }

    private class InterstitialListener implements InterstitialAdListener {
        @Override
        public void onAdLoaded(Ad ad) {
            loading = false;
            loaded = true;
            if (showWhenLoaded) {
                showWhenLoaded = false;
                showLoadedAd(null);
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            loading = false;
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {}

        @Override
        public void onInterstitialDismissed(Ad ad) {}

        @Override
        public void onAdClicked(Ad ad) {}

        @Override
        public void onLoggingImpression(Ad ad) {}
    }
}
