package free.dragonball.goku.manga.dbzcharacters;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** The one object that every photo page shares to load its photo from the assets through Glide. */
public final class SharedPhotoState {
	private static SharedPhotoState instance;
	private final Context context;

	private SharedPhotoState(Context context) {
		this.context = context;
	}

	public static synchronized SharedPhotoState getInstance(Context context) {
		if (instance == null) {
			instance = new SharedPhotoState(context.getApplicationContext());
		}
		return instance;
	}

	public void loadPhoto(String assetPath, ImageView imageView) {
		Glide.with(this.context).load(Uri.parse("file:///android_asset/" + assetPath)).into(imageView);
	}
}
