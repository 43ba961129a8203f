/*
 * Resolves FileAssetProvider URIs through the app's ContentResolver. A path that names no asset
 * must raise FileNotFoundException, and a .jpg path must report image/jpeg.
 */
package free.dragonball.goku.manga.dbzcharacters;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
	/**
	 * The authority ends with a slash, so appending an asset path gives the provider a path that
	 * starts with exactly one slash.
	 */
	private static final String BASE = "content://free.dragonball.goku.manga.dbzcharacters.provider.FileAssetProvider/";

	@Test(expected = FileNotFoundException.class)
	public void aPathThatNamesNoAssetIsNotFound() throws Exception {
		RuntimeEnvironment.getApplication().getContentResolver()
				.openInputStream(Uri.parse(BASE + "Gallery172073/gallery_850246_685324_172073/missing.jpg"));
	}

	@Test
	public void givesTheTypeOfTheAsset() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The type comes only from the file name, so this check does not depend on the asset's
		// bytes.
		assertEquals("image/jpeg", resolver.getType(Uri.parse(BASE + "Gallery172073/gallery_850246_685324_172073/photo1.jpg")));
	}
}
