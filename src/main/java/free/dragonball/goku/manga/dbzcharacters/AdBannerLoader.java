package free.dragonball.goku.manga.dbzcharacters;

import android.app.Activity;
import android.widget.LinearLayout;

import free.dragonball.goku.manga.dbzcharacters.ads.AdPlacement;
import standin.adnetwork.AdNetwork;

/** Puts the ad network's banner for a placement into a layout, replacing the one already there. */
public final class AdBannerLoader {
	private AdBannerLoader() {
	}

	public static void load(Activity activity, LinearLayout layout, AdPlacement placement) {
		layout.removeAllViews();
		layout.addView(AdNetwork.createBanner(activity, placement.name()));
	}
}
