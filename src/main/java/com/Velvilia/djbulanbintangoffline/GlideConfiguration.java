package com.Velvilia.djbulanbintangoffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide prefer the higher quality ARGB_8888 bitmap format.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 uses 4 bytes per pixel, twice RGB_565, in exchange for full colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
