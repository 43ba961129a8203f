/*
 * Shows a swipeable gallery of photos bundled as app assets, with captions that can be toggled, a
 * share action and a set-as-wallpaper action. PhotoPagerAdapter builds a PhotoViewerFragment for a
 * position from three parallel string arrays and keeps weak references to the fragments it has
 * handed out, so the caption toggle can reach pages that already exist. A wallpaper request goes
 * through checkStoragePermission, which either asks for write-storage permission (answered in
 * onRequestPermissionsResult with code 2) or calls setAsWallpaper at once. setAsWallpaper copies
 * the asset to public Pictures storage, finds or inserts its MediaStore row and opens an
 * attach-data chooser, or sets the wallpaper straight from the asset stream. When it uses the
 * stream it raises wallpaperPending, and WallpaperChangeReceiver, registered in onCreate and
 * unregistered in onDestroy, shows a success toast on the next wallpaper-changed broadcast and
 * lowers the flag.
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

public class Gallery172076 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    int startIndex = -1;
    private boolean fromIntent = false;
    /**
     * Computed once when the activity object is built; it gates the wallpaper menu entries, the
     * context-menu action and the whole of setAsWallpaper.
     */
    private boolean wallpaperSupported = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    private static final String STATE_CAPTION_STATE = "CaptionState";
    /**
     * Created with the activity and registered in onCreate; onDestroy unregisters it, so the two
     * calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Raised just before WallpaperManager.setStream and lowered on IOException or after the
     * receiver's toast. This keeps the success toast from appearing for wallpaper changes that
     * this activity did not start, including those made through the chooser path.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from captionsEnabled; onCreate and onRestoreInstanceState overwrite it from saved
     * state, defaulting to true when the key is absent.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Assigned in onCreate before the adapter is attached, so fragments created by getItem receive
     * the shared instance.
     */
    private SharedPhotoState sharedPhotoState = null;
    /**
     * Static, so one helper serves every instance of this activity; only isParentReachable uses
     * it.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
    /**
     * checkStoragePermission sets this to 2. The rationale-dialog path passes the field while the
     * direct path passes a literal 2, and onRequestPermissionsResult matches on 2, so all three
     * must agree.
     */
    private int permissionRequestCode;

    private Uri exportPhoto(int photoIndex, boolean isWallpaper) {
        String assetPath = getPhotoPath(photoIndex);
        File file = null;
        Uri uri = null;

        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);

            if (assetUri != null) {
                String filename = assetUri.getLastPathSegment();
                // The extension keeps its leading dot and comes from the last dot, so "a.b.png"
                // gives ".png".
                String extension = filename.substring(filename.lastIndexOf("."));
                String baseName;

                if (isWallpaper)
                {
                    // Successive exports become "wallpaper.png", "wallpaper1.png" and so on instead
                    // of overwriting.
                    baseName = "wallpaper";
                    extension = (filename != null && !"".equals(filename)) ? filename.substring(filename.lastIndexOf(".")) : ".jpg";
                } else {
                    baseName = (filename != null && !"".equals(filename)) ? filename : "image";
                    extension = (filename != null && !"".equals(filename)) ? extension : ".jpg";
                }

                File dir;

                // From API 8 the public Pictures directory is requested directly; older versions
                // build the same location by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "draw super saiyan");
                } else {
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "draw super saiyan");
                }

                // Creates any missing parent folders as well. If creation fails, the copy below
                // throws an IOException, which is caught, logged and reported with a toast.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                String saveLocation = dir.getAbsolutePath();

                if (saveLocation != null) {
                    saveLocation = uniqueFilePath(saveLocation, baseName, extension);
                }

                if (saveLocation != null) {
                    uri = Uri.parse(saveLocation);

                    if (uri != null) {
                        file = new File(uri.getPath());
                    }
                }

                if (file != null) {
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // package; for a compressed one it throws FileNotFoundException, which is
                        // handled by the same catch as other I/O errors.
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        // uri is assigned before the copy runs, so it is returned even when the copy throws.
        // setAsWallpaper therefore checks file.exists() before inserting a MediaStore row, and a
        // failed copy deletes what it wrote.
        return uri;
    }

    private static String uniqueFilePath(String basePath, String baseName, String extension) {
        String saveName = baseName + extension;
        File file = new File(basePath, saveName);
        int attempt = 0;

        while (file.exists()) {
            attempt++;
            saveName = baseName + attempt + extension;
            file = new File(basePath, saveName);
        }

        return "file://" + basePath + File.separator + saveName;
    }

    /**
     * Common entry point for both wallpaper actions. With write permission already granted it sets
     * the current page as wallpaper immediately. Otherwise it requests the permission, first
     * showing a rationale dialog when the system says one is due, and the work resumes in
     * onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK requests the permission; Cancel just closes the dialog, and no
                        // wallpaper is set.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery172076.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // The page comes from the pager at this moment, not from a stored index.
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Pushes caption visibility into the fragment for pagePosition. Positions outside 0..count-1
     * are ignored, so callers can pass fragIndex + 1 while on the last page. instantiateItem
     * reuses the adapter's fragment for that position when it has one.
     */
    private void refreshPage(int pagePosition, boolean captionsVisible, boolean animate) {
        if (pagePosition >= 0 && pagePosition < pagerAdapter.getCount()) {
            PhotoViewerFragment selectedFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, pagePosition);

            if (selectedFragment != null) {
                selectedFragment.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    /**
     * Streams the asset into the file in 8 KB chunks. Errors are logged and rethrown so that
     * exportPhoto can delete the partly written file. Both streams are closed in finally, input
     * before output.
     */
    private static void copyAssetToFile(AssetFileDescriptor fileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];

            inputStream =  new BufferedInputStream(fileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));

            int length;

            // read returns -1 at the end; only the length bytes actually read are written, so a
            // short final chunk is not padded.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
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

    private Intent createShareIntent(int photoIndex) {
        Intent result = null;

        if (shareEnabled) {
            if (shareEnabled) {

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String assetPath = getPhotoPath(photoIndex);

                if (assetPath != "") {
                    // The relative asset path is appended after the provider authority, so the
                    // provider receives the same path that getPhotoPath gives to AssetManager.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://free.dragonball.goku.manga.dbzcharacters.provider.FileAssetProvider/" + assetPath));
                    result = shareIntent;
                }
            }
        }

        if (result != null) {
            return Intent.createChooser(result, getString(R.string.share_using));
        } else {
            return null;
        }
    }

    /**
     * Maps a page index to a relative asset path,
     * "Gallery172076/gallery_850246_685324_172076/<filename>". Example: index 0 with entry "a.jpg"
     * gives "Gallery172076/gallery_850246_685324_172076/a.jpg". An out-of-range index or a blank
     * entry yields "", which callers treat as no photo.
     */
    private String getPhotoPath(int position) {
        String photoPath = "";
        String parent = "Gallery172076";
        String base = "gallery_850246_685324_172076";
        String[] filenames = getResources().getStringArray(R.array.Gallery172076_photo_files);

        if (position >= 0 && position < filenames.length && !"".equals(filenames[position])) {
                photoPath = parent + "/" + base + "/" + filenames[position];
        }

        return photoPath;
    }

    /**
     * On API 9 and later, or when the fallback chooser can be used, it exports the asset, turns it
     * into a MediaStore content Uri and offers an ACTION_ATTACH_DATA chooser. In the remaining
     * case it sets the wallpaper straight from the asset stream, without writing a file. It does
     * nothing when wallpaper is unsupported or the index has no photo.
     */
    private void setAsWallpaper(int photoIndex) {
        if (wallpaperSupported) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperFallback.canUseChooser()) {
                if (wallpaperSupported) {
                    String assetPath = getPhotoPath(photoIndex);

                    if ((assetPath != "")) {
                        // wallpaperSupported is true inside this branch, so the export always uses
                        // the "wallpaper" base name.
                        Uri imageUri = exportPhoto(photoIndex, wallpaperSupported);
                        File file = new File(imageUri.getPath());
                        String imagePath = file.getAbsolutePath();

                        ContentResolver contentResolver = getContentResolver();
                        // Looks for an existing row whose DATA column equals the exported file's
                        // absolute path. The scan broadcast sent by exportPhoto may already have
                        // created one.
                        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID} , MediaStore.Images.Media.DATA + "=? ", new String[] {imagePath} , null);
                        Uri uriToImage = null;

                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            uriToImage = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id) );
                        } else {
                            if (file.exists()) {
                                ContentValues values = new ContentValues();

                                values.put(MediaStore.Images.Media.DATA, imagePath);
                                uriToImage = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (uriToImage != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uriToImage, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The grant flags give the app the user picks access to the MediaStore
                            // Uri.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // The chooser is started in a new task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException ignored) {
                                // Reached when no activity handles the chooser. The fallback
                                // helper is tried first, then a direct set from the asset.
                                if (WallpaperFallback.isAvailable()) {
                                    WallpaperFallback.start(this);
                                } else {
                                    // No chooser available: set the wallpaper straight from the asset
                                    try {
                                        if (assetPath != "") {
                                            try (InputStream inputStream = getResources().getAssets().open(assetPath)) {
                                                // The flag is raised before setStream so that the
                                                // wallpaper-changed broadcast caused by this call is
                                                // recognised by the receiver as this activity's own.
                                                wallpaperPending = true;
                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                wallpaperManager.setStream(inputStream);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException ignored1) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException ignored1) { }
                                }
                            }
                        }
                    }
                }
            } else {
                // This path needs no exported file. It still runs after the storage-permission
                // check, because both menu actions go through checkStoragePermission.
                String assetPath = getPhotoPath(photoIndex);

                if (assetPath != "") {
                    try (InputStream inputStream = getResources().getAssets().open(assetPath)) {
                        wallpaperPending = true;
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(inputStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException ignored1) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // Page scrolled: keeps the captions of the visible pages in step while swiping
    @Override
    public final void onPageScrolled(int fragIndex, float positionOffset, int positionOffsetPixels) {
        // While swiping, both the page being left (fragIndex) and the page coming in (fragIndex +
        // 1) are on screen, so both get the current caption state without animation.
        refreshPage(fragIndex, captionsVisible, false);
        refreshPage(fragIndex + 1, captionsVisible, false);
    }

    // Page scroll state changed: nothing to do
    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    // Page selected
    @Override
    public final void onPageSelected(int fragIndex) {
        pager.activePage = null;

        // Reapplies caption state to the newly selected page in case it was built before the last
        // toggle.
        refreshPage(fragIndex, captionsVisible, false);
    }

    /**
     * Builds pages from three parallel string arrays (files, titles, captions) read at the same
     * position. It also keeps a map from position to a weak reference to the fragment handed out
     * there, which onOptionsItemSelected walks to update pages that already exist.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int pos) {
            final Resources resources = getResources();

            if (resources != null) {
                final String[] photoFilenames = resources.getStringArray(R.array.Gallery172076_photo_files);
                final String[] photoTitles = resources.getStringArray(R.array.Gallery172076_photo_titles);
                final String[] photoCaptions = resources.getStringArray(R.array.Gallery172076_photo_captions);

                if (photoFilenames != null && photoTitles != null && photoCaptions != null) {
                    // The titles and captions arrays are indexed with the same pos as the files
                    // array, while getCount uses only the files array, so each must have at least
                    // as many entries.
                    String filename = photoFilenames[pos];
                    String photoTitle = photoTitles[pos];
                    String photoCaption = photoCaptions[pos];
                    String baseFolder = "Gallery172076";
                    String photoUri = baseFolder + "/" + "gallery_850246_685324_172076" + "/" + filename;

                    // New pages take the activity's current captionsVisible, so pages created
                    // after a toggle already match it.
                    return PhotoViewerFragment.newInstance(photoUri, photoTitle, photoCaption, captionsVisible, sharedPhotoState);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public final int getCount() {
            // The array is read again from resources on every call.
            return getResources().getStringArray(R.array.Gallery172076_photo_files).length;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);

            if (obj != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment)obj;
                WeakReference<Fragment> fragRef = fragmentRefs.get(position);

                if (fragRef != null) {
                    // The previous reference for this position is cleared before being replaced,
                    // so the map holds one entry per position.
                    fragRef.clear();
                }

                fragmentRefs.put(position, new WeakReference<Fragment>(frag));
            }

            return obj;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The map entry is kept but emptied, so a later get() returns null and the caption
            // loop skips this position.
            WeakReference<Fragment> fragRef = fragmentRefs.get(position);

            if (fragRef != null) {
                fragRef.clear();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery172076_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2
     * is consumed with no action, and other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int currentItem = pager.getCurrentItem();
        boolean validIndex = currentItem != -1;

        if (validIndex) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperSupported) {
                        // Wallpaper goes through the permission check, which then calls
                        // setAsWallpaper for the current page.
                        checkStoragePermission();
                    }
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(currentItem);

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 2:
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Restores caption state, obtains the shared photo state before the adapter exists, registers
     * the wallpaper receiver and wires the pager to the adapter and to this listener. The start
     * page is read from the "index_position" extra only when fromIntent is set; -1 keeps the first
     * page.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setToolbarTitle(R.string.Gallery172076_activity_title);

        captionsVisible = savedInstance != null ? savedInstance.getBoolean(STATE_CAPTION_STATE, true) : captionsEnabled;
        sharedPhotoState = SharedPhotoState.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver,filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Converts a 16 dp page gap to pixels; at a density of 2.0 this gives 32 px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (fromIntent) {
            int startIndex = -1;
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                startIndex = bundle.getInt("index_position", -1);
            }

            if (startIndex != -1) {
                pager.setCurrentItem(startIndex, false);
            }
        }

        // onDelayedAdLoad repeats the same banner load into contentAdLayout.
        AdBannerLoader.load(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries are added only for enabled features, under the group ids that
        // onContextItemSelected switches on.
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperSupported) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Inflates the options menu and removes the captions and wallpaper items when those features
     * are off. The share item is added in code with id R.id.share, so onOptionsItemSelected routes
     * it, and it is shown as an icon in the bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperSupported) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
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

        AdBannerLoader.load(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // must match the single registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch(item.getItemId()) {
            case R.id.captions:
                // The current page gets an animated change; every other page that still exists is
                // switched without animation.
                captionsVisible = !captionsVisible;

                int currIndex = pager.getCurrentItem();
                refreshPage(currIndex, captionsVisible, true);

                int count = pagerAdapter.getCount();

                // Only pages that are already instantiated are updated
                for (int i = 0; i < count; i++) {
                    // Pages created later pick up the new value through getItem, which reads
                    // captionsVisible.
                    Fragment fragment = null;
                    WeakReference<Fragment> fragRef = pagerAdapter.fragmentRefs.get(i);

                    if (fragRef != null) {
                        fragment = fragRef.get();
                    }

                    PhotoViewerFragment frag = (PhotoViewerFragment)fragment;

                    // The current page is skipped here because refreshPage already updated it with
                    // animation.
                    if (i != currIndex && frag != null) {
                        frag.setCaptionsVisible(captionsVisible, false);
                    }
                }
                break;
            case R.id.set_as_wallpaper:
                // No wallpaperSupported check is needed here because onCreateOptionsMenu removes
                // this item when wallpaper is unsupported.
                checkStoragePermission();
                break;
            case R.id.share:
                startActivity(createShareIntent(this.pager.getCurrentItem()));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Code 2 matches both permission requests. When permission is granted, the wallpaper is set
     * for the page current when the result arrives; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    /**
     * Delegates to the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() { return navHelper.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Maps the two unpinned detail styles to their pinned versions; any other style passes through
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();

        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return detailOverridesResId;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Caption state is read here before super, with the same default of true as onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        if (savedInstance != null) {
            captionsVisible = savedInstance.getBoolean(STATE_CAPTION_STATE, true);
        }

        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The value written here is read back by onCreate and onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(STATE_CAPTION_STATE, captionsVisible);
        }
    }

    /**
     * Inner receiver that reads and clears the activity's wallpaperPending flag, so the success
     * toast appears once for each wallpaper this activity set through WallpaperManager.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {

        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

}
