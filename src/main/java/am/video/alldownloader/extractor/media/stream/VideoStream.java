package am.video.alldownloader.extractor.media.stream;

import am.video.alldownloader.extractor.media.ContainerFormat;

/**
 * A video stream of a resolution such as "720p"; a video-only stream carries no sound.
 */
public class VideoStream extends Stream {
    private final String resolution;
    private final boolean videoOnly;

    public VideoStream(String url, ContainerFormat format, String resolution, boolean videoOnly) {
        super(url, format);
        this.resolution = resolution;
        this.videoOnly = videoOnly;
    }

    public String getResolution() {
        return resolution;
    }

    public boolean isVideoOnly() {
        return videoOnly;
    }
}
