/*
 * Checks read and write external storage permissions for an activity and, when one is missing,
 * asks the system for it under the caller's request code and reports false. hasStoragePermissions
 * checks read before write and only reaches the write check once read is held, so one call sends
 * at most one request. The user's answer arrives later through the activity's permission-result
 * callback, not as a return value here.
 */
package am.video.alldownloader.download;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Class to handle storage permission
 */

public class PermissionHelper {
    /**
     * Returns true only when both permissions are already granted; false means a request has just
     * been sent and nothing is granted yet.
     */
    public static boolean hasStoragePermissions(Activity activity, int requestCode) {
        // Below API 16 the read check is skipped, because READ_EXTERNAL_STORAGE only exists from
        // that level on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || ensureReadPermission(activity, requestCode)) {
            return ensureWritePermission(activity, requestCode);
        }
        return false;
    }

    private static boolean ensureReadPermission(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Write is requested together with read, so a single prompt can cover both.
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
            return false;
        }
        return true;
    }

    private static boolean ensureWritePermission(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
            return false;
        }
        return true;
    }
}
