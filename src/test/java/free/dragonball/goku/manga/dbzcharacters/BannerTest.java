/*
 * Runs once per gallery. After create alone, the ad layout already holds one banner. After the
 * rest of start-up, when the posted onDelayedAdLoad has run, it still holds exactly one banner,
 * and that banner is a different view from the first.
 */
package free.dragonball.goku.manga.dbzcharacters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Banner: each gallery's contentAdLayout holds one banner, also after the delayed load. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BannerTest extends GallerySupport {
	public BannerTest(Class<? extends AndromoActivity> gallery) {
		super(gallery);
	}

	@Test
	public void contentAdLayoutHoldsOneBannerAlsoAfterTheDelayedLoad() {
		ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(this.gallery).create();
		LinearLayout adLayout = (LinearLayout) controller.get().findViewById(R.id.contentAdLayout);
		// This banner was added during onCreate; it shows the text Ad.
		assertEquals(1, adLayout.getChildCount());
		View first = adLayout.getChildAt(0);
		assertEquals("Ad", ((TextView) first).getText().toString());

		controller.start().postCreate(null).resume().visible();
		assertEquals(1, adLayout.getChildCount());
		// The child count is still 1 but the view at index 0 is new, which shows the delayed load
		// replaced the banner instead of adding a second one; AdBannerLoader clears the layout
		// before adding.
		assertNotSame("onDelayedAdLoad loaded a new banner", first, adLayout.getChildAt(0));
	}
}
