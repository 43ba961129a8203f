/*
 * Shows a swipeable gallery of photos bundled as app assets, one PhotoViewerFragment per page,
 * with menus to toggle captions, share the visible photo or set it as wallpaper. The page list
 * comes from the Gallery172075_photo_files string array, whose entries are prefixed with the
 * gallery asset folder both by photoPathAt and by the adapter's getItem. Caption visibility is one
 * activity-wide flag: it is saved under CaptionState, handed to each new fragment and pushed to
 * cached fragments through the adapter's weak-reference map. Setting a wallpaper first checks the
 * storage write permission, then copies the asset into a public Pictures folder, finds or adds its
 * MediaStore row and offers a set-as chooser. A WALLPAPER_CHANGED receiver, registered in onCreate
 * and unregistered in onDestroy, confirms a direct wallpaper set with a toast.
 */
package free.dragonball.goku.manga.dbzcharacters;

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
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery172075 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Shared by every instance and built once in the static initializer; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker;
	PhotoPagerAdapter adapter;
	PhotoViewPager pager;
	int lastPosition;
	/**
	 * When true, onCreate opens the pager at the index_position extra instead of the first page.
	 */
	private boolean startAtIndex;
	/**
	 * Read once per instance from WallpaperSupport; it gates the wallpaper menu entries and the
	 * whole of applyWallpaper.
	 */
	private boolean wallpaperEnabled;
	private boolean shareEnabled;
	/**
	 * Caption state used when no saved state exists; when false, onCreateOptionsMenu also removes
	 * the captions toggle.
	 */
	private boolean captionsDefault;
	private final BroadcastReceiver wallpaperReceiver;
	/**
	 * Set just before a direct WallpaperManager.setStream call and cleared on IOException or by
	 * the receiver, so the success toast only follows wallpaper changes this activity started.
	 */
	private boolean wallpaperPending;
	private boolean captionsVisible;
	/**
	 * Obtained in onCreate and handed to every fragment the adapter creates.
	 */
	private SharedPhotoState sharedPhotoState;
	/**
	 * Set to 2 before the rationale dialog so its click listener requests with the same code that
	 * onRequestPermissionsResult matches.
	 */
	private int permissionRequestCode;

	static {
		Gallery172075.parentChecker = new AndromoActivity.ParentChecker();
	}

	public Gallery172075() {
		super();
		this.lastPosition = -1;
		this.startAtIndex = false;
		this.wallpaperEnabled = !WallpaperSupport.isDisabled();
		this.shareEnabled = true;
		this.captionsDefault = true;
		this.wallpaperReceiver = new WallpaperChangeReceiver();
		this.wallpaperPending = false;
		this.captionsVisible = this.captionsDefault;
		this.sharedPhotoState = null;
	}

	private Uri copyAssetToPictures(int position, boolean is_wallpaper) {
		String file_name;
		Uri uri;
		String photoPath;
		File outputFile;
		photoPath = this.photoPathAt(position);
		outputFile = null;
		// An empty path from photoPathAt marks an out-of-range index or a blank array entry, and
		// falls through to return null.
		if(photoPath != "") {
			uri = Uri.parse(photoPath);
			if(uri != null) {
				file_name = uri.getLastPathSegment();
				String file_ext = file_name.substring(file_name.lastIndexOf("."));
				// For a wallpaper the copy gets a fixed base name so repeated sets produce
				// wallpaper, wallpaper1, wallpaper2 and so on rather than copies named after each
				// photo.
				if(is_wallpaper) {
					if(file_name != null && !"".equals(file_name)) {
						file_ext = file_name.substring(file_name.lastIndexOf("."));
						file_name = "wallpaper";
					}
					else {
						file_ext = ".jpg";
						file_name = "wallpaper";
					}
				}
				else if(file_name == null || "".equals(file_name)) {
					file_name = "image";
					file_ext = ".jpg";
				}

				File file;
				// From FROYO on the platform's public Pictures directory is used; older versions
				// build the same location by hand from the external storage root.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "draw super saiyan");
				}
				else {
					file = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "draw super saiyan");
				}

				// Creates the folder on first use so that uniqueFileUri and the copy have a
				// directory to write into.
				if(file.exists() == false) {
					file.mkdirs();
				}

				String image_path = file.getAbsolutePath();
				if(image_path != null) {
					image_path = Gallery172075.uniqueFileUri(image_path, file_name, file_ext);
				}

				if(image_path != null) {
					uri = Uri.parse(image_path);
					if(uri != null) {
						outputFile = new File(uri.getPath());
					}
				}
				else {
					uri = null;
				}

				if(outputFile != null) {
					try {
						AssetFileDescriptor fd = this.getResources().getAssets().openFd(photoPath);
						Gallery172075.copyAssetFile(fd, outputFile);
						// Asks the media scanner to index the new file; applyWallpaper later looks
						// it up in MediaStore by path and inserts a row itself when none is found.
						this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
					}
					catch(IOException e) {
						e.printStackTrace();
						// Removes the partial copy so a later exists check does not treat it as a
						// finished file.
						outputFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
				// The target URI is returned even when the copy threw, so callers check whether
				// the file exists; a failed copy deletes what it wrote.
				return uri;
			}
		}
		return null;
	}

	/**
	 * Streams the asset into the destination file through an 8 KB buffer until read returns -1.
	 * Both streams are closed in finally, input first; any IOException is printed and rethrown so
	 * copyAssetToPictures can delete the partial file and show a toast.
	 */
	private static void copyAssetFile(AssetFileDescriptor descriptor, File destination) throws IOException {
		InputStream in;
		BufferedInputStream bufferedInput;
		BufferedOutputStream bufferedOutput;
		byte[] buffer;
		int read;
		buffer = new byte[8192];
		bufferedInput = null;
		bufferedOutput = null;
		try {
			in = descriptor.createInputStream();
			bufferedInput = new BufferedInputStream(in);
			bufferedOutput = new BufferedOutputStream(new FileOutputStream(destination));
			while (true) {
				read = bufferedInput.read(buffer);
				if (read == -1) break;
				bufferedOutput.write(buffer, 0, read);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			if(bufferedInput != null) {
				try {
					bufferedInput.close();
				}
				catch(IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
			if(bufferedOutput != null) {
				try {
					bufferedOutput.close();
				}
				catch(IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
	}

	/**
	 * Builds an ACTION_SEND intent of type image/jpeg whose stream is a content URI on the app's
	 * FileAssetProvider authority followed by the asset path, then wraps it in a chooser titled
	 * share_using. For an entry a.jpg at index 0 the stream ends in the gallery folder path plus
	 * /a.jpg. Returns null when sharing is off or the index has no photo.
	 */
	private Intent createShareIntent(int index) {
		if(this.shareEnabled) {
			Intent intent;
			if (this.shareEnabled) {
				intent = new Intent("android.intent.action.SEND");
				intent.setType("image/jpeg");
				String photoPath = this.photoPathAt(index);
				if(photoPath != "") {
					String uri = "content://free.dragonball.goku.manga.dbzcharacters.provider.FileAssetProvider/" + photoPath;
					intent.putExtra("android.intent.extra.STREAM", Uri.parse(uri));
				}
				else {
					intent = null;
				}
			}
			else {
				intent = null;
			}

			if(intent != null) {
				return Intent.createChooser(intent, this.getString(R.string.share_using));
			}
		}
		return null;
	}

	/**
	 * Reads the photo array afresh on each call and returns the asset-relative path, or an empty
	 * string for a negative index, an index at or past the array length, or a blank entry; with
	 * five entries, index 5 gives an empty string.
	 */
	private String photoPathAt(int index) {
		String[] photoFiles = this.getResources().getStringArray(R.array.Gallery172075_photo_files);
		if(index < 0 || index >= photoFiles.length) {
			return "";
		}

		if(!"".equals(photoFiles[index])) {
			return "Gallery172075/gallery_850246_685324_172075/" + photoFiles[index];
		}
		return "";
	}

	private static String uniqueFileUri(String dir_name, String file_name, String file_ext) {
		File file = new File(dir_name, file_name + file_ext);
		int append_index = 0;

		while(file.exists() == true) {
			++append_index;
			file = new File(dir_name, file_name + append_index + file_ext);
		}
		return "file://" + dir_name + File.separator + file.getName();
	}

	// Sets the photo at the given position as wallpaper, either directly or through a "set as" chooser
	private void applyWallpaper(int position) {
		Uri wallpaperUri;
		if(this.wallpaperEnabled) {
			// On old devices without the fallback, the asset stream is handed to the wallpaper manager directly.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && WallpaperFallback.canUseChooser() == false) {
				String wallpaperPath = this.photoPathAt(position);
				if(wallpaperPath != "") {
					try(InputStream stream = this.getResources().getAssets().open(wallpaperPath)) {
						// Marked pending before setStream so the WALLPAPER_CHANGED broadcast that
						// follows finds the flag set and shows the success toast.
						this.wallpaperPending = true;
						WallpaperManager.getInstance(this).setStream(stream);
						this.getActivityTitleForAnalytics();
					}
					catch(IOException e) {
						this.wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else {
				if(!this.wallpaperEnabled) {
					return;
				}

				String wallpaperPath = this.photoPathAt(position);
				if(wallpaperPath != "") {
					Uri fileUri = null;
					Cursor pictureCursor = null;

					// wallpaperEnabled is true on this path, so the copy is always named as a
					// wallpaper.
					wallpaperUri = this.copyAssetToPictures(position, this.wallpaperEnabled);

					File wallpaperFile = new File(wallpaperUri.getPath());
					String wallpaperFilePath = wallpaperFile.getAbsolutePath();
					String[] imageColumns = {"_id"};

					// Looks for an existing MediaStore image row whose _data column equals the
					// copy's absolute path; a hit with id 42 gives the content URI
					// EXTERNAL_CONTENT_URI/42.
					pictureCursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, "_data=? ", new String[] {wallpaperFilePath}, null);
					if(pictureCursor != null && pictureCursor.moveToFirst()) {
						int imageId = pictureCursor.getInt(pictureCursor.getColumnIndex("_id"));
						fileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
					}
					else if(wallpaperFile.exists()) {
						ContentValues contentValues = new ContentValues();
						contentValues.put("_data", wallpaperFilePath);
						fileUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
					}
					if(pictureCursor != null) {
						pictureCursor.close();
					}

					// With neither a found nor an inserted row nothing further happens and no
					// message is shown.
					if(fileUri != null) {
						Intent editIntent = new Intent("android.intent.action.ATTACH_DATA");
						editIntent.setDataAndType(fileUri, "image/*");
						editIntent.putExtra("mimeType", "image/*");
						// Lets the chosen app open the MediaStore URI.
						editIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						// The chooser gets NEW_TASK so the set-as app starts in its own task.
						Intent setAsIntent = Intent.createChooser(editIntent, this.getString(R.string.set_as_chooser_title));
						setAsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						this.getActivityTitleForAnalytics();
						try {
							this.startActivity(setAsIntent);
						}
						catch(ActivityNotFoundException setAsNotFound) {
							if(WallpaperFallback.isAvailable() == true) {
								WallpaperFallback.start(this);
							}
							else {
								try {
									if(wallpaperPath != "") {
										try(InputStream stream = this.getResources().getAssets().open(wallpaperPath)) {
											this.wallpaperPending = true;
											WallpaperManager.getInstance(this).setStream(stream);
											this.getActivityTitleForAnalytics();
										}
										catch(IOException e) {
											this.wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								}
								catch(NullPointerException e) {
									// ignored
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Entry point for both wallpaper menu items. Without WRITE_EXTERNAL_STORAGE it requests the
	 * permission, after an OK/Cancel rationale dialog when the system says one should be shown,
	 * and the wallpaper is then applied from onRequestPermissionsResult.
	 */
	private void requestWallpaperPermission() {
		this.permissionRequestCode = 2;
		// If the permission is already held, the wallpaper is applied at once for the visible page.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// only the positive button requests the permission
						if(which != DialogInterface.BUTTON_POSITIVE) {
							return;
						}

						ActivityCompat.requestPermissions(Gallery172075.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Gallery172075.this.permissionRequestCode);
					}
				};
				new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, requestPermissionListener).setNegativeButton(android.R.string.cancel, requestPermissionListener).create().show();
			}
			else {
				// Uses the literal code 2, matching the case handled in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 2);
			}
		}
		else {
			this.applyWallpaper(this.pager.getCurrentItem());
		}
	}

	/**
	 * Sets caption visibility on the fragment at one page.
	 */
	private void updateFragmentCaptions(int position, boolean show, boolean animate) {
		// position checked before use to avoid calls to the adapter with illegal arguments
		if(position >= 0 && position < this.adapter.getCount()) {
			// Going through the adapter's instantiateItem returns the page's fragment and
			// refreshes its entry in the weak-reference map.
			PhotoViewerFragment fragment = (PhotoViewerFragment)this.adapter.instantiateItem(this.pager, position);
			if(fragment != null) {
				fragment.setCaptionsVisible(show, animate);
			}
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		this.updateFragmentCaptions(position, this.captionsVisible, false);
		this.updateFragmentCaptions(position + 1, this.captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		this.pager.activePage = null;
		this.updateFragmentCaptions(position, this.captionsVisible, false);
	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Gallery172075_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Swaps the unpinned detail styles from the base class for their pinned counterparts, with and
	 * without a background image; any other style id is returned unchanged.
	 */
	protected int getDetailOverridesResId() {
		int resId = super.getDetailOverridesResId();
		if(resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if(resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}

		return resId;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from the activity_000_classes string array.
	 */
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return true;
	}

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the group id set in onCreateContextMenu: group 1 starts the wallpaper flow and
	 * group 3 shares the current page, while group 2 is consumed with no action. Unknown groups go
	 * to the base class.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int currentPosition = this.pager.getCurrentItem();
		if(currentPosition != -1) {
			switch(item.getGroupId()) {
				case 1: {
					if(this.wallpaperEnabled) {
						this.requestWallpaperPermission();
					}
					return true;
				}
				case 2: {
					return true;
				}
				case 3: {
					if(this.shareEnabled) {
						Intent intent = this.createShareIntent(currentPosition);
						if(intent != null) {
							this.startActivity(intent);
						}
					}
					return true;
				}
			}

			return super.onContextItemSelected(item);
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters here: captionsVisible is settled before the adapter exists so the first
	 * fragments it creates get the right flag, and the receiver is registered before any wallpaper
	 * can be set.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras;
		IntentFilter filter;
		int index;
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Gallery172075_activity_title);
		if(savedInstanceState != null) {
			// A saved bundle without the key falls back to showing captions.
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		else {
			this.captionsVisible = this.captionsDefault;
		}

		this.sharedPhotoState = SharedPhotoState.getInstance(this);
		filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
		// Paired with unregisterReceiver in onDestroy.
		this.registerReceiver(this.wallpaperReceiver, filter);
		FragmentManager mgr = this.getSupportFragmentManager();

		this.adapter = new PhotoPagerAdapter(mgr);
		this.pager = this.findViewById(R.id.pager);
		// Converts a 16 dp gap between pages to pixels; at a density of 2.0 that is 32 px.
		int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, this.getResources().getDisplayMetrics());
		this.pager.setPageMargin(pageMargin);
		this.pager.setAdapter(this.adapter);

		this.pager.setOnPageChangeListener(this);
		if(this.startAtIndex) {
			index = -1;
			extras = this.getIntent().getExtras();
			if(extras != null) {
				// An absent extra leaves the index at -1, which keeps the pager on its first page.
				index = extras.getInt("index_position", -1);
			}

			if(index != -1) {
				this.pager.setCurrentItem(index, false);
			}
		}

		// Loads the banner into contentAdLayout with the content placement; onDelayedAdLoad
		// repeats this call.
		AdBannerLoader.load(this, this.findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

	/**
	 * Adds the wallpaper entry in group 1 and share in group 3, each when its feature is on; both
	 * use item id 0, so onContextItemSelected tells them apart by group.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if(this.wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if(this.shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	/**
	 * Inflates the photo viewer menu, removes the captions and wallpaper items when those features
	 * are off, then adds a share action pinned to the toolbar with its icon.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if(menu != null) {
			if(this.captionsDefault == false) {
				menu.removeItem(R.id.captions);
			}

			if(this.wallpaperEnabled == false) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}


		if(this.shareEnabled) {
			MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerLoader.load(this, this.findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.wallpaperReceiver);
	}

	/**
	 * The captions item flips the shared flag, animates the change on the current page and applies
	 * it silently to every other cached fragment; wallpaper and share act on the current page, and
	 * other ids go to the base class.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId != R.id.captions) {
			switch(itemId) {
				case R.id.set_as_wallpaper: {
					this.requestWallpaperPermission();
					return true;
				}
				case R.id.share: {
					this.startActivity(this.createShareIntent(this.pager.getCurrentItem()));
					return true;
				}
				default: {

					return super.onOptionsItemSelected(item);
				}
			}
		}
		else {
			this.captionsVisible = !this.captionsVisible;
			int currentPosition = this.pager.getCurrentItem();
			this.updateFragmentCaptions(currentPosition, this.captionsVisible, true);

			// Reset caption visibility on any other fragments other than the current fragment.
			for(int i = 0; i < this.adapter.getCount(); ++i) {
				Fragment cached = null;
				// The map is keyed by position; a reference cleared by destroyItem or by garbage
				// collection yields null and the page is skipped.
				WeakReference<Fragment> fragmentRef = this.adapter.fragments.get(i);
				if(fragmentRef != null) {
					cached = fragmentRef.get();
				}
				PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
				if(i != currentPosition && fragment != null) {
					fragment.setCaptionsVisible(this.captionsVisible, false);
				}
			}

			return true;
		}
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Only code 2 is handled here; with a single permission requested, the first result decides,
	 * and the wallpaper is applied to whatever page is current when the answer arrives. A denial
	 * does nothing.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 2: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.applyWallpaper(this.pager.getCurrentItem());
				}
				return;
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			// Restores the flag a second time from the same key, defaulting to visible when it is
			// missing.
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stores the caption flag under the key read back by onCreate and onRestoreInstanceState.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(outState != null) {
			outState.putBoolean("CaptionState", this.captionsVisible);
		}
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * The photo_main layout must supply the pager and contentAdLayout ids that onCreate looks up.
	 */
	protected void setContentView() {
		this.setContentView(R.layout.photo_main);
	}

	/**
	 * Turns the system's WALLPAPER_CHANGED broadcast into a success toast, but only while a set by
	 * this activity is pending; the flag is then cleared so later changes from elsewhere stay
	 * silent.
	 */
	final private class WallpaperChangeReceiver extends BroadcastReceiver {
		private WallpaperChangeReceiver() {
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			if(Gallery172075.this.wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				Gallery172075.this.wallpaperPending = false;
			}
		}
	}

	/**
	 * Supplies one PhotoViewerFragment per photo and keeps weak references to the fragments it
	 * hands out, keyed by position, so the caption toggle can reach pages already built.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragments;

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
			this.fragments = new HashMap<>();
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> fragment = this.fragments.get(position);
			if (fragment != null) {
				fragment.clear();
			}
		}

		@Override
		public final int getCount() {
			String[] photoFiles = Gallery172075.this.getResources().getStringArray(R.array.Gallery172075_photo_files);
			return photoFiles.length;
		}

		@Override
		public final Fragment getItem(int position) {
			Resources res = Gallery172075.this.getResources();
			if(res != null) {
				String[] photoFiles = res.getStringArray(R.array.Gallery172075_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery172075_photo_titles);
				String[] photoCaptions =  res.getStringArray(R.array.Gallery172075_photo_captions);

				if(photoFiles != null && photoTitles != null && photoCaptions != null) {
					String photoPath = "Gallery172075/gallery_850246_685324_172075/" + photoFiles[position];
					String photoTitle = photoTitles[position];
					String photoCaption = photoCaptions[position];

					return PhotoViewerFragment.newInstance(photoPath, photoTitle, photoCaption, Gallery172075.this.captionsVisible, Gallery172075.this.sharedPhotoState);
				}
			}
			return null;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			Object object = super.instantiateItem(container, position);
			if(object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment)object;
				WeakReference<Fragment> fragmentRef = this.fragments.get(position);
				if(fragmentRef != null) {
					fragmentRef.clear();
				}
				this.fragments.put(position, new WeakReference<Fragment>(fragment));
			}
			return object;
		}

	}
}
