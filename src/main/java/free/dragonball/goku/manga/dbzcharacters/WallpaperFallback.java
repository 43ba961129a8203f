package free.dragonball.goku.manga.dbzcharacters;

import android.app.Activity;
import android.content.Intent;

/**
 * The system's wallpaper picker, which the galleries open when no activity takes their "Set as"
 * chooser.
 */
public final class WallpaperFallback {
	private WallpaperFallback() {
	}

	/** Whether the "Set as" chooser is used below API 9, where the asset is otherwise set directly. */
	public static boolean canUseChooser() {
		return false;
	}

	/** Whether the fallback can be started: the picker action is part of every Android version. */
	public static boolean isAvailable() {
		return true;
	}

	public static void start(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}
