package com.tordenor.akhilsong;

/* default */ final class Audio352211Closure16 implements PlaylistListener.DownloadCallback {
	final Audio352211 outer;
	final AudioItem audioItem;
	
	Audio352211Closure16(Audio352211 outer, final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoFound(TrackInfo info) {
		Audio352211.access$3100(outer, audioItem, info);
	}

	@Override
	public final void onTrackInfoError(String html, int response) {
		if (response == -3 || response == -1) {
			outer.lastBadHtml=html;
		}
	}
};
