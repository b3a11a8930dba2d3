/*
 * Runnable that opens dialog 2 for an audio item without tag data: only the title and description
 * come from the item, and artist, album, year and shoutcast text are set empty.
 */
package com.tordenor.akhilsong;

final class Audio352163TrackInfoWithoutTags implements Runnable {
    final Audio352163 activity;
    final AudioItem audioItem;

    Audio352163TrackInfoWithoutTags(Audio352163 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoItem();
        // The task is cleared here before the fields are filled, whereas the tag callback clears
        // it afterwards.
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
