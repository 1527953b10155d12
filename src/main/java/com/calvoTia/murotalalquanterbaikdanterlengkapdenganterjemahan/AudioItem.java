package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its title and description, its url (an asset file name relative to the
 * playlist's folder, or a web address) and its type. Artist, album and year stay empty until the
 * track's metadata fills them. Parcelable, so it travels in intents.
 */
public class AudioItem implements Parcelable {

    /** What the url names; the lower-case constant names are the track types in the resources. */
    public enum Type {
        /** A file in the app's assets. */
        ASSET,
        /** An audio file on the web, which can be downloaded to the cache. */
        REMOTE,
        /** A live stream on the web. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String url;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String url, Type type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    /** An item that stands for no track: empty title and url. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True when the url is a web address (a remote file or a live stream) that can be shown and shared. */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    /** True for a remote file, which the offline cache can download; live streams are not. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** True when other names the same track: same url, type, title and description. */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
    }

    /** Like {@link #matches}, for items that may be null; two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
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
