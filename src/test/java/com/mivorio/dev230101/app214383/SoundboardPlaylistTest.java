/*
 * Covers how the Audio20772 screen and the Audio20772_PlaylistManager service load, expand, save
 * and report the soundboard playlist. It also checks how the list's current-track mark and the
 * repeat mode follow the player. A receiver turns each manager broadcast into a short token, and
 * expect() waits for an exact token sequence and then clears it, so each test states the full
 * order of work it causes. Every screen opened through open() is torn down after the test, and the
 * static current playlist is cleared before each test.
 */
package com.mivorio.dev230101.app214383;

import static com.mivorio.dev230101.app214383.Audio20772_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h900dp")
public class SoundboardPlaylistTest {

    static final String FILE = "Audio20772_playlist.json";
    /**
     * Row titles in list order; marked(i) and the row checks compare against this string.
     */
    static final String ROWS = "Beep,Chime,Buzz,Remote track,Live stream";
    /**
     * Tokens of a first open with no saved file: load not found, expansion while the refresh
     * progress shows, then save.
     */
    static final String[] EXPANDED = {"NOT_LOADED:NOT_FOUND", "EXPANDED+", "SAVED"};
    AndroidHost host;
    final List<String> events = new ArrayList<>();
    final List<ActivityController<Audio20772>> screens = new ArrayList<>();
    Audio20772 screen;
    /** The manager's broadcasts: ACTION[:STATUS], "+" while the screen shows the refresh progress. */
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA_STATUS);
            // The greedy pattern drops everything up to the last dot plus an optional PLAYLIST_
            // prefix, so an action ending in .PLAYLIST_NOT_LOADED with status NOT_FOUND becomes
            // NOT_LOADED:NOT_FOUND.
            events.add(intent.getAction().replaceAll(".*\\.(PLAYLIST_)?", "") + (status != null ? ":" + status : "")
                    + (screen != null && item(screen, R.id.refresh).getActionView() != null ? "+" : ""));
        }
    };

    @Before
    public void start() throws Exception {
        setCurrentPlaylist(null);
        host = new AndroidHost();
        IntentFilter filter = new IntentFilter(BROADCAST_LOADED);
        for (String action : new String[] {BROADCAST_NOT_LOADED, BROADCAST_EXPANDED, BROADCAST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application's manager and unregistered in end(), so no earlier test's
        // receiver adds events.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void end() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        // Screens a test already destroyed are skipped; the rest go through pause, stop and
        // destroy.
        for (var c : screens) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    ActivityController<Audio20772> open(Intent intent) {
        var c = Robolectric.buildActivity(Audio20772.class, intent).setup();
        screens.add(c);
        screen = c.get();
        // 50 ms of looper time lets the screen's posted start-up work run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return c;
    }

    /** Runs until these events came and no more follow. */
    void expect(String... expected) throws Exception {
        // The event list is the failure message, so a timeout shows what did arrive; settle then
        // lets any extra event in so that the exact comparison catches it.
        assertTrue(events.toString(), host.runUntil(() -> events.size() >= expected.length));
        settle();
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    /** Runs the looper and services six rounds and 100 ms at least. */
    void settle() throws Exception {
        long end = System.currentTimeMillis() + 100;
        int[] rounds = {0};
        host.runUntil(() -> ++rounds[0] > 5 && System.currentTimeMillis() > end);
    }

    static MenuItem item(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The item of the toolbar menu made and prepared anew, as when it is opened. */
    MenuItem menuItem(int id) {
        // Invalidating and idling rebuilds the toolbar menu, so checked states reflect the current
        // repeat mode.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return item(screen, id);
    }

    /** The rows on screen, "*" before the marked current one. */
    String rows() throws Exception {
        settle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        String rows = "";
        // Only laid-out children are read, so all five rows must fit the 900 dp screen; a row
        // scrolled out of view would be missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows += (i > 0 ? "," : "") + (row.findViewById(R.id.row_current).getVisibility() == View.VISIBLE ? "*" : "")
                    + ((TextView) row.findViewById(R.id.row_title)).getText();
        }
        return rows;
    }

    static String marked(int i) {
        // For example, marked(2) gives "Beep,Chime,*Buzz,Remote track,Live stream"; replace acts
        // on every occurrence of the title.
        return ROWS.replace(ROWS.split(",")[i], "*" + ROWS.split(",")[i]);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
    }

    void tapRow(int position) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        assertTrue(host.runUntil(() -> player().isPlaying()));
    }

    AudioService player() {
        return (AudioService) host.services.get(SoundboardService.class.getName());
    }

    /** Sets the saved playlist's first title and save time. */
    void editFile(String firstTitle, long ageMs) throws Exception {
        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        json.getJSONArray("items").getJSONObject(0).put("title", firstTitle);
        // ageMs backdates the timestamp: the tests expect 23 hours to load and 25 hours to be
        // STALE.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - ageMs).toString().getBytes());
    }

    Intent manager(String action, String file) {
        return new Intent(action, null, host.app, Audio20772_PlaylistManager.class).putExtra(EXTRA_FILENAME, file);
    }

    Intent expandIntent() {
        return manager(ACTION_EXPAND, FILE).putExtra(EXTRA_FILES_RES_ID, R.array.Audio20772_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio20772_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio20772_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio20772_track_types).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    void send(Intent intent, String... expected) throws Exception {
        host.app.startService(intent);
        expect(expected);
    }

    static Playlist bare(String id) {
        // A playlist with only its id set and no items.
        Playlist playlist = new Playlist();
        playlist.id = id;
        return playlist;
    }

    @Test
    public void dashboardOpensSoundboardThatExpandsAndSavesItsPlaylist() throws Exception {
        Intent main = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity dashboard = Robolectric.buildActivity(Dashboard_000.class, main).setup().get();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.dashboard_recycler);
        assertTrue(host.runUntil(() -> grid.findViewHolderForAdapterPosition(0) != null));
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        open(shadowOf(dashboard).getNextStartedActivity());
        assertEquals("Soundboard", screen.getTitle());
        expect(EXPANDED);
        // After the expansion and save, the refresh progress view is gone again.
        assertEquals(null, item(screen, R.id.refresh).getActionView());
        assertEquals(ROWS, rows());
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
    }

    @Test
    public void reopenedScreenLoadsFreshPlaylistAndExpandsStaleOneOrOnRefresh() throws Exception {
        var first = open(null);
        expect(EXPANDED);
        // Destroying the screen saves the playlist once more.
        first.pause().stop().destroy();
        expect("SAVED");
        // Editing the saved title shows that the next open loads the file instead of expanding;
        // each load is followed by a save.
        editFile("Saved beep", 0);
        var second = open(null);
        expect("LOADED", "SAVED");
        assertEquals(ROWS.replace("Beep", "Saved beep"), rows());
        second.pause().stop();
        expect("SAVED");
        editFile("Restarted beep", 23 * 3600000L);
        // Coming back through restart and resume loads the file again on the same instance.
        second.restart().resume();
        expect("LOADED", "SAVED");
        assertEquals(ROWS.replace("Beep", "Restarted beep"), rows());
        second.pause().stop().destroy();
        expect("SAVED");
        // At 25 hours old the file is stale, so the open expands anew and the edited title is
        // gone.
        editFile("Old beep", 25 * 3600000L);
        open(null);
        expect("NOT_LOADED:STALE", "EXPANDED+", "SAVED");
        assertEquals(ROWS, rows());
        // Refresh expands again even though the playlist is fresh, showing progress until the
        // save.
        screen.onOptionsItemSelected(menuItem(R.id.refresh));
        expect("EXPANDED+", "SAVED");
        assertEquals(null, item(screen, R.id.refresh).getActionView());
    }

    @Test
    public void listMarksCurrentTrackThatPrevAndNextMove() throws Exception {
        open(null);
        click(R.id.next);
        // Next before any playlist exists shows the no-playlist toast, and the expansion events
        // still follow.
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        expect(EXPANDED);
        tapRow(0);
        assertEquals(marked(0), rows());
        click(R.id.next);
        assertEquals(marked(1), rows());
        player().setPlaylist(bare("other"));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(marked(0), rows());
        // With repeat-all chosen from the menu, prev on row 0 wraps to the last row and next wraps
        // back.
        screen.onOptionsItemSelected(menuItem(R.id.repeat_mode_all));
        click(R.id.prev);
        assertEquals(marked(4), rows());
        click(R.id.next);
        assertEquals(marked(0), rows());
    }

    /** The checked entries of the repeat submenu, as digits: 1 off, 2 single, 3 all. */
    int checkedRepeat() {
        int[] ids = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        int checked = 0;
        for (int i = 0; i < 3; i++) {
            // Each checked entry appends its digit, so a single checked entry gives 1 to 3, two
            // would give, for example, 12, and 0 means none.
            checked = menuItem(ids[i]).isChecked() ? checked * 10 + i + 1 : checked;
        }
        return checked;
    }

    @Test
    public void repeatModeCyclesOnIndicatorIsSetFromMenuAndKeptAcrossRestart() throws Exception {
        open(null);
        expect(EXPANDED);
        assertEquals(1, checkedRepeat());
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 1; i <= 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i - 1]), ShadowToast.getTextOfLatestToast());
            // With i from 1, values()[i % 3] expects ONE_TRACK, ALL, then OFF, which ties the
            // cycle to the enum's declaration order.
            assertEquals(Playlist.RepeatMode.values()[i % 3], player().getRepeatMode());
            assertEquals(i % 3 + 1, checkedRepeat());
        }
        screen.onOptionsItemSelected(menuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(2, checkedRepeat());
        // The old screen saves the mode, and the new one loads it, hence SAVED, LOADED, SAVED.
        screens.get(0).pause().stop().destroy();
        open(null);
        expect("SAVED", "LOADED", "SAVED");
        assertEquals(2, checkedRepeat());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsListCurrentTrackAndPlayback() throws Exception {
        var c = open(null);
        expect(EXPANDED);
        tapRow(2);
        // A qualifier starting with + is added to the current ones, and recreate rebuilds the
        // activity under landscape.
        RuntimeEnvironment.setQualifiers("+land");
        screen = c.recreate().get();
        expect("SAVED", "LOADED", "SAVED");
        assertEquals(marked(2), rows());
        assertTrue(player().isPlaying());
    }

    @Test
    public void managerLoadsExpandsAndSavesReportingEachStatus() throws Exception {
        // Without a file, load reports NOT_FOUND; without a file name, load and save fail; with no
        // current playlist, expansion fails.
        send(manager(ACTION_LOAD, FILE), "NOT_LOADED:NOT_FOUND");
        send(manager(ACTION_LOAD, null), "ERROR:ERROR_LOADING");
        send(manager(ACTION_SAVE, FILE), "ERROR:ERROR_SAVING");
        send(expandIntent(), "ERROR:ERROR_EXPANDING");
        setCurrentPlaylist(bare("p1"));
        send(expandIntent(), "EXPANDED", "SAVED");
        Playlist expanded = getCurrentPlaylist();
        // Expansion keeps the playlist's id and fills five items, the last one a live stream.
        assertEquals("p1/5/LIVE_STREAM", expanded.id + "/" + expanded.size() + "/" + expanded.getItem(4).trackType);
        setCurrentPlaylist(null);
        send(manager(ACTION_LOAD, FILE), "LOADED");
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        assertEquals(expanded.items, getCurrentPlaylist().items);
        // Removing the last item and saving leaves four items in the file, which the later load
        // reads back.
        getCurrentPlaylist().items.remove(4);
        send(manager(ACTION_SAVE, FILE), "SAVED");
        editFile("Old beep", 25 * 3600000L);
        send(manager(ACTION_LOAD, FILE), "NOT_LOADED:STALE");
        // createLoadIntent loads even the stale file that the plain load intent refused.
        send(createLoadIntent(host.app, FILE), "LOADED");
        assertEquals("Old beep/4", getCurrentPlaylist().getItem(0).title + "/" + getCurrentPlaylist().size());
        // A truncated JSON file fails to load, and ERROR_LOADING is persisted as the status.
        Files.write(new File(host.app.getFilesDir(), FILE).toPath(), "{".getBytes());
        send(manager(ACTION_LOAD, FILE), "NOT_LOADED:ERROR_LOADING");
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(host.app));
    }

    @Test
    public void cancelledManagerReportsItsLoadAndExpandAsCancelled() throws Exception {
        Audio20772_PlaylistManager manager = (Audio20772_PlaylistManager) host.service(Audio20772_PlaylistManager.class.getName());
        setCurrentPlaylist(bare("p1"));
        // The service is driven by direct calls with start ids 1 to 3, with cancel first.
        manager.onStartCommand(manager(ACTION_CANCEL, null), 0, 1);
        manager.onStartCommand(manager(ACTION_LOAD, FILE), 0, 2);
        manager.onStartCommand(expandIntent(), 0, 3);
        // no host.pump(): it would destroy the service, stopped by CANCEL
        for (int quiet = 0, i = 0; quiet < 10 && i < 500; i++, Thread.sleep(10)) {
            // Idles every 10 ms until two events have come and ten quiet rounds have followed, or
            // 500 rounds have passed.
            shadowOf(Looper.getMainLooper()).idle();
            quiet = events.size() < 2 ? 0 : quiet + 1;
        }
        // A cancel ahead of the load and expand makes both report as cancelled, and the status
        // kept is the later one.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), events);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
        // The test destroys the service itself because the host never runs it to its end.
        manager.onDestroy();
    }
}
