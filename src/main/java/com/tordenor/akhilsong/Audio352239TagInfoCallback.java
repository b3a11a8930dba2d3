package com.tordenor.akhilsong;

final class Audio352239TagInfoCallback implements InfoCallback {
    final Audio352239 activity;
    final AudioItem anItem;

    Audio352239TagInfoCallback(Audio352239 activity, AudioItem anItem) {
        this.activity = activity;
        this.anItem = anItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfoFromURL) {
        activity.removeDialog(3);

        Audio352239.access$5100(activity);

        activity.trackInfoTitle = anItem.title;
        if (trackInfoFromURL != null) {
            activity.trackInfoArtist = trackInfoFromURL.artist;
            activity.trackInfoAlbum = trackInfoFromURL.album;
            activity.trackInfoYear = trackInfoFromURL.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = anItem.description;

        Audio352239.access$4900(activity);
        activity.showingTrackInfo = true;

        Audio352239.access$5300(activity);

        activity.showDialog(2);
    }

}
