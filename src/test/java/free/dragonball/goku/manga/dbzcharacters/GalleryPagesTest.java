/*
 * Runs each test once per gallery through GallerySupport's parameters. It checks the pager: a page
 * count equal to the gallery's _photo_files array, and the titles and captions of the first pages.
 * It checks that photo 1 reaches its ImageView through Glide as an ARGB_8888 bitmap that matches
 * the asset. It checks that the captions item toggles all live pages and pages made later, and
 * that the caption choice survives recreation.
 */
package free.dragonball.goku.manga.dbzcharacters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;


/** View, Captions and Glide: each gallery's pages. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryPagesTest extends GallerySupport {
	public GalleryPagesTest(Class<? extends AndromoActivity> gallery) {
		super(gallery);
	}

	@Test
	public void opensOnPhoto1AndSwipingSelectsPhoto2() {
		AppCompatActivity activity = this.open();
		PhotoViewPager pager = pager(activity);
		// The resource name is built from the class name, for example Gallery172073_photo_files,
		// and looked up at run time, so one test serves all six galleries.
		String[] files = activity.getResources().getStringArray(
				activity.getResources().getIdentifier(this.gallery.getSimpleName() + "_photo_files", "array", activity.getPackageName()));
		assertEquals(files.length, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Photo 1", text(page(activity, 0), R.id.title));
		assertEquals("Caption of photo 1", text(page(activity, 0), R.id.caption));

		pager.setCurrentItem(1);
		// Idles the main looper so that work posted by the page change runs before page 1 is read.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Photo 2", text(page(activity, 1), R.id.title));
		assertEquals("Caption of photo 2", text(page(activity, 1), R.id.caption));
	}

	@Test
	public void photo1ArrivesThroughGlideInGlideConfigurationsFormat() throws Exception {
		AppCompatActivity activity = this.open();
		ImageView photo = (ImageView) page(activity, 0).findViewById(R.id.photo);
		// Glide decodes off the main thread. idleUntil keeps idling the looper for at most 250
		// rounds of 20 ms, about 5 s, until the drawable is set.
		idleUntil(() -> photo.getDrawable() != null);
		Drawable drawable = photo.getDrawable();
		assertTrue(String.valueOf(drawable), drawable instanceof GlideBitmapDrawable);
		Bitmap shown = ((GlideBitmapDrawable) drawable).getBitmap();
		// JPEGs decode as RGB_565 unless GlideConfiguration is applied.
		assertEquals(Bitmap.Config.ARGB_8888, shown.getConfig());
		Bitmap asset = BitmapFactory.decodeStream(activity.getAssets().open(assetPath(this.gallery, 0)));
		// Compares only the centre pixel, and each channel may differ by less than 8: red 200
		// against 195 passes, but 200 against 192 fails.
		int expected = asset.getPixel(asset.getWidth() / 2, asset.getHeight() / 2);
		int actual = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		assertTrue(Integer.toHexString(actual) + " vs " + Integer.toHexString(expected),
				Math.abs(Color.red(actual) - Color.red(expected)) < 8 && Math.abs(Color.green(actual) - Color.green(expected)) < 8
						&& Math.abs(Color.blue(actual) - Color.blue(expected)) < 8);
	}

	@Test
	public void captionsItemHidesAndShowsLivePagesAndNewPagesFollow() {
		AppCompatActivity activity = this.open();
		// The first press hides the captions on the pages already created, positions 0 and 1.
		shadowOf(activity).clickMenuItem(R.id.captions);
		assertEquals(View.GONE, page(activity, 0).findViewById(R.id.caption_area).getVisibility());
		assertEquals(View.GONE, page(activity, 1).findViewById(R.id.caption_area).getVisibility());

		shadowOf(activity).clickMenuItem(R.id.captions);
		assertEquals(View.VISIBLE, page(activity, 0).findViewById(R.id.caption_area).getVisibility());
		assertEquals(View.VISIBLE, page(activity, 1).findViewById(R.id.caption_area).getVisibility());

		// The third press hides the captions again. Page 2 is reached only after this press, so it
		// must take the hidden state when it is created.
		shadowOf(activity).clickMenuItem(R.id.captions);
		pager(activity).setCurrentItem(2);
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(View.GONE, page(activity, 2).findViewById(R.id.caption_area).getVisibility());
	}

	@Test
	public void captionStateSurvivesRecreation() {
		// setup() runs the whole start-up through visible, so the menu exists before the press.
		ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(this.gallery).setup();
		shadowOf(controller.get()).clickMenuItem(R.id.captions);
		// recreate builds a new activity from saved state, and controller.get() then returns the
		// new instance, which is why activity is read only after this.
		controller.recreate();
		shadowOf(controller.get().getMainLooper()).idle();
		AppCompatActivity activity = controller.get();
		assertEquals(View.GONE, page(activity, 0).findViewById(R.id.caption_area).getVisibility());
		assertEquals("Photo 1", text(page(activity, 0), R.id.title));

		// The activity kept its own state too: the next press shows the captions again.
		shadowOf(activity).clickMenuItem(R.id.captions);
		assertEquals(View.VISIBLE, page(activity, 0).findViewById(R.id.caption_area).getVisibility());
	}
}
