package com.Velvilia.djbulanbintangoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP for FileDownloader: opens a connection, checks the reply's content type and saves its body
 * to a file.
 */
final class DownloadHelper {
    interface ProgressListener {
        /** Bytes between two progress reports. */
        int getBufferSize();

        /** Returns true to stop the transfer. */
        boolean onProgress(long current);

        void setTotalBytes(long bytes);
    }

    private DownloadHelper() {
    }

    /**
     * Connects and reads the reply's status; an HTTP error status is thrown as an IOException.
     */
    static HttpURLConnection openConnection(String uri, String accept, String userAgent,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request. A 4xx or 5xx reply is disconnected and thrown, so
        // callers only get statuses below 400.
        int status = connection.getResponseCode();
        if (status >= 400) {
            String message = "HTTP " + status + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /**
     * Compares the reply's MIME type, without its parameters, with each of the given types.
     */
    static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        // A reply without a Content-Type is never refused.
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int parameters = contentType.indexOf(';');
        // Example: "audio/mpeg; charset=x" becomes "audio/mpeg", then is matched ignoring case.
        String mimeType = (parameters < 0 ? contentType : contentType.substring(0, parameters)).trim();
        for (String type : types) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body to the file, reporting progress every getBufferSize() bytes, until the body
     * ends or onProgress asks to stop.
     */
    static void saveTo(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // getContentLength gives -1 when the length is unknown.
        listener.setTotalBytes(connection.getContentLength());
        int step = listener.getBufferSize();
        long copied = 0;
        long nextReport = step;
        // Each read is at most 8192 bytes and never more than one report step.
        byte[] buffer = new byte[Math.min(step, 8192)];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                copied += count;
                // A report comes after the count passes each step. Example: with a step of 1000
                // and reads of 600, reports come at 1200 and 2400.
                if (copied >= nextReport) {
                    nextReport += step;
                    if (listener.onProgress(copied)) {
                        // A stop leaves the partial file in place, and finally still disconnects.
                        break;
                    }
                }
            }
        } finally {
            // Runs on success, on a stop and on failure.
            connection.disconnect();
        }
    }
}
