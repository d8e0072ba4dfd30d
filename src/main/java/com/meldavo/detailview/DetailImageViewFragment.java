/*
 * Shows one image, fetched by URL, in a zoomable InteractiveMapView, with a loading panel and a
 * retry button. onResume and the retry button start a worker thread that strips any query string
 * from the URL and calls LoadImageManager.loadImage with mHandler. A bitmap returned at once is
 * posted to the handler, which also receives IMAGE_LOADED and IMAGE_LOAD_FAILED messages from the
 * manager. The paused flag, set in onPause and cleared in onCreate and onResume, decides whether
 * an arriving bitmap is shown or recycled. The URL, title and action bar flag are carried across
 * recreation in the saved-instance bundle.
 */
package com.meldavo.detailview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.service.LoadImageManager;
import com.meldavo.widget.InteractiveMapView;
import com.meldavo.widget.MegButton;
import com.meldavo.widget.MegTextView;

public class DetailImageViewFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Inflated only on the first onCreateView and reused afterwards; onDestroy nulls it.
	 */
	private View view;
	private String url;
	private InteractiveMapView mapView;
	/**
	 * Created in onCreateView, so it is bound to the UI thread's looper; the worker thread posts
	 * its UI work here.
	 */
	Handler mHandler;
	private boolean paused;

	public void setImageUrl(String url) {
		this.url = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = View.inflate(getActivity(), R.layout.detail_image_view_fragment, null);
			view.findViewById(R.id.retryButton).setOnClickListener(this);
			((MegTextView) view.findViewById(R.id.txtVwDetailImageLoadingText)).setText(LocalizationManager.getString("loading_image"));
			((MegButton) view.findViewById(R.id.retryButton)).setText(LocalizationManager.getString("retry"));
			((MegTextView) view.findViewById(R.id.txtVwDetailImageErrorText)).setText(LocalizationManager.getString("error_downloading_image"));
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case LoadImageManager.IMAGE_LOADED:
							Bitmap bitmap = ((Bitmap) msg.obj);
							if (msg.what == LoadImageManager.IMAGE_LOADED) {
								// A bitmap that arrives after onPause is recycled instead of
								// shown; paused is cleared again in onCreate and onResume.
								if (paused) {
									if (msg.obj != null) {
										bitmap.recycle();
									}
									break;
								}
								setImageBitmap(bitmap);
							}
							break;
						case LoadImageManager.IMAGE_LOAD_FAILED:
							// Shows the retry panel; the toast is shown only while the fragment is
							// visible.
							errorLoadingImage();
							if (DetailImageViewFragment.this.isVisible()) {
								Toast.makeText(DetailImageViewFragment.this.getContext(), LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
							}
							break;
					}
					super.handleMessage(msg);
				}
			};
		} else {
			// A reused view may still be attached to a previous container, and a view can have
			// only one parent, so it is detached before being returned.
			final ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The bundle is consulted only when newInstance did not already supply a URL.
		if (url == null && savedInstanceState != null) {
			url = savedInstanceState.getString("url");
			setImageUrl(url);
		}
		onCreate();
	}

	@Override
	public void saveInstanceState(Bundle outState) {
		super.saveInstanceState(outState);
		if (url != null) {
			outState.putString("url", url);
		}
		// Read back in restoreInstanceState, where the current field values serve as defaults for
		// missing keys.
		outState.putString("imageTitle", instanceTitle);
		outState.putBoolean("imageDisplayBar", instanceDisplayBar);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			url = savedInstanceState.getString("url");
			instanceTitle = savedInstanceState.getString("imageTitle", instanceTitle);
			instanceDisplayBar = savedInstanceState.getBoolean("imageDisplayBar", instanceDisplayBar);
		}
	}

	@Override
	public void onResume() {
		paused = false;
		if (isTitleUpdateAllowed() && instanceTitle != null) {
			getActivity().setTitle(instanceTitle);
		}
		// The loading panel is shown before each load and stays until setImageBitmap or
		// errorLoadingImage hides it.
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		loadImageInBackground();
		super.onResume();
	}

	@Override
	public boolean shouldDisplayActionBar() {
		return instanceDisplayBar;
	}

	@Override
	public void onPause() {
		// Set before clearing the image so that any bitmap message arriving afterwards is recycled
		// instead of displayed.
		paused = true;
		setImageBitmap(null);
		super.onPause();
	}

	@Override
	public void onStop() {
		setImageBitmap(null);
		super.onStop();
	}

	protected void onCreate() {
		paused = false;
		initViews();
	}

	void errorLoadingImage() {
		try {
			if (isVisible()) {
				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.retry).setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initViews() {
		mapView = (InteractiveMapView) findViewById(R.id.mapView);
	}

	private View findViewById(int id) {
		return getView().findViewById(id);
	}

	/**
	 * With a bitmap and a live activity and view, it hides both panels, hands the bitmap to the
	 * map view and posts resizeAndReposition to run on a later handler turn. Otherwise a non-null
	 * bitmap is recycled and the map view cleared; onPause and onStop pass null to release the
	 * image.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		if (bitmap != null && getActivity() != null && getView() != null) {
			if (mapView != null) {
				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.retry).setVisibility(View.GONE);
				mapView.setBitmap(bitmap, null, null, true);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mapView != null) {
							mapView.resizeAndReposition();
						}

					}
				});

			}

		} else {
			if (bitmap != null) {
				bitmap.recycle();
			}
			if (mapView != null) {
				mapView.clear();
			}
		}
	}

	@Override
	public Context getContext() {
		return view.getContext();
	}

	@SuppressWarnings("ConstantConditions")
	private void setValues() {
		// Runs on the worker thread, so every view change here goes through mHandler. Example:
		// "a.jpg?w=200" is loaded as "a.jpg".
		if (url == null) {
			return;
		}
		String imageUrl = url;
		if (url.contains("?")) {
			imageUrl = url.substring(0, url.indexOf("?"));
		}

		final Bitmap bitmap = LoadImageManager.loadImage(getContext(), imageUrl, mHandler, 0, true);
		if (bitmap != null) {
			mHandler.post(new Runnable() {

				public void run() {
					setImageBitmap(bitmap);
				}
			});
		} else {
			// With no bitmap yet, only the retry panel is hidden; the loading panel stays until
			// the manager's message arrives.
			mHandler.post(new Runnable() {

				public void run() {
					try {
						if (getView() == null) {
							return;
						}
						findViewById(R.id.retry).setVisibility(View.GONE);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.retryButton){
			loadImageInBackground();
		}
	}

	private void loadImageInBackground() {
		// Each call starts a new thread; exceptions from setValues are only printed, so the retry
		// panel appears only through an IMAGE_LOAD_FAILED message.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					setValues();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		// After this, any handler message or worker-thread call that reads these fields sees null.
		mHandler = null;
		url = null;
		view = null;
		super.onDestroy();
	}

	/**
	 * Logs the view to analytics with the alias and id, then sets URL, title and action bar flag
	 * directly on the new instance.
	 */
	public static DetailImageViewFragment newInstance(Context context, String url, DatabaseEntityHelper.DatabaseEntityAliases alias, String id, boolean displayActionbar, String title) {
		DetailImageViewFragment fragment = new DetailImageViewFragment();
		LoggingUtils.logInAnalytics("show_image|meglink://" + alias + "/" + id);
		LoggingUtils.logEventInGA("Detail view", "Detail image", "(" + alias + "):" + id);
		fragment.setImageUrl(url);
		fragment.instanceTitle = title;
		fragment.instanceDisplayBar = displayActionbar;
		return fragment;
	}

	private String instanceTitle;
	private boolean instanceDisplayBar;

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The home item is added only when EventsManager reports the home button as visible.
		if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
			addHomeMenuItem(menu);
		}
	}
}
