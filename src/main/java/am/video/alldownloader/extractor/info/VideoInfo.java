package am.video.alldownloader.extractor.info;

import am.video.alldownloader.extractor.exceptions.ExtractionException;
import am.video.alldownloader.extractor.utils.HttpFetcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One YouTube video as listed in search results or read from its watch page. It travels between
 * screens as a Serializable extra.
 */
public class VideoInfo implements Serializable {

    private static final String SEARCH_URL = "https://www.youtube.com/results?search_query=";

    private String url;
    private String id;
    private String title;
    private String thumbnailUrl;
    private String description;
    private String duration;
    private boolean aged;
    private int viewCount;

    public VideoInfo() {
    }

    /**
     * duration is the display form, e.g. "04:09"; aged is true for a video with an age limit.
     */
    public VideoInfo(String url, String id, String title, String thumbnailUrl, String description,
                     String duration, boolean aged, int viewCount) {
        this.url = url;
        this.id = id;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.description = description;
        this.duration = duration;
        this.aged = aged;
        this.viewCount = viewCount;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * Fetches one page (1 for the first) of the search results for query. Each result is an
     * li.yt-lockup holding the watch link (a.yt-uix-tile-link with the title), its thumbnail img,
     * span.video-time and div.yt-lockup-description; an aged video's li also has the class
     * age-restricted. A page past the end gives an empty list.
     */
    public List<VideoInfo> fetchPlaylistItems(String query, int page) throws IOException, ExtractionException {
        String html = new HttpFetcher().fetch(SEARCH_URL + URLEncoder.encode(query, "UTF-8") + "&page=" + page);
        Document doc = Jsoup.parse(html, SEARCH_URL);
        List<VideoInfo> items = new ArrayList<>();
        for (Element item : doc.select("li.yt-lockup")) {
            Element link = item.selectFirst("a.yt-uix-tile-link");
            Element thumbnail = item.selectFirst("img");
            if (link == null || thumbnail == null) throw new ExtractionException("Search result without link or thumbnail");
            items.add(new VideoInfo(link.absUrl("href"), item.attr("data-context-item-id"), link.attr("title"),
                    thumbnail.attr("src"), item.select("div.yt-lockup-description").text(),
                    item.select("span.video-time").text(), item.hasClass("age-restricted"), 0));
        }
        return items;
    }
}
