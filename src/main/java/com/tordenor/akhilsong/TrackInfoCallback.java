package com.tordenor.akhilsong;

final class TrackInfoCallback implements InfoCallback {
    final Audio352171 audio;
    final AudioItem item;

    TrackInfoCallback(Audio352171 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo resp) {
        this.audio.removeDialog(3);
        Audio352171.access$5100(this.audio);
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
        Audio352171.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        Audio352171.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
