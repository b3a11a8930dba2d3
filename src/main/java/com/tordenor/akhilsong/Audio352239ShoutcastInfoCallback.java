/*
 * Hands the result of an HtmlTrackInfoTask download for one AudioItem back to the Audio352239
 * activity that made it. Found info goes to showTrackInfo; some failures record the failing URL.
 */
package com.tordenor.akhilsong;

final class Audio352239ShoutcastInfoCallback implements HtmlTrackInfoTask.DownloadCallback {
    final Audio352239 activity;
    final AudioItem anItem;

    Audio352239ShoutcastInfoCallback(Audio352239 activity, AudioItem anItem) {
        this.activity = activity;
        this.anItem = anItem;
    }

    // track info was found:
    @Override
    public final void onTrackInfoFound(final TrackInfo trackInfoFromURL) {
        activity.showTrackInfo(anItem, trackInfoFromURL);
    }

    // track info wasn't found:
    @Override
    public final void onTrackInfoError(final String url, final int code) {
        // Only ERROR_NOT_STATUS and ERROR_HTTP store the URL in lastBadHtml. Any other code is
        // ignored, and the field keeps its old value.
        if ((code == HtmlTrackInfoTask.ERROR_NOT_STATUS) || (code == HtmlTrackInfoTask.ERROR_HTTP)) {
            activity.lastBadHtml = url;
        }
    }

}
