package com.tordenor.akhilsong;

final class Audio352163ShoutcastInfoCallback implements PlaylistListener.DownloadCallback {
    final Audio352163 activity;
    final AudioItem audioItem;

    Audio352163ShoutcastInfoCallback(Audio352163 audio352163, AudioItem audioitem) {
        activity = audio352163;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfoFound(TrackInfo trackinfo) {
        activity.showTrackInfo(audioItem, trackinfo);
    }

    @Override
    public final void onTrackInfoError(String s, int i) {
        switch (i) {
        case -3:
        case -1:
            activity.lastBadHtml = s;
            break;
        case -2:
        default:
            break;
        }
    }
}
