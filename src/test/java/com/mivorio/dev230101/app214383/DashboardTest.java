/*
 * Starts the app through its launcher intent, with an AndroidHost running the services it binds,
 * then checks the dashboard grid against the string arrays. It also checks the Glide
 * configuration, tapping a tile with and without shared-element transitions, clicks at positions
 * outside the list, the ad container and the share chooser. Every test begins with launch, which
 * waits until the first tile holds a decoded bitmap so that rows and images are in place before
 * any assertion.
 */
package com.mivorio.dev230101.app214383;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.mivorio.dev230101.app214383.databinding.ItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {

    private AndroidHost host;
    private Activity dashboard;
    private RecyclerView list;

    /**
     * The host is built before the activity, so the bind shadows and the media info provider are
     * registered by the time the activity starts or binds its services.
     */
    private void launch() throws Exception {
        host = new AndroidHost();
        // The activity class is read from the manifest's launch intent and is not named directly,
        // so the test follows whichever activity the manifest marks as the launcher.
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        dashboard = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName())
                .asSubclass(Activity.class), main).setup().get();
        list = (RecyclerView) dashboard.findViewById(R.id.dashboard_recycler);
        // Glide loads finish off the main thread. runUntil idles the looper and pumps services
        // every 10 ms for up to ten seconds, and launch fails if the first image never becomes a
        // bitmap drawable.
        assertTrue(host.runUntil(() -> binding(0).itemImage.getDrawable() instanceof GlideBitmapDrawable));
    }

    /**
     * findViewHolderForAdapterPosition only finds holders that are laid out. An off-screen
     * position yields null, and the field access then throws.
     */
    private ItemBinding binding(int pos) {
        return (ItemBinding) ((ItemViewHolder) list.findViewHolderForAdapterPosition(pos)).binding;
    }

    /**
     * Clicks the row's item view and returns the next activity the dashboard started, or null when
     * the click started none.
     */
    private Intent tap(int pos) {
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void launcherShowsTheGridAndOpensTheSoundboard() throws Exception {
        launch();
        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title),
                ((Toolbar) dashboard.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(list instanceof DetachingRecyclerView);
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        // The item count is compared with the classes array while the loop below runs over the
        // titles, so both arrays must have the same length for every binding lookup to succeed.
        assertEquals(dashboard.getResources().getStringArray(R.array.activity_000_classes).length,
                list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], binding(i).itemTitle.getText().toString());
            assertTrue(binding(i).itemImage.getDrawable() instanceof GlideBitmapDrawable);
        }
        // GlideConfiguration is the module Glide applied (its default is PREFER_RGB_565)
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        // getDecodeFormat is not public, so it is opened by reflection before being invoked on the
        // app's Glide instance.
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(dashboard)));
        Intent next = tap(0);
        assertEquals(Audio20772.class.getName(), next.getComponent().getClassName());
        // Resolving through the package manager shows that the manifest declares the target
        // activity, not just that the intent names it.
        assertEquals(Audio20772.class.getName(),
                dashboard.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        // the transitions branch named the shared elements
        assertEquals("item_image_0", binding(0).itemImage.getTransitionName());
        // Each transition name ends with the adapter position, so tile 0 gets item_image_0 and
        // item_title_0.
        assertEquals("item_title_0", binding(0).itemTitle.getTransitionName());
    }

    @Test
    public void tapWithoutTransitionsOpensTheScreenAndOutsideTheListNothing() throws Exception {
        launch();
        ((MivorioActivity) dashboard).transitionsEnabled = false;
        // With transitions off, the tap still opens the screen but leaves the image without a
        // transition name, which the next assertion checks.
        assertEquals(Audio20772.class.getName(), tap(0).getComponent().getClassName());
        assertNull(binding(0).itemImage.getTransitionName());
        // past is one beyond the last valid position. Both it and NO_POSITION lie outside the
        // list, and neither onItemClick call may start an activity.
        int past = list.getAdapter().getItemCount();
        ((Dashboard_000) dashboard).onItemClick(list, past, past, binding(0));
        ((Dashboard_000) dashboard).onItemClick(list, RecyclerView.NO_POSITION, RecyclerView.NO_ID, binding(0));
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void sharesTheAppAndPlacesTheAdBanner() throws Exception {
        launch();
        ViewGroup ads = (ViewGroup) dashboard.findViewById(R.id.dashboardAdLayout);
        // One second of looper time is run, so work posted with a delay has happened before the ad
        // container's children are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ads.getChildCount());
        MenuItem share = ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share_app);
        assertTrue(share.isVisible());
        assertTrue(dashboard.onOptionsItemSelected(share));
        // Sharing goes through a chooser whose wrapped SEND intent carries the app name as its
        // text.
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(dashboard.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
