/*
 * Robolectric tests that start the app on its home screen and drive it through the drawer menu,
 * push-notification opens and a crash report caught by ACRA. The static helpers are shared with
 * HistoryDownloadsTest. pick fires a drawer item and drains the main looper, and next takes the
 * next queued intent a screen started. open checks that intent's target class and builds that
 * screen through setup.
 */
package am.video.alldownloader;

import am.video.alldownloader.activity.*;
import am.video.alldownloader.appsetting.AppSettings;
import am.video.alldownloader.report_f.ErrorActivity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.onesignal.OneSignal;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2: the app's start, its drawer, push notifications and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartsOnHomeScreen() throws Exception {
        MainActivity main = Launch.home();
        RootApp root = RootApp.getInstance();
        assertTrue(ACRA.isInitialised());
        assertTrue(AppSettings.getInstance().getShowAd(1));
        // The home start must have stored a TEST_DEVICE preference even though this device is not
        // judged a test device.
        assertFalse(root.isTestDevice());
        assertTrue(root.getPreferences().contains("TEST_DEVICE"));
        // The suggestion grid holds five sites and is shown in place of the WebView on start.
        assertEquals(5, main.suggestionGrid.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.suggestionGrid.getVisibility());
        assertEquals(View.GONE, main.webView.getVisibility());
        assertNotNull(main.findViewById(R.id.et_input));
        assertEquals(8, ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().size());
        // a review tag marks a test device on the next start
        OneSignal.sendTag("inReview", "0");
        // The stored entry is removed before onCreate runs again, so the second start has no
        // earlier answer to go by.
        root.getPreferences().edit().remove("TEST_DEVICE").apply();
        root.onCreate();
        assertTrue(RootApp.getInstance().isTestDevice());
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        MainActivity main = Launch.home();
        // The input and grid are put out of their start state first, so the home item's reset to
        // empty text and a visible grid is observable.
        main.searchInput.setText("x");
        main.suggestionGrid.setVisibility(View.GONE);
        pick(main, R.id.home);
        assertEquals("", main.searchInput.getText().toString());
        assertEquals(View.VISIBLE, main.suggestionGrid.getVisibility());

        pick(main, R.id.share);
        // The share item starts a chooser; the text of the wrapped intent must end with the
        // package id.
        Intent share = next(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));

        pick(main, R.id.quit); // before other screens take the rating dialog
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        // The rating dialog's negative button finishes the home screen, and later picks still run
        // on that finishing activity.
        rating.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        pick(main, R.id.downloads);
        // With the permission not granted, the first started intent is the permission request; the
        // test discards it and answers code 771 with 0, the PERMISSION_GRANTED value, before
        // DownloadActivity is started.
        next(main); // the system's permission screen
        assertEquals(771, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(771, new String[] {"p"}, new int[] {0});
        open(next(main), DownloadActivity.class);

        pick(main, R.id.settings);
        open(next(main), SettingsActivity.class);
        pick(main, R.id.history);
        // History is started for a result with request code 2; HistoryDownloadsTest hands that
        // result back to the home screen.
        assertEquals(2, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        open(next(main), HistoryActivity.class);

        pick(main, R.id.rateapp);
        assertEquals("market://details?id=" + app.getPackageName(), next(main).getDataString());
        pick(main, R.id.Privacy);
        assertEquals(main.getString(R.string.privacy_policy_link), next(main).getDataString());
    }

    @Test
    public void pushWithoutAddressBringsHomeToFront() throws Exception {
        Launch.home();
        // A notification that carries an address starts no activity through the application; only
        // one without an address brings the home screen forward.
        OneSignal.openNotification("https://vimeo.com/", null);
        assertNull(shadowOf(app).getNextStartedActivity());
        OneSignal.openNotification(null, null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // REORDER_TO_FRONT lets an existing MainActivity come forward instead of stacking a second
        // one.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void crashReportShowsInErrorActivity() throws Exception {
        Launch.home();
        // The silent report queues ACRA's SenderService; running it by hand makes the configured
        // sender open ErrorActivity, and the message check ties it to the app_ui_crash options.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("boom42"));
        Robolectric.buildIntentService(SenderService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        Activity error = open(shadowOf(app).getNextStartedActivity(), ErrorActivity.class);
        String report = ((TextView) error.findViewById(R.id.error_report)).getText().toString();
        assertTrue(report, report.contains("IllegalStateException: boom42"));
        assertEquals(app.getString(R.string.app_ui_crash),
                ((TextView) error.findViewById(R.id.error_message)).getText().toString());
    }

    static void pick(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Idling runs posted work such as dialogs and queued activity starts before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Builds the screen an intent names, as the system would start it. */
    static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume, and the idle lets work it
        // posted finish.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
