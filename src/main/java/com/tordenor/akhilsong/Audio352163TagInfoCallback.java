/*
 * Fills the activity's track-info fields from a TrackInfo result and then swaps dialog 3 for
 * dialog 2; the title and description always come from the audio item, and the shoutcast text is
 * always blanked.
 */
package com.tordenor.akhilsong;

final class Audio352163TagInfoCallback implements InfoCallback {
    final Audio352163 activity;
    final AudioItem audioItem;

    Audio352163TagInfoCallback(Audio352163 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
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
