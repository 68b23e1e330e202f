package am.video.alldownloader.util;

import am.video.alldownloader.model.KeyValue;

import java.util.List;
import java.util.Objects;

public class VideoFormatUtils {
    /**
     * True when the list already holds a format with an equal link (key) and quality (value).
     */
    public static boolean containsFormat(List<KeyValue> formats, KeyValue format) {
        for (KeyValue item : formats) {
            if (Objects.equals(item.getKey(), format.getKey())
                    && Objects.equals(item.getValue(), format.getValue())) {
                return true;
            }
        }
        return false;
    }
}
