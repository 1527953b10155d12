package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map of each intent to the app file named by FILENAME, one intent at a
 * time on a worker thread, and broadcasts SAVED or ERROR with that FILENAME. AudioCacheLoader
 * reads the file back.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUDIO_CACHE";
    static final String BROADCAST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The file holds the item count, then each item's URL, state name, downloaded flag, progress and path. */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = BROADCAST_ERROR;
        if (map != null && fileName != null && fileName.length() > 0) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> e : map.items.entrySet()) {
                    CacheItem item = e.getValue();
                    out.writeUTF(e.getKey());
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.downloaded);
                    out.writeInt(item.progress);
                    out.writeUTF(item.filePath);
                }
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
