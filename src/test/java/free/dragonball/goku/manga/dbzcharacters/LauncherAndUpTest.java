/*
 * Checks the path between the launcher and the galleries. Each launcher row starts the matching
 * gallery, which shows the row's title in its toolbar and has Up enabled. Up from each gallery
 * starts MainActivity and finishes the gallery. ParentChecker answers false when no parent class
 * is an activity, and it caches its answers by key.
 */
package free.dragonball.goku.manga.dbzcharacters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start and Up: the launcher opens each gallery, and a gallery's Up returns to the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LauncherAndUpTest extends GallerySupport {

	@Test
	public void tappingAGalleryOpensItWithItsTitleAndUp() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) shadowOf(launcher).getContentView();
		// The launcher's row count must equal the six galleries listed in GallerySupport.
		assertEquals(GALLERIES.size(), list.getAdapter().getCount());
		for (int i = 0; i < GALLERIES.size(); ++i) {
			// performItemClick calls the OnItemClickListener with position i; MainActivity's
			// listener does not use the null view.
			list.performItemClick(null, i, i);
			Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals(galleryClass(GALLERIES.get(i)).getName(), started.getComponent().getClassName());

			// The gallery is built from the started intent, so its own start-up decides its title
			// and its Up button.
			AndromoActivity gallery = Robolectric.buildActivity(galleryClass(GALLERIES.get(i)), started).setup().get();
			assertEquals(list.getAdapter().getItem(i), ((Toolbar) gallery.findViewById(R.id.toolbar)).getTitle().toString());
			// AndromoActivity sets DISPLAY_HOME_AS_UP only for a detail activity whose parent is
			// reachable.
			assertTrue((gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		}
	}

	@Test
	public void upStartsTheLauncherAndFinishesTheGallery() {
		for (Object[] gallery : GALLERIES) {
			AndromoActivity activity = Robolectric.buildActivity(galleryClass(gallery)).setup().get();
			// clickMenuItem returns the result of onOptionsItemSelected, which is true for
			// android.R.id.home.
			assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
			assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void parentCheckerAnswersNoForAClassThatIsNoActivityAndKeepsTheAnswerUnderItsKey() {
		Orphan orphan = Robolectric.buildActivity(Orphan.class).get();
		AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
		// Orphan's only parent name has no activity, so the checker stores false under the key
		// material.
		assertFalse(checker.isReachable(orphan, "material"));
		Gallery172073 gallery = Robolectric.buildActivity(Gallery172073.class).get();
		assertTrue(new AndromoActivity.ParentChecker().isReachable(gallery, "material"));
		// The first checker returns its cached false for the same key, even though this gallery's
		// parent is reachable, as the fresh checker above showed: answers go by key, not by
		// activity.
		assertFalse(checker.isReachable(gallery, "material"));
	}

	/** A gallery whose parent is not an activity of the app. */
	public static class Orphan extends Gallery172073 {
		@Override
		public String[] getParentClassNamesArray() {
			// A class name for which getActivityInfo throws NameNotFoundException in this app.
			return new String[] {"free.dragonball.goku.manga.dbzcharacters.NoSuchActivity"};
		}
	}
}
