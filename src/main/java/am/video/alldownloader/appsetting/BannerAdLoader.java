package am.video.alldownloader.appsetting;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/**
 * Loads one Audience Network banner for a screen and puts it into the screen's container once the
 * screen's callback passes the load event on to showAd.
 */
public class BannerAdLoader {

    /**
     * A placeholder: the app's real placement id goes here.
     */
    public static final String PLACEMENT_ID = "BANNER_PLACEMENT_ID";

    public static final int EVENT_LOADED = 1;
    public static final int EVENT_ERROR = 2;

    /**
     * Receives EVENT_LOADED with the loaded Ad, or EVENT_ERROR with the AdError.
     */
    public interface Callback {
        void onAdEvent(int event, Object data);
    }

    /**
     * True from a request until the network answers.
     */
    public boolean loading;
    /**
     * Once set, showAd puts nothing more into the container.
     */
    public boolean detached;
    public AdView adView;
    /**
     * The listener of every banner this loader requests; the network calls it with the answer.
     */
    public final AdListener listener = new BannerListener();

    private final Activity activity;
    private Callback callback;
    private boolean wideBanner;

    /**
     * The container stays hidden until a banner is shown in it.
     */
    public BannerAdLoader(Activity activity, RelativeLayout container) {
        this.activity = activity;
        container.setVisibility(View.GONE);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        callback = null;
    }

    /**
     * Makes the banner as wide as its container when shown, rather than centred at its own width.
     */
    public void setWideBanner(boolean wideBanner) {
        this.wideBanner = wideBanner;
    }

    /**
     * Requests the largest banner no higher than heightDp (at least 50 dp). Nothing is requested
     * without consent, or while rating is on or the app is ad-free.
     */
    public void loadBanner(int heightDp) {
        AdUpdateManager manager = AdUpdateManager.getInstance();
        if (!manager.consentGranted || manager.ratingEnabled || manager.adFree) return;
        AdSize size = AdSize.BANNER_HEIGHT_50;
        if (heightDp >= 250) {
            size = AdSize.RECTANGLE_HEIGHT_250;
        } else if (heightDp >= 90) {
            size = AdSize.BANNER_HEIGHT_90;
        }
        loading = true;
        adView = new AdView(activity, PLACEMENT_ID, size);
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(listener).build());
    }

    /**
     * Shows the loaded banner in the container on EVENT_LOADED, unless detached.
     */
    public void showAd(int event, Object data, RelativeLayout container) {
        if (event != EVENT_LOADED || detached || adView == null) return;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                wideBanner ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.removeAllViews();
        container.addView(adView, params);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Empties and hides the container and frees the banner.
     */
    public void destroyAds(RelativeLayout container) {
        container.removeAllViews();
        container.setVisibility(View.GONE);
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        loading = false;
    }

    private class BannerListener implements AdListener {
        @Override
        public void onAdLoaded(Ad ad) {
            loading = false;
            if (callback != null) callback.onAdEvent(EVENT_LOADED, ad);
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            loading = false;
            if (callback != null) callback.onAdEvent(EVENT_ERROR, adError);
        }

        @Override
        public void onAdClicked(Ad ad) {}

        @Override
        public void onLoggingImpression(Ad ad) {}
    }
}
