/*
 * Shows a swipeable pager of photos bundled as app assets, with titles and captions taken from
 * parallel string-array resources, and offers menu actions to toggle captions, share the current
 * photo and set it as the wallpaper. onCreate restores the caption flag, registers a
 * wallpaper-changed receiver and attaches a PhotoPagerAdapter that builds one PhotoViewerFragment
 * per asset and tracks the live ones through weak references, so a caption toggle can reach every
 * page that exists. Setting a wallpaper always passes through ensureStoragePermission, sometimes
 * by way of onRequestPermissionsResult, before setAsWallpaper either streams the asset to
 * WallpaperManager or exports it to public storage and offers an ATTACH_DATA chooser. The
 * wallpaperPending flag is shared between setAsWallpaper and the receiver so that a success toast
 * follows only a direct wallpaper change. The receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package free.dragonball.goku.manga.dbzcharacters;

import android.Manifest;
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
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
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

/**
 * Full-screen photo detail screen that is its own page-change listener, so caption visibility
 * stays in step while the user swipes.
 */
public class Gallery172130
extends AndromoActivity
implements ViewPager.OnPageChangeListener {

    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    int startIndex = -1;
    /**
     * Read only in onCreate, where it decides whether the pager jumps to the "index_position"
     * extra of the launching intent.
     */
    private boolean startAtSavedIndex = false;

    // Whether the "Set As Wallpaper" menu items are offered.
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();

    // Whether the "Share" menu items are offered.
    private boolean shareEnabled = true;

    // Whether the captions menu item is offered.
    private boolean captionsEnabled = true;


    /**
     * Parent class names come from the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().
                getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected void setContentView() {
        // The photo_main layout must contain R.id.pager, a PhotoViewPager, and
        // R.id.contentAdLayout; onCreate and onDelayedAdLoad look up both.
        setContentView(R.layout.photo_main);
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery172130_activity_title);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isParentReachable() {
        return Gallery172130.parentChecker.isReachable(this, "material");
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected boolean isDetailActivity() {
        return true;
    }


    @Override
    protected int getDetailOverridesResId() {
        // Maps each unpinned detail style to its pinned counterpart and keeps the image or
        // no-image variant; for example UnpinnedNoImage becomes PinnedNoImage, and any other style
        // id is returned unchanged.
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        } else {
            return resId;
        }
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }


    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * Initialised from captionsEnabled, which is declared earlier in the class and so already
     * holds true when this initialiser runs; onCreate and onRestoreInstanceState may overwrite it.
     */
    private boolean captionState = this.captionsEnabled;
    /**
     * Stays null until onCreate fills it, and onCreate does so before it creates the adapter, so
     * every fragment built by getItem receives the shared instance.
     */
    private SharedPhotoState photoHelper = null;


    /**
     * State-saving pager adapter with one page per entry of the photo file array. Alongside the
     * fragments held by the FragmentManager it keeps a position-to-weak-reference map, so
     * captions() can update pages that exist without keeping destroyed pages alive.
     */
    public final class PhotoPagerAdapter
    extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position. A cleared reference or a missing key means no live fragment is
         * known for that position.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache =
                new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // one page for each entry in the photo file array
            return Gallery172130.this.getResources().
                    getStringArray(R.array.Gallery172130_photo_files).length;
        }


        @Override
        public final Fragment getItem(int position) {
            // return the newly constructed photo viewer fragment
            Resources res = Gallery172130.this.getResources();
            // When resources are unavailable, or any of the three arrays is null, no fragment is
            // created and null is returned.
            if (res != null) {
                String[] photoFileNamesArray = res.getStringArray(R.array.Gallery172130_photo_files);
                String[] photoTitlesArray = res.getStringArray(R.array.Gallery172130_photo_titles);
                String[] photoCaptionsArray = res.getStringArray(R.array.Gallery172130_photo_captions);
                if (photoFileNamesArray != null && photoTitlesArray != null && photoCaptionsArray != null) {
                    // The asset path uses the same folder prefix as getPhotoPath. The current
                    // captionState is passed in so a page created after a toggle already shows or
                    // hides its caption to match.
                    return PhotoViewerFragment.newInstance("Gallery172130/gallery_850246_685324_172130" + "/" +
                                    photoFileNamesArray[position], photoTitlesArray[position],
                            photoCaptionsArray[position],
                            Gallery172130.this.captionState,
                            Gallery172130.this.photoHelper);

                }
            }
            return null;
        }


        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment the FragmentManager still holds for this
            // position, or calls getItem to build one. The cast therefore relies on getItem
            // producing PhotoViewerFragment instances.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment viewerFragment =
                        (PhotoViewerFragment)object;
                WeakReference<Fragment> ref = this.fragmentCache.get(position);
                if (ref != null) {
                    // Any earlier reference for this position is cleared before it is replaced, so
                    // at most one entry per position points at a fragment.
                    ref.clear();
                }
                ref = new WeakReference<Fragment>(viewerFragment);
                // applyCaptionState also goes through instantiateItem, so each caption update
                // refreshes this entry as well.
                this.fragmentCache.put(position, ref);
            }
            return object;
        }


        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The map key is kept but its referent is cleared, so captions() reads null for this
            // position and skips it.
            WeakReference<Fragment> ref = this.fragmentCache.get(position);
            if (ref != null) {
                ref.clear();
            }
        }
    }


    /**
     * Reacts to every wallpaper-changed broadcast but shows the success toast only while
     * wallpaperPending is set. It then resets the flag, so one direct set produces one toast and
     * changes made elsewhere are ignored.
     */
    private final class WallpaperChangeReceiver
            extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery172130.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                Gallery172130.this.wallpaperPending = false;
            }
        }
    }


    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set to true just before WallpaperManager.setStream on both direct paths in setAsWallpaper,
     * and reset either by the receiver or when opening the asset fails.
     */
    private boolean wallpaperPending = false;
    /**
     * Set to 2 by ensureStoragePermission and passed with the rationale-dialog request;
     * onRequestPermissionsResult handles code 2 as the wallpaper request.
     */
    private int permissionRequestCode;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery172130_activity_title);
        // restore the caption state from the saved instance bundle
        this.captionState = savedInstanceState != null ?
                savedInstanceState.getBoolean("CaptionState", true) :
                this.captionsEnabled;
        // Must run before the adapter is created, because getItem passes photoHelper to every
        // fragment it builds.
        this.photoHelper = SharedPhotoState.getInstance(this);
        // set up the wallpaper receiver
        IntentFilter intentFilter =
                new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registration here pairs with unregisterReceiver in onDestroy. Unregistering a receiver
        // that was never registered throws IllegalArgumentException, so the two calls must stay
        // matched.
        this.registerReceiver(this.wallpaperReceiver, intentFilter);
        // set up the pager
        this.pagerAdapter =
                new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.viewPager =
                this.findViewById(R.id.pager);
        // Converts 16 dp to pixels with the display density; at a density of 2.0 the gap between
        // pages is 32 px.
        this.viewPager.setPageMargin(
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics()));
        this.viewPager.setAdapter(this.pagerAdapter);
        // The activity receives the pager's scroll callbacks, which reapply captionState to pages
        // as they come into view.
        this.viewPager.setOnPageChangeListener(this);
        // jump to the item index passed in the intent
        if (this.startAtSavedIndex) {
            Bundle extras =
                    this.getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                // A missing extra gives -1, which means no jump. A valid index is applied without
                // animation so the pager opens directly on that photo.
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                this.viewPager.setCurrentItem(index, false);
            }
        }
        // Loads the content banner into contentAdLayout; onDelayedAdLoad repeats the same call for
        // a later load.
        AdBannerLoader.load(this,
                this.findViewById(R.id.contentAdLayout),
                AdPlacement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.load(this,
                this.findViewById(R.id.contentAdLayout),
                AdPlacement.CONTENT);
    }

    // called on activity start, before onResume or onRestoreInstanceState
    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Repeats the restore done in onCreate, with the same key and the same true default.
            this.captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume(){
        super.onResume();
    }


    @Override
    protected void onPause(){
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        this.unregisterReceiver(this.wallpaperReceiver);
    }


    @Override
    public void onSaveInstanceState(Bundle saveState){
        super.onSaveInstanceState(saveState);
        // The "CaptionState" key must match the reads in onCreate and onRestoreInstanceState.
        if (saveState != null) {
            // save the caption state to the bundle
            saveState.putBoolean("CaptionState", this.captionState);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // load the menu from its resource file
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // remove menu items that are disabled
        if (menu != null) {
            // The captions and wallpaper items come from the menu resource and are removed when
            // disabled, while the share item is added in code; all three ids are the ones
            // onOptionsItemSelected dispatches on.
            if (!(this.captionsEnabled)) {
                menu.removeItem(R.id.captions);
            }
            if (!(this.wallpaperEnabled)) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            // Added with id R.id.share so onOptionsItemSelected routes it to share(), and shown as
            // an always-visible action with the share icon.
            MenuItem shareItem = menu.add(
                    Menu.NONE,
                    R.id.share,
                    Menu.NONE,
                    R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // continue processing the menu item to appear
        return(super.onCreateOptionsMenu(menu));
    }


    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // call the superclass hook
        super.onCreateContextMenu(contextMenu, v, menuInfo);
        // add the menu items
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            // Context items are told apart by group id, not item id: group 1 is wallpaper and
            // group 3 is share. onContextItemSelected switches on getGroupId, so these numbers
            // must match its cases.
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // get the index of the current item; if we can't, then return
        // immediately
        int currentItem = this.viewPager.getCurrentItem();
        // Falls back to the superclass when the pager reports no current page.
        if (currentItem == -1) {
            return(super.onContextItemSelected(menuItem));
        }
        switch (menuItem.getGroupId()) {
            // set as wallpaper:
            case 1:
                if (this.wallpaperEnabled) {
                    // The permission check calls setAsWallpaper for the current page once writing
                    // to storage is allowed.
                    this.ensureStoragePermission();
                }
                break;
            case 2:
                break;
            // share:
            case 3:
                if (this.shareEnabled) {
                    // create and start the share intent
                    Intent intent = this.createShareIntent(currentItem);
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            default:
                return(super.onContextItemSelected(menuItem));
        }
        return(true);
    }


    private Uri exportPhotoToStorage(final int index, boolean saveAsWallpaper) {
        String photoAssetPath = this.getPhotoPath(index);
        File file = null;
        if (photoAssetPath != "") {
            Uri uri = Uri.parse(photoAssetPath);
            if (uri != null) {
                String filename = uri.getLastPathSegment();
                // The extension is everything from the last dot, so a file named "a.png" gives
                // ".png".
                String extension = filename.substring(filename.lastIndexOf("."));
                // For a wallpaper export the base name becomes "wallpaper" and the extension is
                // kept, so "a.png" is written as "wallpaper.png", or as a numbered variant when
                // that name exists.
                if (saveAsWallpaper) {
                    if (!(filename == null || "".equals(filename))) {
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    } else {
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (filename == null || "".equals(filename)) {
                    filename = "image";
                    extension = ".jpg";
                }
                // determine the external storage path across all versions
                // of android
                File exportDirFile;
                // From FROYO on, the platform's public Pictures directory is used; older releases
                // build the same location from the external storage root.
                if (android.os.Build.VERSION.SDK_INT >=
                        android.os.Build.VERSION_CODES.FROYO) {
                    exportDirFile = new File(
                            Environment.
                                    getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_PICTURES),
                            File.separator + "draw super saiyan");
                } else {
                    String exportDir = Environment.
                            getExternalStorageDirectory() +
                            File.separator + "Pictures" +
                            File.separator + "draw super saiyan";
                    exportDirFile = new File(exportDir);
                }
                if (!exportDirFile.exists()) {
                    // Creates the folder and any missing parents before a unique name is chosen
                    // inside it.
                    exportDirFile.mkdirs();
                }
                // obtain a unique file path
                String exportDirPath = exportDirFile.getAbsolutePath();
                if (exportDirPath != null) {
                    exportDirPath = uniqueFilePath(
                            exportDirPath,
                            filename, extension);
                }
                Uri exportedUri = null;
                if (exportDirPath != null) {
                    exportedUri = Uri.parse(exportDirPath);
                }
                if (exportedUri != null) {
                    file = new File(exportedUri.getPath());
                }
                if (file != null) {
                    AssetFileDescriptor fd = null;
                    try {
                        fd = this.
                                getResources().
                                getAssets().
                                openFd(photoAssetPath);
                        // The media scanner broadcast lets MediaStore index the new file, which
                        // setAsWallpaper's query depends on.
                        copyAssetToFile(fd, file);
                        Intent mediaScannerIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                exportedUri
                        );
                        this.sendBroadcast(mediaScannerIntent);
                    } catch (IOException ex) {
                        // The partially written file is removed and the user is told the wallpaper
                        // could not be set.
                        ex.printStackTrace();
                        file.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return exportedUri;
            }
        }
        return null;
    }


    private static String uniqueFilePath(String directory, String basename, String extension) {
        String filename = basename + extension;
        File fileWithFilename = new File(directory, filename);
        int index = 0;
        while (fileWithFilename.exists()) {
            index += 1;
            filename = basename + index + extension;
            fileWithFilename = new File(directory, filename);
        }
        return("file://" + directory + File.separator + filename);
    }


    /**
     * Builds an ACTION_SEND intent of type image/jpeg whose stream extra is a content URI for the
     * asset, then wraps it in a chooser titled share_using. Returns null when sharing is disabled
     * or the index has no photo path.
     */
    private Intent createShareIntent(final int index) {
        // do not do anything if sharing is disabled
        if (!(this.shareEnabled)) {
            return(null);
        }
        Intent result = null;
        if (this.shareEnabled) {
            // fill out other components of the share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String photoAssetPath = this.getPhotoPath(index);
            if (photoAssetPath != "") {
                // The asset path is appended to the app's provider authority, so the receiving app
                // reads the photo through a content URI rather than a file path.
                Uri uri = Uri.parse("content://free.dragonball.goku.manga.dbzcharacters.provider.FileAssetProvider/" +
                        photoAssetPath);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // set the result initially to the share intent
                result = shareIntent;
            }
        }
        if (result != null) {
            // create a chooser intent, which the share intent
            // is nested in; the chooser pops up a dialog box when there
            // is more than one app available
            Intent chooserIntent = Intent.createChooser(
                    result,
                    this.getString(R.string.share_using));
            // reassign the result to this new chooser intent
            result = chooserIntent;
        }
        return(result);
    }


    /**
     * Streams the asset into the file through an 8 KB buffer until read returns -1. Failures are
     * printed and rethrown to the caller. The finally block closes the input and then the output,
     * and closing the buffered output flushes its last bytes, so an error there is rethrown too.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File file)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(
                    fd.createInputStream());
            out = new BufferedOutputStream(
                    new FileOutputStream(file));
            int countIn = 0;
            while ((countIn = in.read(buffer)) != -1) {
                out.write(buffer, 0, countIn);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }


    /**
     * Returns "" when index is negative, beyond the photo file array or points at an empty entry.
     * Otherwise it returns the asset folder prefix joined to the file name, so index 0 with entry
     * "a.jpg" gives the prefix followed by "a.jpg".
     */
    private String getPhotoPath(final int index) {
        String retval = "";
        Resources res = this.getResources();
        String[] photoFiles = res.getStringArray(R.array.Gallery172130_photo_files);
        if (index >= 0
                && index < photoFiles.length
                && !"".equals(photoFiles[index])) {
            retval = "Gallery172130/gallery_850246_685324_172130/" + photoFiles[index];
        }
        return retval;
    }


    /**
     * Below GINGERBREAD, unless WallpaperFallback allows the chooser, the asset stream is written
     * straight to WallpaperManager; otherwise the photo is exported, registered in MediaStore and
     * offered through an ATTACH_DATA chooser.
     */
    private void setAsWallpaper(final int index) {
        // do not do anything if this is disabled
        if (!(this.wallpaperEnabled)) {
            return;
        }
        // The direct path is used only on releases below GINGERBREAD, and only when
        // WallpaperFallback does not allow the chooser.
        if (android.os.Build.VERSION.SDK_INT <
                android.os.Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.canUseChooser()) {
            // set the wallpaper directly from the asset
            String photoPath = this.getPhotoPath(index);
            if (photoPath != "") {
                // The flag is raised before setStream so the wallpaper-changed broadcast that
                // follows finds it set. Try-with-resources closes the asset stream on both success
                // and failure.
                try (InputStream in = this.getResources().getAssets().open(photoPath)) {
                    this.wallpaperPending = true;
                    WallpaperManager manager = WallpaperManager.getInstance(this);
                    manager.setStream(in);
                    this.getActivityTitleForAnalytics();
                } catch (IOException e) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else if (this.wallpaperEnabled) {
            // This branch runs only while wallpaperEnabled is true, so the export is always named
            // as a wallpaper file.
            final Uri uri = this.exportPhotoToStorage(index, this.wallpaperEnabled);
            String photoPath = this.getPhotoPath(index);
            if (photoPath != "") {
                Uri contentUri = null;
                File file = new File(uri.getPath());
                String absPath = file.getAbsolutePath();
                ContentResolver resolver = this.getContentResolver();
                // Looks up the exported file in MediaStore by its absolute path in the DATA
                // column; a row exists when the media scanner has already indexed it.
                Cursor cursor = resolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.MediaColumns._ID},
                        MediaStore.MediaColumns.DATA + "=? ",
                        new String[]{absPath}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int idCol = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    int id = cursor.getInt(idCol);
                    // Reuses the existing row, so the content URI is the images collection URI
                    // with the row id appended.
                    contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (file.exists()) {
                    // When the scanner has not indexed the file yet but it exists on disk, a row
                    // holding only its path is inserted and the returned URI is used.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, absPath);
                    contentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (cursor != null) {
                    // Closed after both branches so the cursor is released whether or not a row
                    // matched.
                    cursor.close();
                }
                // Without a MediaStore content URI no chooser is shown; a failed copy has already
                // shown its message.
                if (contentUri != null) {
                    // let the user pick the app that sets the exported image
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    // The grant flags let the app chosen from the chooser read the MediaStore
                    // entry, and the "mimeType" extra repeats the type for handlers that read it.
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent. FLAG_GRANT_READ_URI_PERMISSION | Intent. FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(
                            intent,
                            this.getString(R.string.set_as_chooser_title));
                    // The chooser is started with FLAG_ACTIVITY_NEW_TASK added.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();
                    try {
                        this.startActivity(chooser);
                    } catch (ActivityNotFoundException ex) {
                        // When no activity handles the chooser, WallpaperFallback's picker is
                        // shown if available; otherwise the asset is applied directly, as on
                        // older versions.
                        if (WallpaperFallback.isAvailable()) {
                            // Hands control to WallpaperFallback's own picker when it reports
                            // itself available.
                            WallpaperFallback.start(this);
                        } else {
                            // no app can handle the chooser; set the wallpaper directly
                            try {
                                if (photoPath != "") {
                                    try (InputStream in = this.getResources().getAssets().open(photoPath)) {
                                        this.wallpaperPending = true;
                                        // Same direct set as on older releases: the flag is raised
                                        // first so the receiver can show the success toast.
                                        WallpaperManager.getInstance(this).setStream(in);
                                        this.getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        this.wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }


    private void ensureStoragePermission() {
        // check if RW permission is granted; if not, request it
        this.permissionRequestCode = 2;
        // When WRITE_EXTERNAL_STORAGE is already granted the current page goes straight to
        // setAsWallpaper; otherwise a request is made, either after a rationale dialog or at once,
        // and the answer arrives in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (android.support.v4.app.ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again when the positive button is pressed.
                String permissionRationaleMessage = this.getString(R.string.file_save_permission_request);
                // Both dialog buttons share this listener, but only BUTTON_POSITIVE starts a
                // request, so Cancel just closes the dialog.
                DialogInterface.OnClickListener dialogClickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // allow the user to request permissions for storage
                                android.support.v4.app.ActivityCompat.requestPermissions(Gallery172130.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Gallery172130.this.permissionRequestCode);
                                break;
                        }//switch
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(permissionRationaleMessage)
                        .setPositiveButton(android.R.string.ok, dialogClickHandler)
                        .setNegativeButton(android.R.string.cancel, dialogClickHandler)
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                android.support.v4.app.ActivityCompat.
                        requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                2);
            }
        } else {
            this.setAsWallpaper(this.viewPager.getCurrentItem());
        }
    }


    // Handles callback messages for permissions requests
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Code 2 is the storage request made by ensureStoragePermission; other codes go to the
        // superclass.
        switch (requestCode){
            case 2:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsWallpaper(this.viewPager.getCurrentItem());
                }//if
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }//switch
    }//onRequestPermissionsResult


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        // Dispatches on the ids used when the options menu was built; unknown items go to the
        // superclass.
        switch (menuItem.getItemId()) {
            // share:
            case R.id.share:
                result = this.share();
                break;
            case R.id.set_as_wallpaper:
                result = this.wallpaper();
                break;
            case R.id.captions:
                result = this.captions();
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }
        return(result);
    }


    // show or hide captions
    private boolean captions() {
        // Flips captionState, animates the change on the visible page and applies it without
        // animation to every other page that is still alive. Pages without a live fragment pick up
        // the new state when getItem builds them.
        boolean result = true;
        // toggle the caption state
        this.captionState = !(this.captionState);
        // set the caption states of the fragments
        int currentItem = this.viewPager.getCurrentItem();
        this.applyCaptionState(currentItem, this.captionState, true);
        // Walks every position, because swiping can leave fragments alive at positions other than
        // the neighbours of the current page.
        for (int i = 0;i < this.pagerAdapter.getCount();i++) {
            WeakReference<Fragment> ref =
                    this.pagerAdapter.fragmentCache.get(i);
            Fragment frag = null;
            if (ref != null) {
                frag = ref.get();
            }
            PhotoViewerFragment viewerFragment =
                    (PhotoViewerFragment)frag;
            if (i != currentItem && viewerFragment != null) {
                viewerFragment.setCaptionsVisible(this.captionState, false);
            }
        }
        return(result);
    }


    /**
     * Ignores indexes outside 0 to count minus 1; with 5 photos, index 5 returns at once.
     * Otherwise it gets the page's fragment through instantiateItem, which returns the existing
     * fragment or builds a new one, and sets its caption visibility.
     */
    private void applyCaptionState(
            final int index,
            boolean captionState,
            boolean animate) {
        // do not do anything if the index is out of bounds
        if (index < 0 || index >= this.pagerAdapter.getCount()) {
            return;
        }
        // apply the caption state to the fragment at the index
        PhotoViewerFragment frag =
                (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.viewPager, index);
        if (frag != null) {
            frag.setCaptionsVisible(captionState, animate);
        }
    }


    private boolean share(){
        // Shares whichever page the pager is showing now.
        Intent shareIntent = this.createShareIntent(this.viewPager.getCurrentItem());
        this.startActivity(shareIntent);
        return true;
    }


    // set the current photo as the wallpaper
    private boolean wallpaper(){
        // Always reports the item as handled; the wallpaper is set only after the permission check
        // succeeds.
        ensureStoragePermission();
        return true;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The page at position and its right neighbour can both be visible while scrolling, so
        // both get the current caption state.
        this.applyCaptionState(position, this.captionState, false);
        // On the last page position + 1 equals the page count, so applyCaptionState rejects it and
        // only the current page is updated.
        this.applyCaptionState(position + 1, this.captionState, false);
    }

    @Override
    public void onPageSelected(int position) {
        this.viewPager.activePage = null;
        // Clears the pager field activePage before reapplying captions to the selected page.
        this.applyCaptionState(position, this.captionState, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do not do anything
    }
}
