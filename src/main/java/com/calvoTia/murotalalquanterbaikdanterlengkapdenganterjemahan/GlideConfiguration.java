package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * Prefer 32-bit ARGB decoding, at four bytes per pixel, for Glide image loads.
     */
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
