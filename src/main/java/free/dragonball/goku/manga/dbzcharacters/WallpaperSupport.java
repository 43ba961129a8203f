package free.dragonball.goku.manga.dbzcharacters;

/** Whether this app leaves "Set as wallpaper" out. */
public final class WallpaperSupport {
	private WallpaperSupport() {
	}

	public static boolean isDisabled() {
		// This app offers set-as-wallpaper.
		return false;
	}
}
