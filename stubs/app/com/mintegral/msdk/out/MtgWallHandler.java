// Stand-in for the Mintegral SDK (com.mintegral.msdk), which is not served by Maven Central: only
// the members the app uses. The real handler opens the network's app wall; this one records and
// logs that the wall was started, since no wall can be had.
package com.mintegral.msdk.out;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the app wall of one ad unit.
 */
public class MtgWallHandler {

    /**
     * The unit id of the last wall started, or null while none was.
     */
    public static String lastStartedUnitId;

    private final Map<String, Object> properties;
    private final Activity activity;

    public MtgWallHandler(Map<String, Object> properties, Activity activity) {
        this.properties = properties;
        this.activity = activity;
    }

    /**
     * The properties of the wall of the given ad unit.
     */
    public static Map<String, Object> getWallProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public void startWall() {
        lastStartedUnitId = (String) properties.get("unit_id");
        Log.i("MtgWallHandler", "app wall " + lastStartedUnitId + " started from " + activity.getLocalClassName());
    }
}
