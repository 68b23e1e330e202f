package am.video.alldownloader.appsetting;

import am.video.alldownloader.AppHelper;
import am.video.alldownloader.R;
import am.video.alldownloader.RootApp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.util.Arrays;

/**
 * Loads one Audience Network native ad at a time, shared by every screen, and binds it into the
 * native_ads layout.
 */
public class NativeAdLoader {

    /**
     * A placeholder: the app's real placement id goes here.
     */
    public static final String PLACEMENT_ID = "NATIVE_PLACEMENT_ID";

    /**
     * The ad type the callback receives for an Audience Network ad, the only network that loads.
     */
    public static final int TYPE_FACEBOOK = 1;

    private static final NativeAdLoader instance = new NativeAdLoader();

    /**
     * Told the type of the ad once one is loaded.
     */
    public interface Callback {
        void onAdLoaded(int adType);
    }

    public NativeAd nativeAd;
    /**
     * True from a request until the network answers.
     */
    public boolean loading;
    /**
     * True once nativeAd has loaded.
     */
    public boolean loaded;
    /**
     * The listener of every native ad requested; the network calls it with the answer.
     */
    public final NativeAdCallbacks listener = new LoadListener();

    private Activity activity;
    private Callback callback;

    public static NativeAdLoader getInstance() {
        return instance;
    }

    /**
     * The activity new ads are requested with; until one is set, the application.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        callback = null;
    }

    /**
     * With useLoaded, an ad already loaded is reported to the callback at once; otherwise a new
     * one is requested.
     */
    public void requestAd(boolean useLoaded) {
        if (useLoaded && loaded) {
            if (callback != null) callback.onAdLoaded(TYPE_FACEBOOK);
        } else {
            reload();
        }
    }

    /**
     * Requests a new ad unless one is loading. Nothing is requested without consent, or while
     * rating is on or the app is ad-free.
     */
    public void reload() {
        AdUpdateManager manager = AdUpdateManager.getInstance();
        if (!manager.consentGranted || manager.ratingEnabled || manager.adFree || loading) return;
        Context context = activity != null ? activity : RootApp.getInstance();
        loading = true;
        loaded = false;
        nativeAd = new NativeAd(context, PLACEMENT_ID);
        nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(listener).build());
    }

    /**
     * Puts the native_ads layout into the container, with the loaded ad bound into it.
     */
    public void showInLayout(Activity activity, RelativeLayout container, int adType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.native_ads, container, false);
        bindInto(activity, new NativeAdViewHolder(view), adType);
        container.removeAllViews();
        container.addView(view);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the holder's Audience Network layout with the loaded ad and makes it visible; the ad's
     * media goes into a MediaView in place of the image layout's contents. Nothing happens until an
     * ad has loaded.
     */
    public void bindInto(Activity activity, NativeAdViewHolder holder, int adType) {
        if (adType != TYPE_FACEBOOK || !loaded) return;
        final NativeAd ad = nativeAd;
        holder.appName.setText(ad.getAdvertiserName());
        holder.sponsored.setText(ad.getSponsoredTranslation());
        holder.desc.setText(ad.getAdBodyText());
        holder.cta.setText(ad.getAdCallToAction());
        Glide.with(activity).load(ad.getAdChoicesImageUrl()).into(holder.adChoice);
        holder.adChoice.setOnClickListener(v -> AppHelper.openLink(activity, ad.getAdChoicesLinkUrl()));
        MediaView mediaView = new MediaView(activity);
        holder.nativeImageLayout.removeAllViews();
        holder.nativeImageLayout.addView(mediaView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ad.registerViewForInteraction(holder.nativeFacebookLayout, mediaView, holder.nativeIcon,
                Arrays.asList(holder.cta, mediaView));
        holder.nativeMainLayout.setVisibility(View.VISIBLE);
        holder.nativeFacebookLayout.setVisibility(View.VISIBLE);
    }

    private class LoadListener extends NativeAdCallbacks {
        @Override
        public void onAdLoaded(Ad ad) {
            loading = false;
            loaded = true;
            if (callback != null) callback.onAdLoaded(TYPE_FACEBOOK);
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            loading = false;
        }
    }
}
