package com.mivorio.dev230101.app214383;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.mivorio.dev230101.app214383.databinding.ItemBinding;

/**
 * Shows the title as text and loads the image with Glide.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {
    
    @Override
    public void bind(Context context, ItemBinding binding, String title, int imageResId) {
        binding.itemTitle.setText(title);
        // The application context keeps Glide's load from being tied to one activity's lifecycle.
        Glide.with(context.getApplicationContext()).load(imageResId).into(binding.itemImage);
    }
    
}
