package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.Intent;

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app file named by FILENAME, one intent at a time
 * on a worker thread. It broadcasts LOADED with the map in AUDIO_CACHE, or ERROR when the file
 * can't be read; both carry the FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUDIO_CACHE";
    static final String BROADCAST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** A file that doesn't exist yet loads as an empty map, so the first save can create it. */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = new AudioCacheMap();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = CacheItem.empty();
                map.items.put(in.readUTF(), item);
                item.state = CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                item.filePath = in.readUTF();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved yet.
        } catch (IOException e) {
            e.printStackTrace();
            map = null;
        }
        Intent broadcast = new Intent(map != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (map != null) {
            broadcast.putExtra(EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(broadcast);
    }
}
