package com.tordenor.akhilsong;

final class AudioPlayerActivityAltListener implements PlaylistListener.DownloadCallback {
    final Audio352191 audio;
    final AudioItem item;

    AudioPlayerActivityAltListener(Audio352191 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoFound(TrackInfo result) {
        Audio352191.access$3100(this.audio, this.item, result);
    }

    @Override
    public final void onTrackInfoError(String html, int code) {
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
