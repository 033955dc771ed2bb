/*
 * Tests the track-info feature of the Audio20772 activity under Robolectric. Picking a row's
 * context-menu entry shows a progress dialog, which an info dialog then replaces. The helpers
 * build on each other: pick opens the progress dialog, shown waits for its replacement, texts
 * reads the sections, and info also closes the dialog with OK. The tests use host.runUntil to wait
 * for conditions and a LocalServer to serve remote tracks and a stream's status page.
 */
package com.mivorio.dev230101.app214383;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * Installs ManagedDialogs as Activity's shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {

    /** Robolectric's removeDialog does not dismiss and its showDialog prepares once: the device's do. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The shadowed activity, which reflector needs in order to reach its real methods.
         */
        @RealObject Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Calling through Real's @Direct method runs Activity's own showDialog instead of
            // re-entering this shadow.
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            // Runs the framework's removeDialog, so the managed dialog is also dismissed.
            reflector(Real.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Real {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void removeDialog(int id);
    }

    /**
     * Expected texts for row 0, read from the asset's tags; its stream section is hidden.
     */
    static final String BEEP = "Beep|Soundboard Samples|Placeholder Sounds|2026|null|A short 440 Hz beep";
    /**
     * Row 4 up to its stream section: artist, album and year are hidden, and tests append the
     * stream text and description.
     */
    static final String STREAM = "Live stream|null|null|null|";
    AndroidHost host;
    ActivityController<Audio20772> controller;

    @Before
    public void start() throws Exception {
        host = new AndroidHost();
        // setup runs create, start and resume, so the list exists before pick looks for it.
        controller = Robolectric.buildActivity(Audio20772.class).setup();
    }

    /** Picks the row's track-info entry from its context menu; returns the progress dialog it shows. */
    Dialog pick(int position) throws Exception {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Waits for all five rows, since tests use positions 0 to 4.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5));
        list.scrollToPosition(position);
        // Scrolling needs a layout pass before a view holder exists for the position.
        assertTrue(host.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null));
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Each item in group 6 is selected; that group holds the track-info entry.
            if (menu.getItem(i).getGroupId() == 6) {
                controller.get().onContextItemSelected(menu.getItem(i));
            }
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // The fetch runs behind this dialog, so it must be the latest one and still showing.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** The info dialog that replaces the progress dialog. */
    Dialog shown(int position) throws Exception {
        Dialog progress = pick(position);
        // Compares by identity: waits until a different dialog becomes the latest.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != progress));
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The info dialog's title and its artist, album, year, stream and description sections ("null": hidden), closed by OK. */
    String info(int position) throws Exception {
        Dialog info = shown(position);
        String texts = texts(info);
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return texts;
    }

    static String texts(Dialog dialog) {
        assertTrue(dialog.isShowing());
        StringBuilder texts = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (String name : new String[] {"artist", "album", "year", "shoutcast", "description"}) {
            View[] views = new View[3];
            for (int i = 0; i < 3; i++) {
                // Resolves ids by name, e.g. "artist_heading", "artist_line" and "artist_text".
                views[i] = dialog.findViewById(dialog.getContext().getResources().getIdentifier(
                        name + new String[] {"_heading", "_line", "_text"}[i], "id", dialog.getContext().getPackageName()));
                // All three views of a section must share one visibility.
                assertEquals(views[0].getVisibility(), views[i].getVisibility());
            }
            // A hidden section appends null, which StringBuilder writes as "null".
            texts.append('|').append(views[0].getVisibility() == View.VISIBLE ? ((TextView) views[2]).getText() : null);
        }
        return texts.toString();
    }

    @Test
    public void assetTagsShownAndKeptOverRotation() throws Exception {
        Dialog info = shown(0);
        assertEquals(BEEP, texts(info));
        // The restored dialog must keep this 40 px offset after recreate, which can take a layout
        // pass, hence runUntil below.
        info.findViewById(R.id.scrollview).scrollTo(0, 40);
        controller.recreate();
        // The activity re-creates its managed dialog, which becomes the latest one.
        Dialog restored = ShadowDialog.getLatestDialog();
        assertEquals(BEEP, texts(restored));
        ScrollView scroll = (ScrollView) restored.findViewById(R.id.scrollview);
        assertTrue(host.runUntil(() -> scroll.getScrollY() == 40));
    }

    @Test
    public void tagsTheSourceLacksKeepTheItemsOwn() throws Exception {
        // Row 2's source lacks album, year and description tags, so the item's own values stay.
        assertEquals("Buzz|Soundboard Samples|null|null|null|A low square-wave buzz", info(2));
        String url = LocalServer.BASE + "/tracks/remote1.mp3";
        // Makes the retriever throw for the remote URL, so row 3 falls back to its own title and
        // description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("404"));
        assertEquals("Remote track|null|null|null|null|A track downloaded from the local server", info(3));
        // Clears the injected exception so the next fetch reads the served chime.wav.
        ShadowMediaMetadataRetriever.reset();
        try (LocalServer server = new LocalServer()) {
            server.serve("/tracks/remote1.mp3", 200, "audio/wav", controller.get().getAssets().open("chime.wav").readAllBytes());
            host.addUrlTags(url);
            // The file's tags replace title, artist, album and year; it has no description, so the
            // item's own one stays.
            assertEquals("Chime|Soundboard Samples|Placeholder Sounds|2026|null|A track downloaded from the local server", info(3));
        }
    }

    @Test
    public void streamStatisticsAndFailedFetchNotRepeated() throws Exception {
        String description = "|The local server's live stream";
        try (LocalServer server = new LocalServer()) {
            // Traced from the expected text: field 0 is listeners (3), field 1 online (1), field 2
            // peak (9), field 3 max (50), field 4 unique (2), field 5 bitrate (128). The rest is
            // the song title, commas kept and entities decoded.
            server.serve("/7.html", 200, "text/html", "<html><body>3,1,9,50,2,128,Song &amp; Dance, Live</body></html>".getBytes(UTF_8));
            assertEquals("Live stream\n\nSong & Dance, Live|null|null|null|Server is online\nListeners: 3 (2 unique)\n"
                    + "Peak listeners: 9\nMax listeners: 50\nBitrate: 128 kbps" + description, info(4));
            // Upper-case tags still parse; a second field of 0 reads as offline, and with no song
            // title the title line stays plain.
            server.serve("/7.html", 200, "text/html", "<HTML><BODY>0,0,9,50,0,0</BODY></HTML>".getBytes(UTF_8));
            assertEquals(STREAM + "Server is offline\nListeners: 0 (0 unique)\nPeak listeners: 9\nMax listeners: 50\n"
                    + "Bitrate: 0 kbps" + description, info(4));
            // A 404 hides the stream section.
            server.serve("/7.html", 404, "text/html", new byte[0]);
            assertEquals(STREAM + "null" + description, info(4));
            server.serve("/7.html", 200, "text/html", "<html><body>1,1,1,1,1,1,x</body></html>".getBytes(UTF_8));
            server.acceptHeaders.clear();
            // After a failed fetch the page stays hidden even though it is now valid, and the
            // server records no request for it.
            assertEquals(STREAM + "null" + description, info(4));
            assertFalse(server.acceptHeaders.containsKey("/7.html"));
        }
    }

    @Test
    public void cancellingProgressCancelsFetch() throws Exception {
        // Listens on 8089 and never answers, so the fetch stays pending.
        try (ServerSocket silent = new ServerSocket(8089)) {
            silent.setSoTimeout(10000);
            Dialog progress = pick(4);
            LoadTask task = controller.get().metadataTask;
            // Waits up to 10 s for the task's connection.
            try (Socket fetch = silent.accept()) {
                fetch.setSoTimeout(5000);
                progress.cancel();
                assertTrue(host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
                // readAllBytes returns only once the client closes its end; otherwise the 5 s
                // timeout throws.
                fetch.getInputStream().readAllBytes();
            }
            // No info dialog replaces the cancelled progress dialog.
            assertEquals(progress, ShadowDialog.getLatestDialog());
            // A cancelled fetch is not recorded as a bad page.
            assertNull(controller.get().lastBadHtml);
            // A later fetch for another row still works.
            assertEquals(BEEP, info(0));
        }
    }

    @Test
    public void statusPageParsing() {
        // Markup before the body is skipped, surrounding spaces are trimmed and entities are
        // decoded.
        assertEquals("A, B <C>", TrackMetadata.parse7Html("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body> 12,1,40,100,7,96,A, B &lt;C&gt; </body></html>").getSongTitle());
        // Text with no fields, a non-numeric field and null each throw IllegalArgumentException;
        // fail reports the input otherwise.
        for (String bad : new String[] {"<html><body>Not found</body></html>", "<html><body>1,1,x,1,1,1,t</body></html>", null}) {
            try {
                TrackMetadata.parse7Html(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
