/*
 * Shows a swipeable full-screen gallery of photos bundled as assets, and lets the user share the
 * current photo or set it as wallpaper. The activity owns a pager and an adapter that builds one
 * viewer fragment per entry of the photo-file string array, keeping weak references to live
 * fragments so caption visibility can be pushed to each of them. Context-menu and options-menu
 * picks go either to the share intent or to a permission check that leads to setAsWallpaper. That
 * method either streams the asset to WallpaperManager or exports it to public pictures storage and
 * offers it through a chooser. captionsVisible survives rotation through the saved-state bundle,
 * and a broadcast receiver registered in onCreate and removed in onDestroy confirms wallpaper
 * changes.
 */
package free.dragonball.goku.manga.dbzcharacters;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import free.dragonball.goku.manga.dbzcharacters.ads.AdPlacement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/** Gallery activity that combines PhotoViewerFragment, FragmentStatePagerAdapter, and ViewPager
to scroll between many different full screen photos
*/
public class Gallery172074 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	  /**
	   * Static, so one checker is shared by every instance of this activity; isParentReachable
	   * queries it with the "material" key.
	   */
	  private static AndromoActivity.ParentChecker 
		  parentChecker = new AndromoActivity.ParentChecker();
	  /**
	   * Both are created in onCreate; every method that touches pager or pagerAdapter relies on
	   * onCreate having run first.
	   */
	  PhotoPagerAdapter pagerAdapter;
	  PhotoViewPager pager;
	  int pendingIndex = -1;
	  private boolean hasIndexExtra = false;
	  /**
	   * Fixed at construction; when false, the wallpaper menu entries are removed and
	   * setAsWallpaper returns at once.
	   */
	  private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	  private boolean shareEnabled = true;
	  private boolean captionsByDefault = true;
	  private static final int WALLPAPER_MENU_ID = 1;
	  private static final int WALLPAPER_PERMISSION_REQUEST = 2;
	  private static final int SHARE_PHOTO_MENU_ID = 3;
	  /**
	   * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy, so the
	   * two calls must stay paired.
	   */
	  private final BroadcastReceiver wallpaperReceiver = 
		new Gallery172074.WallpaperReceiver();
	  /**
	   * Set true only just before a direct WallpaperManager.setStream call and reset on
	   * IOException, so only those direct sets produce the success toast.
	   */
	  private boolean wallpaperPending = false; // indicates whether we are expecting WALLPAPER_CHANGED
	  private boolean captionsVisible = captionsByDefault; // toggled by menu, saved during rotation
	  /**
	   * Obtained in onCreate before the adapter exists, because getItem hands it to every new
	   * fragment.
	   */
	  private SharedPhotoState sharedPhotoState = null;

	  /** Export photo from assets to external storage */
	  private Uri exportPhoto(int index, boolean forWallpaper) {
		  String photoPath = getPhotoPath(index);
		  File exportFile = null;
		  // abort if we couldn't get the photo
		  if (photoPath == "") {
			  return null;
		  }
		  Uri photoUri = Uri.parse(photoPath);
		  if (photoUri == null) {
			  return null;
		  }
		  String fileLeaf = photoUri.getLastPathSegment();
		  String fileExtension = fileLeaf.substring(fileLeaf.lastIndexOf("."));
		  // generate a nice default filename
		  if (forWallpaper) {
			  if (fileLeaf == null || "".equals(fileLeaf)) {
				  fileLeaf = "wallpaper";
				  fileExtension = ".jpg";
			  } else {
				  fileExtension = fileLeaf.substring(fileLeaf.lastIndexOf("."));
				  fileLeaf = "wallpaper";
			  }
		  } else {
			  if (fileLeaf == null || "".equals(fileLeaf)) {
				  fileLeaf = "image";
				  fileExtension = ".jpg";
			  }
		  }

		  // determine destination directory and make it if necessary
		  File externalDirectory;

		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			  // API level 8 introduces a proper API call to find the external pictures folder
			  externalDirectory = new File(Environment
					  .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
					  , File.separator + "draw super saiyan");
		  } else {
			  // this hard coded path assumes that the external pictures directory is adjacent to
			  // the real SD mount point
			  externalDirectory = new File(
					  Environment.getExternalStorageDirectory() + 
					  File.separator + 
					  "Pictures" + 
					  File.separator +
					  "draw super saiyan");
		  }
		  // Creates the folder and any missing parents before the unique-name search runs against
		  // it.
		  if (!externalDirectory.exists()) {
			  externalDirectory.mkdirs();
		  }

		  String fileUri = externalDirectory.getAbsolutePath();

		  // turn the external storage dir into a unique file URI
		  if (fileUri != null) {
			  fileUri = uniqueFileUri(fileUri, fileLeaf, fileExtension);
		  }

		  // if we got our external storage path, then make a suitable output file
		  Uri exportUri = null;
		  if (fileUri != null) {
			  exportUri = Uri.parse(fileUri);
			  if (exportUri != null) {
				  exportFile = new File(exportUri.getPath());
			  }
		  }

		  // copy the asset to external storage
		  if (exportFile != null) {
			  try {
				  // openFd reads the same asset path the pager displays; on IOException the trace
				  // is printed, the incomplete file deleted and the failure shown, and execution
				  // continues to the final return.
				  copyAsset(getResources().getAssets().openFd(photoPath), exportFile);

				  // notify media library about the change
				  sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
						  exportUri));

				  return exportUri;
			  } catch (IOException e) {
				  e.printStackTrace();
				  exportFile.delete();
				  Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			  }
		  }
		  
		  return exportUri;
	  }

	  private static String uniqueFileUri(String directory, String leaf, String extension) {
		  // try leaf, then leaf1, leaf2, etc until we get a filename that doesn't exist
		  int counter = 0;
		  String outputLeaf = leaf + extension;
		  File outputFile = new File(directory, outputLeaf);
		  while (outputFile.exists() == true) {
			  counter += 1;
			  outputLeaf =  leaf + counter + extension;
			  outputFile = new File(directory, outputLeaf);
		  }

		  return "file://" + directory + File.separator + outputLeaf;
	  }

	  /**
	   * Kept in a field so the rationale dialog's listener, which runs later, asks with the same
	   * request code that onRequestPermissionsResult checks for.
	   */
	  private int permissionRequestCode;

	  /**
	   * Shared entry point for both wallpaper menu paths. When write access is already granted it
	   * sets the wallpaper for the pager's current page at once; otherwise it requests the
	   * permission, first through a rationale dialog when the system says one should be shown, and
	   * leaves the rest to onRequestPermissionsResult.
	   */
	  private void checkStoragePermission() {
		  // saving the photo for the wallpaper needs external storage write permission
		  permissionRequestCode = WALLPAPER_PERMISSION_REQUEST;
		  if (ContextCompat.checkSelfPermission(
				  this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			  // should we inform the user that we need permission?
			  if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				  String message = getString(R.string.file_save_permission_request);
				  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					  @Override
					  public final void onClick(DialogInterface dialog, int which) {
						  // The same listener serves both buttons, so which tells them apart; the
						  // negative button lets the dialog close without a request.
						  switch (which) {
						  case DialogInterface.BUTTON_POSITIVE:
							  // the user confirmed that we can ask for permission
							  ActivityCompat.requestPermissions(Gallery172074.this, new String[] {
								  Manifest.permission.WRITE_EXTERNAL_STORAGE},
								  permissionRequestCode);
							  break;
						  case DialogInterface.BUTTON_NEGATIVE:
							  // they said no
							  break;
						  }
					  }
				  };
				  android.support.v7.app.AlertDialog.Builder dialogBuilder =
						  new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
				  dialogBuilder.setPositiveButton(android.R.string.ok, listener);
				  dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
				  dialogBuilder.create().show();
			  } else {
				  // ask for permission
				  ActivityCompat.requestPermissions(this, 
						  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						  WALLPAPER_PERMISSION_REQUEST);
			  }
		  } else {
			  // permission already granted
			  setAsWallpaper(pager.getCurrentItem());
		  }
	  }

	  /**
	   * Ignores wallpaper changes this activity did not start: the toast appears only while
	   * wallpaperPending is true, and the flag is cleared so one set produces one toast.
	   */
	  private final class WallpaperReceiver extends BroadcastReceiver {
		   @Override public final void onReceive(Context context, Intent intent) {
			   // if wallpaper-related feedback will be given
			   if (wallpaperPending) {
				   // give feedback when we hear back from the system
				   Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				   // we have now processed the wallpaper result
				   wallpaperPending = false;
			   }
		   }
	  } // class WallpaperReceiver

	  /** Used to swipe between a collection of photos */
	  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		 /**
		  * Weak references keyed by page position, so this map never keeps a destroyed fragment
		  * alive; onOptionsItemSelected reads it to reach every live page.
		  */
		 Map<Integer, WeakReference<Fragment>> fragments = 
			new HashMap<Integer, WeakReference<Fragment>>();

		 @Override
		 public final void destroyItem(ViewGroup container, int position, Object object) {
			 // also drop our own reference to the destroyed fragment
			 super.destroyItem(container, position, object);
			 // Clearing the reference rather than removing the entry leaves a key whose get()
			 // returns null, which readers already treat as no fragment.
			 WeakReference<Fragment> 
			 	fragmentRef = fragments.get(position);
			 if (fragmentRef != null) {
				 fragmentRef.clear();
			 }
		 }

		 public PhotoPagerAdapter(FragmentManager fragmentManager) {
			 super(fragmentManager);
		 }

		 @Override
		 public final int getCount() {
			 // Reads the array on every call; its length is the page count. The title and caption
			 // arrays must hold at least as many entries, because getItem indexes them with the
			 // same position.
			 return getResources().getStringArray(R.array.Gallery172074_photo_files).length;
		 }

		 @Override
		 public final Fragment getItem(int position) {
			 Resources resources = getResources();
			 if (resources != null) {
				 String[] photoFileNames = 
					 resources.getStringArray(R.array.Gallery172074_photo_files);
				 String[] photoTitles = 
					 resources.getStringArray(R.array.Gallery172074_photo_titles);
				 String[] photoCaptions = 
					 resources.getStringArray(R.array.Gallery172074_photo_captions);

				 if (photoFileNames != null && photoTitles != null && photoCaptions != null) {
					 // Uses the same fixed folder prefix as getPhotoPath, so the page shown and
					 // the file exported or shared for a position are the same asset.
					 String photoPath = "Gallery172074/gallery_850246_685324_172074" + "/" + photoFileNames[position];
					 // Each new fragment gets the current captionsVisible value, so pages created
					 // after a toggle start in the toggled state.
					 return PhotoViewerFragment.newInstance(
							 photoPath, 
							 photoTitles[position], 
							 photoCaptions[position], 
							 captionsVisible,
							 sharedPhotoState);
				 }
			 }

			 // Reached only when the resources or one of the three arrays is null.
			 return null;
		 }

		 @Override
		 public final Object instantiateItem(ViewGroup container, int position) {
			 // get ready to keep an eye on our fragments
			 Object object = super.instantiateItem(container, position);
			 if (object != null) {
				 PhotoViewerFragment fragment = (PhotoViewerFragment)object;			  
				 // Any older reference for this position is cleared before being replaced, so the
				 // map holds at most one reference per position.
				 WeakReference<Fragment> fragmentRef = fragments.get(position);
				 if (fragmentRef != null) {
					 fragmentRef.clear();
				 }
				 fragments.put(position, new WeakReference<Fragment>(fragment));
			 }
			 return object;
		 }
	  } // class PhotoPagerAdapter

	  /** Save the photo to public storage */
	  private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File outputFile) 
			  throws IOException {
		  InputStream inputStream = null;
		  OutputStream outputStream = null;

		  try {
			  // Copies in 8 KB chunks until read returns -1, writing only the count actually read
			  // so the last partial chunk adds no extra bytes.
			  final byte[] buffer = new byte[8192];

			  inputStream = new BufferedInputStream(
				  assetFileDescriptor.createInputStream());
			  outputStream = new BufferedOutputStream(
				  new FileOutputStream(outputFile));

			  int count = 0;
			  while ((count = inputStream.read(buffer)) != -1) {
				  outputStream.write(buffer, 0, count);
			  }
		  } catch (IOException e) {
			  e.printStackTrace();
			  throw e; // propagate the exception
		  } finally {
			  // Runs whether the copy succeeded or threw; a close failure is printed and rethrown
			  // the same way a copy failure is.
			  try {
				  if (inputStream != null) {
					  inputStream.close();
				  }
				  if (outputStream != null) {
					  outputStream.close();
				  }
			  } catch (IOException e) {
				  e.printStackTrace();
				  throw e; // propagate the exception
			  }
		  }
	  }

	  /** Create a share intent to post a particular photo */
	  private Intent createShareIntent(int position) {
		  // Returns null when sharing is off or the position has no photo; otherwise it returns a
		  // chooser wrapping an ACTION_SEND of type image/jpeg.
		  if (shareEnabled == false) {
			  return null;
		  }
		  
		  Intent intent = null;
		  if (shareEnabled) {
			  intent = new Intent(Intent.ACTION_SEND);
			  intent.setType("image/jpeg");
			  String photoPath = getPhotoPath(position);
			  if (photoPath != "") {
				  // The stream URI is the app's asset provider authority followed by the asset
				  // path (prefix, "/", file name), so the receiving app is handed a content URI
				  // rather than a file path.
				  intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
					  "content://free.dragonball.goku.manga.dbzcharacters.provider.FileAssetProvider/"
					  + photoPath));
			  } else {
				  intent = null;
			  }
		  }

		  if (intent != null) {
			  return Intent.createChooser(intent, getString(R.string.share_using));
		  } else {
			  return null;
		  }
	  }

	  /**
	   * Returns the asset path for a position, or "" when the position falls outside the file
	   * array; exportPhoto, createShareIntent and setAsWallpaper all check for "" before using the
	   * result.
	   */
	  private String getPhotoPath(int position) {
		  // match handling from the pager adapter's getItem method
		  Resources resources = getResources();
		  String[] photoFileNames = resources
									.getStringArray(R.array.Gallery172074_photo_files);
		  if (position >= 0 && position < photoFileNames.length 
			  && !"".equals(photoFileNames[position])) {
			  return "Gallery172074/gallery_850246_685324_172074" + "/" + photoFileNames[position];
		  } else {
			  return "";
		  }
	  }

	  /** Set the image from internal storage as a wallpaper */
	  // Either sets the asset directly through WallpaperManager, or exports it to public storage
	  // and offers it to other apps through an ATTACH_DATA chooser.

	  @SuppressWarnings({ "deprecation", })
	private void setAsWallpaper(int position) {
		  if (wallpaperEnabled == false) {
			  return;
		  }

		  // This direct branch runs only when the API level is below 9 and
		  // WallpaperFallback.canUseChooser() is false; every other case goes through export and a
		  // chooser.
		  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.canUseChooser()) {
			  // on old API levels, use Android's built-in wallpaper mechanism

			  String photoPath = getPhotoPath(position);
			  if (photoPath != "") {
				  try (InputStream inputStream = 
						  getResources().getAssets().open(photoPath)) {
					  // Raised before setStream so the WALLPAPER_CHANGED broadcast after a
					  // successful set triggers the success toast; lowered on failure so only the
					  // error toast shows.
					  wallpaperPending = true;
					  WallpaperManager.getInstance(this).setStream(inputStream);

					  getActivityTitleForAnalytics();
				  } catch (IOException e) {
					  wallpaperPending = false;
					  Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				  }
			  }
		  } else { // wallpaper enabled and on modern Android
			  // write the photo into public storage, then look up its MediaStore entry

			  String photoPath = getPhotoPath(position);
			  if (photoPath != "") {	  
				  // wallpaperEnabled is always true here because the method returns early
				  // otherwise, so the export is always named wallpaper plus the asset's extension.
				  Uri photoUri = exportPhoto(position, wallpaperEnabled);

				  File file = new File(photoUri.getPath());
				  String filePath = file.getAbsolutePath();

				  // query the media library for the image's _id column to get a content
				  // provider _id URI, registering the file if it isn't known yet
				  Uri contentUri = null;
				  // Matches the DATA column against the exported absolute path; a hit yields
				  // EXTERNAL_CONTENT_URI with the row id appended, for example id 42 gives that
				  // base URI plus "/42".
				  Cursor cursor = getContentResolver().query(
						  MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						  new String[] { BaseColumns._ID }, 
						  MediaStore.MediaColumns.DATA + "=? ",
						  new String[] { filePath }, null);
				  if (cursor != null && cursor.moveToFirst()) { 
					  int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
					  Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					  contentUri = Uri.withAppendedPath(baseUri, "" + id);
				  } else { // the photo simply hasn't been registered yet
					  // The scanner broadcast sent by exportPhoto may not have been processed yet,
					  // so a missing row is inserted directly with only the DATA path.
					  if (file.exists()) { 
						  // create a content resolver entry based on the file path if it exists
						  ContentValues values = new ContentValues();
						  values.put(MediaStore.MediaColumns.DATA, filePath);
						  contentUri = getContentResolver().insert(
								  MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					  }
				  }
				  if (cursor != null) {
					  cursor.close();
				  }

				  // When no content URI could be found or inserted, the method ends without
				  // starting anything; only a failed copy has shown a message in exportPhoto.
				  if (contentUri != null) {
					  // set the content provider URI as wallpaper data
					  Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					  wallpaperIntent.setDataAndType(contentUri, "image/*");
					  wallpaperIntent.putExtra("mimeType", "image/*");
					  // Grants the receiving app access to the content URI, and NEW_TASK on the
					  // chooser launches the picked app in its own task.
					  wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
											   + Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					  String chooserString = 
						  getString(R.string.set_as_chooser_title);
					  Intent chooserIntent = Intent.createChooser(
							  wallpaperIntent, chooserString);
					  chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					  getActivityTitleForAnalytics();
					  try {
						  startActivity(chooserIntent);
					  } catch (ActivityNotFoundException e) { 
						  // no app can take the image
						  if (WallpaperFallback.isAvailable()) {
							  WallpaperFallback.start(this);
						  } else {
							  // fall back to setting the wallpaper directly
							  try {
								  if (photoPath != "") {
									  try (InputStream inputStream = 
											  getResources().getAssets().open(photoPath)) {
										  wallpaperPending = true;
										  WallpaperManager.getInstance(this).setStream(inputStream);

										  getActivityTitleForAnalytics();
									  } catch (IOException ex) {
										  wallpaperPending = false;
										  Toast.makeText(this, R.string.failed_to_set_wallpaper,
											  Toast.LENGTH_LONG).show();
									  }
								  }
							  } catch (NullPointerException e2) { 
								  // if we still fail, then just ignore the action
							  }
						  }
					  }
				  }
			  }
		  } // if-else
	} // method setAsWallpaper

	// -----------------------------------------------------------------------------------------
	// from ViewPager.OnPageChangeListener interface

	 @Override
	 public final void onPageScrollStateChanged(int state) {
		 // nothing to do
	 }

	 /**
	  * Refreshes the page at position and the one after it with the current caption state; on the
	  * last page, position + 1 is out of range and updatePageState skips it.
	  */
	 @Override
	 public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		 // refresh the page being scrolled and the one after it
		 updatePageState(position, captionsVisible, false);
		 updatePageState(position + 1, captionsVisible, false);
	 }

	 /**
	  * Clears pager.activePage before refreshing the page at position with the current caption
	  * state.
	  */
	 @Override
	 public final void onPageSelected(final int position) {
		 pager.activePage = null;

		 // switch to the new photo
		 updatePageState(position, captionsVisible, false);
	 }
	// -----------------------------------------------------------------------------------------

	  private void updatePageState(int refreshPosition, boolean force, boolean isUserAction) {
		  // validate position
		  refreshPosition = (refreshPosition >= 0 
			  && refreshPosition < pagerAdapter.getCount()) 
			  ? refreshPosition : -1;
		  // Out-of-range positions are mapped to -1 and skipped; with 5 photos, for example,
		  // positions -1 and 5 do nothing. instantiateItem returns the existing fragment or
		  // creates one, and also refreshes the adapter's weak reference for that position. Every
		  // caller passes the caption state as force.
		  if (refreshPosition != -1) {
			  PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(
				  pager, refreshPosition);
			  if (fragment != null) {
				  fragment.setCaptionsVisible(force, isUserAction);
			  }
		  }
	  }

	  @Override
	  protected String getActivityTitleForAnalytics() {
		  return getString(R.string.Gallery172074_activity_title);
	  }

	  @Override
	  protected String getActivityTypeForAnalytics() {
		  return "Photo";
	  }

	  @Override
	  protected int getDetailOverridesResId() {
		  int result = super.getDetailOverridesResId();

		  // Maps each unpinned detail style to its pinned counterpart, for example UnpinnedNoImage
		  // becomes PinnedNoImage; any other style from the base class passes through unchanged.
		  if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			  result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		  } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
			  result = R.style.DetailOverrides_PinnedNoImage;
		  }

		  return result;
	  }

	  @Override
	  protected boolean getHandleCustomWindowColor() {
		  return false;
	  }

	  @Override
	  public String[] getParentClassNamesArray() {
		  // class names of the parent activities
		  return getResources().getStringArray(R.array.activity_000_classes);
	  }
	  
	  @Override
	  protected boolean isDetailActivity() {
		  return true;
	  }

	  @Override
	  protected boolean isParentReachable() {
		  boolean result = parentChecker.isReachable(this, "material");
		  
		  return result;
	  }

	  @Override
	  protected boolean isToolbarEnabled() {
		  return true;
	  }

	  @Override
	  public void onBackPressed() {
		 super.onBackPressed();
	  }

	  @Override // return true if we have consumed the selection event (don't pass on)
	  public boolean onContextItemSelected(MenuItem item) {
		  int position = pager.getCurrentItem();

		  if (position == -1) {
			  // we don't have a photo to work with
			  return super.onContextItemSelected(item);
		  }

		  // Dispatches on group id rather than item id, because onCreateContextMenu adds both
		  // entries with item id 0 and tells them apart only by group. Wallpaper and share always
		  // consume the event, even when their feature is off, and group 2 is consumed with no
		  // action.
		  switch (item.getGroupId()) {
		  case WALLPAPER_MENU_ID:
			  if (wallpaperEnabled) {
				  checkStoragePermission();
			  }
			  return true;
		  case 2:
			  return true;
		  case SHARE_PHOTO_MENU_ID:
			  if (shareEnabled) {
				  Intent intent = createShareIntent(position);
				  if (intent != null) {
					  startActivity(intent);
				  }
				  return true;
			  }
			  return true;
		  default:
			  return super.onContextItemSelected(item);
		  }
	  }

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);

		  setToolbarTitle(R.string.Gallery172074_activity_title);

		  // restore the caption state saved through rotation
		  captionsVisible = 
			  (savedInstanceState != null) 
			  ? savedInstanceState.getBoolean("CaptionState", true) 
			  : captionsByDefault;

		  // Caption state and shared photo state are both set before the adapter exists, because
		  // getItem reads them for every fragment it creates.
		  sharedPhotoState = SharedPhotoState.getInstance(this);

		  IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		  // Paired with unregisterReceiver in onDestroy; registering a second time or removing it
		  // anywhere else would unbalance the pair.
		  registerReceiver(wallpaperReceiver, intentFilter);

		  // connect adapter to pager
		  pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		  pager = findViewById(R.id.pager);
		  // Converts 16 dp to pixels for the current display density, for example 32 px at density
		  // 2.0.
		  pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				  16, getResources().getDisplayMetrics()));
		  pager.setAdapter(pagerAdapter);
		  pager.setOnPageChangeListener(this);

		  // The jump to the intent's "index_position" extra runs only when hasIndexExtra is true,
		  // and a value of -1 means no index was given.
		  if (hasIndexExtra) {
			  Bundle extras = getIntent().getExtras();     
			  if (extras != null) {
				  int index = extras.getInt("index_position", -1);
				  // jump to the index we were given
				  if (index != -1) {
					  pager.setCurrentItem(index, false);
				  }
			  }
		  }
		  
		  // The same banner load is repeated in onDelayedAdLoad.
		  AdBannerLoader.load(this, findViewById(R.id
				  .contentAdLayout), AdPlacement.CONTENT);
	  }

	  @Override
	  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		  super.onCreateContextMenu(menu, v, menuInfo);

		  menu.setHeaderTitle(R.string.photo_context_menu_title);

		  // Items use the menu id constants as group ids with item id 0, which is what
		  // onContextItemSelected switches on.
		  if (wallpaperEnabled) {
			  menu.add(WALLPAPER_MENU_ID, 0, 0, R.string.photo_context_menu_wallpaper);
		  }
		  if (shareEnabled) {
			  menu.add(SHARE_PHOTO_MENU_ID, 0, 0, R.string.photo_context_menu_share);
		  }
	  }

	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
		  getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		  if (menu != null) {
			  // hide Captions menu item if captions are off by default
			  if (captionsByDefault == false) {
				  menu.removeItem(R.id.captions);
			  }
			  // hide Wallpaper menu item if wallpaper is disabled
			  if (wallpaperEnabled == false) {
				  menu.removeItem(R.id.set_as_wallpaper);
			  }
		  }

		  if (shareEnabled) {
			  // Share is added in code rather than inflated, with id R.id.share so
			  // onOptionsItemSelected can match it.
			  MenuItem shareItem = menu.add(0, R.id.share, 0,
				  R.string.options_menu_share);
			  // always show share as an action
			  if (shareItem != null) {
				  shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				  shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				  shareItem.setIcon(R.drawable.ic_share_black_24dp);
			  }
		  }

		  return super.onCreateOptionsMenu(menu);
	  }

	  @Override 
	  public void onDelayedAdLoad() {
		  super.onDelayedAdLoad();
		  
		  AdBannerLoader.load(this, findViewById(R.id
				  .contentAdLayout), AdPlacement.CONTENT);
	  }

	  @Override
	  public void onDestroy() {
		  super.onDestroy();

		  unregisterReceiver(wallpaperReceiver);
	  }

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		  switch (item.getItemId()) {
		  // Toggles the shared flag and updates the current page as a user action. It then walks
		  // the weak-reference map to update every other live fragment without the user-action
		  // flag; pages not created yet pick up the new value in getItem.
		  case R.id.captions:
			  // handle the photo caption menu item
			  captionsVisible = !captionsVisible;
			  // force an update on all fragments that hold on to their menu items
			  int currentPosition = pager.getCurrentItem();
			  updatePageState(currentPosition, captionsVisible, true);
			  for (int pos = 0; pos < pagerAdapter.getCount(); ++pos) {
				  Fragment fragment = null;
				  WeakReference<Fragment> fragmentRef = pagerAdapter.fragments.get(pos);
				  if (fragmentRef != null) {
					  fragment = fragmentRef.get();
				  }
				  PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
				  if (pos != currentPosition && photoViewerFragment != null) {
					  photoViewerFragment.setCaptionsVisible(captionsVisible, false);
				  }
			  }
			  return true;
		  case R.id.share:
			  // handle the photo share menu item
			  startActivity(createShareIntent(pager.getCurrentItem()));
			  return true;
		  case R.id.set_as_wallpaper:
			  // handle the photo wallpaper setting menu item
			  checkStoragePermission();
			  return true;
		  default:
			  // finally call through to base class implementation to handle up
			  return super.onOptionsItemSelected(item);
		  }
	  }

	  @Override
	  protected void onPause() {
		  super.onPause();
	  }

	  @Override
	  public void onRequestPermissionsResult(
			  int requestCode, String[] permissions, int[] grantResults) {
		  // Other request codes go to the base class. This one sets the wallpaper for whichever
		  // page is current when the result arrives, which need not be the page shown when
		  // permission was asked.
		  if (requestCode != WALLPAPER_PERMISSION_REQUEST) {
			  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			  return;
		  }
			  
		  // An empty result array is handled like a denial and does nothing.
		  if (grantResults.length > 0 
				  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			  setAsWallpaper(pager.getCurrentItem());
		  }
	  }

	  @Override
	  protected void onRestoreInstanceState(Bundle savedState) {
		// toggle the caption row to the last known state
		captionsVisible = 
			(savedState != null) 
			? savedState.getBoolean("CaptionState", true)
			: captionsVisible;
		
	  	// Caption state is read before the base restore runs, and a missing key defaults to true,
	  	// matching onCreate.
	  	super.onRestoreInstanceState(savedState);
	  }

	  @Override
	  protected void onResume() {
		  super.onResume();
	  }

	  @Override
	  public void onSaveInstanceState(Bundle savedInstanceState) {
		  super.onSaveInstanceState(savedInstanceState);
		  // The "CaptionState" key written here is the one read back in onCreate and
		  // onRestoreInstanceState.
		  if (savedInstanceState != null) {
			  // write out the last known caption state for screen rotation
			  savedInstanceState.putBoolean("CaptionState", captionsVisible);
		  }
	  }

	  @Override
	  protected void onStart() {
		  super.onStart();
	  }

	  @Override
	  protected void onStop() {
		  super.onStop();
	  }

	  @Override
	  protected void setContentView() {
		  // The layout must provide R.id.pager and R.id.contentAdLayout, which onCreate looks up.
		  setContentView(R.layout.photo_main);
	  }
} // class Gallery172074
