package com.mivorio.dev230101.app214383;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Fetches the status page (scheme://host:port/7.html) of a SHOUTcast v1 stream and parses it
 * into TrackMetadata.
 */
public class StreamInfoTask extends LoadTask<String, TrackMetadata>
{
    // SHOUTcast v1 answers 7.html only to a browser-like User-Agent.
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    /**
     * Written on the fetch thread and read from others.
     */
    private volatile TrackMetadata metadata;
    /**
     * Published so doInBackground can disconnect it from its own thread.
     */
    private volatile HttpURLConnection connection;

    public StreamInfoTask(Callback callback)
    {
        super(callback);
    }

    public TrackMetadata getMetadata()
    {
        return this.metadata;
    }

    /**
     * The page is read on a thread of its own, so that cancel(true) ends this wait at once and
     * closes the connection: a read blocked on a silent server would otherwise hold AsyncTask's
     * serial executor, and every task queued behind it, until the timeouts.
     */
    @Override
    protected TrackMetadata doInBackground(final String... uris)
    {
        FutureTask<TrackMetadata> fetch = new FutureTask<TrackMetadata>(new Callable<TrackMetadata>()
        {
            @Override
            public TrackMetadata call()
            {
                // Only the first URI is used.
                return fetch(uris[0]);
            }
        });
        new Thread(fetch, "StreamInfoTask").start();
        try
        {
            return fetch.get();
        }
        catch(Exception e)
        {
            // Interrupted by cancel(true): nothing is reported, and the read is ended.
            HttpURLConnection connection = this.connection;
            if(connection != null)
                connection.disconnect();
            return null;
        }
    }

    private TrackMetadata fetch(String uri)
    {
        HttpURLConnection connection = null;
        try
        {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)statusUrl.openConnection();
            this.connection = connection;
            // Checked after the connection is published, so a cancel that arrives from here on can
            // disconnect it.
            if(isCancelled())
                return null;
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // 15 seconds each for connecting and for any single read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int responseCode = connection.getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK)
            {
                // A non-200 answer is a retryable error.
                setError(responseCode, "HTTP " + responseCode + " for " + statusUrl, true);
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try
            {
                byte[] buffer = new byte[4096];
                int count;
                while(!isCancelled() && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally
            {
                in.close();
            }
            this.metadata = TrackMetadata.parse7Html(out.toString("UTF-8"));
            return this.metadata;
        }
        catch(Exception e)
        {
            // Network errors can be retried; a page that does not parse cannot.
            setError(0, e.toString(), !(e instanceof IllegalArgumentException));
            return null;
        }
        finally
        {
            // Always disconnected here, whether the fetch succeeded, failed or was cancelled.
            if(connection != null)
                connection.disconnect();
        }
    }
}
