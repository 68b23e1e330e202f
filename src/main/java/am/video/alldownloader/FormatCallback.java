/*
 * Receives the result of a format fetch: a list of pairs or an error message.
 */
package am.video.alldownloader;

import java.util.ArrayList;

import am.video.alldownloader.model.KeyValue;

public interface FormatCallback {

    void onSuccess(ArrayList<KeyValue> data);

    void onError(String message);
}
