package com.mivorio.dev230101.app214383;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

import java.util.Locale;

/**
 * Base of the app's screens: shows the layout given by setContentView(), puts the layout's toolbar
 * in place as the action bar, and asks for the ads a moment after the screen is created.
 */
public abstract class MivorioActivity extends Activity {
    
    /**
     * Wait before onDelayedAdLoad(), so the screen is drawn before the ads are asked for.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;
    
    protected Toolbar toolbar;
    /**
     * Read by subclasses; this is true only from Lollipop on.
     */
    protected boolean transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    
    private final Handler handler = new Handler();
    /**
     * One Runnable instance, so onDestroy removes exactly what onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    
    protected abstract void setContentView();
    
    /**
     * The class names listed by the dashboard this screen belongs to.
     */
    public abstract String[] getParentClassNamesArray();
    
    protected abstract boolean isToolbarEnabled();
    
    /**
     * True when the status bar takes its color from the toolbar.
     */
    protected abstract boolean getHandleCustomWindowColor();
    
    protected abstract String getActivityTypeForAnalytics();
    
    protected abstract String getActivityTitleForAnalytics();
    
    protected abstract boolean isDetailActivity();
    
    /**
     * True when the toolbar's Up button leads back to the dashboard.
     */
    protected abstract boolean isParentReachable();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar is looked up on the next line.
        setContentView();
        toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // -1 tells onToolbarSwatchReady that the toolbar has no color of its own.
        int color = -1;
        int foreground = -1;
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            color = ((ColorDrawable) toolbar.getBackground()).getColor();
            // Weighted brightness from 0 to 255. For 0xFF3F51B5 it is (63 * 299 + 81 * 587 + 181 *
            // 114) / 1000 = 87, below 128, so the text color is white.
            int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
            foreground = brightness < 128 ? Color.WHITE : Color.BLACK;
            // setStatusBarColor exists only from Lollipop on.
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                // The status bar keeps the toolbar's hue at 80% of its value: 0.71 becomes 0.568,
                // a shade darker.
                hsv[2] *= 0.8f;
                getWindow().setStatusBarColor(Color.HSVToColor(hsv));
            }
        }
        onToolbarSwatchReady(color, foreground);
        // Posted last, so the delay counts from the end of the screen's setup.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }
    
    @Override
    protected void onDestroy() {
        // When the screen closes within the delay, this keeps onDelayedAdLoad from running on a
        // destroyed activity.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
    
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        // A toolbar that was not made the action bar does not get the title from setTitle, so it
        // is set directly.
        if (toolbar != null) {
            toolbar.setTitle(titleResId);
        }
    }
    
    /**
     * Ends a screen's options menu. shareAction adds the action that shares the app's title; a
     * screen with its own share entry passes false.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareAction) {
        if (shareAction) {
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share_app, Menu.NONE, R.string.share_app_title);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share_app) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Shares the app's label as plain text.
            intent.putExtra(Intent.EXTRA_TEXT, getApplicationInfo().loadLabel(getPackageManager()).toString());
            startActivity(Intent.createChooser(intent, getString(R.string.share_app_title)));
            return true;
        }
        // Up is handled here only when the dashboard is reachable; otherwise it falls through to
        // the platform.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(Dashboard_000.createIntent(this));
            // Finishing after starting the dashboard takes this screen off the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Runs AD_LOAD_DELAY_MS after onCreate; screens showing ads load them here.
     */
    protected void onDelayedAdLoad() {
    }
    
    /**
     * Called from onCreate with the toolbar's background color and a text color readable on it,
     * both -1 when the toolbar has no plain color.
     */
    protected void onToolbarSwatchReady(int profileColor, int foregroundColor) {
    }
    
    /**
     * Called when the activity is destroyed for a configuration change; the result is kept for the
     * new instance.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
    
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses keep state across a configuration change only through
        // onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Checks on an activity's theme and on its place in its dashboard.
     */
    public static class ThemeChecker {
        
        /**
         * True when the activity's theme is of the given style and the activity is listed by its
         * dashboard, so Up can lead there.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!matchesStyle(activity, style)) {
                return false;
            }
            String className = activity.getClass().getName();
            // The cast requires a MivorioActivity; any other activity whose theme matches the
            // style throws ClassCastException here.
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                // Each listed name is expanded to a full class name before it is compared.
                if (className.equals(ActivityNavigator.getFullClassName(activity, name))) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * True when the name of the activity's theme holds the style name, case ignored: "material"
         * matches "Theme.Material.Light" and "AppTheme.Material".
         */
        public boolean matchesStyle(Activity activity, String style) {
            int themeResId = AttributeUtils.getThemeResId(activity, activity.getClass().getName());
            // 0 means no theme was found for the activity, which then matches no style.
            if (themeResId == 0) {
                return false;
            }
            String themeName = activity.getResources().getResourceEntryName(themeResId);
            // Locale.ROOT keeps the case folding the same in every locale; under Turkish rules "I"
            // does not lower to "i".
            return themeName.toLowerCase(Locale.ROOT).contains(style.toLowerCase(Locale.ROOT));
        }
    }
    
}
