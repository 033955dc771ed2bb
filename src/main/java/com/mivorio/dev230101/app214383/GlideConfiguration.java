package com.mivorio.dev230101.app214383;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configuration for Glide library.
 */

public class GlideConfiguration implements a {
    
    @Override
    public final void a(GlideBuilder builder) {
        // Prefers 32-bit ARGB_8888 decoding, trading more memory per image for full color and
        // alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
    
}
