package com.tordenor.akhilsong;

final class TrackInfoCallbackAlt implements InfoCallback {
    final Audio352191 audio;
    final AudioItem item;

    TrackInfoCallbackAlt(Audio352191 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo resp) {
        this.audio.removeDialog(3);
        Audio352191.access$5100(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (resp != null) {
            this.audio.trackInfoArtist = resp.artist;
            this.audio.trackInfoAlbum = resp.album;
            this.audio.trackInfoYear = resp.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio352191.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        Audio352191.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
