package am.video.alldownloader.extractor.media.stream;

import am.video.alldownloader.extractor.media.ContainerFormat;

import java.io.Serializable;

/**
 * One downloadable stream of a video: its address and container format.
 */
public abstract class Stream implements Serializable {
    private final String url;
    private final ContainerFormat format;

    protected Stream(String url, ContainerFormat format) {
        this.url = url;
        this.format = format;
    }

    public String getUrl() {
        return url;
    }

    public ContainerFormat getFormat() {
        return format;
    }
}
