/*
 * Configures Glide as a module: applyOptions asks it to prefer ARGB_8888 decoding, and
 * registerComponents adds no components.
 */
package free.dragonball.goku.manga.dbzcharacters;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Each ARGB_8888 pixel takes four bytes, so a 1000×1000 bitmap needs about 4 MB.
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
