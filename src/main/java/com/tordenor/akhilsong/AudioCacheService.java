package com.tordenor.akhilsong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound service that fronts an AudioCacheStore. It hands loading, saving and downloading to the
 * AudioCacheLoader, AudioCacheSaver and FileDownloader services, then re-broadcasts their results
 * under its own AudioCache actions. Every delegating method falls back to a neutral value once
 * onDestroy has released the cache.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    private boolean loading, saving;

    /**
     * loadingFileName and savingFileName start as null, so the receivers' equals checks reject
     * every result until a load or save has been started. An empty cacheFileName means no cache
     * file has been loaded yet.
     */
    private String loadingFileName, savingFileName, cacheFileName = "";

    /**
     * A cache file waiting to be loaded once the current save finishes; empty means none is
     * waiting.
     */
    private String pendingFileName = "";

    /**
     * The loader receiver replaces this map and onDestroy sets it to null, which is why every use
     * checks for null first.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    /**
     * Listener to the cache.
     */
    private AudioCacheStore.CacheListener cacheListener;

    private FileDownloaderReceiver downloadReceiver;

    private AudioCacheSaverReceiver saveReceiver;

    private AudioCacheLoaderReceiver loadReceiver;

    private final Handler handler = new Handler();

    /**
     * Handles broadcasts from FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Receives broadcasts from FileDownloader.
         *
         * @param context The context from which the broadcast is received.
         * @param intent  The intent that is received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Download broadcasts are acted on only for URIs the cache already tracks; broadcasts
            // for other URIs are ignored.
            if ("com.tordenor.akhilsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.tordenor.akhilsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        // If the file is already in the cache and it's downloading, update the item as being downloaded.
                        final String filePath = intent.getStringExtra("com.tordenor.akhilsong.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // The status change above is already relayed as a STATUS_CHANGE broadcast,
                        // so listeners get that first and then the DOWNLOADING broadcast.
                        broadcastDownloading(fromUri, filePath);
                    }
                }
            }
            if ("com.tordenor.akhilsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.tordenor.akhilsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        // If the file is already in the cache and it's now downloaded, update the item as downloaded.
                        final String filePath = intent.getStringExtra("com.tordenor.akhilsong.extra.TO_PATH");
                        // The downloaded flag is set before the status, so it is already in place
                        // when the status change is relayed to listeners.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay flag is passed through unchanged from the original download
                        // request.
                        boolean autoplay = intent.getBooleanExtra("com.tordenor.akhilsong.extra.AUTOPLAY", false);
                        broadcastDownloaded(fromUri, filePath, autoplay);
                    }
                }
            } else if ("com.tordenor.akhilsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.tordenor.akhilsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.tordenor.akhilsong.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.tordenor.akhilsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        // ERROR is recorded before the error broadcast, so listeners see the
                        // status change first.
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.tordenor.akhilsong.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles broadcasts from AudioCacheSaver.
         *
         * @param context The context from which the broadcast is received.
         * @param intent  The intent that is received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.tordenor.akhilsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filePath = intent.getStringExtra("com.tordenor.akhilsong.extra.FILENAME");
                // Only the result for the file this service asked to save is accepted; results for
                // any other file are ignored.
                if (filePath != null && filePath.equals(savingFileName)) {
                    broadcastSaved(filePath);
                    saving = false;
                    savingFileName = "";
                    // Whether the save succeeded, was cancelled or failed, a load deferred by
                    // requestCacheFile starts here. This way the old cache file is always written
                    // out before the new one is read.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.tordenor.akhilsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filePath = intent.getStringExtra("com.tordenor.akhilsong.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFileName)) {
                    broadcastCancelled(filePath);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.tordenor.akhilsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filePath = intent.getStringExtra("com.tordenor.akhilsong.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Accepts only results for the file currently being loaded. On cancel or error, the
         * previous map and cacheFileName stay in place.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.tordenor.akhilsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filePath = intent.getStringExtra("com.tordenor.akhilsong.extra.FILENAME");
                if (filePath != null && filePath.equals(loadingFileName)) {
                    cacheFileName = filePath;
                    // The whole map is swapped, so the extra must hold an AudioCacheMap.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.tordenor.akhilsong.extra.AUDIO_CACHE");
                    // The requested file has now been loaded, so it no longer needs to wait.
                    if (filePath.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new map does not carry the service's listener, so it is attached again
                    // here. Without this, status changes would stop being broadcast after a load.
                    cache.setListener(new AudioCacheStore.CacheListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            broadcastStatus(fromUri, status);
                            if (cacheListener != null) {
                                cacheListener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    broadcastLoaded(filePath);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.tordenor.akhilsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filePath = intent.getStringExtra("com.tordenor.akhilsong.extra.FILENAME");
                if (filePath != null && filePath.equals(loadingFileName)) {
                    broadcastCancelled(filePath);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.tordenor.akhilsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filePath = intent.getStringExtra("com.tordenor.akhilsong.extra.FILENAME");
                if (filePath != null && filePath.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Overrides the implementation of onBind.
     *
     * @param intent The intent to bind to this service.
     * @return A binder wrapping this instance of the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach this service instance through the returned binder.
        return new ServiceBinder<>(this);
    }

    /**
     * onCreate implementation.  Initialize cache and register listeners.
     */
    @Override
    public void onCreate() {
        // A null map or the EMPTY constant is replaced, so the listener below is attached to a map
        // this service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change in the map is sent as a STATUS_CHANGE broadcast and also forwarded
        // to the listener set through setListener.
        cache.setListener(new AudioCacheStore.CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                broadcastStatus(fromUri, status);
                if (cacheListener != null) {
                    cacheListener.onStatusChanged(fromUri, status);
                }
            }
        });
        // Each receiver is registered only while its field is null, so the same receiver is never
        // registered twice.
        if (downloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.tordenor.akhilsong.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.tordenor.akhilsong.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.tordenor.akhilsong.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.tordenor.akhilsong.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                registerAppReceiver(downloadReceiver, downloadFilter);
            }
        }
        if (saveReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.tordenor.akhilsong.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.tordenor.akhilsong.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.tordenor.akhilsong.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saveReceiver = new AudioCacheSaverReceiver();
            if (saveReceiver != null) {
                registerAppReceiver(saveReceiver, saveFilter);
                saving = false;
                savingFileName = "";
            }
        }
        if (loadReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.tordenor.akhilsong.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.tordenor.akhilsong.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.tordenor.akhilsong.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loadReceiver = new AudioCacheLoaderReceiver();
            if (loadReceiver != null) {
                registerAppReceiver(loadReceiver, loadFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Registers a receiver for broadcasts sent from within this application only.
     *
     * @param receiver The receiver to register.
     * @param filter   The actions the receiver handles.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 the RECEIVER_NOT_EXPORTED flag keeps other apps from reaching these
        // receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // before Android 13 only senders holding this signature permission (this app) reach the receiver
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * onDestroy implementation.  Cleans up resources, unregister receivers and listeners.
     */
    @Override
    public void onDestroy() {
        // Each unregistered receiver is set to null, so the null checks in onCreate would register
        // a new one.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (saveReceiver != null) {
            unregisterReceiver(saveReceiver);
            saveReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loadReceiver != null) {
            unregisterReceiver(loadReceiver);
            loadReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // The save is started after the receivers are gone, so its result is never handled by this
        // instance. It does nothing when no cache file was loaded, because cacheFileName is then
        // empty.
        saveCache(cacheFileName);
        if (cache != null) {
            // Detaches the listener so later status changes are not relayed from a destroyed
            // service.
            cache.setListener(null);
        }
        // From here on, every delegating method returns its neutral value.
        cache = null;
    }

    /**
     * Overrides releasing the service.
     *
     * @param intent Intent to disconnect from the service.
     * @return True.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * Overrides starting the service.
     *
     * @param intent  The intent to start the service.
     * @param flags   Additional data of how to start the service.
     * @param startId An ID representing this particular request to start.
     * @return How the system should handle the service now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action.
        String action = intent.getAction();
        if (action.equals("com.tordenor.akhilsong.AudioCache.action.START")) {
            // Starting the service needs no further work.
        } else if (action.equals("com.tordenor.akhilsong.AudioCache.action.SAVE_CACHE")) {
            String filePath = intent.getStringExtra("com.tordenor.akhilsong.extra.FILENAME");
            // With no file name given, the default cache file name is used.
            saveCache(filePath == null || filePath.length() == 0 ? "com.tordenor.akhilsong_cache.dat" : filePath);
        } else if (action.equals("com.tordenor.akhilsong.AudioCache.action.LOAD_CACHE")) {
            String filePath = intent.getStringExtra("com.tordenor.akhilsong.extra.FILENAME");
            loadCache(filePath == null || filePath.length() == 0 ? "com.tordenor.akhilsong_cache.dat" : filePath);
        } else if (action.equals("com.tordenor.akhilsong.AudioCache.action.SET_ITEM")) {
            // Setting an item through an intent is not handled.
        } else if (action.equals("com.tordenor.akhilsong.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.tordenor.akhilsong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.tordenor.akhilsong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.tordenor.akhilsong.extra.AUTOPLAY", false);
            downloadAudio(fromUri, overwrite, autoplay);
        } else if (action.equals("com.tordenor.akhilsong.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.tordenor.akhilsong.extra.FROM_URI");
            deleteAudio(fromUri);
        }
        // The service is not restarted after being killed, so commands that have not run are
        // dropped.
        return START_NOT_STICKY;
    }

    //** REQUEST STATUS CHANGE: ACTIONS **/

    /**
     * Starts downloading the audio at the specified URI.
     *
     * @param fromUri   The audio location.
     * @param overwrite Whether or not to overwrite any existing version of the file.
     * @param autoplay  Whether or not to auto-start the audio when the file is done downloading.
     * @return True if the audio is already cached or about to be downloaded, false otherwise.
     */
    public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // An existing download is reused only when overwrite is off and the file is still
                // on disk. Otherwise the request falls through to a fresh download.
                if (!overwrite && cache.isCached(fromUri)) {
                    final String filePath = cache.getFilePath(fromUri);
                    final File existingFile = new File(filePath);
                    if (existingFile.exists()) {
                        // Update the item as ready.
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        // Broadcast that the item is already downloaded.
                        broadcastCached(fromUri, filePath, autoplay);
                        return true;
                    }
                }
                // When the cache policy forbids caching, this returns false and the item's status
                // stays as it was.
                if (CachePolicy.canCache()) {
                    // QUEUED is set before the downloader starts. cancelDownload ignores QUEUED
                    // items, so a download can be cancelled only after the DOWNLOADING broadcast
                    // arrives.
                    cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    final File dir = new File(cache.getCacheDirectory());
                    // Any failure of mkdirs is not checked here.
                    dir.mkdirs();
                    final String filePath = cache.createFilePath(fromUri);
                    // The path is stored before the intent is built, because the TO_PATH extra
                    // reads it back from the cache.
                    cache.setFilePath(fromUri, filePath);

                    Intent urlAsFile = new Intent(this, FileDownloader.class);
                    urlAsFile.putExtra("com.tordenor.akhilsong.extra.FROM_URI", fromUri);
                    urlAsFile.putExtra("com.tordenor.akhilsong.extra.TO_PATH", cache.getFilePath(fromUri));
                    urlAsFile.putExtra("com.tordenor.akhilsong.extra.ACCEPT_HEADER", "audio/*");
                    urlAsFile.putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", autoplay);
                    urlAsFile.putExtra("com.tordenor.akhilsong.extra.OVERWRITE", overwrite);
                    // An HTML response is refused, so it is not stored as audio.
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    urlAsFile.putStringArrayListExtra("com.tordenor.akhilsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    // The download runs in FileDownloader, and its outcome arrives through
                    // FileDownloaderReceiver.
                    startService(urlAsFile);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requests the AudioCache to be loaded or saved depending on the currently loaded file path.
     *
     * @param filePath The newly requested cache file path.
     */
    public final void requestCacheFile(String filePath) {
        // Only act when a cache file is requested.
        if (filePath.length() > 0) {
            // filePath must not be null. With no file loaded yet, the requested file is loaded
            // right away.
            if (cacheFileName == null || cacheFileName.length() == 0) {
                // No cache file loaded yet so load file.
                loadCache(filePath);
            } else if (!filePath.equals(cacheFileName)) {
                // The pending name is set before the save starts, so the saver receiver loads it
                // when the save ends. If a save of cacheFileName is already running, saveCache
                // skips it, and that earlier save's result starts the load.
                pendingFileName = filePath;
                // Save the current cache before loading file.
                saveCache(cacheFileName);
            } else {
                // Asking for the file already loaded drops any switch that was waiting.
                pendingFileName = "";
            }
        }
    }

    /**
     * Cancels download for the audio file specified by the URI.
     *
     * @param fromUri A URI formatted String representing the file path for the audio file.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState status = cache.getStatus(fromUri);
                // Only a DOWNLOADING item is cancelled. Any other status, including QUEUED, is
                // left as it is.
                if (status == CacheItem.CacheState.QUEUED) {
                    // Queued items are left alone.
                } else if (status == CacheItem.CacheState.DOWNLOADING) {
                    // Cancelling is asynchronous. The item becomes CANCELLED only when
                    // FileDownloader broadcasts CANCELLED.
                    Intent intent = new Intent("com.tordenor.akhilsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Deletes the downloaded file specified by the URI.
     *
     * @param fromUri A URI formatted String representing the file path for the audio file.
     * @return Returns whether or not the file can be deleted from the normal cache policy.
     */
    public final boolean deleteAudio(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // When the cache policy forbids caching, this returns false and nothing is
                // deleted.
                if (CachePolicy.canCache()) {
                    if (cache.isCached(fromUri)) {
                        final String filePath = cache.getFilePath(fromUri);
                        if (filePath != null && filePath.length() > 0) {
                            final File existingFile = new File(filePath);
                            if (existingFile.exists()) {
                                // The callback runs after the background delete ends, and the
                                // item's state changes only if the delete succeeded.
                                FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            cache.setDownloaded(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, filePath);
                                        } else {
                                            String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                            broadcastError(fromUri, errorMessage);
                                        }
                                    }
                                };
                                FileDeleteTask delete = new FileDeleteTask(callback);
                                delete.execute(filePath);
                            } else {
                                // The file is already gone, so the item is marked not downloaded
                                // without a DELETED broadcast.
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                            }
                            // True means the delete was started, not that it finished. A failure
                            // is reported later through an ERROR broadcast that carries the URI.
                            return true;
                        }
                        // A cached item with an empty file path also returns true, with no change.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //** BROADCASTS: CACHE**/

    /**
     * Broadcast that the cache map was loaded.
     *
     * @param filePath The file containing the cache.
     */
    final void broadcastLoaded(String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tordenor.akhilsong.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.akhilsong.extra.FILENAME", filePath);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast that the cache map was saved.
     *
     * @param filePath The file containing the cache.
     */
    final void broadcastSaved(String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tordenor.akhilsong.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.akhilsong.extra.FILENAME", filePath);
        sendBroadcast(broadcast);
    }

    //** BROADCASTS: AUDIO **/

    /**
     * Broadcast that loading or saving the cache file has been cancelled.
     *
     * @param filePath The cache file.
     */
    final void broadcastCancelled(String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tordenor.akhilsong.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.akhilsong.extra.FILENAME", filePath);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast that the audio status is changing.
     *
     * @param fromUri   URI specifying the location of a file.
     * @param newStatus The new status.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState newStatus) {
        // The status is sent as the enum constant's name, so renaming a constant changes what
        // receivers get. A null status throws here.
        Intent broadcast = new Intent();
        broadcast.setAction("com.tordenor.akhilsong.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.akhilsong.extra.STATUS", newStatus.name());
        broadcast.putExtra("com.tordenor.akhilsong.extra.FILE", fromUri);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast that the audio item is already downloaded.
     *
     * @param fromUri  URI specifying the location of a file.
     * @param toPath   The path to the downloaded file.
     * @param autoplay Whether or not to start playing the file once downloaded.
     */
    final void broadcastCached(String fromUri, String toPath, boolean autoplay) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tordenor.akhilsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.akhilsong.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.tordenor.akhilsong.extra.TO_PATH", toPath);
        broadcast.putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast that the audio item is currently being downloaded.
     *
     * @param fromUri URI specifying the location of a file.
     * @param toPath  The path to the file being downloaded.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tordenor.akhilsong.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.akhilsong.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.tordenor.akhilsong.extra.TO_PATH", toPath);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast that the audio item is downloaded.
     *
     * @param fromUri  URI specifying the location of a file.
     * @param toPath   The path to the downloaded file.
     * @param autoplay Whether or not to start playing the file once downloaded.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tordenor.akhilsong.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.akhilsong.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.tordenor.akhilsong.extra.TO_PATH", toPath);
        broadcast.putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast an error message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tordenor.akhilsong.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This variant carries an empty FILE extra and no message.
        broadcast.putExtra("com.tordenor.akhilsong.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast an error message.
     *
     * @param errorMessage The error message to show the user.
     */
    final void broadcastError(String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tordenor.akhilsong.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.akhilsong.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast an error message.
     *
     * @param fromUri       URI specifying the location of a file.
     * @param errorMessage The error message to show the user.
     */
    final void broadcastError(String fromUri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tordenor.akhilsong.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.akhilsong.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.tordenor.akhilsong.extra.FILE", fromUri);
        sendBroadcast(broadcast);
    }

    //** BROADCASTS: AUDIO **/

    /**
     * Broadcast that the file has been deleted.
     *
     * @param fromUri  URI specifying the location of a file.
     * @param filePath The file being deleted.
     */
    final void broadcastDeleted(String fromUri, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tordenor.akhilsong.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.akhilsong.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.tordenor.akhilsong.extra.TO_PATH", filePath);
        sendBroadcast(broadcast);
    }

    /**
     * Loads the cache information from the indicated file.
     *
     * @param filePath Full path to the file where the cache information is stored.
     */
    final void loadCache(String filePath) {
        if (filePath != null && filePath.length() > 0) {
            // A request for the file already being loaded is dropped. Nothing loads once the cache
            // has been released.
            if (cache != null && !filePath.equals(loadingFileName)) {
                Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
                cacheLoader.putExtra("com.tordenor.akhilsong.extra.FILENAME", filePath);
                // The flag and file name stay set until the loader receiver gets a LOADED,
                // CANCELLED or ERROR result for this file.
                loading = true;
                loadingFileName = filePath;
                startService(cacheLoader);

                // Loading the pending file directly means the saver receiver must not load it a
                // second time.
                if (filePath.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Saves the cache information to the indicated file.
     *
     * @param filePath Full path to the file where the cache information is stored.
     */
    private void saveCache(String filePath) {
        if (filePath != null && filePath.length() > 0) {
            if (cache != null) {
                // A second save of a file already being saved is dropped. Only the saver receiver
                // clears savingFileName.
                if (!filePath.equals(savingFileName)) {
                    Intent cacheSaver = new Intent(this, AudioCacheSaver.class);
                    // The cast requires the current store to be an AudioCacheMap, which is also
                    // the type the loader receiver expects back.
                    cacheSaver.putExtra("com.tordenor.akhilsong.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    cacheSaver.putExtra("com.tordenor.akhilsong.extra.FILENAME", filePath);
                    saving = true;
                    savingFileName = filePath;
                    startService(cacheSaver);
                }
            }
        }
    }

    /**
     * @param fromUri The unique ID of a cache item.
     * @return The cache item for the URI.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        // Like the other delegating methods below, this returns a neutral value once onDestroy has
        // released the cache.
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Returns the directory where the files should be cached.
     *
     * @return The directory where the files should be cached.
     */
    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Sets the AudioCacheStore.CacheListener.
     */
    @Override
    public final void setListener(AudioCacheStore.CacheListener listener) {
        // The listener is called in addition to the STATUS_CHANGE broadcast, not in place of it.
        // Passing null stops the forwarding.
        this.cacheListener = listener;
    }

    /**
     * Sets the progress of the item.
     *
     * @param fromUri  The unique ID of a cache item.
     * @param progress The updated value.
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    /**
     * Sets the progress and status of the item.
     *
     * @param fromUri  The unique ID of a cache item.
     * @param progress The updated progress value.
     * @param status   The updated status value.
     */
    @Override
    public final void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressStatus(fromUri, progress, status);
        }
    }

    /**
     * Sets the status of the item.
     *
     * @param fromUri The unique ID of a cache item.
     * @param status  The updated value.
     */
    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Sets the file path of the item.
     *
     * @param fromUri The unique ID of a cache item.
     * @param path    The file path of the item.
     */
    @Override
    public final void setFilePath(String fromUri, String path) {
        if (cache != null) {
            cache.setFilePath(fromUri, path);
        }
    }

    /**
     * Sets whether or not the item is downloaded and ready to use.
     *
     * @param fromUri    The unique ID of a cache item.
     * @param downloaded Whether or not the item is downloaded and ready to use.
     */
    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Checks whether or not the item exists in the cache.
     *
     * @param fromUri The unique ID of a cache item.
     * @return Whether or not the item exists in the cache.
     */
    @Override
    public final boolean containsItem(String fromUri) {
        if (cache != null) {
            return cache.containsItem(fromUri);
        }
        return false;
    }

    /**
     * @param fromUri The unique ID of a cache item.
     * @return Whether or not the audio item has been downloaded and cached.
     */
    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    /**
     * Returns the download status of the specified URI.
     *
     * @param fromUri The unique ID of a cache item.
     * @return The download status of the passed in URI.
     */
    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Returns the path to the cached file of the specified URI.
     *
     * @param fromUri The unique ID of a cache item.
     * @return The path to the cached file.
     */
    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Returns the file name of the specified URI.
     *
     * @param fromUri The unique ID of a cache item.
     * @return The file name to the cached file.
     */
    @Override
    public final String getFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }

    /**
     * Returns the path to a cached file for the web URL.
     *
     * @param fromUri A URI formatted String representing the file path for the audio file.
     * @return The path to a cached file.
     */
    @Override
    public final String createFilePath(String fromUri) {
        if (cache != null) {
            return cache.createFilePath(fromUri);
        }
        return "";
    }
}
