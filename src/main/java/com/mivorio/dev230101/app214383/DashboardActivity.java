/*
 * Builds a dashboard screen on top of MivorioActivity from settings each subclass supplies through
 * the abstract getters. onCreate lays out the adapter's items in a grid with the configured column
 * count, spacing and background. Later lifecycle steps load the ad banner, record a return to the
 * dashboard in DashboardState, and build the options menu.
 */
package com.mivorio.dev230101.app214383;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;

/**
 * Base of the dashboards: a grid of the items given by createAdapter(), with an ad banner below it
 * and, if enabled, a share action.
 */
public abstract class DashboardActivity extends MivorioActivity {
    
    protected DetachingRecyclerView recyclerView;
    
    protected abstract DashboardAdapter createAdapter();
    
    protected abstract int getBackgroundImageDrawableId();
    
    protected abstract boolean getBackgroundImageEnabled();
    
    /**
     * Space around each item, in dp.
     */
    protected abstract float getDecorationSize();
    
    /**
     * 0 for no decoration; any other type spaces the items by getDecorationSize().
     */
    protected abstract int getDecorationType();
    
    protected abstract int getLayoutColumns();
    
    protected abstract boolean getLayoutMatchNaturalSpanSize();
    
    protected abstract float getLayoutMaxSpanSize();
    
    protected abstract int getLayoutMaxSpansLandscape();
    
    protected abstract int getLayoutMaxSpansPortrait();
    
    protected abstract float getLayoutMinSpanSize();
    
    protected abstract int getLayoutMinSpans();
    
    protected abstract int getLayoutStyle();
    
    protected abstract boolean getShowAdsOnDashboard();
    
    protected abstract boolean isHiddenActivity();
    
    protected abstract boolean isRootDashboard();
    
    protected abstract boolean isShareActionEnabled();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first, because MivorioActivity's onCreate calls setContentView(); without the
        // layout, findViewById below would return null.
        super.onCreate(savedInstanceState);
        if (isRootDashboard()) {
            // Only the root dashboard resets the shared depth, so deeper dashboards keep the level
            // they find.
            DashboardState.level = 0;
        }
        recyclerView = findViewById(R.id.dashboard_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, getLayoutColumns()));
        if (getDecorationType() != 0) {
            // Converts dp to pixels and rounds, for example 8 dp at density 2.0 gives 16 px.
            final int space = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    getDecorationSize(), getResources().getDisplayMetrics()));
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Each side of each item gets the space, so two neighbouring items end up 2 ×
                    // space apart while the list edges get one space.
                    outRect.set(space, space, space, space);
                }
            });
        }
        if (getBackgroundImageEnabled()) {
            recyclerView.setBackgroundResource(getBackgroundImageDrawableId());
        }
        // The adapter is set last, after the layout manager and decorations are in place.
        recyclerView.setAdapter(createAdapter());
    }
    
    @Override
    protected void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Runs about a second after onCreate, through the handler in MivorioActivity; the banner
        // goes into the dashboard's own ad layout.
        if (getShowAdsOnDashboard()) {
            AdManager.loadBanner(this, findViewById(R.id.dashboardAdLayout));
        }
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Set each time this screen comes back from being stopped; nothing here clears it.
        DashboardState.returning = true;
        if (getShowAdsOnDashboard()) {
            AdManager.onActivityRestart();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base method adds the share action only when enabled and always returns true, so the
        // menu is shown.
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }
    
}
