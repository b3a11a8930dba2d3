package com.tordenor.akhilsong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads files one after the other on a worker thread, so that a CANCEL action reaches the service while a
 * download runs. A download goes to TO_PATH only when complete. Each download broadcasts DOWNLOADING when the transfer starts, then DOWNLOADED, CANCELLED or
 * ERROR.
 */
public class FileDownloader extends Service {

    private static final int TIMEOUT_MS = 30000;

    /**
     * One thread, so downloads run one at a time in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Downloads queued or running.
     */
    private final AtomicInteger pending = new AtomicInteger();

    /**
     * stopSelf(id) stops the service only when id is the latest start id, so a start that arrives
     * later keeps the service alive.
     */
    private volatile int lastStartId;

    /**
     * The URI whose running download is to stop.
     */
    private volatile String cancelledUri;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Queues a download (extras FROM_URI, TO_PATH, AUTOPLAY, OVERWRITE, ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES) or,
     * with the action CANCEL, stops the running download of FROM_URI.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if ("com.tordenor.akhilsong.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // One URI is remembered; a later CANCEL replaces the earlier one. The copy loop
            // compares against it before each read.
            cancelledUri = intent.getStringExtra("com.tordenor.akhilsong.extra.FROM_URI");
            lastStartId = startId;
            // With nothing queued or running, this start is finished at once.
            if (pending.get() == 0) {
                stopSelf(startId);
            }
        } else {
            pending.incrementAndGet();
            lastStartId = startId;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // Stops only when no start came after the last one seen.
                    int id = lastStartId;
                    if (pending.decrementAndGet() == 0) {
                        stopSelf(id);
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download. Queued downloads are dropped without any broadcast.
        worker.shutdownNow();
    }

    /**
     * Downloads FROM_URI to TO_PATH on the worker thread.
     */
    private void download(Intent intent) {
        final String fromUri = intent.getStringExtra("com.tordenor.akhilsong.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.tordenor.akhilsong.extra.TO_PATH");
        final boolean autoplay = intent.getBooleanExtra("com.tordenor.akhilsong.extra.AUTOPLAY", false);
        final File file = new File(toPath);
        // The file is written beside its place and moved there when complete.
        final File part = new File(toPath + ".part");
        // Cancels count only from here on. A CANCEL received before this download began is
        // cleared.
        cancelledUri = null;
        // An existing file without OVERWRITE is reported as DOWNLOADED without a request and
        // without DOWNLOADING.
        if (file.exists() && !intent.getBooleanExtra("com.tordenor.akhilsong.extra.OVERWRITE", false)) {
            sendBroadcast(broadcast("DOWNLOADED", fromUri, toPath).putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", autoplay));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra("com.tordenor.akhilsong.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code but 200 is an error, and nothing is written.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(fromUri, toPath, "HTTP " + code + " for " + fromUri);
                return;
            }
            String mimeType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.tordenor.akhilsong.extra.UNACCEPTABLE_MIME_TYPES");
            if (mimeType != null && unacceptable != null
                    && unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(fromUri, toPath, "Not an audio file (" + mimeType + "): " + fromUri);
                return;
            }
            // Sent only after the response passed the checks.
            sendBroadcast(broadcast("DOWNLOADING", fromUri, toPath));
            file.getParentFile().mkdirs();
            // The stream is left to disconnect(), which drops the rest of a cancelled download.
            InputStream in = connection.getInputStream();
            try (OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes before each read, so a cancel takes effect within one
                // 8192-byte buffer, or once a blocked read returns or times out after 30 s.
                while (!fromUri.equals(cancelledUri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // A cancel arriving after the last read still counts: the part file is deleted and no
            // DOWNLOADED is sent.
            if (fromUri.equals(cancelledUri)) {
                part.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri, toPath));
            } else if (!part.renameTo(file)) {
                sendError(fromUri, toPath, "Unable to write " + toPath);
            } else {
                sendBroadcast(broadcast("DOWNLOADED", fromUri, toPath).putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", autoplay));
            }
        } catch (IOException e) {
            // Only the part file is removed. A complete file already at toPath is left untouched.
            part.delete();
            sendError(fromUri, toPath, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @param name DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
     * @return The broadcast about the download of the URI to the path.
     */
    private static Intent broadcast(String name, String fromUri, String toPath) {
        // For example, "DOWNLOADED" gives the action
        // com.tordenor.akhilsong.FileDownloader.broadcast.DOWNLOADED, with CATEGORY_DEFAULT.
        Intent broadcast = new Intent("com.tordenor.akhilsong.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.akhilsong.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.tordenor.akhilsong.extra.TO_PATH", toPath);
        return broadcast;
    }

    private void sendError(String fromUri, String toPath, String errorMessage) {
        sendBroadcast(broadcast("ERROR", fromUri, toPath).putExtra("com.tordenor.akhilsong.extra.ERROR_MESSAGE", errorMessage));
    }
}
