/*
 * Holds a track's uri, tags, description and type, and sorts the uri into remote, local file or
 * asset by its prefix. Items are compared strictly with equals or loosely with isSameItem. The
 * Parcelable methods write seven fields in a fixed order that createFromParcel reads back in that
 * same order, so the two must change together.
 */
package com.mivorio.dev230101.app214383;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist folder), a file
 * path, or an http(s) URL; it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes AUDIO, so trackType is set right after construction, which
        // writeToParcel relies on when it calls name().
        this.trackType = trackType != null ? trackType : TrackType.AUDIO;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("/") || uri.regionMatches(true, 0, "file:", 0, 5));
    }

    public boolean isAsset() {
        // Any non-empty uri that is neither remote nor local is taken as an asset name, e.g.
        // "track1.mp3"; an empty uri is none of the three.
        return uri != null && uri.length() > 0 && !isRemote() && !isLocalFile();
    }

    /**
     * Only remote tracks can be downloaded for offline use.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * Trims the URI and drops a trailing slash, so "http://a/b/" and "http://a/b" match.
     */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Equal items, or two items whose normalized URIs match without regard to case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b) || (a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtils.equal(uri, other.uri) && EqualityUtils.equal(title, other.title)
                && EqualityUtils.equal(artist, other.artist) && EqualityUtils.equal(album, other.album)
                && EqualityUtils.equal(year, other.year) && EqualityUtils.equal(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed, so items that differ only in their tags share a hash code.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Description and type are read inline as the constructor's last two arguments, in the
            // order they were written; artist, album and year are set afterwards because the
            // constructor does not take them.
            AudioItem item = new AudioItem(uri, title, in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
