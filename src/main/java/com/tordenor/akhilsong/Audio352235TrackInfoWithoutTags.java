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

        Audio352235.access$5100(activity);

        Audio352235.access$5300(activity);

        activity.trackTitle = anItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = anItem.description;

        Audio352235.access$4900(activity);
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
