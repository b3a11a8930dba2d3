package com.tordenor.akhilsong;

/* default */ final class Audio352211Closure18 implements Runnable {
	final Audio352211 outer;
	final AudioItem audioItem;

	Audio352211Closure18(Audio352211 outer, AudioItem audioItem) {
		this.outer=outer;
		this.audioItem=audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio352211.access$5100(outer);
		Audio352211.access$5300(outer);
		outer.trackInfoTitle=audioItem.title;
		outer.trackInfoArtist="";
		outer.trackInfoAlbum="";
		outer.trackInfoYear="";
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=audioItem.description;
		Audio352211.access$4900(outer);
		outer.showingTrackInfo=true;
		outer.showDialog(2);
	}
};
