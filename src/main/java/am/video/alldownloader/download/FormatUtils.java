package am.video.alldownloader.download;

import am.video.alldownloader.R;
import am.video.alldownloader.extractor.media.ContainerFormat;
import am.video.alldownloader.extractor.media.stream.AudioStream;
import am.video.alldownloader.extractor.media.stream.VideoStream;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sorting of the extracted streams and the choice of the default ones.
 */
public class FormatUtils {

    /**
     * One list of both the video streams and the video-only streams, sorted by the number of
     * their resolution ("720p" gives 720), highest first unless ascending. The sort is stable, so
     * of two streams with the same resolution the one with sound comes first.
     */
    public static List<VideoStream> getSortedVideoStreams(Context context, List<VideoStream> videoStreams,
                                                          List<VideoStream> videoOnlyStreams, boolean ascending) {
        List<VideoStream> result = new ArrayList<>(videoStreams);
        result.addAll(videoOnlyStreams);
        Collections.sort(result, (a, b) -> ascending
                ? Integer.compare(resolutionNumber(a.getResolution()), resolutionNumber(b.getResolution()))
                : Integer.compare(resolutionNumber(b.getResolution()), resolutionNumber(a.getResolution())));
        return result;
    }

    /**
     * Index of the first stream of the default resolution (R.string.default_resolution_value).
     * Without one, the first stream of the highest resolution below it; without that, 0.
     */
    public static int getDefaultResolutionIndex(Context context, List<VideoStream> videoStreams) {
        int defaultNumber = resolutionNumber(context.getString(R.string.default_resolution_value));
        int bestIndex = 0;
        int bestNumber = -1;
        for (int i = 0; i < videoStreams.size(); i++) {
            int number = resolutionNumber(videoStreams.get(i).getResolution());
            if (number <= defaultNumber && number > bestNumber) {
                bestIndex = i;
                bestNumber = number;
            }
        }
        return bestIndex;
    }

    /**
     * Index of the first M4A stream, or 0 when there is none.
     */
    public static int getDefaultAudioFormatIndex(Context context, List<AudioStream> audioStreams) {
        for (int i = 0; i < audioStreams.size(); i++) {
            if (audioStreams.get(i).getFormat() == ContainerFormat.M4A) return i;
        }
        return 0;
    }

    /**
     * The leading digits of a resolution: "720p" and "720p60" give 720; no digits give 0.
     */
    private static int resolutionNumber(String resolution) {
        String digits = resolution.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
