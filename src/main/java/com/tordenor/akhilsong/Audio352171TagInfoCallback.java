/*
 * Fills the track info fields of the owning Audio352171 from tag data for one item, then shows
 * dialog 2 after removing dialog 3.
 */
package com.tordenor.akhilsong;

final class Audio352171TagInfoCallback implements InfoCallback {
    final Audio352171 audio;
    final AudioItem item;

    Audio352171TagInfoCallback(Audio352171 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo resp) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoItem();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank; title and
        // description always come from the item.
        if (resp != null) {
            this.audio.trackInfoArtist = resp.artist;
            this.audio.trackInfoAlbum = resp.album;
            this.audio.trackInfoYear = resp.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // trackInfoShoutcast is always blanked on this path, and every field is assigned before
        // showDialog(2) is called.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.clearTrackInfoTask();
        this.audio.showDialog(2);
    }
}
