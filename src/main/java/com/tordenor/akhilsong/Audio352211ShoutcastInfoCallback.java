/*
 * Passes track info found by an HtmlTrackInfoTask download to the outer activity for the given
 * audio item; some failures record the failing URL instead.
 */
package com.tordenor.akhilsong;

/* default */ final class Audio352211ShoutcastInfoCallback implements HtmlTrackInfoTask.DownloadCallback {
	final Audio352211 outer;
	final AudioItem audioItem;
	
	Audio352211ShoutcastInfoCallback(Audio352211 outer, final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoFound(TrackInfo info) {
		outer.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onTrackInfoError(String url, int code) {
		// Only HTTP and not-status error codes set lastBadHtml; other codes are ignored.
		if (code == HtmlTrackInfoTask.ERROR_HTTP || code == HtmlTrackInfoTask.ERROR_NOT_STATUS) {
			outer.lastBadHtml=url;
		}
	}
};
