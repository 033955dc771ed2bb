/*
 * Sets a row's sound as ringtone, notification or alarm through the row context menu, where the
 * group id picks the type: 1 ringtone, 2 notification, 3 alarm, and 12 downloads into the cache. A
 * missing permission brings up a dialog whose positive button leads to the system write-settings
 * screen, with request 50. After that comes the storage permission request, whose code equals the
 * group id in these tests. SetRingtoneService then reports RINGTONE_SET with the new URI, or
 * ERROR, by local broadcast. Setup mounts storage, puts write-settings in its default app-op mode
 * and collects those broadcasts into answers, which answer() consumes in order.
 */
package com.mivorio.dev230101.app214383;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RingtoneTest {

    /**
     * Prefix of SetRingtoneService's action and extra names.
     */
    static final String S = "com.mivorio.dev230101.app214383.SetRingtoneService.";
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    AndroidHost host;
    Audio20772 activity;
    RecyclerView list;
    final List<Intent> answers = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = new AndroidHost();
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // write-settings as after install: granted only with the permission
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        activity = Robolectric.buildActivity(Audio20772.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits until the fifth row is bound, so menu(row) finds view holders for rows 0 to 4.
        assertTrue(host.runUntil(() -> list.findViewHolderForAdapterPosition(4) != null));
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    /** The row's context menu, as the app builds it on a long press. */
    ContextMenuBuilder menu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first entry with that group id, or null when the menu has none, as when the
     * ringtone entry is hidden.
     */
    static MenuItem entry(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void pick(ContextMenuBuilder menu, int group) {
        activity.onContextItemSelected(entry(menu, group));
    }

    void confirm() {
        // Clicks the latest dialog's positive button, then idles the main looper so the click's
        // follow-up runs before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void grant(String... permissions) {
        // Grants only change what permission checks report; the request callback is still
        // delivered separately through granted.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    Intent answer() throws InterruptedException {
        // Waits for at least one broadcast and removes the oldest, so each call consumes exactly
        // one answer in arrival order.
        assertTrue(host.runUntil(() -> !answers.isEmpty()));
        return answers.remove(0);
    }

    byte[] asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /** The copy is in the type's public folder, flagged as that type, and is its default sound. */
    void assertSet(Intent answer, int type, String flag, String dirType, byte[] bytes) throws Exception {
        assertEquals(S + "RINGTONE_SET", answer.getAction());
        Uri uri = answer.getParcelableExtra(S + "RINGTONE_URI");
        // The broadcast URI must be what the system now returns as the type's default sound.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri);
             Cursor row = resolver.query(uri, new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertArrayEquals(bytes, in.readAllBytes());
            assertTrue(row.moveToFirst());
            assertEquals(dirType, new File(row.getString(0)).getParentFile().getName());
            assertEquals(1, row.getInt(1));
        }
    }

    void assertToast(int id, Object... args) {
        // The expected text is the resource formatted with args, so callers pass the type name
        // that the message embeds.
        assertEquals(activity.getString(id, args), ShadowToast.getTextOfLatestToast());
    }

    void granted(Audio20772 screen, int requestCode) {
        // Delivers the storage grant result directly, as the system would after a grant, for the
        // given request code.
        screen.onRequestPermissionsResult(requestCode, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void setsNotificationSoundThroughBothGrants() throws Exception {
        // Row 1, group 2: the dialog's positive button opens the app's write-settings screen with
        // request code 50.
        pick(menu(1), 2);
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.intent.getData());
        grant("android.permission.WRITE_SETTINGS");
        // The screen checks the grant itself, so a result code of 0 still continues once
        // WRITE_SETTINGS is granted, then asks for storage with code 2.
        activity.onActivityResult(50, 0, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(STORAGE);
        granted(activity, 2);
        assertSet(answer(), RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, asset("chime.wav"));
    }

    @Test
    public void refusedWriteSettingsDropsTheRequestAndRationaleAsksWithTheType() throws Exception {
        pick(menu(0), 1);
        confirm();
        // Returning without the grant drops the pending request, so the later return with the
        // grant asks for nothing.
        activity.onActivityResult(50, 0, null);
        grant("android.permission.WRITE_SETTINGS");
        activity.onActivityResult(50, 0, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // With a rationale due, the alarm pick first shows the save-permission message, and
        // confirming requests storage with code 3.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(menu(2), 3);
        assertEquals(activity.getString(R.string.file_save_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(STORAGE);
        granted(activity, 3);
        assertEquals(answer().getParcelableExtra(S + "RINGTONE_URI"),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void setsDownloadedTrackAsRingtoneOnceCached() throws Exception {
        grant("android.permission.WRITE_SETTINGS", STORAGE);
        // Row 3 is the remote track, and before it is cached the ringtone pick answers with ERROR.
        pick(menu(3), 1);
        assertEquals(S + "ERROR", answer().getAction());
        String uri = LocalServer.BASE + "/tracks/remote1.mp3";
        byte[] body = asset("beep.wav");
        try (LocalServer server = new LocalServer().serve("/tracks/remote1.mp3", 200, "audio/mpeg", body)) {
            // Group 12 downloads the track. The wait ends when the cached file has the body's full
            // length, so the server can close afterwards.
            pick(menu(3), 12);
            assertTrue(host.runUntil(() -> {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                return cache != null && cache.isCached(uri) && new File(cache.getFilePath(uri)).length() == body.length;
            }));
        }
        // Once cached, the same pick copies the cached bytes, which must equal the served body.
        pick(menu(3), 1);
        assertSet(answer(), RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES, body);
    }

    @Test
    public void refusalsToastAndStartNothing() throws Exception {
        grant("android.permission.WRITE_SETTINGS", STORAGE);
        // Row 4 is the live stream, which only toasts even with both grants.
        pick(menu(4), 3);
        assertToast(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound));
        // This menu is built while the phone can place calls. With the phone type set to none, a
        // fresh menu hides the ringtone entry, and picking from the old menu toasts instead.
        ContextMenuBuilder phoneMenu = menu(0);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(menu(0), 1));
        pick(phoneMenu, 1);
        assertToast(R.string.unable_to_set_ringtone_on_wifi);
        // Read-only storage makes the notification pick toast that there is no external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        pick(menu(0), 2);
        assertToast(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A grant result with no pending pick reports that no item was selected, and nothing may
        // be left for the host to run.
        granted(activity, 2);
        assertToast(R.string.error_could_not_get_selected_item);
        assertFalse(host.pump());
        // A screen that is only created, with no playlist yet, answers a grant result with the
        // no-playlist toast.
        granted(Robolectric.buildActivity(Audio20772.class).create().get(), 1);
        assertToast(R.string.error_no_playlist);
    }
}
