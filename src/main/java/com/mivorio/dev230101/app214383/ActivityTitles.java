package com.mivorio.dev230101.app214383;

import android.content.Context;

/**
 * Titles of the activities listed in activity_000_classes.
 */
public class ActivityTitles {
    
    /**
     * "" when index is outside activity_000_titles.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // A negative or too large index gives "" instead of throwing.
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
    
}
