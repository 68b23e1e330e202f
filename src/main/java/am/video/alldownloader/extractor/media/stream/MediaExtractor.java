/*
 * Turns one watch page into stream lists through the static extract method. It fetches the page,
 * requires the title and player-data elements, and then fills the name, the age limit and three
 * lists on a new instance. Entries of formats go to videoStreams marked as having sound, while
 * adaptive entries split by MIME prefix into audio or video-only lists. The getters return the
 * lists themselves, so a caller's changes show in the extractor.
 */
package am.video.alldownloader.extractor.media.stream;

import am.video.alldownloader.extractor.exceptions.ExtractionException;
import am.video.alldownloader.extractor.media.ContainerFormat;
import am.video.alldownloader.extractor.utils.HttpFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The streams of one YouTube video, read from its watch page: the JSON player data in
 * script#player-response, whose streamingData.formats are streams with sound and whose
 * streamingData.adaptiveFormats are video-only or audio streams (each with url, mimeType, and
 * qualityLabel or bitrate in bit/s); the name from #eow-title's title attribute; the age limit
 * from the og:restrictions:age meta ("18+"), 0 without it.
 */
public class MediaExtractor {
    private String name;
    private int ageLimit;
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    /**
     * Network failures throw IOException; a missing page or missing player data throws
     * ExtractionException.
     */
    public static MediaExtractor extract(String watchUrl) throws IOException, ExtractionException {
        // The page address is passed to Jsoup as the base URI, so relative links in the page
        // resolve against it; HttpFetcher has already thrown on any status other than 200.
        Document doc = Jsoup.parse(new HttpFetcher().fetch(watchUrl), watchUrl);
        Element title = doc.getElementById("eow-title");
        Element playerData = doc.getElementById("player-response");
        // Both elements are checked before any parsing; without the check, title.attr or
        // playerData.data would throw a NullPointerException.
        if (title == null || playerData == null) throw new ExtractionException("No player data in " + watchUrl);

        MediaExtractor extractor = new MediaExtractor();
        extractor.name = title.attr("title");
        Element age = doc.selectFirst("meta[property=og:restrictions:age]");
        // Every plus sign is removed before parsing, so "18+" gives 18.
        if (age != null) extractor.ageLimit = Integer.parseInt(age.attr("content").replace("+", ""));
        try {
            // Any missing key or wrong type from here to the end of the adaptive loop raises
            // JSONException, which the catch turns into ExtractionException.
            JSONObject streamingData = new JSONObject(playerData.data()).getJSONObject("streamingData");
            JSONArray formats = streamingData.getJSONArray("formats");
            for (int i = 0; i < formats.length(); i++) {
                JSONObject format = formats.getJSONObject(i);
                // fromMimeType returns null for an unlisted type, so a stream's format can be
                // null; qualityLabel must be present or getString throws.
                extractor.videoStreams.add(new VideoStream(format.getString("url"),
                        ContainerFormat.fromMimeType(format.getString("mimeType")), format.getString("qualityLabel"), false));
            }
            JSONArray adaptiveFormats = streamingData.getJSONArray("adaptiveFormats");
            for (int i = 0; i < adaptiveFormats.length(); i++) {
                JSONObject format = adaptiveFormats.getJSONObject(i);
                String mimeType = format.getString("mimeType");
                // Any type not starting with "audio/" counts as video-only, including one that
                // fromMimeType does not know.
                if (mimeType.startsWith("audio/")) {
                    // Integer division truncates: a bitrate of 128000 gives 128, and 95999 gives
                    // 95.
                    extractor.audioStreams.add(new AudioStream(format.getString("url"),
                            ContainerFormat.fromMimeType(mimeType), format.getInt("bitrate") / 1000));
                } else {
                    extractor.videoOnlyStreams.add(new VideoStream(format.getString("url"),
                            ContainerFormat.fromMimeType(mimeType), format.getString("qualityLabel"), true));
                }
            }
        } catch (JSONException e) {
            // Only the parser's message is carried into the new exception's text.
            throw new ExtractionException("Bad player data in " + watchUrl + ": " + e.getMessage());
        }
        return extractor;
    }

    /**
     * Streams that carry sound.
     */
    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }

    public String getName() {
        return name;
    }

    /**
     * Overwrites the name read from #eow-title; getName returns whichever value was set last.
     */
    public void setTitle(String title) {
        this.name = title;
    }

    public int getAgeLimit() {
        return ageLimit;
    }
}
