/*
 * Stand-in for an ad network's SDK: no ad service is contacted. It hands out a plain banner box
 * with the word "Ad" in it for a placement.
 */
package standin.adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AdNetwork {
	private AdNetwork() {
	}

	public static View createBanner(Context context, String placement) {
		TextView banner = new TextView(context);
		banner.setText("Ad");
		banner.setTag(placement);
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(0xFFFFD54F);
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
		banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		return banner;
	}
}
