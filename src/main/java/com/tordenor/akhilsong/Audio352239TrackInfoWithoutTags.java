/*
 * Shows the Audio352239 track info dialog for an AudioItem without any tag data. Only the title
 * and description come from the item; every other trackInfo field is blanked.
 */
package com.tordenor.akhilsong;

final class Audio352239TrackInfoWithoutTags implements Runnable {
    final Audio352239 activity;
    final AudioItem anItem;

    Audio352239TrackInfoWithoutTags(Audio352239 activity, AudioItem anItem) {
        this.activity = activity;
        this.anItem = anItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        // The previous item and task are cleared before any field is set.
        activity.clearTrackInfoItem();

        activity.clearTrackInfoTask();

        activity.trackInfoTitle = anItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = anItem.description;

        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;

        // Dialog 2 opens only after every field, the scroll reset and showingTrackInfo are in
        // place.
        activity.showDialog(2);
    }
}
