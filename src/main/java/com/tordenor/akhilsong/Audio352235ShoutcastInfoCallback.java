/*
 * Hands the result of an HtmlTrackInfoTask download for one AudioItem back to the Audio352235
 * activity that made it. Found info goes to showTrackInfo; some failures record the failing URL.
 */
package com.tordenor.akhilsong;

final class Audio352235ShoutcastInfoCallback implements HtmlTrackInfoTask.DownloadCallback {
    final Audio352235 activity;
    final AudioItem anItem;

    Audio352235ShoutcastInfoCallback(Audio352235 activity, AudioItem anItem) {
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
        // Only ERROR_NOT_STATUS and ERROR_HTTP store the URL in lastErrorHtml. Any other code is
        // ignored, and the field keeps its old value.
        if ((code == HtmlTrackInfoTask.ERROR_NOT_STATUS) || (code == HtmlTrackInfoTask.ERROR_HTTP)) {
            activity.lastErrorHtml = url;
        }
    }

}
