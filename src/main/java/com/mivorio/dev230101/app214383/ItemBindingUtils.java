package com.mivorio.dev230101.app214383;

import android.content.Context;

import com.mivorio.dev230101.app214383.databinding.ItemBinding;

/**
 * Puts a dashboard item's title and image into its views.
 */
public interface ItemBindingUtils {
    
    /**
     * imageResId is a drawable resource; the title is already resolved text.
     */
    void bind(Context context, ItemBinding binding, String title, int imageResId);
    
}
