/*
 * Runs one of three network jobs on an AsyncTask background thread, chosen by a numeric code
 * passed as the task's string argument. Code 101 scrapes a watch page into a VideoInfo, 102
 * fetches a page of playlist items and 103 extracts media streams. The public fetch methods store
 * their input in fields and start the task. runTask stores the job's output in a field and returns
 * the same code, and dispatchResult posts the matching push method to the main looper, which hands
 * that field to the Listener. An AsyncTask runs only once, so each fetch needs a new instance, and
 * the listener must be set before a result or error arrives.
 */
package am.video.alldownloader.extractor;

import am.video.alldownloader.extractor.exceptions.ExtractionException;
import am.video.alldownloader.extractor.info.VideoInfo;
import am.video.alldownloader.extractor.media.stream.MediaExtractor;
import am.video.alldownloader.extractor.utils.HttpFetcher;
import am.video.alldownloader.util.UrlUtils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class VideoInfoTask extends AsyncTask {

    /**
     * Set by any failing job. Once it is set, dispatchResult reports only the error and skips the
     * result.
     */
    private Exception error;

    /**
     * Handed back unchanged with the playlist in onPlaylist.
     */
    private int page = 0;
    private String query;
    private List<VideoInfo> playlistItems = new ArrayList<>();

    private VideoInfo videoInfo = new VideoInfo();
    private String videoUrl = "";

    private MediaExtractor streams;

    private Listener listener = null;

    @Override
    protected Object doInBackground(Object[] objects) {
        // AsyncTask hands over raw Object[] params. They are copied into a String[] so that
        // runTask can take string codes, and a non-String argument throws ArrayStoreException.
        return runTask(Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        dispatchResult((Integer) o);
    }

    protected Integer runTask(String... params) {
        // A failed job, an unknown code or a null input all return 0. dispatchResult has no case
        // for 0, so only a recorded error produces a callback.
        switch (Integer.valueOf(params[0])) {
            case 101:
                if (videoUrl == null) return 0;
                try {
                    return loadInfo(videoUrl);
                } catch (Exception e) {
                    error = e;
                    e.printStackTrace();
                }
                break;
            case 102:
                if (query == null) return 0;
                try {
                    return loadPlaylist(query, page);
                } catch (Exception e) {
                    error = e;
                    e.printStackTrace();
                }
                break;
            case 103:
                if (videoUrl == null) return 0;
                try {
                    return loadStreams(videoUrl);
                } catch (Exception e) {
                    error = e;
                    e.printStackTrace();
                }
                break;
        }
        return 0;
    }

    protected void dispatchResult(Integer result) {

        // This runs on the main thread from onPostExecute, so the error is delivered at once,
        // without a post.
        if (error != null) {
            listener.onError(error);
            return;
        }
        // Posting to the main looper defers the push until the current message has finished.
        final Handler handler = new Handler(Looper.getMainLooper());
        switch (result) {
            case 101:
                handler.post(this::pushVideoInfo);
                break;
            case 102:
                handler.post(this::pushPlaylist);
                break;
            case 103:
                handler.post(this::pushStreams);
                break;
        }
    }

    private void pushPlaylist() {
        listener.onPlaylist(playlistItems, page);
    }

    private void pushStreams() {
        listener.onStreams(streams);
    }

    private void pushVideoInfo() {
        listener.onVideoInfo(videoInfo);
    }

    public void fetchPlaylist(String query, int page) {
        this.query = query;
        this.page = page;
        // page is handed back unchanged with the playlist in onPlaylist.
        if(page == 1) {
            execute(String.valueOf(102));
        }else{
            executeOnExecutor(SERIAL_EXECUTOR, String.valueOf(102));
        }
    }

    private int loadPlaylist(String query, int page) throws IOException, ExtractionException {
        VideoInfo info = new VideoInfo();
        // The fresh VideoInfo is used only to call fetchPlaylistItems; the result list replaces
        // the previous playlistItems.
        playlistItems = info.fetchPlaylistItems(query, page);
        return 102;
    }


    public void fetchInfo(String url) {
        this.videoUrl = url;
        execute(String.valueOf(101));
    }

    private int loadStreams(String url) throws IOException, ExtractionException {
        // Clearing the field first means that a thrown extract leaves it null rather than holding
        // an older result.
        streams = null;
        streams = MediaExtractor.extract(url);
        return 103;
    }

    public void fetchStreams(String url) {
        this.videoUrl = url;
        execute(String.valueOf(103));
    }

    private int loadInfo(String url) throws IOException {

        boolean isAged = false;
        // The page is fetched first with verification parameters to detect the age-restriction
        // meta tag. An ExtractionException is only logged and counts as not restricted, while an
        // IOException propagates.
        try {
            final String page = requestPage(new HttpFetcher(), url);
            if (page.contains("<meta property=\"og:restrictions:age")) isAged = true;
        } catch (ExtractionException ee) {
            Log.e("json", "ExtractionException " + ee.getMessage());
        }

        // This is a second, separate fetch. A missing element causes a NullPointerException or
        // IndexOutOfBoundsException, which runTask stores and reports through onError.
        Element doc = Jsoup.connect(url)
                .header("User-Agent", "Mozilla/5.0")
                .get().body();
        Element watchContent = doc.getElementById("watch7-content");
        String watchUrl = watchContent.getElementsByAttributeValue("itemprop", "url").get(0).attr("href");
        String title = doc.getElementById("eow-title").attr("title");
        String description = doc.getElementById("watch-description-text").children().text();
        String thumbnailUrl = doc.getElementsByAttributeValue("itemprop", "thumbnailUrl").get(0).attr("href");
        String duration = watchContent.getElementsByAttributeValue("itemprop", "duration").get(0).attr("content");
        // Stays empty when extractId fails, and the VideoInfo is still built.
        String videoId = "";
        try {
            videoId = UrlUtils.extractId(watchUrl);
        }catch (Exception e){
            e.printStackTrace();
        }

        videoInfo = new VideoInfo(watchUrl, videoId, title, thumbnailUrl, description, formatDuration(duration), isAged, 0);
        return 101;
    }

    private static String padTime(String time) {
        // Example: "5" becomes "05". Strings of two or more characters are returned unchanged.
        if (time.length() < 2) {
            time = "0" + time;
        }
        return time;
    }

    private String formatDuration(String duration) {
        // The input must contain T, M and S in that order; without an M or an S the substring
        // calls throw. Example: "PT75M3S" gives seconds "3" and minutes "75", which become hours
        // "1" and minutes "15", so the result is "01:15:03". "PT4M30S" gives "04:30".
        String seconds = duration.substring(duration.indexOf("M") + 1, duration.indexOf("S"));
        String minutes = duration.substring(duration.indexOf("T") + 1, duration.indexOf("M"));
        String hours;
        if (Integer.valueOf(minutes) >= 60) {
            hours = "" + Integer.valueOf(minutes) / 60;
            minutes = "" + Integer.valueOf(minutes) % 60;
            return padTime(hours) + ":" + padTime(minutes) + ":" + padTime(seconds);
        } else {
            return padTime(minutes) + ":" + padTime(seconds);
        }
    }

    /**
     * Parameters are appended with "&", so url must already carry a query string.
     */
    private String requestPage(HttpFetcher fetcher, String url) throws IOException, ExtractionException {
        return fetcher.fetch(url + "&has_verified=1&bpctr=9999999999");
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Every callback has an empty default, so an implementer overrides only the ones it needs.
     */
    public interface Listener {
        default void onVideoInfo(VideoInfo info) {
        }

        default void onStreams(MediaExtractor extractor) {
        }

        default void onError(Exception e) {
        }

        default void onPlaylist(List<VideoInfo> itemList, int page) {
        }
    }
}
