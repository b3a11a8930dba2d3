package com.tordenor.akhilsong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status line of a live stream's server: {@code scheme://host:port/7.html}, whose body is
 * {@code current,status,peak,max,unique,bitrate,song title}.
 */
public class HtmlTrackInfoTask extends TrackInfoTask<String> {

    /** The body is not the status line. */
    static final int ERROR_NOT_STATUS = -1;

    /** The server could not be reached. */
    static final int ERROR_NO_CONNECTION = -2;

    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -3;

    /**
     * Receives what the task found of a stream's server.
     */
    public interface DownloadCallback {
        void onTrackInfoFound(TrackInfo info);

        void onTrackInfoError(String url, int code);
    }

    private final DownloadCallback callback;

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on the
     * main thread.
     */
    private String streamUrl;

    /**
     * Meaningful only when doInBackground answered null.
     */
    private int errorCode;

    public HtmlTrackInfoTask(DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * @param streamUrls The stream's URL.
     * @return The status read, or null with errorCode set.
     */
    @Override
    protected TrackInfo doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            streamUrl = streamUrls[0];
            URL stream = new URL(streamUrl);
            // Keeps the scheme, host and port and drops the stream's path and query. A URL without
            // a port passes -1, which means the scheme's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // SHOUTcast servers answer 7.html to browsers only; other clients get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Only codes of 400 and above count as HTTP errors.
            if (connection.getResponseCode() >= 400) {
                errorCode = ERROR_HTTP;
                return null;
            }
            TrackInfo info = parse(read(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_NOT_STATUS;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_NO_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reports the status found, or the error (with the stream's URL, which the screens remember so as not to ask
     * that server again) followed by TrackInfo.empty().
     */
    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            callback.onTrackInfoError(streamUrl, errorCode);
            info = TrackInfo.empty();
        }
        callback.onTrackInfoFound(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole body is read into memory and decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * @param html The page, e.g. {@code <html><body>12,1,30,100,9,128,Artist - Song</body></html>}.
     * @return The status it holds, or null when it is not the status line.
     */
    private static TrackInfo parse(String html) {
        // Tags are stripped. The limit of 7 keeps commas inside the song title:
        // "12,1,30,100,9,128,A, B" gives the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, as on a page that is not the status line.
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A non-number in any of the first six fields means the body is not the status line.
            return null;
        }
        info.songTitle = fields[6];
        return info;
    }
}
