package free.dragonball.goku.manga.dbzcharacters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the gallery tests share: the six galleries (the parameters of a test run once for each),
 * their pages and a Glide reset after each test.
 */
abstract class GallerySupport {
	static final List<Object[]> GALLERIES = Arrays.asList(new Object[][] {{Gallery172073.class}, {Gallery172074.class},
			{Gallery172075.class}, {Gallery172076.class}, {Gallery172130.class}, {Gallery172134.class}});

	/** The gallery under test, for a test run once for each gallery. */
	final Class<? extends AndromoActivity> gallery;

	GallerySupport() {
		this(null);
	}

	GallerySupport(Class<? extends AndromoActivity> gallery) {
		this.gallery = gallery;
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> galleries() {
		return GALLERIES;
	}

	AndromoActivity open() {
		return Robolectric.buildActivity(this.gallery).setup().get();
	}

	@SuppressWarnings("unchecked")
	static Class<? extends AndromoActivity> galleryClass(Object[] row) {
		return (Class<? extends AndromoActivity>) row[0];
	}

	static PhotoViewPager pager(Activity activity) {
		return (PhotoViewPager) activity.findViewById(R.id.pager);
	}

	/** The view of the page at a position, as the galleries reach their pages. */
	static View page(Activity activity, int position) {
		PhotoViewPager pager = pager(activity);
		return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}

	static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** The asset path that page position (0-based) of a gallery shows. */
	static String assetPath(Class<?> gallery, int position) {
		String id = gallery.getSimpleName().substring("Gallery".length());
		return "Gallery" + id + "/gallery_850246_685324_" + id + "/photo" + (position + 1) + ".jpg";
	}

	/** Checks that the activity started a chooser with the given title and returns the intent it wraps. */
	static Intent startedChooser(Activity activity, int titleId) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(titleId), chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static byte[] read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			stream.transferTo(out);
			return out.toByteArray();
		}
	}

	/** Runs the main looper, letting Glide's background threads deliver, until the condition holds. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@After
	public void resetGlide() throws Exception {
		Method tearDown = Glide.class.getDeclaredMethod("tearDown");
		tearDown.setAccessible(true);
		tearDown.invoke(null);
	}
}
