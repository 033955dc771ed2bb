package com.mivorio.dev230101.app214383;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's activities by class name.
 */
public class ActivityNavigator {
    
    /**
     * className is relative to the app's package ("Audio20772") or fully qualified.
     */
    public static void startActivity(Activity activity, String className) {
        Intent intent = new Intent();
        intent.setClassName(activity, getFullClassName(activity, className));
        activity.startActivity(intent);
    }
    
    /**
     * A name without a dot is taken as relative: "Audio20772" becomes the package name, a dot and
     * "Audio20772".
     */
    static String getFullClassName(Context context, String className) {
        return className.indexOf('.') < 0 ? context.getPackageName() + "." + className : className;
    }
    
}
