/*
 * Saves an audio cache received as a Parcelable intent extra to a file in the app's private
 * storage as UTF-8 JSON, replacing what the file held. The JSON comes from AudioCacheMap.toJson,
 * the same format AudioCacheLoader reads back. The result goes out as a SAVED or ERROR broadcast
 * that carries the file name.
 */
package com.tordenor.akhilsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache AUDIO_CACHE as JSON to the file FILENAME in the app's private files folder and broadcasts
 * SAVED or ERROR (with FILENAME).
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.tordenor.akhilsong.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.tordenor.akhilsong.extra.AUDIO_CACHE");
        // The action starts as SAVED and is switched only when writing fails.
        Intent broadcast = new Intent("com.tordenor.akhilsong.AudioCacheSaver.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.akhilsong.extra.FILENAME", fileName);
        // The stream is closed before the broadcast, so a receiver that reads the file after SAVED
        // sees it complete; a failed close also leads to ERROR.
        try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(cache.toJson().toString().getBytes("UTF-8"));
        } catch (IOException | JSONException e) {
            broadcast.setAction("com.tordenor.akhilsong.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }
}
