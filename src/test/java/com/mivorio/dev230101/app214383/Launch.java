/*
 * Resolves the launcher activity from the package manager's launch intent, loads its class by name
 * and builds it through its full lifecycle. The host then runs for three seconds so posted work
 * and services can settle. With the tap property set, the clicked dashboard item's started intent
 * is built and settled the same way. Finally the window's decor view is rendered into a bitmap and
 * its visible texts are printed.
 */
package com.mivorio.dev230101.app214383;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would, with Robolectric as its Android host: the manifest's
 * launcher activity, every service the app starts or binds, a screenshot in
 * target/screenshot.png and the texts on screen. -Dtap=N taps dashboard item N and shows the
 * screen it opens. Not run by plain `mvn test` (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass fails with ClassCastException if the manifest's launcher class is not an
        // Activity; setup() takes it through create, start, postCreate, resume and visible.
        Activity activity = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName())
                .asSubclass(Activity.class), main).setup().get();
        settle(host);
        String tap = System.getProperty("tap");
        if (tap != null) {
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.dashboard_recycler);
            // The property is an adapter position, so -Dtap=0 clicks the first item; a position
            // with no bound view holder gives null here and the click throws.
            list.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
            // In Robolectric the click only records the start request on the activity's shadow, so
            // the next activity must be built from that intent by hand.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            settle(host);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor size, and NATIVE graphics mode is what makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " (target/screenshot.png):");
        printTexts(root);
    }

    private static void settle(AndroidHost host) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        // The condition turns true only on wall-clock time, so each settle lasts the full three
        // seconds, and the result of runUntil is ignored.
        host.runUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Depth-first in child order, printing each non-empty TextView, including Button and other
     * subclasses. A view that is not VISIBLE is skipped together with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
