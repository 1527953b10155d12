package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: the CacheItem of each remote URL, keyed by the URL. It travels in intents as a
 * Parcelable, and AudioCacheSaver and AudioCacheLoader keep it in a file. Status changes go to the
 * listener, which is not part of the index.
 */
public class AudioCacheMap implements CacheHandle, Parcelable {
    /** The map that stands for no cache at all. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /** The item of fromURI, added to the map in state NONE when it is not there yet. */
    private CacheItem item(String fromURI) {
        CacheItem item = items.get(fromURI);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromURI, item);
        }
        return item;
    }

    /** A folder in the app's own files, so the downloads stay until they are deleted. */
    @Override
    public String getCacheDirectory() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * The URL's hash, which tells apart files of the same name from different places, and the
     * URL's last path segment, for example "1a2b3c4d_001.mp3".
     */
    @Override
    public String getFileName(String fromURI) {
        String name = Uri.parse(fromURI).getLastPathSegment();
        return Integer.toHexString(fromURI.hashCode()) + "_" + (name == null ? "" : name.replaceAll("[^\\w.-]", "_"));
    }

    @Override
    public String createTempPath(String fromURI) {
        return new File(getCacheDirectory(), getFileName(fromURI)).getPath();
    }

    @Override
    public CacheState getStatus(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public String getFilePath(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item.filePath : "";
    }

    @Override
    public boolean contains(String fromURI) {
        return items.containsKey(fromURI);
    }

    @Override
    public boolean isSaved(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item : CacheItem.empty();
    }

    /** The listener hears of the new state only when it differs from the old one. */
    @Override
    public void setStatus(String fromURI, CacheState state) {
        CacheItem item = item(fromURI);
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStatusChanged(fromURI, state);
            }
        }
    }

    @Override
    public void setProgressStatus(String fromURI, int progress, CacheState state) {
        item(fromURI).progress = progress;
        setStatus(fromURI, state);
    }

    @Override
    public void setProgress(String fileUri, int progress) {
        item(fileUri).progress = progress;
    }

    @Override
    public void setFilePath(String fromURI, String toPath) {
        item(fromURI).filePath = toPath;
    }

    @Override
    public void setDownloaded(String fromURI, boolean isDownloaded) {
        item(fromURI).downloaded = isDownloaded;
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
            out.writeString(item.filePath);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readString());
                item.state = CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
                item.filePath = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
