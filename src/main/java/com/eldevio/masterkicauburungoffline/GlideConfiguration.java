package com.eldevio.masterkicauburungoffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(GlideBuilder builder) {
        // Decode images as ARGB_8888, which takes 4 bytes per pixel, e.g. 4 MB for a 1000x1000
        // image.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
