/*
 * Tests the download menu item of DetailActivity and the DownloadDialog fragment it shows under
 * the tag "downloadDialog". details opens a video through AppHelper.openDetails and waits for its
 * streams, granted also grants the storage permissions, and menu taps the item and returns the
 * dialog's view or null. pick waits until the quality spinner shows sizes before choosing a row.
 * Queued requests are read back from the DownloadManager shadow by id, with the video and
 * companion ids taken from the "download_pair" preference as "videoId-audioId".
 */
package am.video.alldownloader.download;

import am.video.alldownloader.AppHelper;
import am.video.alldownloader.Launch;
import am.video.alldownloader.R;
import am.video.alldownloader.RootApp;
import am.video.alldownloader.activity.DetailActivity;
import am.video.alldownloader.activity.MainActivity;
import am.video.alldownloader.extractor.info.VideoInfo;
import am.video.alldownloader.extractor.media.stream.AudioStream;
import am.video.alldownloader.extractor.media.stream.VideoStream;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.VideoSites;

import static am.video.alldownloader.extractor.media.ContainerFormat.*;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6: DetailActivity's download menu item and the download dialog, against the stand-in sites.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {
    /**
     * The proposed file name for lesson 3: the colon in "Guitar lesson 3: barre chords" becomes an
     * underscore.
     */
    private static final String NAME = "Guitar lesson 3_ barre chords";
    /**
     * Lesson 3's files are served under this base; the resolution or bitrate and extension follow.
     */
    private static final String FILE = "https://www.youtube.com/file/gtrLesson03/";

    /** DetailActivity started by MainActivity for a catalogue video, once its streams are in. */
    private static DetailActivity details(MainActivity main, String id, String title) throws Exception {
        // Only an id and a title are given; the details screen loads the rest.
        AppHelper.openDetails(main, new VideoInfo(null, id, title, null, null, null, false, 0));
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Launch.idleUntil(() -> d.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        return d;
    }

    private static MainActivity granted() throws Exception {
        MainActivity main = Launch.home();
        // Granted after the home screen is created, so later menu taps pass the permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        return main;
    }

    /** Taps the download menu item; the dialog's view, or null when none is shown. */
    private static View menu(DetailActivity d) {
        shadowOf(d).clickMenuItem(R.id.menu_item_download);
        // Idling lets the fragment transaction commit before the tag lookup.
        idle();
        DownloadDialog dialog = (DownloadDialog) d.getSupportFragmentManager().findFragmentByTag("downloadDialog");
        return dialog == null ? null : dialog.requireView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View v, int id) {
        v.findViewById(id).performClick();
        idle();
    }

    private static String rows(Spinner s) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < s.getCount(); i++) {
            // A null convertView makes the adapter build each row afresh; each row's text is
            // followed by '|'.
            rows.append(((TextView) s.getAdapter().getView(i, null, s)).getText()).append('|');
        }
        return rows.toString();
    }

    /** Waits for the sizes of the list shown, then picks a row. */
    private static Spinner pick(View v, int row) throws Exception {
        Spinner s = v.findViewById(R.id.quality_spinner);
        // Only the last row is checked: it ends in "B|" once its size, such as "2.0 kB", has
        // arrived.
        Launch.idleUntil(() -> rows(s).endsWith("B|"));
        s.setSelection(row);
        idle();
        return s;
    }

    private static void assertQueued(long id, String url, String name) {
        DownloadManager.Request r = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        assertEquals(url, shadowOf(r).getUri().toString());
        // Only the destination's file name is compared, not its folder.
        assertEquals(name, new File(shadowOf(r).getDestination().getPath()).getName());
    }

    private static int queued() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    @Test
    public void noDialogWithoutPermissionOrForAgedVideo() throws Exception {
        DetailActivity d = details(Launch.home(), "gtrNight006", "Late night");
        // Without storage permission there is no dialog: a toast, then a request with code 770
        // whose second permission is WRITE_EXTERNAL_STORAGE.
        assertNull(menu(d));
        assertEquals(d.getString(R.string.need_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(770, shadowOf(d).getLastRequestedPermission().requestCode);
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(d).getLastRequestedPermission().requestedPermissions[1]);
        // With permission granted, this aged video is still refused, now with the restricted
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        assertNull(menu(d));
        assertEquals("Sorry, this video is restricted by Youtube", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogListsStreamsWithSizes() throws Exception {
        MainActivity main = granted();
        DetailActivity d = details(main, "gtrLesson03", "Guitar lesson 3: barre chords");
        // The 720p file is gone by the time the dialog asks its size; noFormats9 has no streams.
        Path variant = Files.createTempFile("catalogue", ".txt");
        Files.writeString(variant, "[youtube gtrLesson03]\nformat = 360p video/mp4 2048\n"
                + "format = 1080p video/webm 5120 video-only\nformat = 128k audio/mp4 1024\n"
                + "format = 160k audio/webm 1536\n[youtube noFormats9]\n");
        VideoSites.start(variant);
        try {
            // A video with no streams gives the no-streams toast and no dialog.
            assertNull(menu(details(main, "noFormats9", "None")));
            assertEquals(d.getString(R.string.no_streams_available_download), ShadowToast.getTextOfLatestToast());

            // d's streams came from the default catalogue; only the sizes are asked of the
            // variant, so 720p stays listed without a size.
            View v = menu(d);
            assertEquals(NAME, ((EditText) v.findViewById(R.id.file_name)).getText().toString());
            assertTrue(((RadioButton) v.findViewById(R.id.video_button)).isChecked());
            Spinner s = v.findViewById(R.id.quality_spinner);
            // Index 2 is 360p in the list 1080p, 720p, 360p.
            assertEquals(2, s.getSelectedItemPosition()); // 360p, the default resolution
            pick(v, 2);
            // Sizes use units of 1000 bytes: 5120 gives 5.1 kB and 2048 gives 2.0 kB.
            assertEquals("1080p WEBM 5.1 kB|720p MP4|360p MP4 2.0 kB|", rows(s));
            // Switching to audio refills the spinner with the audio streams.
            click(v, R.id.audio_button);
            pick(v, 0);
            assertEquals("128kbps M4A 1.0 kB|160kbps WEBM 1.5 kB|", rows(s));
        } finally {
            VideoSites.start();
            Files.delete(variant);
        }
    }

    @Test
    public void videoDownloadQueuesStreamAndCompanion() throws Exception {
        DetailActivity d = details(granted(), "gtrLesson03", "Guitar lesson 3: barre chords");
        View v = menu(d);
        pick(v, 1);
        click(v, R.id.yes);
        // The preference holds the two request ids joined by '-'.
        String[] pair = RootApp.getInstance().getPreferences().getString("download_pair", "").split("-");
        assertEquals(2, queued());
        // The video file gets "-720p" after the name; its MP4 container brings the M4A companion,
        // which keeps the bare name.
        assertQueued(Long.parseLong(pair[0]), FILE + "720p.mp4", NAME + "-720p.mp4");
        assertQueued(Long.parseLong(pair[1]), FILE + "128k.m4a", NAME + ".m4a");
        // A successful queue dismisses the dialog.
        assertNull(d.getSupportFragmentManager().findFragmentByTag("downloadDialog"));

        // an existing file is refused and the dialog stays; an empty name is the video's name
        assertTrue(AppHelper.getDownloadFile(d, NAME + "-720p.mp4").createNewFile());
        v = menu(d);
        pick(v, 1);
        click(v, R.id.yes);
        // The existing file is refused with msg_exists; nothing more is queued and the dialog
        // stays.
        assertEquals(d.getString(R.string.msg_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(2, queued());
        ((EditText) v.findViewById(R.id.file_name)).setText("");
        pick(v, 0);
        click(v, R.id.yes);
        // The empty name fell back to NAME; row 0 (1080p WebM) brings the WebM audio companion,
        // for 4 requests in all.
        pair = RootApp.getInstance().getPreferences().getString("download_pair", "").split("-");
        assertEquals(4, queued());
        assertQueued(Long.parseLong(pair[0]), FILE + "1080p.webm", NAME + "-1080p.webm");
        assertQueued(Long.parseLong(pair[1]), FILE + "160k.webm", NAME + ".webm");
    }

    @Test
    public void audioDownloadQueuesAudioFile() throws Exception {
        View v = menu(details(granted(), "gtrLesson03", "Guitar lesson 3: barre chords"));
        click(v, R.id.audio_button);
        pick(v, 1);
        click(v, R.id.yes);
        assertEquals(1, queued());
        // This test's only request gets id 0; row 1 of the audio list is the 160k WebM stream.
        assertQueued(0, FILE + "160k.webm", NAME + ".webm");
    }

    @Test
    public void cancelClosesAndRateOpensStore() throws Exception {
        DetailActivity d = details(granted(), "gtrLesson01", "Guitar lesson 1");
        click(menu(d), R.id.no);
        assertNull(d.getSupportFragmentManager().findFragmentByTag("downloadDialog"));
        click(menu(d), R.id.rate);
        assertNull(d.getSupportFragmentManager().findFragmentByTag("downloadDialog"));
        // Rate closes the dialog and opens the store page through a market URI.
        assertEquals("market://details?id=com.example.downloader", shadowOf(d).getNextStartedActivity().getDataString());

        // turned while the dialog shows: the dialog made again by the system has no streams, so it closes
        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class, d.getIntent()).setup();
        Launch.idleUntil(() -> c.get().findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        assertNotNull(menu(c.get()));
        // recreate rebuilds the activity and restores the dialog, which finds no streams and
        // dismisses itself after idling.
        c.recreate();
        idle();
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("downloadDialog"));
    }

    @Test
    public void audioCompanionFollowsTheVideoContainer() {
        VideoStream mp4 = new VideoStream("v", MPEG_4, "720p", true);
        VideoStream webm = new VideoStream("v", WEBM, "720p", true);
        AudioStream mp3 = new AudioStream("a", MP3, 128), opus = new AudioStream("a", OPUS, 160);
        AudioStream m4a = new AudioStream("a", M4A, 128), webma = new AudioStream("a", WEBMA, 160);
        List<AudioStream> all = List.of(mp3, opus, m4a, webma);
        // MP4 video pairs with M4A and WebM with WEBMA when both are present.
        assertSame(m4a, StreamSelector.findAudioCompanion(all, mp4));
        assertSame(webma, StreamSelector.findAudioCompanion(all, webm));
        // Without those, MP4 takes MP3 and WebM takes OPUS.
        assertSame(mp3, StreamSelector.findAudioCompanion(List.of(mp3, opus), mp4));
        assertSame(opus, StreamSelector.findAudioCompanion(List.of(mp3, opus), webm));
        // Without a usable companion, or for a 3GPP video, no companion is returned.
        assertNull(StreamSelector.findAudioCompanion(List.of(webma), mp4));
        assertNull(StreamSelector.findAudioCompanion(all, new VideoStream("v", v3GPP, "240p", true)));
    }
}
