package com.mivorio.dev230101.app214383;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL into its AudioItem, as AssetInfoTask does for
 * assets.
 */
public class UrlInfoTask extends LoadTask<String, AudioItem>
{
    private final AudioItem item;

    public UrlInfoTask(Callback callback, AudioItem item)
    {
        super(callback);
        this.item = item;
    }

    @Override
    protected AudioItem doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            AssetInfoTask.readTags(retriever, this.item);
        }
        catch(Exception e)
        {
            // A failure is reported through the task, but the item is still returned with whatever
            // tags were read before it.
            setError(0, e.toString(), true);
        }
        finally
        {
            // The retriever is released in finally, so it is freed on failure too.
            AssetInfoTask.release(retriever);
        }
        return this.item;
    }
}
