package com.eldevio.masterkicauburungoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is relative to the playlist folder for assets and a web
 * address otherwise; it is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * Its uri is null, so isSameAs never matches it, not even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, PlayerType.STREAM);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public PlayerType source;

    AudioItem(String uri, String title, String description, PlayerType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The shared "no current track" item, which no real item matches. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == PlayerType.ASSET;
    }

    /** Only a remote file can be downloaded into the cache. */
    public boolean isCacheable() {
        return source == PlayerType.FILE;
    }

    /** Remote tracks show their address in the now-playing and share texts. */
    public boolean isRemote() {
        return source != PlayerType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Tracks match on uri alone, ignoring title and source. A null uri matches nothing.
        return (other != null) && (uri != null) && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null on either side gives false.
        return (a != null) && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match createFromParcel. Source goes last, as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The three constructor fields come first in parcel order. Source is filled in last,
            // after album, artist and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf needs the exact enum name that writeToParcel wrote.
            item.source = PlayerType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
