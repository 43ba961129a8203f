/*
 * Serves assets read-only. The URI path minus its leading slash is the asset path, which is opened
 * through AssetManager.openFd. The type is guessed from the file name, query returns null, and
 * insert, delete and update each throw.
 */
package free.dragonball.goku.manga.dbzcharacters.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves the app's assets, read-only, to the apps that a photo is shared with:
 * content://free.dragonball.goku.manga.dbzcharacters.provider.FileAssetProvider/&lt;asset path&gt;
 */
public class FileAssetProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		String assetPath = uri.getPath().substring(1);
		try {
			return this.getContext().getAssets().openFd(assetPath);
		} catch (IOException e) {
			// The IOException is rethrown as FileNotFoundException, the exception openAssetFile
			// declares, so ContentResolver callers get that exception for a missing asset.
			throw new FileNotFoundException("No asset " + assetPath);
		}
	}

	@Override
	public String getType(Uri uri) {
		// The type is guessed from the extension alone: photo1.jpg gives image/jpeg, and an
		// unknown extension gives null.
		return URLConnection.guessContentTypeFromName(uri.getPath());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}
}
