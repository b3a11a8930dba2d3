/*
 * Loads a saved audio cache from a file in the app's private storage and reports the result by
 * broadcast. The file is read whole, decoded as UTF-8 JSON and turned back into an AudioCacheMap
 * by AudioCacheMap.fromJson, which reads the format AudioCacheSaver writes. A missing file counts
 * as success with an empty cache. A read or parse failure sends ERROR without any cache.
 */
package com.tordenor.akhilsong;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache from the JSON file FILENAME in the app's private files folder and broadcasts LOADED (with
 * FILENAME and AUDIO_CACHE; a missing file gives an empty cache) or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.tordenor.akhilsong.extra.FILENAME");
        // The broadcast is built before the try so that both the LOADED and the ERROR result carry
        // the file name and the default category.
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.akhilsong.extra.FILENAME", fileName);
        try {
            AudioCacheMap cache;
            try (InputStream in = openFileInput(fileName)) {
                ByteArrayOutputStream json = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Only count bytes are copied each time, because the last read usually fills the
                // buffer only partly.
                while ((count = in.read(buffer)) != -1) {
                    json.write(buffer, 0, count);
                }
                // Decoding the collected bytes at once, not chunk by chunk, keeps multi-byte UTF-8
                // characters that straddle an 8192-byte boundary intact.
                cache = AudioCacheMap.fromJson(new JSONObject(json.toString("UTF-8")));
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught here, before the
                // outer handler, for a never-saved file to load as an empty cache.
                cache = new AudioCacheMap();
            }
            broadcast.setAction("com.tordenor.akhilsong.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("com.tordenor.akhilsong.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from CacheState.valueOf on an unknown state name; any
            // partly built cache is dropped.
            broadcast.setAction("com.tordenor.akhilsong.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }
}
