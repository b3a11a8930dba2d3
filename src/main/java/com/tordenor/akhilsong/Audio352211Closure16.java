package com.tordenor.akhilsong;

/* default */ final class Audio352211Closure16 implements TrackInfoDownloader.DownloadCallback {
	final Audio352211 outer;
	final AudioItem audioItem;
	
	Audio352211Closure16(Audio352211 outer, final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult info) {
		Audio352211.access$3100(outer, audioItem, info);
	}

	@Override
	public final void onDownloadError(String html, int response) {
		if (response == -3 || response == -1) {
			outer.lastBadHtml=html;
		}
	}
};
