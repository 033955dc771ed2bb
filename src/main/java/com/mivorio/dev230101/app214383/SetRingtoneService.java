/*
 * Turns one queued intent into a system default sound. The sound type picks both the target public
 * folder and the single media-store flag that is set. The track's bytes come from an asset or a
 * cached download. On Android Q and later they are written through a media-store insert; earlier
 * versions write a file directly and then register its path. Any exception along the way,
 * including an unknown type or a missing item, ends in an ERROR broadcast rather than a crash.
 */
package com.mivorio.dev230101.app214383;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset of the playlist folder, or a finished download from the screen's
 * cache) to the public ringtones, notifications or alarms folder, registers it in the media
 * store and makes it the default sound of that type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix shared by the extra keys and broadcast actions, so senders and receivers must use the
     * same full names.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app214383.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        // Read outside the try so the ERROR broadcast can report which type failed.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try
        {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            String dirType;
            String flag;
            switch(type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    dirType = Environment.DIRECTORY_RINGTONES;
                    flag = MediaStore.Audio.Media.IS_RINGTONE;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    dirType = Environment.DIRECTORY_NOTIFICATIONS;
                    flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    dirType = Environment.DIRECTORY_ALARMS;
                    flag = MediaStore.Audio.Media.IS_ALARM;
                    break;
                default:
                    // Caught below and reported as an ERROR broadcast.
                    throw new IllegalArgumentException("Unknown sound type " + type);
            }

            InputStream in;
            String fileName;
            if(item.isAsset())
            {
                // Asset names are relative to the playlist folder.
                String assetName = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                in = getAssets().open(assetName);
                fileName = new File(item.uri).getName();
            }
            else
            {
                // A remote track can be used only once downloaded: a cached entry counts only if
                // its file still exists.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
                if(path == null || path.length() == 0 || !new File(path).exists())
                    throw new FileNotFoundException("Track is not downloaded: " + item.title);
                in = new FileInputStream(path);
                fileName = new File(path).getName();
            }

            int dot = fileName.lastIndexOf('.');
            String mimeType = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase()) : null;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of the three flags is true, the one chosen by the switch; the other two
            // are stored explicitly as false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE.equals(flag));
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION.equals(flag));
            values.put(MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_ALARM.equals(flag));
            Uri uri;
            try
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    // With scoped storage the public folders are written through the media store,
                    // which creates the file in the type's folder (and refuses a _data path).
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirType);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if(uri == null)
                        throw new FileNotFoundException("Could not create " + fileName);
                    // copy closes the media-store output stream; the input is closed by the
                    // finally below.
                    copy(in, getContentResolver().openOutputStream(uri));
                }
                else
                {
                    File dir = Environment.getExternalStoragePublicDirectory(dirType);
                    // A file already there with the same name is overwritten by the
                    // FileOutputStream.
                    dir.mkdirs();
                    File outFile = new File(dir, fileName);
                    copy(in, new FileOutputStream(outFile));
                    String path = outFile.getAbsolutePath();
                    values.put(MediaStore.MediaColumns.DATA, path);
                    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                    // A row left by an earlier copy of the same file is replaced.
                    getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
                    uri = getContentResolver().insert(contentUri, values);
                    // If the media store does not return a row, the plain file URI is used as the
                    // default sound instead.
                    if(uri == null)
                        uri = Uri.fromFile(outFile);
                }
            }
            finally
            {
                // Runs on success and failure alike, closing whichever source stream was opened.
                in.close();
            }
            // Only reached after the copy and registration succeeded, so a failed copy never
            // changes the current default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent(PREFIX + "RINGTONE_SET");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
            result.putExtra(PREFIX + "RINGTONE_URI", uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        catch(Exception e)
        {
            Intent error = new Intent(PREFIX + "ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(PREFIX + "RINGTONE_TYPE", type);
            // Some exceptions carry no message, so their toString is sent instead.
            error.putExtra("com.mivorio.dev230101.app214383.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * Always closes the output stream, even when reading or writing fails; the input stream is
     * left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
        finally
        {
            out.close();
        }
    }
}
