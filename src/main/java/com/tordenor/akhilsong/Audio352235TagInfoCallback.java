/*
 * Fills the Audio352235 activity's track fields for one AudioItem and shows dialog 2. Title and
 * description come from the item; artist, album and year come from the TrackInfo.
 */
package com.tordenor.akhilsong;

final class Audio352235TagInfoCallback implements InfoCallback {
    final Audio352235 activity;
    final AudioItem anItem;

    Audio352235TagInfoCallback(Audio352235 activity, AudioItem anItem) {
        this.activity = activity;
        this.anItem = anItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfoFromURL) {
        // Removes dialog 3 before the fields are set, so it is gone when dialog 2 is shown at the
        // end.
        activity.removeDialog(3);

        activity.clearTrackInfoItem();

        activity.trackTitle = anItem.title;
        // A null TrackInfo blanks artist, album and year so values from an earlier track don't
        // show.
        if (trackInfoFromURL != null) {
            activity.trackArtist = trackInfoFromURL.artist;
            activity.trackAlbum = trackInfoFromURL.album;
            activity.trackYear = trackInfoFromURL.year;
        }
        else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Tag data carries no Shoutcast text, so this field is always blank on this path.
        activity.trackShoutcast = "";
        activity.trackDescription = anItem.description;

        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;

        activity.clearTrackInfoTask();

        activity.showDialog(2);
    }

}
