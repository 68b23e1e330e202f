// Stand-in for the Mintegral SDK (com.mintegral.msdk), which is not served by Maven Central: only
// the members the app uses.
package com.mintegral.msdk.out;

import java.util.List;

/**
 * Holds the listener of Mintegral native ads.
 */
public class NativeListener {

    /**
     * Told of the outcome of a native ad request and of the user's dealings with the ad.
     */
    public interface NativeAdListener {
        void onAdLoaded(List<Campaign> campaigns, int template);

        void onAdLoadError(String errorMsg);

        void onAdFramesLoaded(List<Frame> frames);

        void onLoggingImpression(int adBehavior);

        void onAdClick(Campaign campaign);
    }
}
