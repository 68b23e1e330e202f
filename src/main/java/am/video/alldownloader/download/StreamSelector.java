/*
 * Fixes one stream from a StreamSource by its position in the source's list, and reads both the
 * stream and its size back through that stored index. The static findAudioCompanion separately
 * picks an audio track to pair with a video stream, based on the video's container format.
 */
package am.video.alldownloader.download;

import am.video.alldownloader.download.StreamAdapter.StreamSource;
import am.video.alldownloader.extractor.media.ContainerFormat;
import am.video.alldownloader.extractor.media.stream.AudioStream;
import am.video.alldownloader.extractor.media.stream.Stream;
import am.video.alldownloader.extractor.media.stream.VideoStream;

import java.util.List;

/**
 * Helper for stream selection
 */

public class StreamSelector<T extends Stream> {
    private final StreamSource<T> streams;
    private final int index;

    public StreamSelector(StreamSource<T> streams, T selected) {
        this.streams = streams;
        // indexOf matches with equals. A stream that is not in the list fails construction here
        // instead of leaving -1 for getSelected and getSize to use.
        this.index = streams.getStreamsList().indexOf(selected);
        if (this.index < 0) {
            throw new RuntimeException("selected stream not found");
        }
    }

    public T getSelected() {
        return streams.getStreamsList().get(index);
    }

    public long getSize() {
        // The size comes from the source at the same index, not from the stream object itself.
        return streams.getSize(index);
    }

    /**
     * For MPEG_4 video it returns the first M4A stream, otherwise the last MP3 stream. For WEBM it
     * returns the first WEBMA stream, otherwise the last OPUS stream. Other containers, or no
     * match, give null. Example: with [MP3, M4A, MP3] and MPEG_4 video, the first loop returns the
     * M4A at index 1.
     */
    public static AudioStream findAudioCompanion(List<AudioStream> audioStreams, VideoStream selectedVideo) {
        final ContainerFormat fmt = selectedVideo.getFormat();
        switch (fmt) {
            case WEBM:
            case MPEG_4:
                boolean isMpeg4 = fmt == ContainerFormat.MPEG_4;
                // first try to find m4a/webma
                for (AudioStream stream : audioStreams) {
                    if (stream.getFormat() == (isMpeg4 ? ContainerFormat.M4A : ContainerFormat.WEBMA)) {
                        return stream;
                    }
                }
                // then mp3/opus as the last option
                for (int it = audioStreams.size() - 1; it >= 0; --it) {
                    AudioStream stream = audioStreams.get(it);
                    if (stream.getFormat() == (isMpeg4 ? ContainerFormat.MP3 : ContainerFormat.OPUS)) {
                        return stream;
                    }
                }
                return null;
        }
        return null;
    }
}
