/*
 * Shows one photo page. newInstance packs the asset path, title, caption and starting caption
 * visibility into the arguments. onCreate restores the visibility from saved state or, failing
 * that, from the arguments. onCreateView inflates photo_viewer, fills the texts and hands the
 * ImageView to the shared Glide loader. setCaptionsVisible lets the gallery toggle captions on a
 * live page, and onSaveInstanceState keeps that choice across recreation.
 */
package free.dragonball.goku.manga.dbzcharacters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

/** One gallery page: the photo at an asset path, with its title and caption over it. */
public class PhotoViewerFragment extends Fragment {
	private static final String ARG_ASSET_PATH = "assetPath";
	private static final String ARG_TITLE = "title";
	private static final String ARG_CAPTION = "caption";
	private static final String STATE_CAPTIONS_VISIBLE = "captionsVisible";
	/**
	 * newInstance sets this directly. A fragment that the fragment manager recreates through its
	 * no-argument constructor has it null, which is why onCreate fetches the singleton.
	 */
	private SharedPhotoState photoState;
	private boolean captionsVisible;
	private View captionArea;

	public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionsVisible, SharedPhotoState state) {
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ASSET_PATH, assetPath);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_CAPTION, caption);
		// Stored under the same key that onSaveInstanceState writes, so onCreate reads either
		// bundle with one lookup.
		args.putBoolean(STATE_CAPTIONS_VISIBLE, captionsVisible);
		fragment.setArguments(args);
		fragment.photoState = state;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A page that the fragment manager recreates keeps its own caption state.
		Bundle state = savedInstanceState != null ? savedInstanceState : this.getArguments();
		// Defaults to true, so captions show when the bundle has no such key.
		this.captionsVisible = state.getBoolean(STATE_CAPTIONS_VISIBLE, true);
		if (this.photoState == null) {
			this.photoState = SharedPhotoState.getInstance(this.getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_viewer, container, false);
		Bundle args = this.getArguments();
		((TextView) view.findViewById(R.id.title)).setText(args.getString(ARG_TITLE));
		((TextView) view.findViewById(R.id.caption)).setText(args.getString(ARG_CAPTION));
		this.captionArea = view.findViewById(R.id.caption_area);
		// Uses GONE rather than INVISIBLE, so a hidden caption area takes no space on the page.
		this.captionArea.setVisibility(this.captionsVisible ? View.VISIBLE : View.GONE);
		ImageView photo = view.findViewById(R.id.photo);
		// A long press opens the gallery's context menu.
		this.registerForContextMenu(photo);
		this.photoState.loadPhoto(args.getString(ARG_ASSET_PATH), photo);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_CAPTIONS_VISIBLE, this.captionsVisible);
	}

	/** Shows or hides the caption area: with a short fade when animate is true, else at once. */
	public void setCaptionsVisible(boolean visible, boolean animate) {
		this.captionsVisible = visible;
		// Before onCreateView there is no view yet, but the flag is still stored, and onCreateView
		// applies it when it inflates the page.
		if (this.captionArea == null) {
			return;
		}
		// Fades only when the visibility really changes. Hiding an area that is already GONE skips
		// the animation but still sets GONE.
		if (animate && visible != (this.captionArea.getVisibility() == View.VISIBLE)) {
			Animation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
			fade.setDuration(200);
			this.captionArea.startAnimation(fade);
		}
		this.captionArea.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
