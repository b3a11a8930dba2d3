package com.tordenor.akhilsong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Shared by every caller of empty(). Its fields are public, so writing to it changes the empty
     * item everyone holds.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", PlayableSource.ASSET);

    public String title, artist, album, year, description, uri;

    public PlayableSource type;

    public AudioItem(String uri, String title, String description, PlayableSource type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return The one shared empty item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return Whether both items are null or the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /**
     * @return Whether the other item has the same uri and type.
     */
    public boolean isSameAs(AudioItem other) {
        // Title, description, artist, album and year play no part here: two items with the same
        // uri and type are one track.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public boolean isAsset() {
        return type == PlayableSource.ASSET;
    }

    /**
     * @return Whether the track has an address worth sharing (a remote file or a live stream).
     */
    public boolean isStream() {
        return type == PlayableSource.URL || type == PlayableSource.STREAM;
    }

    /**
     * Only URL tracks can be downloaded. STREAM tracks are live, and PODCAST entries become URL
     * items when a playlist expands them.
     */
    public boolean isDownloadable() {
        return type == PlayableSource.URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type is written by name and read back with valueOf, so it must not be null and its
        // constant names must match on both sides.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: uri, title, description, type, then artist,
            // album, year. Java evaluates the arguments left to right.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    PlayableSource.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
