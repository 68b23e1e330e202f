package am.video.alldownloader.appsetting;

import am.video.alldownloader.RootApp;

/**
 * The app's ad and promotion switches, each read by its number. loadFromDefaults sets them all;
 * a test may change an entry of the public arrays and call loadFromDefaults again to reset them.
 */
public class AppSettings {

    private static final AppSettings instance = new AppSettings();

    /**
     * Ad places: 1 the native ad, 2 the banner (where no native ad is taken), 3 the gift item.
     */
    public final boolean[] showAd = new boolean[4];
    /**
     * App wall entries: 1 stops the wall rotation at that entry, 3 promotes an app of the store, 4
     * the search screen's safe dialog.
     */
    public final boolean[] show = new boolean[5];
    public final boolean[] yeahmobiType = new boolean[4];
    public final boolean[] mintegralType = new boolean[4];
    /**
     * Package names the app wall's promotion opens in the store.
     */
    public String[] selfPromotion = new String[0];

    public static AppSettings getInstance() {
        return instance;
    }

    /**
     * Native ads and banners are on, and so is the gift item, whose wall takes turns between the
     * Mintegral wall and the store page of this app. The safe dialog is off, so searches run.
     */
    public void loadFromDefaults() {
        showAd[1] = true;
        showAd[2] = true;
        showAd[3] = true;
        show[1] = false;
        show[3] = true;
        show[4] = false;
        yeahmobiType[3] = false;
        mintegralType[3] = true;
        selfPromotion = new String[] {RootApp.getInstance().getPackageName()};
    }

    public boolean getShowAd(int place) {
        return showAd[place];
    }

    public boolean getShow(int entry) {
        return show[entry];
    }

    public boolean getYeahmobiType(int place) {
        return yeahmobiType[place];
    }

    public boolean getMintegralType(int place) {
        return mintegralType[place];
    }

    public String[] getSelfPromotion() {
        return selfPromotion;
    }
}
