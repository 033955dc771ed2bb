package com.mivorio.dev230101.app214383;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads the themes of the app's activities.
 */
public class AttributeUtils {
    
    /**
     * Kept by getThemeResId for resolveResourceId, which resolves within the app's resources.
     */
    private static Context appContext;
    
    /**
     * The theme of the activity className (relative to the package or fully qualified), or the
     * app's theme when it has none; 0 when neither has one or the activity is not declared.
     */
    public static int getThemeResId(Context context, String className) {
        // This is set on every call, so resolveResourceId works only after getThemeResId has run
        // at least once.
        appContext = context.getApplicationContext();
        try {
            ComponentName component = new ComponentName(context, ActivityNavigator.getFullClassName(context, className));
            return context.getPackageManager().getActivityInfo(component, 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // An activity that is not declared gives 0, the same as having no theme.
            return 0;
        }
    }
    
    /**
     * The resource id the attribute attr refers to in theme themeResId; 0 when the theme does not
     * set it.
     */
    public static int resolveResourceId(int themeResId, int attr) {
        if (themeResId == 0) {
            return 0;
        }
        Resources.Theme theme = appContext.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        TypedValue value = new TypedValue();
        // References are followed, so the id is that of the final resource. An attribute the theme
        // does not define gives 0.
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
    
}
