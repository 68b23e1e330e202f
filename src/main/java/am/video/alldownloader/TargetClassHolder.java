/*
 * Keeps one shared Class reference in a lazily created singleton that other code reads and sets.
 */
package am.video.alldownloader;

public class TargetClassHolder {

    private static TargetClassHolder instance;

    /**
     * Volatile, so a class set on one thread is seen by reads on other threads.
     */
    public volatile Class targetClass;

    public static TargetClassHolder getInstance() {
        if (instance == null) {
            instance = new TargetClassHolder();
        }
        return instance;
    }
}
