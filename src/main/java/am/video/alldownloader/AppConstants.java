/*
 * Empty final class with no members, so it cannot be subclassed.
 */
package am.video.alldownloader;

public final class AppConstants {
}
