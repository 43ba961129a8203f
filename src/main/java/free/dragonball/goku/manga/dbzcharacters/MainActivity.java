/*
 * Builds the launcher screen in code. The six gallery titles are read from string resources into
 * an array and shown in a plain ListView, and a tap starts the gallery class at the same index.
 * GALLERIES and GALLERY_TITLES are parallel arrays, so their orders must match.
 */
package free.dragonball.goku.manga.dbzcharacters;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher, and the galleries' Up parent (activity_000_classes): lists the six galleries by
 * title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * Entry i must be the gallery whose title is GALLERY_TITLES[i], because the click listener
	 * uses the tapped row position directly as an index into this array.
	 */
	private static final Class<?>[] GALLERIES = {Gallery172073.class, Gallery172074.class, Gallery172075.class,
			Gallery172076.class, Gallery172130.class, Gallery172134.class};
	private static final int[] GALLERY_TITLES = {R.string.Gallery172073_activity_title, R.string.Gallery172074_activity_title,
			R.string.Gallery172075_activity_title, R.string.Gallery172076_activity_title,
			R.string.Gallery172130_activity_title, R.string.Gallery172134_activity_title};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[GALLERY_TITLES.length];
		for (int i = 0; i < titles.length; ++i) {
			titles[i] = this.getString(GALLERY_TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the tapped row, and the adapter holds titles in GALLERY_TITLES
				// order, so for example tapping row 2 starts Gallery172075.
				MainActivity.this.startActivity(new Intent(MainActivity.this, GALLERIES[position]));
			}
		});
		this.setContentView(list);
	}
}
