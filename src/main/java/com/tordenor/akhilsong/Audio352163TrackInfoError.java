/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.tordenor.akhilsong;

import android.widget.Toast;

final class Audio352163TrackInfoError implements Runnable {
    final Audio352163 activity;

    Audio352163TrackInfoError(Audio352163 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
