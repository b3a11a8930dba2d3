// Stand-in for the Andromo ad service's helper: shows no ads.
package com.tordenor.akhilsong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Loads no ads.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
