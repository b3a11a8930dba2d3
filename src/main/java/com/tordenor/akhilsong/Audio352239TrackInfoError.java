/*
 * Run on the Audio352239 activity when a track info lookup fails: it removes dialog 3 and shows a
 * long toast saying the info could not be got.
 */
package com.tordenor.akhilsong;

import android.widget.Toast;

final class Audio352239TrackInfoError implements Runnable {
    final Audio352239 activity;

    Audio352239TrackInfoError(Audio352239 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
