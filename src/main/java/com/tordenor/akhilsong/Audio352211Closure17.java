package com.tordenor.akhilsong;

/* default */ final class Audio352211Closure17 implements InfoCallback {
	final Audio352211 outer;
	final AudioItem audioItem;
	
	Audio352211Closure17(Audio352211 outer, AudioItem audioItem) {
		this.outer=outer;
		this.audioItem=audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio352211.access$5100(outer);
		outer.trackInfoTitle=audioItem.title;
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
		Audio352211.access$4900(outer);
		outer.showingTrackInfo=true;
		Audio352211.access$5300(outer);
		outer.showDialog(2);
	}
};
