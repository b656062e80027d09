package com.fennetro.quran.FaresAbbad;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that raises decoding quality from the library's lower default bitmap format.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// Decode images as ARGB_8888
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
