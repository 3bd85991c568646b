package com.dalvito.ozunanewsongs;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{

    @Override
    public final void a(GlideBuilder glideBuilder)
    {
        // PREFER_ARGB_8888 decodes with 4 bytes per pixel, trading memory for full colour quality.
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }


}
