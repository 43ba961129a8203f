/*
 * Runs per gallery. It checks that both the share menu item and the Share entry of the long-press
 * context menu start a share chooser. The chooser's EXTRA_STREAM must be the FileAssetProvider URI
 * of the shown page's asset, and reading that URI must give the same bytes as the asset.
 */
package free.dragonball.goku.manga.dbzcharacters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/** Share and the context menu: the current photo goes out through FileAssetProvider. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareTest extends GallerySupport {
	public ShareTest(Class<? extends AndromoActivity> gallery) {
		super(gallery);
	}

	/** Checks that the activity started a share chooser whose stream gives the bytes of the page's asset. */
	private void assertSharedPhoto(AppCompatActivity activity, int position) throws Exception {
		// startedChooser takes the next started activity, checks that it is a chooser titled
		// share_using, and returns the ACTION_SEND intent it wraps.
		Intent send = startedChooser(activity, R.string.share_using);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// assetPath numbers photos from 1, so page 1 of Gallery172073 expects a URI ending in
		// Gallery172073/gallery_850246_685324_172073/photo2.jpg.
		assertEquals("content://free.dragonball.goku.manga.dbzcharacters.provider.FileAssetProvider/"
				+ assetPath(this.gallery, position), stream.toString());
		// Byte-for-byte equality shows that the provider opens the same asset, not only that the
		// URI is built correctly.
		assertArrayEquals(read(activity.getAssets().open(assetPath(this.gallery, position))),
				read(activity.getContentResolver().openInputStream(stream)));
	}

	@Test
	public void shareActionSendsTheCurrentPhoto() throws Exception {
		AppCompatActivity activity = this.open();
		// Moving to page 1 first shows that share takes the current page, not page 0.
		pager(activity).setCurrentItem(1);
		shadowOf(activity.getMainLooper()).idle();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertSharedPhoto(activity, 1);
	}

	@Test
	public void longPressOpensTheContextMenuWhoseShareSendsThePhoto() throws Exception {
		AppCompatActivity activity = this.open();
		page(activity, 0).findViewById(R.id.photo).performLongClick();
		shadowOf(activity.getMainLooper()).idle();
		// The gallery's context menu is read as the latest AlertDialog, and its list must hold the
		// wallpaper entry followed by the share entry.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadow = shadowOf(menu);
		assertEquals(activity.getString(R.string.photo_context_menu_title), shadow.getTitle().toString());
		ListAdapter items = menu.getListView().getAdapter();
		assertEquals(2, items.getCount());
		assertEquals(activity.getString(R.string.photo_context_menu_wallpaper), items.getItem(0).toString());
		assertEquals(activity.getString(R.string.photo_context_menu_share), items.getItem(1).toString());

		// Index 1 is Share, following the order checked above.
		shadow.clickOnItem(1);
		assertSharedPhoto(activity, 0);
	}
}
