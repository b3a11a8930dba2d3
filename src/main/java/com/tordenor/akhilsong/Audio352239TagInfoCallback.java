/*
 * Fills the Audio352239 activity's trackInfo fields for one AudioItem and shows dialog 2. Title
 * and description come from the item; artist, album and year come from the TrackInfo.
 */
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
        // Removes dialog 3 before the fields are set, so it is gone when dialog 2 is shown at the
        // end.
        activity.removeDialog(3);

        activity.clearTrackInfoItem();

        activity.trackInfoTitle = anItem.title;
        // A null TrackInfo blanks artist, album and year so values from an earlier track don't
        // show.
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
        // Tag data carries no Shoutcast text, so this field is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = anItem.description;

        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;

        activity.clearTrackInfoTask();

        activity.showDialog(2);
    }

}
