package com.tordenor.akhilsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it to the public folder of that kind
 * (Ringtones, Notifications, Alarms) as a MediaStore audio file flagged as such and sets it as the default, then
 * broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.tordenor.akhilsong.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Uri uri = null;
        try {
            // The source is opened before the MediaStore entry is made, so a failed download or
            // missing asset leaves nothing to delete.
            try (InputStream in = open(item, folder)) {
                // uri is non-null only once the entry exists; from then on any failure deletes it
                // in the catch.
                uri = insert(item, type);
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            // Set only after both streams are closed, so the default points at a complete file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            if (uri != null) {
                // no half-copied file stays behind in MediaStore
                getContentResolver().delete(uri, null, null);
            }
            sendBroadcast(new Intent(PREFIX + "ERROR")
                    .putExtra("com.tordenor.akhilsong.extra.ERROR_MESSAGE", e.toString()));
        }
    }

    /**
     * Adds the track's file in the public folder of its kind to MediaStore, with the matching IS_* flag.
     *
     * @return The file's MediaStore URI.
     */
    private Uri insert(AudioItem item, int type) throws IOException {
        String kind = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the last segment of the track's URI; its extension drives the MIME
        // guess, which is null when unknown.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= 29) {
            // scoped storage: MediaStore places the file
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind + "/");
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(kind);
            // mkdirs returns false when the folder already exists, so its result is not checked.
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        return uri;
    }

    /**
     * @return The track's data: the asset folder/uri, or the download of its uri.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example folder "songs" and uri "a.mp3" open the asset "songs/a.mp3".
            return getAssets().open(folder + "/" + item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        // Any 4xx or 5xx status fails; the connection is closed here because no stream is handed
        // back.
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }
}
