package free.dragonball.goku.manga.dbzcharacters;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** The galleries' pager (R.id.pager in photo_main). */
public class PhotoViewPager extends ViewPager {
	/** The page view that the gallery is working with; cleared when another page is selected. */
	public View activePage;

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
