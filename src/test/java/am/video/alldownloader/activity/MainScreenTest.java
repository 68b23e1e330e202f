/*
 * Exercises MainActivity's address field, site grid, page tracking, format list, download flow and
 * history through Robolectric with a shadowed WebView. Page navigation is simulated by visit(),
 * which pushes a history entry and replays the web view client callbacks in browser order, then
 * drains the looper. URL checks and format fetches answer off the main thread, so loads() and
 * Launch.idleUntil poll until their results are posted back. formats() flattens the activity's
 * format list into quality=link pairs for exact comparison, while ShadowDialog and ShadowToast
 * expose what the user would see.
 */
package am.video.alldownloader.activity;

import am.video.alldownloader.AppHelper;
import am.video.alldownloader.Launch;
import am.video.alldownloader.R;
import am.video.alldownloader.history.HistoryDatabase;
import am.video.alldownloader.model.KeyValue;
import am.video.alldownloader.model.Option;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import standin.VideoSites;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the main screen, from the toolbar field and the home grid to a page's formats and their download. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Dailymotion video page whose two formats, 720p and 380p, the format and download tests
     * expect.
     */
    private static final String DM = "https://www.dailymotion.com/video/x8street1";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity under test; each test assigns it from Launch.home() before using the helpers below,
     * which all read it.
     */
    private MainActivity a;

    private ShadowWebView web() {
        return shadowOf(a.webView);
    }

    /** Waits until the web view was told to load url (UrlCheckTask answers off the main thread). */
    private void loads(String url) throws Exception {
        Launch.idleUntil(() -> url.equals(web().getLastLoadedUrl()));
    }

    /** The callbacks the browser makes for a page it navigates to. */
    private void visit(String url) {
        // The order mirrors a browser: started, then history updated, then finished. Idling
        // afterwards lets work posted by these callbacks run.
        web().pushEntryToHistory(url);
        web().getWebViewClient().onPageStarted(a.webView, url, null);
        web().getWebViewClient().doUpdateVisitedHistory(a.webView, url, false);
        web().getWebViewClient().onPageFinished(a.webView, url);
        shadowOf(getMainLooper()).idle();
    }

    private void done(String text) {
        // Types the text and sends IME_ACTION_DONE, the same path the keyboard's done key takes.
        a.searchInput.setText(text);
        a.searchInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(getMainLooper()).idle();
    }

    private String started() {
        // Class name of the next started activity; with none started, getNextStartedActivity
        // returns null and this call throws.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String formats() {
        StringBuilder s = new StringBuilder();
        // Writes each entry as value=key, that is quality=link, separated by spaces and in list
        // order, so tests check the order as well as the content.
        for (KeyValue f : a.videoFormats) s.append(f.getValue()).append('=').append(f.getKey()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void doneInToolbarField() throws Exception {
        a = Launch.home();
        // Empty input gives the error_empty toast and starts nothing.
        done("");
        assertEquals(a.getString(R.string.error_empty), ShadowToast.getTextOfLatestToast());
        // A Facebook host found inside other words and in mixed case still sends the user to
        // FacebookWebActivity.
        done("see m.Facebook.com/watch");
        assertEquals(FacebookWebActivity.class.getName(), started());
        // Plain words become a Vimeo search, and the home grid is hidden while the page shows.
        done("guitar");
        loads("https://vimeo.com/search?q=guitar");
        assertEquals(View.GONE, a.suggestionGrid.getVisibility());
        // the words are encoded into the address, so they stay apart
        done("harbour boats");
        loads("https://vimeo.com/search?q=harbour%20boats");
    }

    @Test
    public void homeGrid() throws Exception {
        a = Launch.home();
        GridView grid = a.suggestionGrid;
        String[] names = {"Facebook", "Instagram", "Vimeo", "Dailymotion", "Search Video"};
        int[] icons = {R.drawable.fb_daily2, R.drawable.insta2, R.drawable.vimeo2, R.drawable.daily2, R.drawable.v_search2};
        assertEquals(5, grid.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.tv_name_web_suggestions)).getText().toString());
            assertEquals(icons[i], shadowOf(row.findViewById(R.id.tv_background_suggestions).getBackground()).getCreatedFromResId());
        }
        // Position 0 (Facebook) opens its own activity instead of the main web view.
        grid.performItemClick(null, 0, 0);
        Intent fb = shadowOf(a).getNextStartedActivity();
        assertEquals(FacebookWebActivity.class.getName(), fb.getComponent().getClassName());
        // it browses Facebook; back steps through its pages, then closes it
        FacebookWebActivity f = Robolectric.buildActivity(FacebookWebActivity.class, fb).setup().get();
        ShadowWebView fw = shadowOf((WebView) ((ViewGroup) f.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("https://m.facebook.com", fw.getLastLoadedUrl());
        // With two history entries, the first back goes one page back and the second has nothing
        // behind it, so the activity finishes.
        fw.pushEntryToHistory("https://m.facebook.com");
        fw.pushEntryToHistory("https://m.facebook.com/watch");
        f.onBackPressed();
        assertFalse(f.isFinishing());
        f.onBackPressed();
        assertTrue(f.isFinishing());
        // Position 3 is Dailymotion, which loads in the main web view once the reachability check
        // answers.
        grid.performItemClick(null, 3, 3);
        loads("https://dailymotion.com");
        // a link to YouTube: warning, then Google
        web().getWebViewClient().onPageStarted(a.webView, "https://m.youtube.com/watch?v=gtrLesson01", null);
        assertEquals(a.getString(R.string.war_youtube), text(dialog(), android.R.id.message));
        loads("https://google.com");
    }

    @Test
    public void videoPagesFillTheFormats() throws Exception {
        // AsyncTask work now runs inline on the calling thread, so the Dailymotion formats are
        // already there when visit returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        a = Launch.home();
        // A page with no recognised video leaves the format list empty.
        visit("https://soundcloud.com/nothing-here");
        assertEquals("", formats());
        visit(DM);
        String dm = "720p=https://www.dailymotion.com/file/x8street1/720p.mp4 380p=https://www.dailymotion.com/file/x8street1/380p.mp4";
        assertEquals(dm, formats());
        // an in-page link (no new page start) fetches the same formats again: merged without repeats
        web().getWebViewClient().doUpdateVisitedHistory(a.webView, DM + "#comments", false);
        shadowOf(getMainLooper()).idle();
        assertEquals(dm, formats());
        visit("https://vimeo.com/300000001");
        // The Vimeo formats are still waited for, because the list is only compared once all four
        // are present.
        Launch.idleUntil(() -> a.videoFormats.size() == 4);
        String vimeo = "1080p=https://vimeo.com/file/300000001/1080p.mp4 720p=https://vimeo.com/file/300000001/720p.mp4"
                + " 540p=https://vimeo.com/file/300000001/540p.mp4 360p=https://vimeo.com/file/300000001/360p.mp4";
        assertEquals(vimeo, formats());
        // back to the Dailymotion page as last seen, then the Vimeo page again: each load fetches anew
        visit(DM + "#comments");
        assertEquals(dm, formats());
        visit("https://vimeo.com/300000001");
        Launch.idleUntil(() -> a.videoFormats.size() == 4);
        assertEquals(vimeo, formats());
    }

    @Test
    public void downloadButton() throws Exception {
        a = Launch.home();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(dm);
        View fab = a.findViewById(R.id.fabDownload);
        visit(DM);
        Launch.idleUntil(() -> a.videoFormats.size() == 2);
        Dialog before = ShadowDialog.getLatestDialog();
        // Without storage permission the button requests it with code 770 and shows no new dialog.
        fab.performClick();
        assertEquals(770, shadowOf(a).getLastRequestedPermission().requestCode);
        assertSame(before, ShadowDialog.getLatestDialog());
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        fab.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(a.getString(R.string.pick_video), text(dialog(), R.id.alertTitle));
        ListView picker = (ListView) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0);
        // Picking row 1 selects 380p, and the following dialog's message names that quality.
        shadowOf(picker).performItemClick(1);
        shadowOf(getMainLooper()).idle();
        assertEquals(" - 380p", text(dialog(), android.R.id.message));
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.dailymotion.com/file/x8street1/380p.mp4 video/*", view.getData() + " " + view.getType());
        assertEquals(0, downloads.getRequestCount());

        // a Vimeo video with one format: the page title goes into the file name
        Path one = Files.createTempFile("one", ".txt");
        // One vimeo entry with a single 720p format; VideoSites is restarted with this file, so
        // the next Vimeo page offers just that format.
        Files.write(one, "[vimeo 1]\nformat = 720p video/mp4 10\n".getBytes());
        VideoSites.start(one);
        visit("https://vimeo.com/1");
        Launch.idleUntil(() -> a.videoFormats.size() == 1);
        // With one format there is no picker, and the ask_download dialog comes up directly.
        fab.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(a.getString(R.string.ask_download), text(dialog(), R.id.alertTitle));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("https://vimeo.com/file/1/720p.mp4", request.getUri().toString());
        // Expected name: the page title (here the address) turned into a file name, then ' - 720p'
        // and the extension; it must land in the All Video folder.
        String name = "https_vimeo.com_1 - 720p.mp4";
        assertEquals(AppHelper.getDownloadFile(a, name).getPath(), request.getDestination().getPath());
        assertTrue(request.getDestination().getPath().endsWith("/All Video/" + name));
        // Creating the file first makes the next attempt stop with the msg_exists toast, so the
        // request count stays at 1.
        assertTrue(AppHelper.getDownloadFile(a, name).createNewFile());
        fab.performClick();
        shadowOf(getMainLooper()).idle();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.msg_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void pagesGoToHistoryAndBackReturnsHome() throws Exception {
        a = Launch.home();
        a.suggestionGrid.performItemClick(null, 3, 3);
        loads("https://dailymotion.com");
        visit("https://dailymotion.com");
        visit("https://instagram.com/p/clip");
        HistoryDatabase history = HistoryDatabase.getInstance(a);
        StringBuilder saved = new StringBuilder();
        for (Option o : history.getHistory()) saved.append(o.getName()).append(' ').append(o.getUrl()).append(' ');
        // Each entry appends its name and then its url; the shadow's title is the address, so each
        // page shows up twice, once for each visited page.
        assertEquals("https://dailymotion.com https://dailymotion.com https://instagram.com/p/clip https://instagram.com/p/clip ",
                saved.toString());
        // The first back returns to the previous page with the grid still hidden. The second, with
        // no page behind, shows the grid and hides the web view.
        a.onBackPressed();
        assertEquals("https://dailymotion.com", a.webView.getUrl());
        assertEquals(View.GONE, a.suggestionGrid.getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.suggestionGrid.getVisibility());
        assertEquals(View.GONE, a.webView.getVisibility());

        // Setting settings_save_history to 0, committed before the relaunch, turns history saving
        // off, so the later visit leaves the stored count at 2.
        app.getSharedPreferences("video_downloader_settings", 0).edit().putInt("settings_save_history", 0).commit();
        a = Launch.home();
        visit("https://instagram.com/p/other");
        assertEquals(2, history.getHistory().size());
    }

    @Test
    public void rules() throws Exception {
        // The extension comes from the path alone, with the query ignored. A path with no
        // extension, or a non-http scheme, gives an empty string.
        assertEquals(".mp4", MainActivity.getFileExtension("https://h.com/file/a/720p.mp4"));
        assertEquals(".webm", MainActivity.getFileExtension("https://h.com/v.webm?sig=a.b/c"));
        assertEquals("", MainActivity.getFileExtension("https://h.com/watch"));
        assertEquals("", MainActivity.getFileExtension("ftp://h.com/a.mp4"));

        a = Launch.home();
        // merge: a repeat is one with the same link and quality
        a.onSuccess(new ArrayList<>(Arrays.asList(new KeyValue("u", "720p"), new KeyValue("u", "720p"),
                new KeyValue("u", "360p"), new KeyValue("v", "720p"))));
        // The two identical u/720p entries collapse into one, while same link with another
        // quality, or same quality with another link, are kept.
        assertEquals("720p=u 360p=u 720p=v", formats());

        // reachability: no scheme gets http://; a non-200 answer (after the retry) or an unknown
        // host falls back to Google's search for what was asked
        a.openUrl("vimeo.com/300000001");
        loads("http://vimeo.com/300000001");
        a.openUrl("vimeo.com/video/9/config");
        // The fallback query is URL-encoded: '/' becomes %2F and a space becomes '+'.
        loads("https://google.com/search?q=vimeo.com%2Fvideo%2F9%2Fconfig");
        a.openUrl("no-such-site.example/a b");
        loads("https://google.com/search?q=no-such-site.example%2Fa+b");
        // the words are encoded, so "&", "#" and "+" stay in the query
        a.openUrl("cats & dogs #1+2");
        loads("https://google.com/search?q=cats+%26+dogs+%231%2B2");

        // a title ending with "status" (the shadow's title is the address): the page is kept once
        visit("https://twitter.com/nasa/status");
        // currentUrl follows the page that was just visited.
        assertEquals("https://twitter.com/nasa/status", a.currentUrl);
        assertEquals(1, HistoryDatabase.getInstance(a).getHistory().stream()
                .filter(o -> o.getUrl().equals("https://twitter.com/nasa/status")).count());
    }
}
