/*
 * Robolectric tests for the history and downloads screens, reached from the home drawer through
 * AppStartTest's pick, next and open. History entries come from page loads simulated in the home
 * WebView. Downloaded videos are one-byte files written into AppHelper's download directory, each
 * with a duration registered in ShadowMediaMetadataRetriever. The row and text helpers render a
 * row through the adapter and read its text, while option and rename drive a row's settings
 * dialog.
 */
package am.video.alldownloader;

import am.video.alldownloader.activity.*;
import am.video.alldownloader.history.HistoryDatabase;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static am.video.alldownloader.AppStartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the history and downloads screens. */
@RunWith(RobolectricTestRunner.class)
public class HistoryDownloadsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void historyListsVisitsNewestFirstAndOpensDeletesClears() throws Exception {
        MainActivity main = Launch.home();
        for (String url : new String[] {"https://instagram.com/a", "https://9gag.com/b", "https://imgur.com/c"}) {
            main.webView.loadUrl(url);
            // onPageFinished is called by hand for each address so that the visit is recorded.
            shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, url);
        }
        pick(main, R.id.history);
        Intent request = next(main);
        HistoryActivity history = open(request, HistoryActivity.class);
        ListView list = history.findViewById(R.id.lv_history);
        // The newest visit comes first: imgur, loaded last, is row 0 and 9gag is row 1.
        assertEquals("https://imgur.com/c", text(row(list, 0), R.id.tv_url));
        assertEquals("https://imgur.com/c", text(row(list, 0), R.id.tv_title)); // the shadow's title
        assertEquals("https://9gag.com/b", text(row(list, 1), R.id.tv_url));

        // Deleting the top row shows the deleted toast and leaves two rows, so 9gag becomes row 0.
        row(list, 0).findViewById(R.id.rl_delete).performClick();
        assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getCount());
        row(list, 0).findViewById(R.id.ll_finish).performClick();
        assertTrue(history.isFinishing());
        // The finished history screen's result is passed to the home screen by hand; idleUntil
        // then waits for the WebView to load the chosen address, 9gag.
        shadowOf(main).receiveResult(request, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        Launch.idleUntil(() -> "https://9gag.com/b".equals(shadowOf(main.webView).getLastLoadedUrl()));

        pick(main, R.id.history);
        history = open(next(main), HistoryActivity.class);
        // The clear menu action empties both the shown list and the stored history.
        shadowOf(history).clickMenuItem(R.id.action_clear);
        assertEquals(0, ((ListView) history.findViewById(R.id.lv_history)).getCount());
        assertTrue(HistoryDatabase.getInstance(app).getHistory().isEmpty());
    }

    @Test
    public void downloadsListMp4FilesNewestFirst() throws Exception {
        MainActivity main = Launch.home();
        DownloadActivity downloads = downloads(main);
        // With no files in the folder, the empty view shows and a toast says so.
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.empty_view).getVisibility());
        assertEquals("You do not have any video!", ShadowToast.getTextOfLatestToast());

        // Durations are in milliseconds: 3725000 is 1 h 2 min 5 s, shown as "01:02:05", and 125000
        // is 2 min 5 s, shown as "02:05" without an hour part.
        video("old.mp4", 1_000_000_000_000L, "3725000");
        video("new.mp4", 1_500_000_000_000L, "125000");
        // A text file and a directory named clips.mp4 must both be left out, so only old, new and
        // half count toward the three rows.
        Files.write(new File(folder(), "notes.txt").toPath(), new byte[1]);
        new File(folder(), "clips.mp4").mkdir();
        File half = new File(folder(), "half.mp4"); // unreadable: listed without a duration
        Files.write(half.toPath(), new byte[1]);
        // Its older modification time puts half.mp4 on the last row.
        half.setLastModified(500_000_000_000L);
        DownloadActivity again = downloads(main);
        ListView list = again.listView;
        assertEquals(3, list.getCount());
        // The name is shown without ".mp4", and a file with no readable duration gets empty
        // duration text.
        assertEquals("half|", text(row(list, 2), R.id.tv_studio_name) + "|" + text(row(list, 2), R.id.tv_studio_duration));
        View top = row(list, 0);
        assertEquals("new", text(top, R.id.tv_studio_name));
        // The date is the file's modification time in yyyy/MM/dd HH:mm, formatted in the default
        // time zone.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(1_500_000_000_000L)),
                text(top, R.id.tv_studio_date));
        assertEquals("02:05", text(top, R.id.tv_studio_duration));
        assertEquals("01:02:05", text(row(list, 1), R.id.tv_studio_duration));
        assertEquals(View.GONE, again.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void downloadRowsPlayShareRenameDelete() throws Exception {
        File clip = video("clip.mp4", 1_500_000_000_000L, "60000");
        File other = video("other.mp4", 1_000_000_000_000L, "60000");
        DownloadActivity downloads = downloads(Launch.home());
        ListView list = downloads.listView;

        row(list, 0).findViewById(R.id.ll_studio_info).performClick();
        Intent play = next(downloads);
        // Tapping a row's info area starts the player with the file's path as the stream_url
        // extra.
        assertEquals(clip.getPath(), play.getStringExtra("stream_url"));
        open(play, PlayVideoActivity.class);

        row(list, 0).findViewById(R.id.iv_studio_share).performClick();
        // Sharing wraps a content URI from the app's file provider in a chooser; reading it back
        // yields 7, the single byte that video wrote.
        Uri shared = next(downloads).<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("example.tube.video.alldownloader.provider", shared.getAuthority());
        assertEquals(7, app.getContentResolver().openInputStream(shared).read());

        // A name of only spaces is refused with the war_new_name toast.
        rename(downloads, 0, "  ");
        assertEquals(app.getString(R.string.war_new_name), ShadowToast.getTextOfLatestToast());
        // The rename moves the file on disk and keeps the .mp4 suffix.
        rename(downloads, 0, "trip");
        assertEquals("trip", text(row(list, 0), R.id.tv_studio_name));
        assertTrue(new File(folder(), "trip.mp4").exists() && !clip.exists());
        // A name containing a slash does not rename the file, so the row still reads "trip".
        rename(downloads, 0, "no/such");
        assertEquals("trip", text(row(list, 0), R.id.tv_studio_name));

        // other.mp4 is removed from disk first; deleting its row then leaves the count at 2.
        assertTrue(other.delete());
        option(downloads, 1, 1);
        assertEquals(2, list.getCount());
        // Deleting the row of an existing file removes both the row and the file, so only the row
        // for other remains.
        option(downloads, 0, 1);
        assertEquals(1, list.getCount());
        assertEquals("other", text(row(list, 0), R.id.tv_studio_name));
        assertFalse(new File(folder(), "trip.mp4").exists());
    }

    private DownloadActivity downloads(MainActivity main) throws Exception {
        // Granting storage permissions first means the downloads item starts DownloadActivity
        // directly, without a permission screen.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        pick(main, R.id.downloads);
        DownloadActivity screen = open(next(main), DownloadActivity.class);
        // The file list loads asynchronously, so idleUntil waits until the adapter is set or the
        // empty view shows.
        Launch.idleUntil(() -> screen.adapter != null
                || screen.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        return screen;
    }

    private File folder() {
        return new File(AppHelper.getDownloadDirectory(app));
    }

    private File video(String name, long modified, String millis) throws Exception {
        File file = new File(folder(), name);
        Files.write(file.toPath(), new byte[] {7});
        file.setLastModified(modified);
        // The duration is keyed by the file's URI string, the form the metadata shadow is looked
        // up by.
        ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(file).toString(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
        return file;
    }

    /** Taps the row's settings icon and picks 0 (rename) or 1 (delete). */
    private static void option(DownloadActivity screen, int row, int which) {
        row(screen.listView, row).findViewById(R.id.iv_studio_settings).performClick();
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, which, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void rename(DownloadActivity screen, int row, String name) {
        option(screen, row, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, int i) {
        // Passing a null convertView builds a fresh row, so its text reflects the adapter's
        // current data.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
