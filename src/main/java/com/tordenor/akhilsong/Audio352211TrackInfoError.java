/*
 * Runnable that closes dialog 3 on the outer activity and shows a long toast saying track info
 * could not be obtained.
 */
package com.tordenor.akhilsong;

import android.widget.Toast;

/* default */ final class Audio352211TrackInfoError implements Runnable {
	final Audio352211 outer;

	Audio352211TrackInfoError(Audio352211 outer) {
		this.outer=outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
