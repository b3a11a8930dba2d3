// Stand-in for the support library's android.support.v4.app.ActivityCompat (not served by Maven Central):
// hands the permission calls on to the framework's Activity methods.
package android.support.v4.app;

import android.app.Activity;

/**
 * The permission calls of Activity.
 */
public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always makes the framework call; below API 23 the library instead posts
        // onRequestPermissionsResult itself.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
