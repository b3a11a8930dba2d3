package com.tordenor.akhilsong;

final class Audio352191ShoutcastInfoCallback implements HtmlTrackInfoTask.DownloadCallback {
    final Audio352191 audio;
    final AudioItem item;

    Audio352191ShoutcastInfoCallback(Audio352191 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoFound(TrackInfo result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onTrackInfoError(String url, int code) {
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = url;
        }
    }
}
