/*
 * Holds an audio-only Stream with an integer bitrate, which MediaExtractor gets by integer
 * division of bit/s by 1000, so 131550 becomes 131.
 */
package am.video.alldownloader.extractor.media.stream;

import am.video.alldownloader.extractor.media.ContainerFormat;

/**
 * An audio-only stream with its average bitrate in kbit/s.
 */
public class AudioStream extends Stream {
    private final int averageBitrate;

    public AudioStream(String url, ContainerFormat format, int averageBitrate) {
        super(url, format);
        this.averageBitrate = averageBitrate;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }
}
