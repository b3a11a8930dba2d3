/*
 * Receives the result of an HtmlTrackInfoTask lookup for one audio item and passes any TrackInfo
 * found to the activity's showTrackInfo for that item.
 */
package com.tordenor.akhilsong;

final class Audio352163ShoutcastInfoCallback implements HtmlTrackInfoTask.DownloadCallback {
    final Audio352163 activity;
    final AudioItem audioItem;

    Audio352163ShoutcastInfoCallback(Audio352163 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoFound(TrackInfo trackinfo) {
        activity.showTrackInfo(audioItem, trackinfo);
    }

    @Override
    public final void onTrackInfoError(String url, int code) {
        // Only the HTTP and not-status error codes record the failing url in the activity's
        // lastBadHtml; a missing connection or any other code leaves it as it was.
        switch (code) {
        case HtmlTrackInfoTask.ERROR_HTTP:
        case HtmlTrackInfoTask.ERROR_NOT_STATUS:
            activity.lastBadHtml = url;
            break;
        case HtmlTrackInfoTask.ERROR_NO_CONNECTION:
        default:
            break;
        }
    }
}
