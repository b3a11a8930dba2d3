/*
 * Runnable that opens dialog 2 with track info built only from the audio item's title and
 * description. Artist, album, year and shoutcast stay empty.
 */
package com.tordenor.akhilsong;

/* default */ final class Audio352211TrackInfoWithoutTags implements Runnable {
	final Audio352211 outer;
	final AudioItem audioItem;

	Audio352211TrackInfoWithoutTags(Audio352211 outer, AudioItem audioItem) {
		this.outer=outer;
		this.audioItem=audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Matches the tag callback's null-info path, except the task is cleared before the fields
		// are filled.
		outer.clearTrackInfoItem();
		outer.clearTrackInfoTask();
		outer.trackInfoTitle=audioItem.title;
		outer.trackInfoArtist="";
		outer.trackInfoAlbum="";
		outer.trackInfoYear="";
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=audioItem.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo=true;
		outer.showDialog(2);
	}
};
