/*
 * DEBUG compares two equal literals, so it is always false.
 */
package am.video.alldownloader;

public class BuildFlags {
    public static final boolean DEBUG = !"release".equals("release");
}
