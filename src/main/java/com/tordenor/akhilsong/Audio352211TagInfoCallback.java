/*
 * Receives tag info for an audio item and fills the outer activity's track info fields from it. It
 * then closes dialog 3 and opens dialog 2.
 */
package com.tordenor.akhilsong;

/* default */ final class Audio352211TagInfoCallback implements InfoCallback {
	final Audio352211 outer;
	final AudioItem audioItem;
	
	Audio352211TagInfoCallback(Audio352211 outer, AudioItem audioItem) {
		this.outer=outer;
		this.audioItem=audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.clearTrackInfoItem();
		outer.trackInfoTitle=audioItem.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			outer.trackInfoArtist=info.artist;
			outer.trackInfoAlbum=info.album;
			outer.trackInfoYear=info.year;
		} else {
			outer.trackInfoArtist="";
			outer.trackInfoAlbum="";
			outer.trackInfoYear="";
		}
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=audioItem.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo=true;
		outer.clearTrackInfoTask();
		outer.showDialog(2);
	}
};
