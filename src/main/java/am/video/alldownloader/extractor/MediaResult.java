package am.video.alldownloader.extractor;

import java.util.Map;

/**
 * The downloadable files of one video, keyed by quality such as "720p".
 */
public class MediaResult {
    private final Map<String, String> qualityUrls;

    public MediaResult(Map<String, String> qualityUrls) {
        this.qualityUrls = qualityUrls;
    }

    public Map<String, String> getQualityUrls() {
        return qualityUrls;
    }
}
