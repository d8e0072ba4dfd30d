/*
 * Provides the shared base for home-screen card holders in a RecyclerView. The constructor stores
 * the loader, fragment and network helpers, keeps the context only through a weak reference, and
 * creates a handler. It then calls the subclass's initView to find its views, and configureHolder
 * later fills them with a card's data. The handler drives two timed rotations: a title-bar ad
 * flipper built from the current event configuration, and an auto-advancing ViewPager with
 * indicator dots. Both rotations share one isFlipRunning flag, and configureAdsViewFlipper is the
 * only place that clears pending callbacks and resets that flag.
 */
package com.meldavo.homescreen;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.configurations.TitlebarAdsConfiguration;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class HomeScreenViewHolder extends RecyclerView.ViewHolder {
	/**
	 * Distinct ids give each card type its own loader in a shared LoaderManager, and restarting an
	 * id replaces that id's earlier load.
	 */
	static final int MESSAGES_LOADER_ID = 10001;
	static final int AGENDA_LOADER_ID = 10002;
	static final int MEETINGS_LOADER_ID = 10003;
	static final int RATE_LOADER_ID = 10004;
	static final int WALL_LOADER_ID = 10005;
	FragmentManager mFragmentManager;
	LoaderManager mLoaderManager;
	VolleyNetworkQueue mVolleyNetworkQueue;
	/**
	 * Held weakly so the holder does not keep the screen's context alive; most uses check get()
	 * for null first.
	 */
	WeakReference<Context> mContext;

	CardView mCardView;
	TextView mTitleText;
	TextView containerLabel;
	TextView containerValue;
	ViewFlipper mViewFlipper;
	static int MAX_NUMBER_OF_DISPLAYED_SLICES = 5;
	LinearLayout unreadMsgLayout;
	ViewPager viewPager;
	static int viewPagerFlipInterval = 5000;
	Handler mFlipHandler;
	/**
	 * Shared by the ad flipper and the pager rotation; a posted runnable reposts itself only while
	 * this is true.
	 */
	private boolean isFlipRunning = false;
	LinearLayout pagerDotsParent;
	ImageView[] imageViewsDotsArray;
	/**
	 * Resource ids serve as keys for View.setTag(int, Object), which accepts only ids from
	 * resources; the duration tag holds seconds.
	 */
	int TITLEBAR_LINK = R.id.titlebar_link;
	int TITLEBAR_DURATION = R.id.titlebar_duration;

	public HomeScreenViewHolder(Context context, LoaderManager loaderManager, FragmentManager fragmentManager, VolleyNetworkQueue volleyNetworkQueue, CardView itemView) {
		super(itemView);
		mCardView = itemView;
		mContext = new WeakReference<>(context);
		mFragmentManager = fragmentManager;
		mLoaderManager = loaderManager;
		mVolleyNetworkQueue = volleyNetworkQueue;
		mFlipHandler = new Handler();

		// Runs before the subclass's own field initializers, so a subclass field assigned here
		// that also has an initializer ends up with the initializer's value.
		initView(context);
	}

	abstract void initView(Context context);


	void setContainerValue(int value) {
		if (containerValue != null) {
			containerValue.setText(String.valueOf(value));
		}
	}

	void setUnreadVisibility(boolean visible) {
		if (containerLabel != null) {
			containerLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		if (containerValue != null) {
			containerValue.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		if (pagerDotsParent != null) {
			pagerDotsParent.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	abstract void configureHolder(CardDataModel currentData);

	/**
	 * Removing all views and every pending handler callback first means a rebound holder never
	 * runs two loops. Ads are added in display-order sequence: for order [b, a] and ads a, b, c
	 * the flipper shows b then a and never c, and a key listed twice adds its ad twice.
	 */
	void configureAdsViewFlipper(ViewFlipper viewFlipper, Handler flipHandler) {
		List<String> displayOrder = Arrays.asList(CurrentEventConfigurationProvider.getTitleBarAdsDisplayOrder());

		viewFlipper.removeAllViews();
		flipHandler.removeCallbacksAndMessages(null);
		isFlipRunning = false;

		if (displayOrder.size() > 0) {
			ArrayList<TitlebarAdsConfiguration.TitlebarAdItem> adItems = CurrentEventConfigurationProvider.getTitleBarAdsList();


			if (adItems != null && adItems.size() > 0 && mContext.get() != null) {

				for (String orderKey : displayOrder) {

					for (TitlebarAdsConfiguration.TitlebarAdItem adItem : adItems) {

						if (adItem.getId().equals(orderKey)) {
							final ImageView imageView = new ImageView(mContext.get());
							imageView.setTag(TITLEBAR_LINK, adItem.getLink());
							imageView.setTag(TITLEBAR_DURATION, adItem.getDuration());
							imageView.setImageBitmap(adItem.getAdFile());
							viewFlipper.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
						}
					}

				}

				// Rotation starts only when at least two ads were added.
				startFlipperIfNeeded(viewFlipper, flipHandler);
			}

		}
	}

	private void startFlipperIfNeeded(ViewFlipper viewFlipper, Handler Handler) {
		if (!isFlipRunning) {

			if (viewFlipper != null && viewFlipper.getChildCount() > 1) {
				isFlipRunning = true;
				// A duration tag of 4 schedules the first flip after 4000 ms.
				final int duration = (int) viewFlipper.getCurrentView().getTag(TITLEBAR_DURATION);
				Handler.postDelayed(getRunnable(viewFlipper, Handler), duration * 1000);
			}
		}
	}

	private Runnable getRunnable(final ViewFlipper viewFlipper, final Handler flipHandler) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					// Advances one view and wraps after the last, so with three ads index 2 goes
					// to 0. The new view's own duration sets the next delay, which keeps each ad
					// up for its configured time.
					int nextDisplayedChild = viewFlipper.getDisplayedChild();
					if (nextDisplayedChild == viewFlipper.getChildCount() - 1) {
						nextDisplayedChild = 0;
					} else {
						++nextDisplayedChild;
					}
					viewFlipper.setDisplayedChild(nextDisplayedChild);
					final int duration = (int) viewFlipper.getCurrentView().getTag(TITLEBAR_DURATION);

					if (isFlipRunning) {
						flipHandler.postDelayed(this, duration * 1000);
					}
				} catch (Exception e) {
					// An exception is only printed; since the repost is skipped, the rotation ends
					// while isFlipRunning stays true.
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * The array is reallocated even when the pager, dot container or context is missing, and then
	 * holds only nulls. Each dot jumps the pager to its own index when clicked, and the first dot
	 * starts selected.
	 */
	void configurePagerIndicatorDots(int size) {
		imageViewsDotsArray = new ImageView[size];

		if (viewPager != null && pagerDotsParent != null && mContext.get() != null) {
			pagerDotsParent.removeAllViews();

			for (int dotIndex = 0; dotIndex < imageViewsDotsArray.length; dotIndex++) {
				imageViewsDotsArray[dotIndex] = new ImageView(mContext.get());
				Utils.setNotVisitedDot(imageViewsDotsArray[dotIndex]);
				final int finalDotIndex = dotIndex;
				imageViewsDotsArray[dotIndex].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						viewPager.setCurrentItem(finalDotIndex);
					}
				});
				pagerDotsParent.addView(imageViewsDotsArray[dotIndex]);
				pagerDotsParent.bringToFront();
			}

			if (imageViewsDotsArray.length > 0) {
				Utils.setSelectedDot(imageViewsDotsArray[0]);
			}
		}
	}

	void startFlippingViewPagerIfNeeded(Handler flipHandler) {
		if (!isFlipRunning) {

			// Counts the pager's attached child views, not the adapter's pages.
			if (viewPager != null && viewPager.getChildCount() > 1) {

				final int duration = viewPagerFlipInterval;
				isFlipRunning = true;
				flipHandler.postDelayed(getFlipRunnable(flipHandler), duration);
			}
		}
	}

	private Runnable getFlipRunnable(final Handler flipHandler) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					// Wraps to the first page after the last one, based on the adapter's page
					// count.
					if (viewPager.getAdapter().getCount() - 1 == viewPager.getCurrentItem()) {
						viewPager.setCurrentItem(0);
					} else {
						// Other pages advance by one with smooth scrolling; with three pages,
						// index 2 wraps to 0 above.
						viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
					}


					if (isFlipRunning) {
						flipHandler.postDelayed(this, viewPagerFlipInterval); // every 5s by default
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * A null view is ignored.
	 */
	void setEventPrimaryColorAsBackgroundColor(View color) {
		if (color != null) {
			color.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		}
	}
}
