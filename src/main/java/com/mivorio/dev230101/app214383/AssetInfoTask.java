/*
 * Runs as a LoadTask in the background: doInBackground takes the first descriptor it is given,
 * points a MediaMetadataRetriever at that descriptor's byte range and fills the item handed to the
 * constructor through readTags, so the task returns that same object. A failure goes to setError,
 * and the item comes back with whatever tags were read before it. The retriever and the descriptor
 * are closed in the finally block on both paths.
 */
package com.mivorio.dev230101.app214383;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file into its AudioItem: title, artist, album and year. A tag the
 * file lacks keeps the item's own value.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor, AudioItem>
{
    private final AudioItem item;

    public AssetInfoTask(Callback callback, AudioItem item)
    {
        super(callback);
        this.item = item;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files)
    {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Offset and length are passed because an asset descriptor can cover only part of a
            // larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            readTags(retriever, this.item);
        }
        catch(Exception e)
        {
            setError(0, e.toString(), false);
        }
        finally
        {
            release(retriever);
            try
            {
                afd.close();
            }
            catch(Exception ignored)
            {
            }
        }
        return this.item;
    }

    static void readTags(MediaMetadataRetriever retriever, AudioItem item)
    {
        item.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE, item.title);
        item.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST, item.artist);
        item.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM, item.album);
        item.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR, item.year);
    }

    private static String tag(MediaMetadataRetriever retriever, int key, String current)
    {
        String value = retriever.extractMetadata(key);
        // Blank values are ignored and others trimmed: "  Song " gives "Song", while "   " keeps
        // the current title.
        return value != null && value.trim().length() > 0 ? value.trim() : current;
    }

    /**
     * Exceptions from release are swallowed, so cleanup inside finally cannot replace the task's
     * result with an exception.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch(Exception ignored)
        {
        }
    }
}
