/*
 * Drives the app through Robolectric to check consent, ad loaders, the rating and exit prompts,
 * the gift item, download naming, and the policy and update screens. Each test starts from
 * Launch.home(), which shows the consent dialog; the local home() accepts it so later steps run
 * with ads allowed. Ad SDK answers are simulated by calling the listeners held on the loader
 * singletons directly. Those singletons outlive a test, so their flags are reset before each one.
 * Dialogs, started intents and delayed posts are observed through Robolectric shadows and by
 * moving the main looper's clock forward.
 */
package am.video.alldownloader.activity;

import am.video.alldownloader.AppHelper;
import am.video.alldownloader.Launch;
import am.video.alldownloader.R;
import am.video.alldownloader.RootApp;
import am.video.alldownloader.appsetting.AdUpdateManager;
import am.video.alldownloader.appsetting.AppSettings;
import am.video.alldownloader.appsetting.BannerAdLoader;
import am.video.alldownloader.appsetting.InterstitialAdManager;
import am.video.alldownloader.appsetting.NativeAdLoader;
import am.video.alldownloader.appsetting.NativeAdViewHolder;
import am.video.alldownloader.appsetting.Policy;
import am.video.alldownloader.appsetting.UpdateActivity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.AdError;
import com.google.android.material.navigation.NavigationView;
import com.mintegral.msdk.out.MtgWallHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8: consent, ads, rating and exit, the gift item, settings, policy and update screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Singletons shared by the app and the test; the test reads and flips their loading, loaded
     * and setting flags to simulate SDK and settings state.
     */
    private final AdUpdateManager ads = AdUpdateManager.getInstance();
    private final NativeAdLoader nat = NativeAdLoader.getInstance();
    private final InterstitialAdManager inter = InterstitialAdManager.getInstance();
    /**
     * Store page address that the rate, gift and update paths are expected to open for this
     * package.
     */
    private final String store = "market://details?id=" + app.getPackageName();

    /**
     * Runs before each test because the loader singletons keep their loading and loaded flags
     * across tests, and later checks on those flags must only see requests from the current test.
     */
    @Before
    public void reset() {
        nat.loading = nat.loaded = inter.loading = inter.loaded = false;
        // Cleared so each check on the wall unit id sees only clicks made in the current test.
        MtgWallHandler.lastStartedUnitId = null;
    }

    private static SharedPreferences prefs() {
        return RootApp.getInstance().getPreferences();
    }

    /**
     * Advances the main looper's clock by ms and runs whatever comes due, so postDelayed work such
     * as the gift reveal fires; idle(0) runs only work that is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Presses a button on the most recently shown AlertDialog and drains the looper. It returns
     * that dialog so a caller can later check whether a newer dialog replaced it.
     */
    private static Dialog click(int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(button).performClick();
        idle(0);
        return d;
    }

    /**
     * Pops the next intent the activity started, or null if there is none; each call consumes one
     * intent.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Builds the activity with the given intent and takes it through its full visible lifecycle;
     * screensTakeTheLoaderTheSettingsSay passes a null intent here.
     */
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Triggers a navigation drawer item as if it were tapped, then drains the looper so the item's
     * action completes before the caller checks it.
     */
    private static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle(0);
    }

    /**
     * Reads MainActivity's private adManager field by reflection. It is null until consent is
     * granted, which the consent tests check through this helper.
     */
    private static BannerAdLoader banner(MainActivity main) throws Exception {
        Field f = MainActivity.class.getDeclaredField("adManager");
        f.setAccessible(true);
        return (BannerAdLoader) f.get(main);
    }

    /**
     * Launches the app and accepts the consent dialog that a fresh start shows, for tests that
     * need ads allowed from the outset.
     */
    private static MainActivity home() throws Exception {
        MainActivity main = Launch.home();
        click(AlertDialog.BUTTON_POSITIVE);
        return main;
    }

    @Test
    public void consentAcceptedLoadsAdsNowAndOnLaterStarts() throws Exception {
        MainActivity main = Launch.home();
        // No banner loader exists before the consent question is answered.
        assertNull(banner(main));
        click(AlertDialog.BUTTON_POSITIVE);
        // Accepting stores both keys in the app preferences and starts the banner and native
        // requests at once.
        assertTrue(prefs().getBoolean("consentGranted", false) && prefs().getBoolean("Backend_Loaded", false));
        BannerAdLoader b = banner(main);
        assertTrue(ads.consentGranted && b.loading && nat.loading);
        RelativeLayout box = main.findViewById(R.id.adContainer);
        // An error clears loading and keeps the container hidden. A later onAdLoaded puts the ad
        // view in as the container's first child and makes it visible.
        b.listener.onError(b.adView, AdError.NETWORK_ERROR);
        assertFalse(b.loading || box.getVisibility() == View.VISIBLE);
        b.listener.onAdLoaded(b.adView);
        assertSame(b.adView, box.getChildAt(0));
        assertEquals(View.VISIBLE, box.getVisibility());

        // TestRootApp.onCreate clears consentGranted before calling RootApp's, so the flag is true
        // afterwards only because RootApp read the stored consent.
        app.onCreate();                                     // a later start: RootApp finds the consent
        assertTrue(ads.consentGranted);
        Dialog consent = ShadowDialog.getLatestDialog();
        main = Launch.home();
        // The latest dialog is still the consent dialog from the first launch, so this start asked
        // nothing and went straight to loading a banner.
        assertSame(consent, ShadowDialog.getLatestDialog());
        assertTrue(banner(main).loading);
    }

    @Test
    public void declinedConsentStoresNothingLoadsNothingAndAsksAgain() throws Exception {
        MainActivity main = Launch.home();
        Dialog consent = click(AlertDialog.BUTTON_NEGATIVE);
        // Declining writes neither key and leaves the flag off, so the next start asks again; that
        // shows as a different latest dialog.
        assertFalse(prefs().contains("consentGranted") || prefs().contains("Backend_Loaded") || ads.consentGranted);
        assertNull(banner(main));
        assertFalse(nat.loading);
        app.onCreate();
        assertFalse(ads.consentGranted);
        Launch.home();
        assertNotSame(consent, ShadowDialog.getLatestDialog());
        // from a context that is not an activity, the policy starts in a new task
        AppHelper.openPolicy(app);
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(Policy.class.getName(), policy.getComponent().getClassName());
        // Masking with the flag isolates it, so other flags set on the intent don't affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, policy.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void historyShowsNativeAdInItsContainer() throws Exception {
        MainActivity main = home();
        drawer(main, R.id.history);
        HistoryActivity h = open(HistoryActivity.class, next(main));
        assertTrue(nat.loading);
        // A NO_FILL answer leaves the container empty. Reopening history from the drawer must then
        // start a new native request, which the next loading check confirms.
        nat.listener.onError(nat.nativeAd, AdError.NO_FILL);
        assertEquals(0, ((RelativeLayout) h.findViewById(R.id.adContainer)).getChildCount());
        drawer(main, R.id.history);                         // back to history: a new request
        h = open(HistoryActivity.class, next(main));
        assertTrue(nat.loading);
        nat.listener.onAdLoaded(nat.nativeAd);
        RelativeLayout box = h.findViewById(R.id.adContainer);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.VISIBLE, box.findViewById(R.id.native_facebook_layout).getVisibility());
    }

    @Test
    @Config(qualifiers = "h1000dp")                        // tall enough that the ad row (4) is laid out
    public void searchBindsNativeAdIntoResultsAndDropsBanner() throws Exception {
        // Sets this package's installer package before launch; the search screen's ad behaviour is
        // checked with that installer in place.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        MainActivity main = home();
        EditText input = main.findViewById(R.id.et_input);
        input.setText("guitar");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        SearchActivity s = open(SearchActivity.class, next(main));
        BannerAdLoader b = s.adLoader;
        RelativeLayout box = s.findViewById(R.id.adContainer);
        // The banner shows first. Once the native ad is bound into the results, the banner is
        // removed from its container.
        b.listener.onAdLoaded(b.adView);
        assertEquals(1, box.getChildCount());
        // Results arrive from a background thread, so the test waits until there are more than
        // four items before it looks at the ad row at adapter position 4.
        Launch.idleUntil(() -> s.searchAdapter.getItemCount() > 4);
        // Advances the clock 800 ms so that delayed main-thread work has run before the native
        // request is checked.
        idle(800);
        assertTrue(nat.loading);
        nat.listener.onAdLoaded(nat.nativeAd);
        idle(0);
        NativeAdViewHolder row = (NativeAdViewHolder) s.resultsRecycler.findViewHolderForAdapterPosition(4);
        assertEquals(View.VISIBLE, row.nativeFacebookLayout.getVisibility());
        assertEquals(0, box.getChildCount());
        b.listener.onAdLoaded(null);                        // a late answer: not shown once detached
        assertEquals(0, box.getChildCount());
    }

    @Test
    public void screensTakeTheLoaderTheSettingsSay() {
        ads.consentGranted = true;
        AppSettings.getInstance().showAd[1] = false;        // a banner where no native ad is taken
        // With showAd[1] off, history and downloads both get banner loaders that start loading,
        // and the native loader is never asked.
        assertTrue(open(HistoryActivity.class, null).adLoader.loading);
        assertTrue(open(DownloadActivity.class, null).adManager.loading);
        assertFalse(nat.loading);
        // With showAd[2] off as well, history gets no loader at all.
        AppSettings.getInstance().showAd[2] = false;
        assertNull(open(HistoryActivity.class, null).adLoader);
        // Reset so the final check sees only interstitial requests made after adFree or
        // ratingEnabled was set.
        inter.loading = false;
        ads.adFree = true;                                  // ad-free or rating on: nothing loads
        AppSettings.getInstance().showAd[2] = true;
        assertFalse(open(DownloadActivity.class, null).adManager.loading);
        ads.adFree = false;
        ads.ratingEnabled = true;
        // Restores the default showAd values, so the last check shows that ratingEnabled alone
        // keeps both the native and interstitial loaders idle.
        AppSettings.getInstance().loadFromDefaults();
        open(HistoryActivity.class, null);
        assertFalse(nat.loading || inter.loading);
    }

    @Test
    public void backFromHomeAlternatesRatingAndInterstitial() throws Exception {
        MainActivity main = home();
        main.onBackPressed();                               // 1: rating dialog, interstitial requested
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing() && inter.loading);
        inter.listener.onError(inter.interstitialAd, AdError.NETWORK_ERROR);
        main.onBackPressed();                               // 2: none loaded: rating dialog, no request
        assertNotSame(rating, ShadowDialog.getLatestDialog());
        assertFalse(inter.loading);
        main.onBackPressed();                               // 3: rating dialog, a new request
        assertTrue(inter.loading);
        inter.listener.onAdLoaded(inter.interstitialAd);
        main.onBackPressed();                               // 4: the loaded interstitial is taken
        assertFalse(inter.loaded || inter.loading);
        // back_count went up once for each of the four presses that showed a rating dialog or an
        // interstitial; the ad-free exit below leaves it at 4.
        assertEquals(4, prefs().getLong("back_count", 0));
        assertFalse(main.isFinishing());
        ads.adFree = true;
        rating = ShadowDialog.getLatestDialog();
        main.onBackPressed();                               // ad-free: exits at once
        assertTrue(main.isFinishing());
        assertSame(rating, ShadowDialog.getLatestDialog());
        assertEquals(4, prefs().getLong("back_count", 0));
    }

    @Test
    public void quitAsksForRatingRateOpensStoreExitCloses() throws Exception {
        MainActivity main = home();
        drawer(main, R.id.quit);
        // The positive button rates by opening the store page; on the next quit, the negative
        // button exits and finishes the activity.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(store, next(main).getDataString());
        drawer(main, R.id.quit);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void giftAppearsAfterTwoSecondsAndRotatesTheAppWall() throws Exception {
        MainActivity main = home();
        MenuItem gift = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.giftDownload);
        assertFalse(gift.isVisible());
        // The gift item is revealed by delayed work, so the clock must pass two seconds before it
        // becomes visible.
        idle(2000);
        assertTrue(gift.isVisible());
        gift.getActionView().performClick();                // count 1: the Mintegral wall
        assertEquals("135483", MtgWallHandler.lastStartedUnitId);
        assertNull(next(main));
        // Cleared so the next click can show it does not start the wall.
        MtgWallHandler.lastStartedUnitId = null;
        gift.getActionView().performClick();                // count 2: a promoted app's store page
        assertEquals(store, next(main).getDataString());
        assertNull(MtgWallHandler.lastStartedUnitId);
        gift.getActionView().performClick();                // count 3: the wall again
        assertEquals("135483", MtgWallHandler.lastStartedUnitId);
        // appwall_count counts every click; in this sequence, odd counts start the wall and even
        // counts open a store page.
        assertEquals(3, prefs().getLong("appwall_count", 0));
        ads.ratingEnabled = true;                           // rating on: no gift item
        main = Launch.home();
        idle(2000);
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.giftDownload).isVisible());
    }

    @Test
    public void settingsChooseHowDownloadsAreNamed() throws Exception {
        MainActivity main = home();
        // First download uses the default naming: ':' and '?' become '_' and the space stays,
        // giving a_b c_.mp4.
        main.downloadFile("https://vimeo.com/a.mp4", "a:b c?", ".mp4");
        drawer(main, R.id.settings);
        SettingsActivity s = open(SettingsActivity.class, next(main));
        // Switching to letters and digits with '-' as the replacement also replaces the space,
        // giving a-b-c-.mp4.
        s.findViewById(R.id.charset_letters_and_digits).performClick();
        ((EditText) s.findViewById(R.id.file_replacement_character)).setText("-");
        main.downloadFile("https://vimeo.com/a.mp4", "a:b c?", ".mp4");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request 0 was queued before the settings change and request 1 after it, so each path
        // shows one naming mode.
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getDestination().getPath().endsWith("/a_b c_.mp4"));
        assertTrue(shadowOf(shadowOf(dm).getRequest(1)).getDestination().getPath().endsWith("/a-b-c-.mp4"));
    }

    @Test
    public void policyShowsItsLinkAndUpdateOpensStoreOrLink() throws Exception {
        MainActivity main = Launch.home();
        // The neutral consent button opens the policy screen, and afterwards the latest dialog is
        // no longer that consent dialog.
        Dialog consent = click(AlertDialog.BUTTON_NEUTRAL);
        Policy p = open(Policy.class, next(main));
        assertEquals(app.getString(R.string.privacy_policy_link), ((TextView) p.findViewById(R.id.policy_link)).getText().toString());
        assertNotSame(consent, ShadowDialog.getLatestDialog());
        // from a context that is not an activity, the policy starts in a new task
        AppHelper.openPolicy(app);
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(Policy.class.getName(), policy.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, policy.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // With a link, the update button opens that link; with a null link and true, it opens the
        // store page instead.
        AppHelper.showUpdate(app, "https://example.com/new", false);
        UpdateActivity u = open(UpdateActivity.class, shadowOf(app).getNextStartedActivity());
        u.findViewById(R.id.update_button).performClick();
        assertEquals("https://example.com/new", next(u).getDataString());
        AppHelper.showUpdate(app, null, true);
        u = open(UpdateActivity.class, shadowOf(app).getNextStartedActivity());
        u.findViewById(R.id.update_button).performClick();
        assertEquals(store, next(u).getDataString());
    }
}
