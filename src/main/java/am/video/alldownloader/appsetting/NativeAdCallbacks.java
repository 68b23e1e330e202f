/*
 * Implements both the Facebook native ad listener and the Mintegral native listener with empty
 * methods. One object can be passed to either network, and a subclass overrides only the callbacks
 * it uses.
 */
package am.video.alldownloader.appsetting;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.Frame;
import com.mintegral.msdk.out.NativeListener;

import java.util.List;

/**
 * Empty implementation of the Facebook and Mintegral native ad listeners.
 */
public class NativeAdCallbacks implements NativeAdListener, NativeListener.NativeAdListener  {

    @Override public void onAdLoaded(Ad ad) {}
    @Override public void onError(Ad ad, AdError adError) {}
    /**
     * This is Mintegral's load callback. It overloads the Facebook onAdLoaded and differs only in
     * its parameters, as do the two onLoggingImpression methods.
     */
    @Override public void onAdLoaded(List<Campaign> list, int i) {}
    @Override public void onAdLoadError(String errorMsg) {}
    @Override public void onAdFramesLoaded(List<Frame> list) {}
    @Override public void onLoggingImpression(int adBehavior) {}
    @Override public void onLoggingImpression(Ad ad) {}
    @Override public void onMediaDownloaded(Ad ad){}
    @Override public void onAdClicked(Ad ad) {}
    @Override public void onAdClick(Campaign campaign) {}
}
