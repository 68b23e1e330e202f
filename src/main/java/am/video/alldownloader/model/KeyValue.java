/*
 * Immutable pair of strings, set once in the constructor, with no equals or hashCode of its own.
 */
package am.video.alldownloader.model;

/**
 * Simple key value pairs model
 */

public class KeyValue {
    private String key;
    private String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
