/*
 * Runnable that opens dialog 2 for an item with no tag lookup at all. It removes dialog 3 and
 * calls clearTrackInfoItem and clearTrackInfoTask. It then takes title and description from the
 * item and blanks artist, album, year and trackInfoShoutcast.
 */
package com.tordenor.akhilsong;

final class Audio352171TrackInfoWithoutTags implements Runnable {
    final Audio352171 audio;
    final AudioItem item;

    Audio352171TrackInfoWithoutTags(Audio352171 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoItem();
        this.audio.clearTrackInfoTask();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        // Every field is set before showDialog(2) is called.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
