package free.dragonball.goku.manga.dbzcharacters;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// PREFER_ARGB_8888 uses four bytes per pixel, keeping alpha and full color depth.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
