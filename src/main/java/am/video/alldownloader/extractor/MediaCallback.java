package am.video.alldownloader.extractor;

/**
 * Receives MediaSource's outcome on the main thread, once per fetch.
 */
public interface MediaCallback {

    void onSuccess(MediaResult result);

    void onFailure(Throwable error);
}
