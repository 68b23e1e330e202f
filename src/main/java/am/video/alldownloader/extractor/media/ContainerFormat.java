package am.video.alldownloader.extractor.media;

/**
 * Container formats of the extracted streams, with the file suffix each is saved under.
 */
public enum ContainerFormat {
    MPEG_4("mp4", "video/mp4"),
    v3GPP("3gp", "video/3gpp"),
    WEBM("webm", "video/webm"),
    M4A("m4a", "audio/mp4"),
    WEBMA("webm", "audio/webm"),
    MP3("mp3", "audio/mpeg"),
    OPUS("opus", "audio/opus");

    private final String suffix;
    private final String mimeType;

    ContainerFormat(String suffix, String mimeType) {
        this.suffix = suffix;
        this.mimeType = mimeType;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * The format whose MIME type the given one starts with ("video/mp4; codecs=..." gives
     * MPEG_4), or null when none does.
     */
    public static ContainerFormat fromMimeType(String mimeType) {
        for (ContainerFormat format : values()) {
            if (mimeType != null && mimeType.startsWith(format.mimeType)) return format;
        }
        return null;
    }
}
