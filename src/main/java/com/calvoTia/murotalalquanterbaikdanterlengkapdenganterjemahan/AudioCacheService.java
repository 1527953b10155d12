/*
 * Runs as an Android service that owns an audio cache map, keeps item states in it, and hands the
 * slow work to other services: FileDownloader fetches files, AudioCacheSaver writes the map to a
 * file, and AudioCacheLoader reads it back. Requests arrive either as start intents in
 * onStartCommand or as direct calls from clients bound through onBind, and both paths end in
 * download, deleteItem, saveCache or loadCache. Three inner receivers take the helpers' result
 * broadcasts, update the map and re-announce them as AudioCache broadcasts. Fields hold the file
 * name of the latest save and load so that stale results are ignored, and a load of a different
 * file is held back until the current file has been saved. Every status change in the map goes out
 * as a STATUS_CHANGE broadcast and then to an optional listener from a bound client.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheHandle {
    /**
     * Name of the file the current map came from. It is set only when a load finishes; requestLoad
     * compares against it and onDestroy saves back to it, and while it is empty saveCache does
     * nothing.
     */
    private String cacheFileName = "";
    /**
     * A load that requestLoad deferred until the current file is saved. Any save outcome in the
     * saver receiver starts this load, and the name is cleared once its load starts or finishes.
     */
    private String pendingLoadFileName = "";

    private boolean savePending;
    /**
     * File name of the latest save that was started. Saver broadcasts for any other name are
     * ignored, and saveCache will not start a second save to this name until a result clears it.
     * It stays null until onCreate sets it, and equals(null) is simply false.
     */
    private String savingFileName;
    private boolean loadPending;
    /**
     * Same role as savingFileName, but for loads and the loader receiver.
     */
    private String loadingFileName;

    /**
     * Backing map for every delegating method below. onDestroy sets it to null, so each public
     * accessor checks for null and returns a neutral value; a finished load replaces the whole
     * object.
     */
    private CacheHandle cache = new AudioCacheMap();

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Client listener set through setListener. It is called after the status broadcast by the
     * forwarding listener that is attached to the map.
     */
    private StatusListener listener;

    private final android.os.Handler handler = new android.os.Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a binder around this service so they can call its CacheHandle
        // methods directly instead of sending intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Makes sure the forwarding listener below goes onto a map of this service's own and not
        // onto the shared AudioCacheMap.EMPTY instance.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Forwards each status change, first as a broadcast and then to the client listener. The
        // LOADED branch attaches the same wrapper again because a load swaps in a new map.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fileName, CacheState status) {
                broadcastStatus(fileName, status);
                if(listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });

        // Each receiver is registered only while its field is null, so onCreate never registers it
        // twice. onDestroy unregisters it and sets the field back to null.
        if(downloaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.FileDownloader.broadcast.ERROR");
            // Broadcasts here carry CATEGORY_DEFAULT, so the filter needs it too or none of them
            // would match.
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, f);
            }
        }

        if(saverReceiver == null) {
            IntentFilter f = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, f);
                // Starts with no save in progress, so the first saveCache call is not turned away
                // as a duplicate.
                savePending = false;
                savingFileName  = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, f);
                loadPending = false;
                loadingFileName  = "";
            }
        }
    }

    /**
     * From API 33 the receiver is registered as not exported, so other apps cannot send it these
     * actions; older releases have no such flag and use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before cache becomes null, because their onReceive methods use
        // cache without a null check.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before the final saveCache keeps that save from being
            // skipped as a duplicate of one still running. The saver receiver is already gone, so
            // the result of this last save is not handled here.
            savePending = false;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadPending = false;
            loadingFileName = "";
        }
        // Saves to the file the map came from. If no load ever finished, cacheFileName is empty
        // and nothing is saved.
        saveCache(cacheFileName);
        if(cache != null) {
            // After the listener is detached and the field is null, every later call on this
            // service is a no-op or returns a default.
            cache.setListener((StatusListener)null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing here. Starting the service is enough for onCreate to set
        // up the map and the receivers.
        if(action.equals("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.START")) {
            // Nothing to do
        } else if(action.equals("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the fixed default cache file name.
            // LOAD_CACHE below does the same.
            if(fileName == null || fileName.length() == 0) {
                fileName = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan_cache.dat";
            }
            saveCache(fileName);

        } else if(action.equals("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME");

            if(fileName == null || fileName.length() == 0) {
                fileName = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan_cache.dat";
            }
            loadCache(fileName);

        } else if(action.equals("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if(action.equals("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD")) {

            String fromURI = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI");
            // Both flags default to false when the extra is missing.
            boolean overwrite = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
            download(fromURI, overwrite, autoplay);

        } else if(action.equals("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI");
            deleteItem(fromURI);
        }

        // After being killed, the service is not restarted unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    private void saveCache(String fileName) {
        // Skips the save when there is no name, the map is gone, or a save to this same name has
        // not yet reported back. A save to a different name still starts.
        if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The map goes to AudioCacheSaver inside the intent, so the field's object must be the
            // concrete AudioCacheMap for this cast to hold.
            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME", fileName);
            savePending = true;
            savingFileName = fileName;
            startService(serviceIntent);
        }
    }

    final void loadCache(String fileName) {
        // Same guards as saveCache, keyed on loadingFileName. The loaded map replaces cache only
        // once the LOADED broadcast arrives.
        if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME", fileName);
            loadPending = true;
            loadingFileName = fileName;
            startService(serviceIntent);
            // If this is the deferred load, its name is cleared so the saver receiver does not
            // start it a second time.
            if(fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final String getFileName(String fromURI) {
        return cache != null ? cache.getFileName(fromURI) : "";
    }

    @Override
    public final String createTempPath(String fromURI) {
        return cache != null ? cache.createTempPath(fromURI) : "";
    }

    /** @return true if the item is already cached or its download was started, false otherwise */
    public final boolean download(String fromURI, boolean overwrite, boolean autoplay) {
        // Example: with overwrite false, an item marked saved and its file on disk, the item is
        // set to READY, ALREADY_IN_CACHE is sent and the method returns true. If the file is
        // missing, it falls through and downloads again. If caching is disabled, it returns false
        // and sends no broadcast.
        if(cache != null && fromURI != null && fromURI.length() > 0) {
            if(!overwrite && cache.isSaved(fromURI)) {
                String path = cache.getFilePath(fromURI);
                File f = new File(path);
                if(f.exists()) {
                    cache.setStatus(fromURI, CacheState.READY);
                    Intent i = new Intent();
                    i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", fromURI);
                    i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TO_PATH", path);
                    i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", autoplay);
                    sendBroadcast(i);
                    return true;
                }
            }
            if(CacheSettings.isCacheEnabled()) {
                // QUEUED is set before the download service starts, so the status broadcast goes
                // out first. The directory is created because the temp path lies inside it.
                cache.setStatus(fromURI, CacheState.QUEUED);
                File dir = new File(cache.getCacheDirectory()); dir.mkdirs();
                String toPath = cache.createTempPath(fromURI);
                // The temp path is stored in the item first, and the TO_PATH extra is read back
                // from the item, so the downloader writes to the path the cache records.
                cache.setFilePath(fromURI, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", fromURI);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TO_PATH", cache.getFilePath(fromURI));
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false, whatever the caller passed. The
                // caller's overwrite flag only decides whether the cached-file shortcut above is
                // skipped.
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);

                return true;
            }
        }
        return false;
    }

    public final void requestLoad(String fileName) {
        // fileName must not be null, since length() is called on it. Example: with "a.dat" loaded
        // and "b.dat" requested, "b.dat" becomes pending and "a.dat" is saved. When any save
        // result for "a.dat" arrives, the saver receiver calls loadCache("b.dat"). Requesting
        // "a.dat" again only clears the pending name, and when nothing is loaded yet the load
        // starts at once.
        if(fileName.length() > 0) {
            if (cacheFileName != null && cacheFileName.length() != 0) {
                if(!fileName.equals(cacheFileName)) {
                    this.pendingLoadFileName = fileName;
                    saveCache(this.cacheFileName);
                }
                else {
                    this.pendingLoadFileName = "";
                }
            } else {
                loadCache(fileName);
            }
        }
    }

    /**
     * Cancels the download of fromURI if it is in progress
     */
    public final void cancelDownload(String fromURI) {
        if(cache != null && fromURI != null && fromURI.length() > 0) {
            // Only a DOWNLOADING item gets a CANCEL intent sent to FileDownloader. QUEUED items
            // and items in other states are left as they are. The status becomes CANCELLED only
            // when the downloader sends its CANCELLED broadcast.
            CacheItem.CacheState status = cache.getStatus(fromURI);
            if(status == CacheState.QUEUED) {
                // Queued downloads are left alone
            }
            else if(status == CacheState.DOWNLOADING) {
                Intent again = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                again.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", fromURI);
                startService(again);
            }
        }
    }

    public final boolean deleteItem(String fromURI) {
        // Returns false when there is no map or URI, caching is off, or the item is not saved.
        // Otherwise it returns true, even though deleting the file may still fail and be reported
        // later as an ERROR broadcast.
        if(cache == null || fromURI == null || fromURI.length() <= 0 || !CacheSettings.isCacheEnabled() || !cache.isSaved(fromURI)) {
            return false;
        }
        // Final copies that the anonymous callback below captures.
        final String uri = fromURI;
        final String path = cache.getFilePath(fromURI);
        // With no recorded path there is nothing to delete: it returns true and changes no state.
        if(path == null || path.length() <= 0) {
            return true;
        }
        File f = new File(path);
        if(f.exists()) {
            // The callback checks cache again before using it, since onDestroy may have set it to
            // null by the time the result comes in.
            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                @Override
                public void onResult(boolean wasSuccessful) {
                    if(wasSuccessful) {
                        if(cache != null) {
                            cache.setDownloaded(uri, false);
                            // After a delete, the item stays in the map marked as not downloaded
                            // with status READY, and DELETED carries both the URI and the removed
                            // path.
                            cache.setStatus(uri, CacheItem.CacheState.READY);
                        }
                        Intent i = new Intent();
                        i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.broadcast.DELETED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", uri);
                        i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TO_PATH", path);
                        sendBroadcast(i);
                    }
                    else {
                        // The error text is built from a string resource that includes the path,
                        // and is sent with the URI as FILE.
                        String error = getString(R.string.unable_to_delete_file, path);
                        Intent i = new Intent();
                        i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE", error);
                        i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILE", uri);
                        sendBroadcast(i);
                    }
                }
            }).execute(path);
        }
        else {
            // If the file is already gone, the item is reset the same way at once, but no DELETED
            // broadcast is sent.
            cache.setDownloaded(fromURI, false);
            cache.setStatus(fromURI, CacheState.READY);
        }
        return true;
    }

    final void broadcastStatus(String fromURI, CacheState state) {
        Intent i = new Intent();
        i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as the enum constant's name string.
        i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATUS", state.name());
        i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILE", fromURI);
        this.sendBroadcast(i);
    }

    /**
     * Both the load and the save receivers use this when their helper reports a cancellation.
     */
    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME", fileName);
        this.sendBroadcast(i);
    }

    /**
     * A generic error with an empty FILE, used when no message or item is available. Failed loads
     * and failed saves use it as well.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILE", "");
        sendBroadcast(i);
    }

    @Override
    public final CacheState getStatus(String fromURI) {
        return cache != null ? cache.getStatus(fromURI) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromURI) {
        return cache != null ? cache.getFilePath(fromURI) : "";
    }

    @Override
    public final boolean contains(String fromURI) {
        return cache != null ? cache.contains(fromURI) : false;
    }

    @Override
    public final boolean isSaved(String fromURI) {
        return cache != null ? cache.isSaved(fromURI) : false;
    }

    @Override
    public final CacheItem getItem(String fromURI) {
        return cache != null ? cache.getItem(fromURI) : CacheItem.empty();
    }

    @Override
    public final void setStatus(String fromURI, CacheState state) {
        // This and the other setters are silently ignored once onDestroy has cleared the map.
        if(cache != null) {
            cache.setStatus(fromURI, state);
        }
    }

    @Override
    public final void setProgressStatus(String fromURI, int progress, CacheState state) {
        if(cache != null) {
            cache.setProgressStatus(fromURI, progress, state);
        }
    }

    @Override
    public final void setProgress(String fileUri, int progress) {
        if(cache != null) {
            cache.setProgress(fileUri, progress);
        }
    }

    @Override
    public final void setFilePath(String fromURI, String toPath) {
        if(cache != null) {
            cache.setFilePath(fromURI, toPath);
        }
    }

    @Override
    public final void setDownloaded(String fromURI, boolean isDownloaded) {
        if(cache != null) {
            cache.setDownloaded(fromURI, isDownloaded);
        }
    }

    @Override
    public final void setListener(StatusListener listener) {
        // Only the field is replaced. The map keeps its forwarding listener, which reads this
        // field on every change, so a new client listener takes effect at once.
        this.listener = listener;
    }

    /**
     * Turns FileDownloader broadcasts into state changes and AudioCache broadcasts, and ignores
     * any URI that is empty or not in the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && cache.contains(fromURI)) {
                    String toPath = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TO_PATH");
                    // DOWNLOADING sets the status and passes the path along in an AudioCache
                    // DOWNLOADING broadcast.
                    cache.setStatus(fromURI, CacheState.DOWNLOADING);
                    Intent i = new Intent();
                    i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", fromURI);
                    i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TO_PATH", toPath);
                    sendBroadcast(i);
                }
            }
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI");
                if(fromURI == null || fromURI.length() <= 0 || !cache.contains(fromURI)) {
                    return;
                }
                String toPath = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TO_PATH");
                // Marks the item as downloaded and sets it to DOWNLOADED. The autoplay flag is
                // read from the downloader's broadcast and passed on so receivers can start
                // playback.
                cache.setDownloaded(fromURI, true);
                cache.setStatus(fromURI, CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                Intent i = new Intent();
                i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", fromURI);
                i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TO_PATH", toPath);
                i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", autoplay);
                sendBroadcast(i);
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && cache.contains(fromURI)) {
                    // A cancellation only sets the status; the only broadcast is the STATUS_CHANGE
                    // sent by the map's listener.
                    cache.setStatus(fromURI, CacheState.CANCELLED);
                }
            }
            else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI");
                if(fromURI == null || fromURI.length() <= 0 || !cache.contains(fromURI)) {
                    return;
                }
                // The item is marked ERROR. The downloader's message is passed on when it has one;
                // otherwise the generic error with an empty FILE is sent.
                cache.setStatus(fromURI, CacheState.ERROR);
                final String error = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                if(error != null && error.length() > 0) {
                    Intent i = new Intent();
                    i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE", error);
                    i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILE", fromURI);
                    sendBroadcast(i);
                }
                else {
                    broadcastError();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, accepting only those whose FILENAME matches
     * loadingFileName so that results from an earlier load are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME");
                if(fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                // On success the loaded map replaces the current one and its file becomes
                // cacheFileName, the file that later saves and requestLoad refer to.
                cacheFileName = fileName;
                cache = (AudioCacheMap)intent.getParcelableExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUDIO_CACHE");
                if(fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
                // The new map needs the same forwarding listener, or status changes would stop
                // reaching the broadcasts and the client.
                cache.setListener(new StatusListener() {
                    @Override
                    public void onStatusChanged(String fileName, CacheState status) {
                        broadcastStatus(fileName, status);
                        if(listener != null) {
                            listener.onStatusChanged(fileName, status);
                        }
                    }
                });
                // Send broadcast
                Intent i = new Intent();
                i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.broadcast.LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME", fileName);
                sendBroadcast(i);
                // Clearing the name lets the same file be loaded again later.
                loadPending = false;
                loadingFileName = "";
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Send broadcast
                String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME");
                if(fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                // On cancel or error, the current map and cacheFileName stay as they were.
                broadcastCancelled(fileName);
                loadPending = false;
                loadingFileName = "";
            }
            else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME");
                if(fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loadPending = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the name in savingFileName. Saved, cancelled and error
     * outcomes all clear the save tracking and then start any deferred load, so requestLoad's load
     * goes ahead even when the save did not succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME");
                if(fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // Send broadcast
                Intent i = new Intent();
                i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME", fileName);
                sendBroadcast(i);
                savePending = false;
                savingFileName = "";
                if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    // loadCache clears the pending name itself only when it starts a load.
                    // Clearing it here as well covers the case where loadCache skipped the load,
                    // for example because that file was already loading.
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME");
                if(fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                savePending = false;
                savingFileName = "";
                if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
            else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FILENAME");
                if(fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                broadcastError();
                savePending = false;
                savingFileName = "";
                if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }
}
