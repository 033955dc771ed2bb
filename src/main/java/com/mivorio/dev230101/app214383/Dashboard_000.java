/*
 * An activity that shows a dashboard of items and, when one is tapped, starts the activity whose
 * class name sits at that position in a string array resource. Most overrides hand fixed layout
 * and feature settings (columns, span limits, decoration, toolbar, ads, sharing, background image)
 * to its base class. When transitions are enabled, a click also finds the target's app bar layout
 * through its theme, sets transition names on the tapped item's views and builds shared-element
 * pairs. After starting the next activity it resets DashboardState's returning flag and level.
 */
package com.mivorio.dev230101.app214383;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev230101.app214383.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both callback interfaces so that createAdapter can pass this same instance to
 * DashboardAdapter twice.
 */
public class Dashboard_000 extends DashboardActivity implements DashboardCallbacks, ItemClickListener {
    
    /**
     * A constant true, so isRootDashboard always returns true and isParentReachable always returns
     * false.
     */
    private static final boolean rootDashboard = true;
    /**
     * Static, so every instance shares it; isParentReachable is its only reader here.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    
    private boolean firstRun = true;
    private boolean active = true;
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if this dashboard is already in the task, the activities
     * above it are finished and it is brought to the front instead of stacking a new copy.
     */
    public static Intent createIntent(final Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    
    /**
     * Works depth-first: it clears each background's callback so the drawable no longer points
     * back at its view, and it visits children before removeAllViews, because removing them first
     * would make getChildCount return 0 and skip them. A null view returns at once.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
    
    @Override
    protected DashboardAdapter createAdapter() {
        return new DashboardAdapter(this, this, "3:1");
    }
    
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Dashboard_000_activity_title); }
    
    @Override
    protected String getActivityTypeForAnalytics() { return "Dashboard"; }
    
    /**
     * Resource id 0 names no drawable, which matches getBackgroundImageEnabled returning false.
     */
    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }
    
    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }
    
    /**
     * Class.cast throws ClassCastException when the binding is not an ItemBinding and passes null
     * through unchanged.
     */
    public ItemBinding getBinding(ViewDataBinding binding) {
        return ItemBinding.class.cast(binding);
    }
    
    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }
    
    @Override
    protected int getDecorationType() {
        return 1;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }
    
    public Class<ItemBinding> getItemBindingClass() {
        return ItemBinding.class;
    }
    
    private static DefaultItemBindingUtils itemUtils;
    
    /**
     * The field is static, so the first call creates the instance and every later call, from any
     * instance of this activity, returns that same one.
     */
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemUtils == null) {
            itemUtils = new DefaultItemBindingUtils();
        }
        return itemUtils;
    }
    
    /**
     * The layout values below work together: 4 columns, at least 4 spans, and at most 4 spans in
     * portrait or 5 in landscape.
     */
    @Override
    protected int getLayoutColumns() {
        return 4;
    }
    
    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }
    
    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }
    
    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }
    
    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }
    
    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0f;
    }
    
    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }
    
    @Override
    protected int getLayoutStyle() {
        return 0;
    }
    
    /**
     * Reads the same array resource as getClassNamesArray, so parent and child class lists are
     * identical.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isHiddenActivity() {
        return false;
    }
    
    /**
     * Because isRootDashboard returns true, the && short-circuits to false and themeChecker is
     * never consulted.
     */
    @Override
    protected boolean isParentReachable() {
        return !isRootDashboard() && themeChecker.matchesStyle(this, "material");
    }
    
    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }
    
    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs after super.onCreate so the base class finishes its own setup before the title is
        // set.
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }
    
    /**
     * pos is checked against the class list, so a position outside it does nothing. Clicks from
     * the view holder arrive here with the adapter position and item id.
     */
    public void onItemClick(View view, int pos, long id, ViewDataBinding binding) {
        getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        // Rejects every position outside the class list, including the -1 that getAdapterPosition
        // returns for a holder with no position, so such clicks do nothing.
        if (pos >= 0 && pos < classes.length) {
            String nextClass;
            if (transitionsEnabled) {
                boolean hasCollapsingToolbar = false;
                // true when the target app bar layout shows no image
                boolean hasLower = false;
    
                String className = classes[pos];
                // Gets the theme of the target class, then resolves the app_bar_layout attribute
                // in that theme to a layout id that the switch below can compare.
                int appBarLayoutResId = AttributeUtils.getThemeResId(this, className);
                int mappedAppBarLayoutResId = AttributeUtils.resolveResourceId(appBarLayoutResId, R.attr.app_bar_layout);
    
                // Any layout not listed leaves both flags false. For example,
                // collapsing_app_bar_no_image sets both flags to true, and
                // collapsing_app_bar_with_image sets only hasCollapsingToolbar.
                switch (mappedAppBarLayoutResId) {
                    case R.layout.standard_app_bar_no_image:
                        hasLower = true;
                        break;
                    case R.layout.collapsing_app_bar_no_image:
                        hasCollapsingToolbar = true;
                        hasLower = true;
                        break;
                    case R.layout.collapsing_app_bar_with_image:
                        hasCollapsingToolbar = true;
                        break;
                }
    
                ItemBinding adapterBinding = getBinding(binding);
                if (adapterBinding.itemRoot != null) {
                    // set the common root view transition name
                    // once for all the activity transitions that require it
                    ViewCompat.setTransitionName(adapterBinding.itemRoot, "item_root_" + id);
                }
                if (adapterBinding.itemImage != null) {
                    // set the icon transition name once
                    ViewCompat.setTransitionName(adapterBinding.itemImage, "item_image_" + id);
                }
                if (adapterBinding.itemTitle != null) {
                    // set the title transition name once
                    ViewCompat.setTransitionName(adapterBinding.itemTitle, "item_title_" + id);
                }
                // findViewById returns null when the window has no such system bar view.
                View statusBar = findViewById(android.R.id.statusBarBackground);
                View navBar = findViewById(android.R.id.navigationBarBackground);
                List<Pair> sharedElements = new ArrayList<>(8);
                if (adapterBinding.itemImage != null) {
                    // The image maps to "activity_image" only when the target layout shows an
                    // image and the item's drawable is not a plain ColorDrawable; otherwise it
                    // maps to "app_bar_layout". For example, standard_app_bar_no_image sets
                    // hasLower, so the name is "app_bar_layout".
                    sharedElements.add(Pair.create(adapterBinding.itemImage, !hasLower && !(adapterBinding.itemImage.getDrawable() instanceof ColorDrawable) ? "activity_image" : "app_bar_layout"));
                }
                if (adapterBinding.itemTitle != null) {
                    // Collapsing layouts take the title as "collapsing_toolbar"; every other case
                    // uses "toolbar".
                    sharedElements.add(Pair.create(adapterBinding.itemTitle, hasCollapsingToolbar ? "collapsing_toolbar" : "toolbar"));
                }
                sharedElements.add(Pair.create(statusBar, "android:status:background"));
                sharedElements.add(Pair.create(navBar, "android:navigation:background"));
                sharedElements.add(Pair.create(toolbar, "toolbar"));
    
                nextClass = classes[pos];
                
                sharedElements.toArray(new Pair[sharedElements.size()]);
            } else {
                nextClass = classes[pos];
            }
            // Both branches reach this call with the same class name taken from classes[pos].
            ActivityNavigator.startActivity(this, nextClass);
            DashboardState.returning = false;
            DashboardState.level = 0;
        }
    }
    
    /**
     * Adapts holder clicks to the position-based overload, passing the holder's current adapter
     * position, its item id and its binding.
     */
    @Override
    public void onItemClick(View view, ItemViewHolder holder) {
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
    
}
