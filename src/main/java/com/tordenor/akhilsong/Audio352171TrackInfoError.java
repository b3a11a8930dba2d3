/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.tordenor.akhilsong;

import android.widget.Toast;

final class Audio352171TrackInfoError implements Runnable {
    final Audio352171 audio;

    Audio352171TrackInfoError(Audio352171 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
