/*
 * Shows the Audio352235 track info dialog for an AudioItem without any tag data. Only the title
 * and description come from the item; every other track field is blanked.
 */
package com.tordenor.akhilsong;

final class Audio352235TrackInfoWithoutTags implements Runnable {
    final Audio352235 activity;
    final AudioItem anItem;

    Audio352235TrackInfoWithoutTags(Audio352235 activity, AudioItem anItem) {
        this.activity = activity;
        this.anItem = anItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        // The previous item and task are cleared before any field is set.
        activity.clearTrackInfoItem();

        activity.clearTrackInfoTask();

        activity.trackTitle = anItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = anItem.description;

        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;

        // Dialog 2 opens only after every field, the scroll reset and showingTrackInfo are in
        // place.
        activity.showDialog(2);
    }
}
