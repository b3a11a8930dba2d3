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
        switch (code) {
        case -3:
        case -1:
            activity.lastBadHtml = url;
            break;
        case -2:
        default:
            break;
        }
    }
}
