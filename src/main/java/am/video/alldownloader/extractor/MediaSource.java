package am.video.alldownloader.extractor;

import am.video.alldownloader.extractor.exceptions.ExtractionException;
import am.video.alldownloader.extractor.utils.HttpFetcher;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the progressive files of a Vimeo video from its page address, through the video's player
 * config (https://player.vimeo.com/video/&lt;id&gt;/config, JSON with
 * request.files.progressive[] of {quality, url}).
 */
public class MediaSource {

    private static final Pattern VIDEO_ID = Pattern.compile("vimeo\\.com/(\\d+)");
    private static MediaSource instance;

    public static synchronized MediaSource getInstance() {
        if (instance == null) instance = new MediaSource();
        return instance;
    }

    /**
     * Fetches on executor, or on a new thread when it is null. The callback runs on the main
     * thread: onSuccess with quality to file address, or onFailure for a page address without a
     * video id (such as https://vimeo.com/search) or a failed fetch.
     */
    public void fetchVideo(String pageUrl, Executor executor, MediaCallback callback) {
        Runnable job = () -> {
            try {
                MediaResult result = new MediaResult(fetchQualityUrls(pageUrl));
                deliver(() -> callback.onSuccess(result));
            } catch (Exception e) {
                deliver(() -> callback.onFailure(e));
            }
        };
        if (executor != null) {
            executor.execute(job);
        } else {
            new Thread(job).start();
        }
    }

    private static Map<String, String> fetchQualityUrls(String pageUrl) throws Exception {
        Matcher matcher = VIDEO_ID.matcher(pageUrl);
        if (!matcher.find()) throw new ExtractionException("No Vimeo video id in " + pageUrl);
        String config = new HttpFetcher().fetch("https://player.vimeo.com/video/" + matcher.group(1) + "/config");
        JSONArray progressive = new JSONObject(config).getJSONObject("request")
                .getJSONObject("files").getJSONArray("progressive");
        Map<String, String> qualityUrls = new LinkedHashMap<>();
        for (int i = 0; i < progressive.length(); i++) {
            JSONObject file = progressive.getJSONObject(i);
            qualityUrls.put(file.getString("quality"), file.getString("url"));
        }
        return qualityUrls;
    }

    private static void deliver(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }
}
