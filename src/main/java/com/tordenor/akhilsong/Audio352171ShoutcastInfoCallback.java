/*
 * Receives the result of an HtmlTrackInfoTask for one audio item: found info goes to showTrackInfo
 * on the owning Audio352171, and an HTTP or not-status error stores the failing URL in
 * lastBadHtml.
 */
package com.tordenor.akhilsong;

final class Audio352171ShoutcastInfoCallback implements HtmlTrackInfoTask.DownloadCallback {
    final Audio352171 audio;
    final AudioItem item;

    Audio352171ShoutcastInfoCallback(Audio352171 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoFound(TrackInfo result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onTrackInfoError(String url, int code) {
        // Any other error code leaves lastBadHtml unchanged.
        if (code == HtmlTrackInfoTask.ERROR_HTTP || code == HtmlTrackInfoTask.ERROR_NOT_STATUS) {
            this.audio.lastBadHtml = url;
        }
    }
}
