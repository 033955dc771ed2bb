package com.mivorio.dev230101.app214383;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Copies a URL into a file. The data goes to a ".part" file next to the destination, which is
 * renamed once the download is complete.
 */
public final class DownloadManager {

    private DownloadManager() {
    }

    /**
     * Progress is reported after each chunk of listener.getBufferSize() bytes. When reportProgress
     * returns true the download stops, the partial file is deleted and the destination is not
     * written.
     */
    public static void download(String fromUri, File destination, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // Partial data never sits under the destination name, so a failed or stopped download
        // leaves no half file there.
        File partFile = new File(destination.getPath() + ".part");
        try {
            if (connection instanceof HttpURLConnection) {
                // Asking for the status sends the request; a status of 400 or above fails before
                // any file is created.
                int status = ((HttpURLConnection) connection).getResponseCode();
                if (status >= 400) {
                    throw new IOException("HTTP " + status + " " + ((HttpURLConnection) connection).getResponseMessage() + ": " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before comparing, so "text/html; charset=utf-8" is
                // matched as "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown or above Integer.MAX_VALUE
            // bytes.
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            long progressBytes = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                int count;
                do {
                    // Fill a whole chunk (or up to the end of the stream) before reporting
                    count = 0;
                    int read;
                    while (count < buffer.length && (read = in.read(buffer, count, buffer.length - count)) != -1) {
                        count += read;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    stopped = listener.reportProgress(progressBytes);
                } while (count == buffer.length && !stopped);
            } finally {
                // The output is closed before the part file is renamed or deleted below.
                out.close();
                in.close();
            }
            if (stopped) {
                partFile.delete();
                return;
            }
            // renameTo reports failure by returning false, so it is turned into an IOException and
            // the catch below removes the part file.
            if (!partFile.renameTo(destination)) {
                throw new IOException("Unable to rename " + partFile + " to " + destination);
            }
        } catch (IOException e) {
            // Every I/O failure, including the status and content type checks, removes the part
            // file before the error is passed on.
            partFile.delete();
            throw e;
        } finally {
            // Runs on every exit, including a stopped download and a failure.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
