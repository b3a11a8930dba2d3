package com.tordenor.akhilsong;

import android.content.Context;

/**
 * The app's name, as the screens use it in shared text.
 */
public class AppNameUtils {

    /**
     * @return The string resource of the app's name.
     */
    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    /**
     * @return The app's name read from its string resource.
     */
    public static String getAppName(Context context, int resId) {
        // getString throws Resources.NotFoundException when resId names no string.
        return context.getString(resId);
    }
}
