package com.tordenor.akhilsong;

final class Audio352163TagInfoCallback implements InfoCallback {
    final Audio352163 activity;
    final AudioItem audioItem;

    Audio352163TagInfoCallback(Audio352163 audio352163, AudioItem audioitem) {
        activity = audio352163;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo2) {
        activity.removeDialog(3);
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = audioItem.title;
        if (trackinfo2 != null) {
            activity.trackInfoArtist = trackinfo2.artist;
            activity.trackInfoAlbum = trackinfo2.album;
            activity.trackInfoYear = trackinfo2.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoTask();
        activity.showDialog(2);
    }
}
