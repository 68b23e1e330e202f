/*
 * Drives the search and details screens through Robolectric. open reaches SearchActivity from the
 * start screen, send types a query and fires the search action, and tap clicks a result row and
 * builds the DetailActivity from the intent that row started. tap then waits until the progress
 * bar hides, the sign that the streams are in. The tests check paging, dropped stale answers,
 * error toasts, detail content, play and share intents, link handling, and the helpers for
 * playlist search, info parsing, stream sorting and the age limit. Several tests change
 * process-wide state: the VideoSites catalogue, the paused AsyncTask executor and the default
 * HTTPS socket factory.
 */
package am.video.alldownloader.activity;

import am.video.alldownloader.Launch;
import am.video.alldownloader.R;
import am.video.alldownloader.appsetting.NativeAdViewHolder;
import am.video.alldownloader.download.FormatUtils;
import am.video.alldownloader.extractor.VideoInfoTask;
import am.video.alldownloader.extractor.info.VideoInfo;
import am.video.alldownloader.extractor.media.stream.VideoStream;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.VideoSites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 5: the search screen opened from the start screen's Search Video entry, the details screen
 * opened from its results or with a link; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchDetailTest {

    /** The start screen on a store install; its Search Video entry opens the search screen. */
    static SearchActivity open() throws Exception {
        MainActivity main = Launch.home();
        // Records the store as this package's installer, so the start screen behaves as on a store
        // install.
        main.getPackageManager().setInstallerPackageName(main.getPackageName(), "com.android.vending");
        ((GridView) main.findViewById(R.id.gv_suggestion)).performItemClick(null, 4, 4);
        // getNextStartedActivity hands back the intent MainActivity fired, and setup runs create,
        // start and resume, so the bar and recycler are ready for input.
        return Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void send(SearchActivity s, String query) {
        s.searchBar.setText(query);
        // Dispatches the search action to the bar's editor-action listener, as the keyboard's
        // search key would.
        s.searchBar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static View row(SearchActivity s, int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, so position must be
        // on screen or this throws NullPointerException.
        return s.resultsRecycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the result at position, then waits until the details screen has its streams. */
    static DetailActivity tap(SearchActivity s, int position) throws Exception {
        // Results arrive asynchronously, so this waits until the adapter holds more rows than
        // position before clicking.
        Launch.idleUntil(() -> s.searchAdapter.getItemCount() > position);
        row(s, position).performClick();
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        Launch.idleUntil(() -> d.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        return d;
    }

    /**
     * Searching "guitar" and opening position 2 lands on the "Guitar lesson 3: barre chords" entry
     * the detail tests expect.
     */
    static DetailActivity lesson3() throws Exception {
        SearchActivity s = open();
        send(s, "guitar");
        return tap(s, 2);
    }

    static Path catalogue(String text) throws IOException {
        // Each call writes a fresh temporary catalogue; tests hand its path to VideoSites.start.
        Path file = Files.createTempFile("catalogue", ".txt");
        Files.write(file, text.getBytes());
        return file;
    }

    @Test
    public void searchShowsResultsPageByPage() throws Exception {
        SearchActivity s = open();
        // An empty query shows the keyword toast instead of starting a search.
        send(s, "");
        assertEquals("Please enter your search keyword", ShadowToast.getTextOfLatestToast());
        List<String> inserted = new ArrayList<>();
        // Each insert is recorded as "start+count", so the order of appends can be checked after
        // page 2 arrives.
        s.searchAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        send(s, "guitar");
        // page 1 shows and, its end being in sight, page 2 is appended: 7 videos and the ad slot
        Launch.idleUntil(() -> s.searchAdapter.getItemCount() == 8);
        // Two spans and equal tops for rows 0 and 1 show the first two results sit side by side.
        assertEquals(2, ((GridLayoutManager) s.resultsRecycler.getLayoutManager()).getSpanCount());
        assertEquals(row(s, 0).getTop(), row(s, 1).getTop());
        assertEquals("Guitar lesson 1: first chords|Learn three easy open chords on the acoustic guitar.|04:09",
                text(row(s, 0), R.id.video_title) + "|" + text(row(s, 0), R.id.video_description) + "|"
                        + text(row(s, 0), R.id.video_duration));
        // Scrolling to 5 and idling lays out rows up to 6, so view holders for positions 4 and 6
        // exist for the checks below.
        s.resultsRecycler.scrollToPosition(5);
        shadowOf(s.getMainLooper()).idle();
        // Of the 8 items, position 4 is the ad slot, so row 6 holds the sixth video.
        assertTrue(s.resultsRecycler.findViewHolderForAdapterPosition(4) instanceof NativeAdViewHolder);
        assertEquals("Late night guitar club concert", text(row(s, 6), R.id.video_title));
        // the loading row and then the appended page are reported as inserted after page 1's rows
        assertEquals("[6+1, 6+2]", inserted.subList(0, 2).toString());
    }

    @Test
    public void answersOfAnOlderQueryOrAClosedScreenAreDropped() throws Exception {
        // AsyncTask work now runs at once on the calling thread, so each search is fetched inside
        // send and only posted callbacks wait for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SearchActivity s = open();
        send(s, "guitar");
        // Both fetches finish before the looper runs; only the answer for "bread", the newer
        // query, may reach the adapter.
        send(s, "bread");
        shadowOf(s.getMainLooper()).idle();
        // One bread result and no ad slot, so a single row.
        assertEquals(1, s.searchAdapter.getItemCount());
        assertEquals("Baking bread at home", s.searchAdapter.getItem(0).getTitle());
        // closed while the callback for the added rows (800 ms) still waits
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class,
                new Intent(s.getIntent()).putExtra("query_text", "guitar")).setup();
        // Idling lets the second screen's guitar search post its rows, which schedules the 800 ms
        // callback.
        shadowOf(s.getMainLooper()).idle();
        c.pause().stop().destroy();
        // The delayed callback now runs against a destroyed screen; the test passes only if that
        // throws nothing.
        shadowOf(s.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void searchErrorsShowToasts() throws Exception {
        SearchActivity s = open();
        // The catalogue's only video has a non-numeric duration, so the search fails and the
        // server error toast shows.
        VideoSites.start(catalogue("[youtube broken00001]\nduration = x\n"));
        send(s, "guitar");
        Launch.idleUntil(() -> s.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        // Back to the default catalogue the other searches rely on.
        VideoSites.start();
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Every HTTPS connection now fails with UnknownHostException, which the screen reports
        // with the internet error toast; finally puts the saved factory back for later tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(new NoNetwork());
        try {
            send(s, "guitar");
            Launch.idleUntil(() -> s.getString(R.string.error_internet).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        }

        // a next page that fails loses its loading row; a later scroll asks for it again
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowToast.reset();
        send(s, "guitar");
        // Page 1 was already fetched from the default catalogue, so only the page-2 request meets
        // the broken entry.
        VideoSites.start(catalogue("[youtube broken00001]\ntitle = guitar\nduration = x\n"));
        shadowOf(s.getMainLooper()).idle();
        // Six rows (page 1's five videos plus the ad slot), page still 1 and not loading: the
        // failed page's loading row was removed.
        assertEquals("6 1 false", s.searchAdapter.getItemCount() + " " + s.page + " " + s.loading);
        // The failed page shows exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        VideoSites.start();
        // Calling onLoadMore stands for the later scroll; with the default catalogue back, page 2
        // fills row 6.
        s.onLoadMore();
        shadowOf(s.getMainLooper()).idle();
        assertEquals("Late night guitar club concert", s.searchAdapter.getItem(6).getTitle());
    }

    @Test
    public void resultOpensDetails() throws Exception {
        DetailActivity d = lesson3();
        // Content shows only once the streams have loaded.
        assertEquals(View.VISIBLE, d.findViewById(R.id.content_layout).getVisibility());
        assertEquals("Guitar lesson 3: barre chords", text(d.findViewById(R.id.content_layout), R.id.txtTitle));
        assertEquals("Barre chords without pain, step by step.", text(d.findViewById(R.id.content_layout), R.id.txtDesc));
    }

    @Test
    public void thumbnailPlaysDefaultStream() throws Exception {
        DetailActivity d = lesson3();
        d.findViewById(R.id.thumbnailView).performClick();
        // The thumbnail starts the player with the watch address and the default stream, the 360p
        // file, matching the default resolution rule tested below.
        Intent play = shadowOf(d).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=gtrLesson03", play.getStringExtra("video_url"));
        assertEquals("https://www.youtube.com/file/gtrLesson03/360p.mp4", play.getStringExtra("stream_url"));
        // The player takes its title from the intent it is started with.
        assertEquals("Guitar lesson 3: barre chords",
                Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get().getTitle());
    }

    @Test
    public void shareSendsWatchAddress() throws Exception {
        DetailActivity d = lesson3();
        shadowOf(d).clickMenuItem(R.id.menu_item_share);
        // Share opens a chooser; the wrapped EXTRA_INTENT carries the watch address as EXTRA_TEXT.
        Intent chooser = shadowOf(d).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=gtrLesson03",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linkLoadsInfoOrIsRefused() throws Exception {
        VideoSites.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        // A short youtu.be link goes through the same info-then-streams path as a tapped result.
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class,
                intent.putExtra("key_url", "https://youtu.be/gtrLooper07")).setup().get();
        Launch.idleUntil(() -> d.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        // the info is followed by its streams: the content shows as in the results' mode
        assertEquals(View.VISIBLE, d.findViewById(R.id.content_layout).getVisibility());
        assertEquals("Loop pedal jam session", text(d.findViewById(R.id.content_layout), R.id.txtTitle));
        shadowOf(d).clickMenuItem(R.id.menu_item_share);
        // Share turns the short link into the full watch address.
        assertEquals("https://www.youtube.com/watch?v=gtrLooper07", shadowOf(d).getNextStartedActivity()
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // The same intent is reused; putExtra replaces key_url. The unsupported link gets a toast
        // and the screen finishes during setup.
        DetailActivity other = Robolectric.buildActivity(DetailActivity.class,
                intent.putExtra("key_url", "https://vimeo.com/300000001")).setup().get();
        assertEquals("Link is not correct, it's not supported yet", ShadowToast.getTextOfLatestToast());
        assertTrue(other.isFinishing());
        // a watch link whose id is not eleven characters is refused the same way
        ShadowToast.reset();
        DetailActivity shortId = Robolectric.buildActivity(DetailActivity.class,
                intent.putExtra("key_url", "https://www.youtube.com/watch?v=short1")).setup().get();
        assertEquals("Link is not correct, it's not supported yet", ShadowToast.getTextOfLatestToast());
        assertTrue(shortId.isFinishing());
    }

    @Test
    public void searchQueryIsSentWhole() throws Exception {
        VideoSites.start();
        // Mixed case and a colon still match exactly one video, lesson 3, with duration 10:05.
        List<VideoInfo> hits = new VideoInfo().fetchPlaylistItems("Lesson 3: BARRE", 1);
        assertEquals(1, hits.size());
        assertEquals("gtrLesson03 10:05", hits.get(0).getId() + " " + hits.get(0).getDuration());
        // Page 3 of "guitar" is past the last page, so it comes back empty.
        assertTrue(new VideoInfo().fetchPlaylistItems("guitar", 3).isEmpty());
    }

    @Test
    public void infoHasIdAndClockDuration() throws Exception {
        VideoSites.start();
        List<String> got = new ArrayList<>();
        // "&t=5" after the id must not become part of it: the first answer's id is still
        // gtrLesson01.
        for (String id : new String[] {"gtrLesson01&t=5", "gtrLooper07"}) {
            VideoInfoTask task = new VideoInfoTask();
            task.setListener(new VideoInfoTask.Listener() {
                @Override
                public void onVideoInfo(VideoInfo info) {
                    got.add(info.getId() + " " + info.getDuration());
                }
            });
            task.fetchInfo("https://www.youtube.com/watch?v=" + id);
        }
        Launch.idleUntil(() -> got.size() == 2);
        // Under an hour gives mm:ss (04:09); over an hour adds hours (01:15:15).
        assertEquals("[gtrLesson01 04:09, gtrLooper07 01:15:15]", got.toString());
    }

    static VideoStream stream(String resolution, boolean videoOnly) {
        // The url is the resolution plus " only" for video-only streams, so urls() shows both
        // resolution and kind; the format is null.
        return new VideoStream(resolution + (videoOnly ? " only" : ""), null, resolution, videoOnly);
    }

    static String urls(List<VideoStream> streams) {
        return streams.stream().map(VideoStream::getUrl).collect(Collectors.toList()).toString();
    }

    @Test
    public void streamsSortDownToTheDefault() {
        Context c = RuntimeEnvironment.getApplication();
        // Muxed 360p and 720p60 are merged with video-only 720p and 1080p.
        List<VideoStream> sorted = FormatUtils.getSortedVideoStreams(c, Arrays.asList(stream("360p", false),
                stream("720p60", false)), Arrays.asList(stream("720p", true), stream("1080p", true)), false);
        // Highest first; at 720 the 60 fps muxed stream comes before the video-only one.
        assertEquals("[1080p only, 720p60, 720p only, 360p]", urls(sorted));
        // Index 3 is the 360p stream in the sorted list.
        assertEquals(3, FormatUtils.getDefaultResolutionIndex(c, sorted));
        // With no 360p, index 1 (240p) is chosen over 480p.
        assertEquals(1, FormatUtils.getDefaultResolutionIndex(c,
                Arrays.asList(stream("480p", false), stream("240p", false), stream("144p", false))));
        // With nothing at or below 360p, index 0 is returned.
        assertEquals(0, FormatUtils.getDefaultResolutionIndex(c, Arrays.asList(stream("720p", false), stream("480p", false))));
    }

    @Test
    public void ageLimitOverTenRestricts() throws Exception {
        SearchActivity s = open();
        // Two videos differing only in age, 10 and 11, to mark the limit.
        VideoSites.start(catalogue("[youtube ageTen00010]\ntitle = clip ten\nage = 10\nformat = 360p video/mp4 9\n"
                + "[youtube ageEleven11]\ntitle = clip eleven\nage = 11\nformat = 360p video/mp4 9\n"));
        send(s, "clip");
        assertEquals(View.VISIBLE, tap(s, 0).findViewById(R.id.content_layout).getVisibility());
        // Age 11 leaves the content invisible and shows the restricted toast, so the limit is over
        // ten.
        assertEquals(View.INVISIBLE, tap(s, 1).findViewById(R.id.content_layout).getVisibility());
        assertEquals("Sorry, this video is restricted by Youtube", ShadowToast.getTextOfLatestToast());
    }

    /** A device without network: every https connection fails on its host's name. */
    static class NoNetwork extends SSLSocketFactory {
        /**
         * Names the host in the exception so the failure reads as a name lookup error.
         */
        public Socket createSocket() throws IOException {
            throw new UnknownHostException("www.youtube.com");
        }

        /**
         * Every overload delegates to createSocket(), so any connection path fails the same way.
         */
        public Socket createSocket(Socket s, String h, int p, boolean close) throws IOException { return createSocket(); }
        public Socket createSocket(String h, int p) throws IOException { return createSocket(); }
        public Socket createSocket(String h, int p, InetAddress a, int l) throws IOException { return createSocket(); }
        public Socket createSocket(InetAddress h, int p) throws IOException { return createSocket(); }
        public Socket createSocket(InetAddress h, int p, InetAddress a, int l) throws IOException { return createSocket(); }
        /**
         * No socket is ever made, so the suite lists are empty.
         */
        public String[] getDefaultCipherSuites() { return new String[0]; }
        public String[] getSupportedCipherSuites() { return new String[0]; }
    }
}
