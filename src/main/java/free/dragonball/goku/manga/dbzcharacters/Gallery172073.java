/*
 * Shows a fixed set of bundled asset photos in a swipeable pager, one viewer fragment per page,
 * and lets the user share the current photo or set it as wallpaper. Photo file names, titles and
 * captions come from parallel string-array resources, and each page's asset path is built by
 * putting a fixed folder prefix before the file name. A single captions-visible flag lives on the
 * activity and is saved and restored across recreation. It is pushed into page fragments through
 * the adapter's weak references as pages scroll or the captions item is toggled. Setting wallpaper
 * first passes a storage-permission check, then either streams the asset straight to
 * WallpaperManager or copies it to public storage and offers an "attach data" chooser. A receiver
 * registered in onCreate and unregistered in onDestroy reports success when a wallpaper change
 * arrives while a direct set is pending.
 */
package free.dragonball.goku.manga.dbzcharacters;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class Gallery172073 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so all instances share one checker; only isParentReachable uses it.
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	Gallery172073.PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;
	int pendingPosition = -1;
	/**
	 * While false, onCreate ignores any "index_position" extra and the pager opens at its first
	 * page.
	 */
	private boolean useIndexExtra = false;
	/**
	 * Read once when the activity is constructed; it gates the context menu entry, the options
	 * menu item and applyWallpaper.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabledByDefault = true;
	/**
	 * Inner receiver that reads and clears wallpaperSetPending.
	 */
	private final BroadcastReceiver wallpaperReceiver = new Gallery172073.WallpaperChangeReceiver();
	/**
	 * Set to true just before a direct WallpaperManager write. The receiver turns it into a
	 * success toast and clears it, and an IOException also clears it.
	 */
	private boolean wallpaperSetPending = false;
	/**
	 * Caption state for every page, saved under "CaptionState" and handed to each new fragment in
	 * getItem.
	 */
	private boolean captionsVisible;
	/**
	 * Always 2, matching the literal request code that onRequestPermissionsResult checks.
	 */
	private int permissionRequestCode;
	private SharedPhotoState photoHelper;

	public Gallery172073() {
		// Only the default; onCreate replaces it from saved state when there is one.
		this.captionsVisible = this.captionsEnabledByDefault;
		this.photoHelper = null;
	}

	private Uri exportPhotoToStorage(int position, boolean isWallpaper) {
		Uri imageUri = null;
		String sourcePath = this.getPhotoPath(position);
		if (sourcePath != "") {
			Uri sourceUri = Uri.parse(sourcePath);
			if (sourceUri != null) {
				File imageFile = null;
				String fileName = sourceUri.getLastPathSegment();
				String fileExtension = fileName.substring(fileName.lastIndexOf("."));
				if (isWallpaper) {
					if (fileName != null && !"".equals(fileName)) {
						fileExtension = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					} else {
						fileName = "wallpaper";
						fileExtension = ".jpg";
					}
				} else if (fileName == null || "".equals(fileName)) {
					fileName = "image";
					fileExtension = ".jpg";
				}

				File imageFolder;
				// The public-directory call exists from FROYO (API 8); older devices get the same
				// path built by hand from the storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					imageFolder = new File(Environment.getExternalStoragePublicDirectory("Pictures"), File.separator + "draw super saiyan");
				} else {
					imageFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "draw super saiyan");
				}

				if (!imageFolder.exists()) {
					// Creates any missing parent folders as well.
					imageFolder.mkdirs();
				}

				String imagePath = imageFolder.getAbsolutePath();
				if (imagePath != null) {
					imagePath = uniqueFilePath(imagePath, fileName, fileExtension);
				}

				if (imagePath != null) {
					imageUri = Uri.parse(imagePath);
					if (imageUri != null) {
						imageFile = new File(imageUri.getPath());
					}
				}

				if (imageFile != null) {
					try {
						AssetManager assetMgr = this.getResources().getAssets();
						// openFd throws an IOException for assets stored compressed in the
						// package, and that ends in the catch below.
						AssetFileDescriptor assetFd = assetMgr.openFd(sourcePath);
						copyAssetToFile(assetFd, imageFile);
						// The media scanner indexes the file asynchronously, so applyWallpaper
						// also handles a file that has no MediaStore row yet.
						Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", imageUri);
						this.sendBroadcast(scanIntent);
					} catch (IOException e) {
						e.printStackTrace();
						imageFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		return imageUri;
	}

	// Appends a counter to the name until no file with that name exists.
	private static String uniqueFilePath(String base, String baseName, String baseExt) {
		String fileName = baseName + baseExt;
		File candidate = new File(base, fileName);

		for (int i = 0; candidate.exists(); candidate = new File(base, fileName)) {
			++i;
			fileName = baseName + i + baseExt;
		}

		return "file://" + base + File.separator + fileName;
	}

	/**
	 * Calls applyWallpaper on the current page at once when write-storage permission is already
	 * held. Otherwise it requests the permission, first showing a rationale dialog when the system
	 * says one is due. A grant arrives later in onRequestPermissionsResult.
	 */
	private void ensureStoragePermission() {
		this.permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only the positive button starts the permission request. Any other button
						// closes the dialog without asking.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery172073.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery172073.this.permissionRequestCode);
							default:
						}
					}
				};
				// Both buttons share one listener, which tells them apart by its which argument.
				android.support.v7.app.AlertDialog dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create();
				dialog.show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
			}
		} else {
			this.applyWallpaper(this.viewPager.getCurrentItem());
		}

	}

	/**
	 * The range check lets callers pass position + 1 beyond the last page safely. instantiateItem
	 * returns the page's existing fragment if there is one, otherwise it builds one through
	 * getItem, and either way the adapter records it in fragmentRefs.
	 */
	private void setFragmentCaptionState(int position, boolean isVisible, boolean animate) {
		if (position >= 0 && position < this.pagerAdapter.getCount()) {
			PhotoViewerFragment viewerFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.viewPager, position);
			if (viewerFragment != null) {
				viewerFragment.setCaptionsVisible(isVisible, animate);
			}
		}

	}

	/**
	 * Streams the asset into destFile in 8192-byte chunks. A read or write error is logged and
	 * rethrown, and the finally block closes the streams before it leaves.
	 */
	private static void copyAssetToFile(AssetFileDescriptor sourceFile, File destFile) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			// Create a buffer
			byte[] buffer = new byte[8192];

			inputStream = new BufferedInputStream(sourceFile.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(destFile));

			int bytesRead;
			// read returns -1 at end of stream; any other count, including a short last chunk, is
			// written exactly.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				// Write the buffer to the output stream
				outputStream.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Returns a chooser wrapping an ACTION_SEND for the page's photo, or null when sharing is off
	 * or the position has no photo. The stream extra is a content URI made of the provider
	 * authority followed by the asset path.
	 */
	private Intent createShareIntent(int position) {
		Intent shareIntent = null;
		if (this.shareEnabled) {
			shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("image/jpeg");
			String sourcePath = this.getPhotoPath(position);
			if (sourcePath != "") {
				Uri contentUri = Uri.parse("content://free.dragonball.goku.manga.dbzcharacters.provider.FileAssetProvider/" + sourcePath);
				shareIntent.putExtra("android.intent.extra.STREAM", contentUri);
			} else {
				shareIntent = null;
			}
		}

		if (shareIntent != null) {
			shareIntent = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
		}

		return shareIntent;
	}

	/**
	 * Maps a page index to its asset path by putting the gallery folder in front of that entry of
	 * the photo-files array. It returns "" for an index out of range or an empty entry, and
	 * callers read "" as no photo. getItem uses the same prefix, so the two must change together.
	 */
	private String getPhotoPath(int position) {
		String photoPath = "";
		Resources resources = this.getResources();
		String[] photoFiles = resources.getStringArray(R.array.Gallery172073_photo_files);
		if (position >= 0 && position < photoFiles.length) {
			String sourceFile = photoFiles[position];
			if (!"".equals(sourceFile)) {
				photoPath = "Gallery172073/gallery_850246_685324_172073/" + sourceFile;
			}
		}

		return photoPath;
	}

	/**
	 * Takes one of two routes. Before GINGERBREAD, with no fallback chooser, it streams the asset
	 * straight into WallpaperManager. Otherwise it exports the file, finds or creates its
	 * MediaStore row and launches an ATTACH_DATA chooser. If no app handles that, it tries
	 * WallpaperFallback and then the direct stream.
	 */
	private void applyWallpaper(int position) {
		if (this.wallpaperEnabled) {
			String sourcePath;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.canUseChooser()) {
				sourcePath = this.getPhotoPath(position);
				if (sourcePath != "") {
					try (InputStream inputStream = this.getResources().getAssets().open(sourcePath)) {
						// Set before setStream so that the WALLPAPER_CHANGED broadcast, which can
						// follow the write, finds the flag true.
						this.wallpaperSetPending = true;
						WallpaperManager wpManager = WallpaperManager.getInstance(this);
						wpManager.setStream(inputStream);
						this.getActivityTitleForAnalytics();
					} catch (IOException e) {
						this.wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}

			} else {
				if (this.wallpaperEnabled) {
					sourcePath = this.getPhotoPath(position);
					if (sourcePath != "") {
						Uri fileUri = this.exportPhotoToStorage(position, this.wallpaperEnabled);
						File fileForWallpaper = new File(fileUri.getPath());
						String fileName = fileForWallpaper.getAbsolutePath();
						ContentResolver contentResolver = this.getContentResolver();
						// The "_data" column holds the absolute file path, so a match means the
						// scanner has already indexed the export.
						Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{fileName}, null);
						Uri contentUri = null;
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex("_id"));
							contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (fileForWallpaper.exists()) {
							ContentValues values = new ContentValues();
							values.put("_data", fileName);
							contentUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}

						if (contentUri != null) {
							Intent intent = new Intent("android.intent.action.ATTACH_DATA");
							intent.setDataAndType(contentUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// Grants both read and write URI permission to the chosen app.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							String chooserTitle = this.getString(R.string.set_as_chooser_title);
							Intent chooser = Intent.createChooser(intent, chooserTitle);
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							this.getActivityTitleForAnalytics();

							try {
								this.startActivity(chooser);
								return;
							} catch (ActivityNotFoundException notFound) {
								// Reached only when no installed app accepts ATTACH_DATA for the
								// image.
								if (WallpaperFallback.isAvailable()) {
									WallpaperFallback.start(this);
								} else {
									if (sourcePath == "") {
										return;
									}
									try (InputStream inputStream = this.getResources().getAssets().open(sourcePath)) {
										this.wallpaperSetPending = true;
										WallpaperManager wpManager = WallpaperManager.getInstance(this);
										wpManager.setStream(inputStream);
										this.getActivityTitleForAnalytics();
									} catch (IOException ioException) {
										this.wallpaperSetPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									} catch (NullPointerException nullPointer) {

									}
								}
							}
						}
					}
				}

			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Gallery172073_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Swaps the two unpinned detail styles for their pinned versions; any other style id from the
	 * superclass passes through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int resId = super.getDetailOverridesResId();
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}

		return resId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return Gallery172073.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share, while
		// group 2 is taken with no action. Each of these returns true, and any other group goes to
		// the superclass.
		int currentPosition = this.viewPager.getCurrentItem();
		if (currentPosition != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (this.wallpaperEnabled) {
						this.ensureStoragePermission();
					}

					return true;
				case 2:
					return true;
				case 3:
					if (this.shareEnabled) {
						Intent intent = this.createShareIntent(currentPosition);
						if (intent != null) {
							this.startActivity(intent);
						}
					}

					return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Gallery172073_activity_title);
		// A saved state without the key falls back to true, not to captionsEnabledByDefault.
		this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsEnabledByDefault;
		this.photoHelper = SharedPhotoState.getInstance(this);
		IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
		// Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
		// the activity.
		this.registerReceiver(this.wallpaperReceiver, filter);
		this.pagerAdapter = new Gallery172073.PhotoPagerAdapter(this.getSupportFragmentManager());
		this.viewPager = this.findViewById(R.id.pager);
		// The margin is 16 dp, for example 32 px at density 2.0.
		int marginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics());
		this.viewPager.setPageMargin(marginPixels);
		// The adapter is attached before the listener and before any setCurrentItem, so page
		// callbacks always find pagerAdapter set.
		this.viewPager.setAdapter(this.pagerAdapter);
		this.viewPager.setOnPageChangeListener(this);
		if (this.useIndexExtra) {
			Intent intent = this.getIntent();
			Bundle extras = intent.getExtras();
			int indexPosition = -1;
			if (extras != null) {
				indexPosition = extras.getInt("index_position", -1);
			}

			if (indexPosition != -1) {
				this.viewPager.setCurrentItem(indexPosition, false);
			}
		}

		LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
		// The banner is loaded here and again in onDelayedAdLoad.
		AdBannerLoader.load(this, adLayout, AdPlacement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (this.wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (this.shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		// Inflated items are removed when their feature is off. The share item is added in code
		// under R.id.share, so onOptionsItemSelected handles it like an inflated item.
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!this.captionsEnabledByDefault) {
				menu.removeItem(R.id.captions);
			}

			if (!this.wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (this.shareEnabled) {
			MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (menuItem != null) {
				// The share item always shows in the toolbar, not in overflow.
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
		AdBannerLoader.load(this, adLayout, AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions:
				// Only the current page animates. Other live pages switch without animation, and
				// pages with no fragment yet pick up the flag when getItem builds them.
				this.captionsVisible = !this.captionsVisible;
				int currentItem = this.viewPager.getCurrentItem();
				this.setFragmentCaptionState(currentItem, this.captionsVisible, true);

				for (int i = 0; i < this.pagerAdapter.getCount(); ++i) {
					Fragment fragment = null;
					// Keys are positions. A missing entry, or a reference cleared by destroyItem
					// or by garbage collection, gives null and that page is skipped.
					WeakReference<Fragment> fragmentRef = this.pagerAdapter.fragmentRefs.get(i);
					if (fragmentRef != null) {
						fragment = fragmentRef.get();
					}
					PhotoViewerFragment viewerFragment = (PhotoViewerFragment) fragment;
					if (i != currentItem && viewerFragment != null) {
						viewerFragment.setCaptionsVisible(this.captionsVisible, false);
					}
				}

				return true;
			case R.id.share:
				this.startActivity(this.createShareIntent(this.viewPager.getCurrentItem()));
				return true;
			case R.id.set_as_wallpaper:
				// Menu and context-menu wallpaper requests go through the same permission check.
				this.ensureStoragePermission();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2:
				// A denial does nothing further.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Applies to whichever page is current when the result arrives, not
					// necessarily the page shown when the request began.
					this.applyWallpaper(this.viewPager.getCurrentItem());
					return;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restored before the superclass call so the flag is set before the views and
			// fragments are restored.
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Key must match the one read in onCreate and onRestoreInstanceState.
			outState.putBoolean("CaptionState", this.captionsVisible);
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
		this.setContentView(R.layout.photo_main);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a swipe both the page being left and the next one are visible, so both get the
		// current caption state without animation. position + 1 past the last page is ignored by
		// the range check.
		this.setFragmentCaptionState(position, this.captionsVisible, false);
		this.setFragmentCaptionState(position + 1, this.captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		this.viewPager.activePage = null;
		this.setFragmentCaptionState(position, this.captionsVisible, false);
	}

	/**
	 * Builds one PhotoViewerFragment per page from the three parallel arrays. It keeps weak
	 * references by position so the activity can reach live fragments without holding them in
	 * memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Entries are never removed, only cleared, so a lookup can return a reference whose get()
		 * is null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}

		}

		@Override
		public final int getCount() {
			// The page count is the length of the photo-files array. The titles and captions
			// arrays must be at least as long, since getItem indexes them with the same position.
			return Gallery172073.this.getResources().getStringArray(R.array.Gallery172073_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position) {
			Resources resources = Gallery172073.this.getResources();
			Fragment result = null;
			if (resources != null) {
				String[] photoFiles = resources.getStringArray(R.array.Gallery172073_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery172073_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery172073_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					String fullPhotoPath = "Gallery172073/gallery_850246_685324_172073/" + photoFiles[position];
					result = PhotoViewerFragment.newInstance(fullPhotoPath, photoTitles[position], photoCaptions[position], Gallery172073.this.captionsVisible, Gallery172073.this.photoHelper);
				}
			}

			return result;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the page's existing fragment or creates one; the new weak
			// reference replaces any older one for this position.
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;
				WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
				if (fragmentRef != null) {
					fragmentRef.clear();
				}

				this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			return object;
		}
	}

	/**
	 * Shows a toast only for a wallpaper change that follows a direct set by this activity.
	 * Changes made through the chooser or by other apps leave the flag false and are ignored.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		private WallpaperChangeReceiver() {
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			if (Gallery172073.this.wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				Gallery172073.this.wallpaperSetPending = false;
			}

		}
	}
}
