/*
 * A Glide module whose applyOptions asks Glide to decode bitmaps as ARGB_8888 where it can,
 * keeping alpha and 8 bits per channel; registerComponents leaves Glide's components unchanged.
 */
package com.mivorio.dev230101.app214383;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configuration for Glide library.
 */

public class GlideConfiguration implements GlideModule {
    
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
    
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
    
}
