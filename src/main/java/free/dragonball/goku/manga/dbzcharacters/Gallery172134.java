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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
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

/**
 * Swipeable photo gallery backed by the Gallery172134_photo_files array under a fixed assets
 * folder. Wallpaper and share always act on the page currently shown.
 */
public class Gallery172134
	extends AndromoActivity
	implements

			ViewPager.OnPageChangeListener
{
	/**
	 * This class lets us check whether this activity can be reached via an "up" navigation.
	 */
	private static ParentChecker parentChecker =
		new ParentChecker();

	/**
	 * Number of the current request for write permission, used for callback identification.
	 */
	private int permissionRequestCode;

	int selectedPosition =
		-1;

	/**
	 * While false, onCreate ignores the start page index carried by the launching intent.
	 */
	private boolean useIntentIndex =
		false;

	private boolean wallpaperEnabled =
		(!WallpaperSupport.isDisabled());

	private boolean shareEnabled =
		true;

	private boolean captionsEnabledByDefault =
		true;

	private final BroadcastReceiver wallpaperChangeReceiver =
		new WallpaperChangeReceiver();

	/**
	 * True from a wallpaper set started here until the next ACTION_WALLPAPER_CHANGED broadcast, or
	 * until the set fails.
	 */
	private boolean wallpaperPending =
		false;

	private boolean captionsVisible =
		captionsEnabledByDefault;

	private SharedPhotoState sharedPhotoState =
		null;

	PhotoViewPager viewPager;

	PhotoPagerAdapter pagerAdapter;

	/**
	 * Copy the specified photo file into the standard Pictures folder, optionally renaming the file
	 * for wallpaper use.
	 *
	 * @param position Photo to copy
	 * @param wallpaper If <code>true</code>, the file is renamed for wallpaper use
	 * @return The file URI of the copy, or <code>null</code> if the photo was not found
	 */
	private Uri copyPhotoToPictures( int position,
									 boolean wallpaper )
	{
		Uri result =
			null;
		String assetPath =
			getPhotoPath( position );

		if ( assetPath != "" )
		{
			Uri sourceUri =
				Uri.parse( assetPath );

			if ( sourceUri != null )
			{
				String filename =
					sourceUri.getLastPathSegment();

				// The extension keeps its leading dot, so "photo01.png" gives ".png".
				// uniqueFileUri appends it unchanged.
				String extension =
					filename.substring( filename.lastIndexOf( "." ) );

				if ( !wallpaper )
				{
					if ( (filename == null) || "".equals( filename ) )
					{
						filename = "image";
						extension = ".jpg";
					}
				}
				else
				{
					if ( (filename == null) || "".equals( filename ) )
					{
						filename = "wallpaper";
						extension = ".jpg";
					}
					else
					{
						// Only the base name is replaced: "photo01.png" becomes "wallpaper.png",
						// which keeps the original format.
						extension = filename.substring( filename.lastIndexOf( "." ) );
						filename = "wallpaper";
					}
				}

				File outputDir =
					null;

				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
				{
					/*
						Android 2.2 and newer include the getExternalStoragePublicDirectory()
						method in the base API.
					*/

					outputDir =
						new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ),
								  File.separator + "draw super saiyan" );
				}
				else
				{
					/*
						Fall back to the traditional method of Pictures/<app name>
					*/

					outputDir =
						new File( Environment.getExternalStorageDirectory() +
								  File.separator + "Pictures" + File.separator + "draw super saiyan" );
				}

				// The mkdirs() result is ignored. A folder that could not be made surfaces later
				// as an IOException from the copy.
				if ( !outputDir.exists() )
				{
					outputDir.mkdirs();
				}

				String physicalOutputDir =
					outputDir.getAbsolutePath();

				String outputUri =
					null;

				if ( physicalOutputDir != null )
				{
					// Picks a name not yet used in the folder, so an earlier copy is never
					// overwritten.
					outputUri =
						uniqueFileUri( physicalOutputDir, filename, extension );
				}

				if ( outputUri != null )
				{
					result =
						Uri.parse( outputUri );
				}

				AssetFileDescriptor sourceDescriptor =
					null;
				File outputFile =
					null;

				if ( result != null )
				{
					outputFile =
						new File( result.getPath() );
				}

				if ( outputFile != null )
				{
					try
					{
						sourceDescriptor =
							getResources().getAssets().openFd( assetPath );

						copyAssetToFile( sourceDescriptor, outputFile );

						// Asks the media scanner to index the new file, so it shows in gallery
						// apps and can be found by the MediaStore query in setAsWallpaper.
						Intent updateMediaIntent =
							new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result );

						sendBroadcast( updateMediaIntent );
					}
					catch ( IOException e )
					{
						// A failed copy is logged, its incomplete file deleted and the failure
						// shown. result is still returned and names a file that is absent.
						e.printStackTrace();
						outputFile.delete();
						Toast.makeText( this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Find a file name that does not collide with an existing file in the given directory.
	 *
	 * @param basePath Path to the directory where this file is going to live
	 * @param filename Desired name of the file
	 * @param extension Filename extension
	 * @return file:// URI of a file that does not exist yet
	 */
	private static String uniqueFileUri( String basePath,
										 String filename,
										 String extension )
	{
		File finalOutputFile =
			null;
		int i =
			0;

		String name =
			filename;

		name =
			name + extension;

		finalOutputFile =
			new File( basePath, name );

		// The counter starts at 1 and is appended with no separator. With "wallpaper.jpg" and
		// "wallpaper1.jpg" present, "wallpaper2.jpg" is returned.
		while ( finalOutputFile.exists() )
		{
			++i;
			name =
				filename + i + extension;
			finalOutputFile =
				new File( basePath, name );
		}

		// The caller parses this with Uri.parse and opens the file through getPath().
		return ("file://" + basePath + File.separator + name);
	}

	/**
	 * Set the current photo as wallpaper, asking for write permission first if needed.
	 */
	private void setWallpaperWhenPermitted()
	{
		// Must equal the request code checked in onRequestPermissionsResult, which sets the
		// wallpaper once access is granted.
		permissionRequestCode =
			2;

		boolean permitted =
			true;

		if ( android.support.v4.content.ContextCompat.checkSelfPermission( this,
																	 Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
			 PackageManager.PERMISSION_GRANTED )
		{
			// This branch is reached after an earlier denial. The request is made only if the user
			// confirms the explanation.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
																	  Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				String message =
					getString( R.string.file_save_permission_request );

				final DialogInterface.OnClickListener confirm =
					new DialogInterface.OnClickListener()
					{
						public final void onClick( DialogInterface dialog,
												   int which )
						{
							switch ( which )
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// On confirm, the wallpaper is set later from
									// onRequestPermissionsResult, not here.
									ActivityCompat.requestPermissions( Gallery172134.this,
																	   new String[]
																	   {
																	   	Manifest.permission.WRITE_EXTERNAL_STORAGE
																	   },
																	   permissionRequestCode );
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									/*
										Do nothing
									*/
									break;
								}
							}
						}
					};

				new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, confirm ).setNegativeButton( android.R.string.cancel, confirm ).create().show();
				permitted =
					false;
			}
			else
			{
				ActivityCompat.requestPermissions( this,
												   new String[]
												   {
												   	Manifest.permission.WRITE_EXTERNAL_STORAGE
												   },
												   2 );
				permitted =
					false;
			}
		}

		// Only true when the permission was already held. Otherwise the wallpaper waits for the
		// permission callback.
		if ( permitted )
		{
			setAsWallpaper( viewPager.getCurrentItem() );
		}
	}

	/**
	 * Update the caption visibility of the fragment at the given position.
	 *
	 * @param position Position of the selected fragment
	 * @param haveCaption Caption view in the fragment is visible
	 * @param animated Animate the change
	 */
	private void updatePageFragment( int position,
									 boolean haveCaption,
									 boolean animated )
	{
		// The bounds check lets callers pass position + 1 on the last page with no effect.
		if ( (position >= 0) && (position < pagerAdapter.getCount()) )
		{
			// Returns the adapter's existing fragment for this position, or creates one. The
			// override also records it in fragmentRefs.
			PhotoViewerFragment targetFragment =
				(PhotoViewerFragment)pagerAdapter.instantiateItem( viewPager, position );

			if ( targetFragment != null )
			{
				targetFragment.setCaptionsVisible( haveCaption, animated );
			}
		}
	}

	/**
	 * Copies through an 8 KB buffer. Any read, write or close error is logged and rethrown to the
	 * caller.
	 */
	private static void copyAssetToFile( AssetFileDescriptor source,
										 File destination )
		throws IOException
	{
		InputStream inputStream =
			null;
		OutputStream outputStream =
			null;

		final int BUFFER_SIZE =
			8192;
		byte[] buffer =
			null;

		try
		{
			int bytesRead =
				0;

			buffer =
				new byte[BUFFER_SIZE];
			inputStream =
				new BufferedInputStream( source.createInputStream() );
			outputStream =
				new BufferedOutputStream( new FileOutputStream( destination ) );

			// read returns -1 only at end of stream. A short read writes just bytesRead bytes.
			while ( (bytesRead =
				inputStream.read( buffer )) != -1 )
			{
				outputStream.write( buffer, 0, bytesRead );
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				// Closing the buffered output stream flushes it. Without the close, the last
				// partly filled buffer would not reach the file.
				if ( inputStream != null )
				{
					inputStream.close();
				}

				if ( outputStream != null )
				{
					outputStream.close();
				}
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Returns a chooser wrapping ACTION_SEND, or null when sharing is off or the photo has no
	 * asset path.
	 */
	private Intent createShareIntent( int position )
	{
		Intent shareIntent =
			null;

		if ( shareEnabled )
		{
			shareIntent =
				null;

			if ( shareEnabled )
			{
				shareIntent =
					new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "image/jpeg" );

				String photoPath =
					getPhotoPath( position );

				if ( photoPath != "" )
				{

					// The asset path is appended to the FileAssetProvider authority, because other
					// apps cannot open this app's assets directly.
					Uri shareUri =
						Uri.parse( "content://free.dragonball.goku.manga.dbzcharacters.provider.FileAssetProvider/" +
								   photoPath );
					shareIntent.putExtra( Intent.EXTRA_STREAM, shareUri );
				}
				else
				{
					shareIntent =
						null;
				}
			}

			if ( shareIntent != null )
			{
				shareIntent =
					Intent.createChooser( shareIntent, getString( R.string.share_using ) );
			}
		}

		return shareIntent;
	}

	/**
	 * Translate an index value into the asset file name of the corresponding photo.
	 *
	 * @param index Photo to look for
	 * @return Asset path of the matching photo, or an empty string if not found
	 */
	private String getPhotoPath( int index )
	{
		String result =
			"";

		String[] photoPaths =
			getResources()
				.getStringArray( R.array.Gallery172134_photo_files );

		if ( (index >= 0) &&
			 (index < photoPaths.length) )
		{
			if ( !"".equals( photoPaths[index] ) )
			{
				// This prefix must match the one in PhotoPagerAdapter.getItem, so share and
				// wallpaper use the file the page displays.
				result =
					"Gallery172134/gallery_850246_685324_172134/" +
					photoPaths[index];
			}
		}

		return result;
	}

	/**
	 * Set a photo from the gallery as wallpaper.
	 *
	 * @param index position of the photo to use for wallpaper.
	 */
	private void setAsWallpaper( int index )
	{
		if ( wallpaperEnabled )
		{
			// The direct stream method is used only below API 9, and there only when
			// WallpaperFallback is not preferred.
			boolean useLegacyMethod =
				((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperFallback.canUseChooser());

			if ( useLegacyMethod )
			{
				/*
					On older systems, set the wallpaper directly from the asset stream.
				*/

				String assetPath =
					getPhotoPath( index );

				if ( assetPath != "" )
				{
					try ( InputStream data =
							getResources().getAssets().open( assetPath ) )
					{
						// Set before the call so WallpaperChangeReceiver can confirm success. It
						// is cleared on failure, so a later unrelated change shows no toast.
						wallpaperPending =
							true;
						WallpaperManager.getInstance( this ).setStream( data );
						getActivityTitleForAnalytics();
					}
					catch ( IOException e )
					{
						wallpaperPending =
							false;
						Toast.makeText( this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else
			{
				if ( wallpaperEnabled )
				{
					/*
						On newer systems, first create a stable local copy of the selected photo,
						then either call a built-in Android mechanism for wallpaper selection, or
						fall back to the WallpaperManager and attempt it manually.
					*/

					String assetPath =
						getPhotoPath( index );

					if ( assetPath != "" )
					{
						// wallpaperEnabled is true here, so the copy is stored under the
						// "wallpaper" base name.
						Uri fullPhotoUri =
							copyPhotoToPictures( index, wallpaperEnabled );

						File photoFile =
							new File( fullPhotoUri.getPath() );

						String filePath =
							photoFile.getAbsolutePath();

						ContentResolver cr =
							getContentResolver();

						// Looks up an existing MediaStore row for this path. The scan broadcast
						// sent during the copy may already have added one.
						Cursor cursor =
							cr.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									  new String[]
									  {
									  	MediaStore.Images.ImageColumns._ID
									  },
									  MediaStore.Images.ImageColumns.DATA + "=? ",
									  new String[]
									  {
										  filePath
									  },
									  null );

						Uri finalMediaUri =
							null;

						if ( (cursor != null) && cursor.moveToFirst() )
						{
							int id =
								cursor.getInt( cursor.getColumnIndex( MediaStore.MediaColumns._ID ) );
							finalMediaUri =
								Uri.withAppendedPath( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf( id ) );
						}
						else if ( photoFile.exists() )
						{
							ContentValues values =
								new ContentValues();
							values.put( MediaStore.Images.Media.DATA, filePath );
							finalMediaUri =
								cr.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
						}

						if ( cursor != null )
						{
							cursor.close();
						}

						if ( finalMediaUri != null )
						{
							Intent setAsIntent =
								new Intent( Intent.ACTION_ATTACH_DATA );
							setAsIntent.setDataAndType( finalMediaUri, "image/*" );
							setAsIntent.putExtra( "mimeType", "image/*" );

							/*
								Add the FLAG_GRANT_READ_URI_PERMISSION and FLAG_GRANT_WRITE_URI_PERMISSION flags
								so that the invoked app can access the photo we're sharing.
							*/
							setAsIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

							Intent chooser =
								Intent.createChooser( setAsIntent, getString( R.string.set_as_chooser_title ) );
							chooser.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

							getActivityTitleForAnalytics();

							/*
								ACTION_ATTACH_DATA may have no handler on the device.
							*/
							try
							{
								startActivity( chooser );
							}
							catch ( ActivityNotFoundException e )
							{
								/*
									Fall back to the system's wallpaper chooser where available.
								 */
								if ( WallpaperFallback.isAvailable() )
								{
									WallpaperFallback.start( this );
								}
								else
								{
									/*
										Just try the old API method, even if prerequisites suggest
										it won't work.
									*/

									try
									{
										// Same stream method and pending flag handling as the
										// branch for older systems.
										if ( assetPath != "" )
										{
											try ( InputStream data =
													getResources().getAssets().open( assetPath ) )
											{
												wallpaperPending =
													true;
												WallpaperManager.getInstance( this ).setStream( data );
												getActivityTitleForAnalytics();
											}
											catch ( IOException e2 )
											{
												wallpaperPending =
													false;
												Toast.makeText( this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
											}
										}
									}
									catch ( NullPointerException e3 )
									{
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
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Gallery172134_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId()
	{
		int themeId =
			super.getDetailOverridesResId();

		// Detail screens always use the pinned variant of the two unpinned overrides styles. Any
		// other style passes through unchanged.
		if ( themeId == R.style.DetailOverrides_UnpinnedWithBackgroundImage )
		{
			themeId =
				R.style.DetailOverrides_PinnedWithBackgroundImage;
		}

		if ( themeId == R.style.DetailOverrides_UnpinnedNoImage )
		{
			themeId =
				R.style.DetailOverrides_PinnedNoImage;
		}

		return themeId;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Return an array of class names that are ancestors of the class currently inheriting from this
	 * class.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int index =
			viewPager.getCurrentItem();

		if ( index != -1 )
		{
			// Group ids match menu.add in onCreateContextMenu: 1 is wallpaper, 3 is share. Group 2
			// is consumed with no action.
			switch ( item.getGroupId() )
			{
				case 1:
				{
					if ( wallpaperEnabled )
					{
						setWallpaperWhenPermitted();
					}

					break;
				}

				case 2:
				{
					break;
				}

				case 3:
				{
					if ( shareEnabled )
					{

						Intent shareIntent =
							createShareIntent( index );

						if ( shareIntent != null )
						{
							startActivity( shareIntent );
						}
					}

					break;
				}

				/*
					Unknown group, try to handle it via base class
				*/
				default:
				{
					return super.onContextItemSelected( item );
				}
			}

			/*
				Tell the system that we've handled this event
			*/

			return true;
		}

		return super.onContextItemSelected( item );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setToolbarTitle( R.string.Gallery172134_activity_title );

		/*
			Restore the captions visibility flag, or use the default.
		*/
		if ( savedInstanceState != null )
		{
			// Same key and default as onRestoreInstanceState. A missing key means captions are
			// shown.
			captionsVisible =
				savedInstanceState.getBoolean( "CaptionState", true );
		}
		else
		{
			captionsVisible =
				captionsEnabledByDefault;
		}

		/*
			Listen for wallpaper changes to confirm a wallpaper set from here.
		 */
		sharedPhotoState =
			SharedPhotoState.getInstance( this );
		IntentFilter filter =
			new IntentFilter( Intent.ACTION_WALLPAPER_CHANGED );
		// Registered here and unregistered in onDestroy. The two calls must stay paired, because
		// unregistering a receiver that was never registered throws.
		registerReceiver( wallpaperChangeReceiver, filter );

		pagerAdapter =
			new PhotoPagerAdapter( getSupportFragmentManager() );
		viewPager =
			findViewById( R.id.pager );
		// 16 dp converted to pixels for the screen density, for example 32 px at density 2.0.
		viewPager.setPageMargin( (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics() ) );
		viewPager.setAdapter( pagerAdapter );
		// Page callbacks come back to this activity, which keeps the captions of visible pages in
		// step.
		viewPager.setOnPageChangeListener( this );

		/*
			Jump to the position passed in the starting intent.
		 */
		if ( useIntentIndex )
		{
			Intent intent =
				getIntent();
			Bundle data =
				intent.getExtras();
			int selectedIndex =
				-1;

			if ( data != null )
			{
				// The "index_position" extra selects the start page. A value of -1 or a missing
				// extra leaves the pager on page 0.
				selectedIndex =
					data.getInt( "index_position", -1 );
			}

			if ( selectedIndex != -1 )
			{
				viewPager.setCurrentItem( selectedIndex, false );
			}
		}

		LinearLayout adContainer =
			findViewById( R.id.contentAdLayout );
		AdBannerLoader.load( this, adContainer, AdPlacement.CONTENT );
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu,
									 View viewWhereMenuIsSpawnedFrom,
									 ContextMenu.ContextMenuInfo basicMenuInfo )
	{
		super.onCreateContextMenu( menu, viewWhereMenuIsSpawnedFrom, basicMenuInfo );

		menu.setHeaderTitle( R.string.photo_context_menu_title );

		if ( wallpaperEnabled )
		{
			// These group ids are the ones onContextItemSelected switches on.
			menu.add( 1, 0, 0, R.string.photo_context_menu_wallpaper );
		}

		if ( shareEnabled )
		{
			menu.add( 3, 0, 0, R.string.photo_context_menu_share );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.photo_viewer_options_menu, menu );

		/*
			Remove items from the options menu if they don't apply to this photo gallery.
		*/
		if ( menu != null )
		{
			if ( !captionsEnabledByDefault )
			{
				menu.removeItem( R.id.captions );
			}

			if ( !wallpaperEnabled )
			{
				menu.removeItem( R.id.set_as_wallpaper );
			}
		}

		/*
			Always show the share menu item as an action bar item.
		*/
		if ( shareEnabled )
		{
			// Added with id R.id.share, so onOptionsItemSelected handles it like an inflated item.
			MenuItem shareButton =
				menu.add( 0, R.id.share, 0, R.string.options_menu_share );

			if ( shareButton != null )
			{
				shareButton.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareButton != null )
				{
					shareButton.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareButton.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}

		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adContainer =
			findViewById( R.id.contentAdLayout );
		AdBannerLoader.load( this, adContainer, AdPlacement.CONTENT );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver( wallpaperChangeReceiver );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean itemResolved =
			true;

		switch ( item.getItemId() )
		{
			case R.id.set_as_wallpaper:
			{
				setWallpaperWhenPermitted();
				break;
			}

			case R.id.share:
			{
				itemResolved =
					true;

				startActivity( createShareIntent( viewPager.getCurrentItem() ) );
				break;
			}

			case R.id.captions:
			{
				captionsVisible =
					!captionsVisible;
				int currentPage =
					viewPager.getCurrentItem();
				updatePageFragment( currentPage, captionsVisible, true );

				/*
					Update the other pages that are still alive, without creating new ones.
				*/
				for ( int i =
					0; i < pagerAdapter.getCount(); ++i )
				{
					Fragment cachedFragment =
						null;
					WeakReference<Fragment> fragmentRef =
						pagerAdapter.fragmentRefs.get( i );

					if ( fragmentRef != null )
					{
						cachedFragment =
							fragmentRef.get();
					}

					PhotoViewerFragment fragment =
						(PhotoViewerFragment)cachedFragment;

					if ( (i != currentPage) && (fragment != null) )
					{
						fragment.setCaptionsVisible( captionsVisible, false );
					}
				}

				break;
			}

			default:
			{
				itemResolved =
					super.onOptionsItemSelected( item );
				break;
			}
		}

		/*
			Report whether the event was handled
		*/
		return itemResolved;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode,
											String[] permissions,
											int[] grantResults )
	{
		if ( requestCode == 2 )
		{
			// An empty grantResults array, from an interrupted request, counts as denied.
			boolean granted =
				((grantResults.length > 0) &&
				 (grantResults[0] == PackageManager.PERMISSION_GRANTED));

			if ( granted )
			{
				setAsWallpaper( viewPager.getCurrentItem() );
			}
		}
		else
		{
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		if ( savedInstanceState != null )
		{
			captionsVisible =
				savedInstanceState.getBoolean( "CaptionState", true );
		}

		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if ( outState != null )
		{
			// Read back under the same key in onCreate and onRestoreInstanceState.
			outState.putBoolean( "CaptionState", captionsVisible );
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public final void onPageScrollStateChanged( int state )
	{
	}

	@Override
	public final void onPageScrolled( int position,
							  float positionOffset,
							  int positionOffsetPixels )
	{
		/*
			Update the captions of the current and the next page while scrolling.
		*/
		updatePageFragment( position, captionsVisible, false );
		// On the last page, position + 1 is out of range and updatePageFragment ignores it.
		updatePageFragment( position + 1, captionsVisible, false );
	}

	@Override
	public final void onPageSelected( int position )
	{
		/*
			Clear the pager's active page before updating the newly selected page.
		*/
		viewPager.activePage =
			null;
		updatePageFragment( position, captionsVisible, false );
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.photo_main );
	}

	/**
	 * Confirms a wallpaper change that was started from this activity.
	 */
	private final class WallpaperChangeReceiver
		extends BroadcastReceiver
	{
		@Override
		public final void onReceive( Context context,
									 Intent intent )
		{
			// ACTION_WALLPAPER_CHANGED fires for any wallpaper change. The toast shows only while
			// a change started here is pending.
			if ( wallpaperPending )
			{
				Toast.makeText( context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG ).show();
				wallpaperPending =
					false;
			}
		}
	}

	/**
	 * Pager adapter that creates a PhotoViewerFragment for each photo and keeps weak references to
	 * the fragments it has handed out.
	 */
	public final class PhotoPagerAdapter
		extends FragmentStatePagerAdapter
	{
		/**
		 * Map used to keep track of the fragments currently contained in the adapter.
		 */
		Map<Integer,WeakReference<Fragment>> fragmentRefs =
			new HashMap<Integer,WeakReference<Fragment>>();

		/**
		 * Class constructor
		 */
		public PhotoPagerAdapter( FragmentManager mgr )
		{
			super( mgr );
		}

		@Override
		public final void destroyItem( ViewGroup container,
									   int position,
									   Object object )
		{
			super.destroyItem( container, position, object );

			/*
				Clear the reference to the destroyed fragment.
			*/

			WeakReference<Fragment> oldRef =
				fragmentRefs.get( position );

			if ( oldRef != null )
			{
				// The map entry stays and only its referent is cleared, so later lookups get a
				// null fragment and skip it.
				oldRef.clear();
			}
		}

		@Override
		public final int getCount()
		{
			// Reads the resource array on every call. Its length is the page count.
			return getResources().getStringArray( R.array.Gallery172134_photo_files ).length;
		}

		@Override
		public final Fragment getItem( int position )
		{
			Fragment item =
				null;

			Resources res =
				getResources();

			if ( res != null )
			{
				String[] photoArray =
					res.getStringArray( R.array.Gallery172134_photo_files );
				String[] titleArray =
					res.getStringArray( R.array.Gallery172134_photo_titles );
				String[] captionArray =
					res.getStringArray( R.array.Gallery172134_photo_captions );

				if ( (photoArray != null) &&
					 (titleArray != null) &&
					 (captionArray != null) )
				{
					// Titles and captions use the same index, so both arrays need at least as many
					// entries as photo_files. New pages take the current caption toggle.
					item =
						PhotoViewerFragment.newInstance( "Gallery172134/gallery_850246_685324_172134/" + photoArray[position],
														 titleArray[position],
														 captionArray[position],
														 captionsVisible,
														 sharedPhotoState );
				}
			}

			return item;
		}

		@Override
		public final Object instantiateItem( ViewGroup container,
											 int position )
		{
			Object result =
				super.instantiateItem( container, position );

			if ( result != null )
			{
				PhotoViewerFragment fragment =
					(PhotoViewerFragment)result;

				WeakReference<Fragment> oldRef =
					fragmentRefs.get( position );

				if ( oldRef != null )
				{
					// The stale reference for this position is cleared before the fragment now in
					// use replaces it.
					oldRef.clear();
				}

				fragmentRefs.put( position, new WeakReference<Fragment>( fragment ) );
			}

			return result;
		}
	}
}
