// Stand-in for the Mintegral SDK (com.mintegral.msdk), which is not served by Maven Central: only
// the members the app uses. It shows nothing, as no Mintegral ad can be loaded.
package com.mintegral.msdk.nativex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Plays the media of a Mintegral native ad.
 */
public class MTGMediaView extends FrameLayout {

    private boolean allowFullScreen = true;

    public MTGMediaView(Context context) {
        super(context);
    }

    public MTGMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether a tap may open the media full screen rather than play it in place.
     */
    public void setIsAllowFullScreen(boolean allowFullScreen) {
        this.allowFullScreen = allowFullScreen;
    }
}
