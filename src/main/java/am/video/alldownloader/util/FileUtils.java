package am.video.alldownloader.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.util.Date;

public class FileUtils {
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Cuts at the last dot: "clip.part.mp4" gives "clip.part". With no dot, lastIndexOf is -1 and
     * substring throws.
     */
    public static String stripExtension(String str) {
        return str.substring(0, str.lastIndexOf("."));
    }

    /**
     * "clip.mp4" gives "mp4"; with no dot, -1 + 1 = 0 and the whole name is returned.
     */
    public static String getFileExtension(String path) {
        return path.substring(path.lastIndexOf(".") + 1, path.length());
    }

    public static Date getLastModifiedDate(String path) {
        File file = new File(path);
        // File.lastModified is 0 for a missing file, which gives the epoch date.
        return new Date(file.lastModified());
    }

    /**
     * @return String containing the duration of the video as [HH:]MM:SS, the hours part only when it is not zero
     * @throws IllegalArgumentException if can't read the media
     * @throws SecurityException if you can't read the media
     */
    public static String getVideoDuration(Context context, Uri uri) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String time;
            try {
                retriever.setDataSource(context, uri);
                time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                retriever.release();
            }
            // A missing duration key makes parseLong throw. Example: 3725000 ms gives 1 h, 2 min,
            // 5 s, so "01:02:05"; 125000 ms gives "02:05".
            long milli = Long.parseLong(time);
            long seconds = milli / 1000 % 60;
            long minutes = milli / (60 * 1000) % 60;
            long hours = milli / (60 * 60 * 1000);


            String sHour = hours == 0 ? "" : hours < 10 ? "0" + hours + ":" : hours + ":";
            String sminute = minutes == 0 ? "00:" : minutes < 10 ? "0" + minutes + ":" : minutes + ":";
            String ssecond = seconds == 0 ? "00" : seconds < 10 ? "0" + seconds : seconds + "";
            return sHour + sminute + ssecond;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // lets checked exceptions pass through without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The return type lets callers write "throw sneakyThrow(t)", so the compiler sees the
        // method end there.
        throw (T) thrown;
    }
}
