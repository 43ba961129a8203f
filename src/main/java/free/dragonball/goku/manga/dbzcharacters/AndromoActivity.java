package free.dragonball.goku.manga.dbzcharacters;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: applies a detail screen's theme overrides, sets the content view,
 * makes the layout's Toolbar the action bar, offers Up to a reachable parent and loads the
 * delayed ad once the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the activities that Up may return to; the first one is started. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** The style that a detail activity applies over its theme before its layout is inflated. */
	protected int getDetailOverridesResId() {
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	/** Called once the screen is up, after the loads made in onCreate. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (this.isDetailActivity()) {
			this.getTheme().applyStyle(this.getDetailOverridesResId(), true);
		}
		super.onCreate(savedInstanceState);
		this.setContentView();
		if (this.isToolbarEnabled()) {
			this.setSupportActionBar(this.findViewById(R.id.toolbar));
		}
		if (this.isDetailActivity() && this.isParentReachable()) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		this.getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				AndromoActivity.this.onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int resId) {
		this.setTitle(resId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.startActivity(new Intent().setClassName(this, this.getParentClassNamesArray()[0]));
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Answers whether a class named in an activity's getParentClassNamesArray() is an activity of
	 * this app, and keeps the answer under the key it is asked with.
	 */
	public static class ParentChecker {
		private final Map<String, Boolean> answers = new HashMap<>();

		public boolean isReachable(AndromoActivity activity, String key) {
			Boolean reachable = this.answers.get(key);
			if (reachable == null) {
				reachable = false;
				for (String className : activity.getParentClassNamesArray()) {
					try {
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
						reachable = true;
						break;
					} catch (PackageManager.NameNotFoundException e) {
						// not an activity of this app
					}
				}
				this.answers.put(key, reachable);
			}
			return reachable;
		}
	}
}
