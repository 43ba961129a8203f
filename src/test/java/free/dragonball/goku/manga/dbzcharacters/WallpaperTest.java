/*
 * Runs per gallery and covers set-as-wallpaper. With WRITE_EXTERNAL_STORAGE granted, the current
 * page's asset is copied into Pictures/draw super saiyan, registered in MediaStore and offered
 * through an ACTION_ATTACH_DATA chooser. Without the permission, it is requested with code 2, or a
 * rationale dialog asks first. When no app takes the chooser, the system wallpaper picker opens,
 * and a wallpaper-changed broadcast the activity did not cause shows no toast.
 */
package free.dragonball.goku.manga.dbzcharacters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/** Set as wallpaper: permission, export, MediaStore row, the "Set as" chooser and its fallback. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WallpaperTest extends GallerySupport {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	public WallpaperTest(Class<? extends AndromoActivity> gallery) {
		super(gallery);
	}

	private static File exported(String name) {
		// Builds the path the gallery is expected to write: the public Pictures directory, the
		// folder draw super saiyan, then the given file name.
		return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "draw super saiyan"), name);
	}

	/** Checks that the file was registered in MediaStore and the "Set as" chooser started around its row. */
	private static void assertSetAsChooser(AppCompatActivity activity, File file) {
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
		// Takes only the last insert, so the check concerns the export just made, even after
		// earlier ones.
		ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals(file.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
		Intent attach = startedChooser(activity, R.string.set_as_chooser_title);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertEquals("image/*", attach.getType());
		// Strips a trailing /<row id> from the data URI, so .../images/media/42 becomes
		// .../images/media and the check does not depend on the id the insert returned.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Uri.parse(attach.getData().toString().replaceFirst("/[0-9]+$", "")));
		int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
		// Masks the flags so that only the two grant bits are compared; any other flags on the
		// intent do not matter.
		assertEquals(grants, attach.getFlags() & grants);
	}

	@Test
	public void withPermissionExportsTheCurrentPhotoAndStartsTheSetAsChooser() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		AppCompatActivity activity = this.open();
		pager(activity).setCurrentItem(2);
		shadowOf(activity.getMainLooper()).idle();
		// Read before the press, from page 2's asset, which is photo3.jpg.
		byte[] asset = read(activity.getAssets().open(assetPath(this.gallery, 2)));

		shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
		assertArrayEquals(asset, read(new FileInputStream(exported("wallpaper.jpg"))));
		assertSetAsChooser(activity, exported("wallpaper.jpg"));

		// A second export must not overwrite the first, so the name gains a counter: wallpaper.jpg
		// and then wallpaper1.jpg, each with the same bytes.
		shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
		assertArrayEquals(asset, read(new FileInputStream(exported("wallpaper1.jpg"))));
		assertSetAsChooser(activity, exported("wallpaper1.jpg"));
	}

	@Test
	public void withoutPermissionAsksWithCode2AndGrantingSetsTheWallpaper() {
		AppCompatActivity activity = this.open();
		shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
		// Nothing is exported while the permission request is pending.
		assertFalse(exported("wallpaper.jpg").exists());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// Sends the system's answer with the same request code 2. Because the permission was
		// granted first, the gallery exports and starts the chooser as a press with permission
		// would.
		activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertSetAsChooser(activity, exported("wallpaper.jpg"));
	}

	@Test
	public void rationaleDialogAsksOnPositiveAndDoesNothingOnNegative() {
		// Makes shouldShowRequestPermissionRationale return true, so the press shows a dialog
		// instead of requesting at once.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		AppCompatActivity activity = this.open();

		shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// No request is made while the dialog is open.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		// The negative button closes the dialog without making any request.
		assertNull(shadowOf(activity).getLastRequestedPermission());

		shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		// The positive button goes on to the request, with code 2.
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void withoutAnyAppForTheChooserTheWallpaperPickerOpens() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// A package of the test's own that handles ACTION_SET_WALLPAPER with the default category,
		// so the fallback intent has an activity that resolves it.
		ComponentName picker = new ComponentName("system.picker", "system.picker.Picker");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, filter);
		AppCompatActivity activity = this.open();
		// Turned on only after setup, so start-up is unaffected. From here on, starting an intent
		// that no registered activity resolves fails, and the only registered match is the picker
		// added above.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
		// The started intent must be the picker's, not the chooser.
		assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void aWallpaperChangeThatThisActivityDidNotStartShowsNoToast() {
		AppCompatActivity activity = this.open();
		// The test itself sends this broadcast, not a wallpaper set through the gallery.
		activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(activity.getMainLooper()).idle();
		// getLatestToast is null when no toast was shown during this test.
		assertNull(ShadowToast.getLatestToast());
	}
}
