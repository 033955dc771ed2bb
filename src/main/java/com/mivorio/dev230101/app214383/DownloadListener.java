package com.mivorio.dev230101.app214383;

public interface DownloadListener {
    /** How many bytes are copied between two progress reports. */
    int getBufferSize();

    /** Returns true to stop the download. */
    boolean reportProgress(long progressBytes);

    /**
     * Receives the server's content length, -1 when it is unknown.
     */
    void setTotalBytes(long totalBytes);
}
