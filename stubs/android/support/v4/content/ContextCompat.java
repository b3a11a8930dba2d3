// Stand-in for the support library's android.support.v4.content.ContextCompat (not served by Maven Central):
// hands the permission check on to the framework's Context method.
package android.support.v4.content;

import android.content.Context;

/**
 * The permission check of Context.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
