/*
 * Fills the home-screen wall card with up to four image tiles from the current event's wall posts.
 * The constructor captures the current event's id and asks the wall-post sync manager to fetch
 * posts. configureHolder then restarts the wall loader with this holder as its callback, and each
 * finished load recounts the rows, parses at most five posts and redraws the tiles. Having a fifth
 * post shows a "+N" label over the fourth tile, where N is the row count minus four. Tapping the
 * card opens the wall post list.
 */
package com.meldavo.homescreen;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.WallPostsSyncManager;
import com.meldavo.nativenetworking.wallpost.list.WallPostLoader;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeScreenWallViewHolder extends HomeScreenViewHolder implements LoaderManager.LoaderCallbacks<Cursor> {
	private NetworkImageView post1;
	private NetworkImageView post2;
	private NetworkImageView post3;
	private NetworkImageView post4;
	private TextView postFourShadow;

	/**
	 * Total rows in the last loaded cursor, used for the "+N" label; wallPosts holds at most five
	 * parsed posts.
	 */
	private int wallPostCount = 0;
	private List<WallPost> wallPosts = new ArrayList<>();
	private List<Attendee> attendees = new ArrayList<>();
	/**
	 * Captured once at construction, so the loader keeps querying this event even if the current
	 * event changes later.
	 */
	private String currentEventUuid;

	public HomeScreenWallViewHolder(Context context, LoaderManager loaderManager, FragmentManager fragmentManager, VolleyNetworkQueue volleyNetworkQueue, CardView itemView) {
		super(context, loaderManager, fragmentManager, volleyNetworkQueue, itemView);
		currentEventUuid = EventsManager.getInstance().getCurrentEvent() != null ? EventsManager.getInstance().getCurrentEvent().getUuid() : null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			WallPostsSyncManager.getInstance(mContext.get(), EventsManager.getInstance().getCurrentEvent().getUuid()).fetchWallPostsWithTimeLimit();
		}
	}

	@Override
	void initView(Context context) {
		mTitleText = (TextView) mCardView.findViewById(R.id.title_text_view6);
		post1 = mCardView.findViewById(R.id.postOneImageView);
		post2 = mCardView.findViewById(R.id.postTwoImageView);
		post3 = mCardView.findViewById(R.id.postThreeImageView);
		post4 = mCardView.findViewById(R.id.postFourImageView);
		postFourShadow = mCardView.findViewById(R.id.postFourShadow);
	}

	@Override
	void configureHolder(CardDataModel currentData) {
		mTitleText.setText(currentData.getTitle());
		// Restarting re-runs the query each time the holder is bound, replacing any earlier load
		// under this id.
		mLoaderManager.restartLoader(WALL_LOADER_ID, null, this);
		setEventPrimaryColorAsBackgroundColor(containerValue);

		mCardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWallPostList();
			}
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		return new WallPostLoader(mContext.get(), currentEventUuid, true);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// A null cursor leaves the previous tiles in place.
		if (loader.getId() == WALL_LOADER_ID && data != null) {
			wallPostCount = data.getCount();
			// A fifth parsed post is what tells setMoreShadow that posts exist past the four
			// tiles: with 7 rows, five are parsed and the label reads +3.
			wallPosts = getFirstFiveWallPostListFromCursor(data);
			setupImageViews();
		}
	}

	/**
	 * Stops after five parsed posts or at the end of the cursor. A row that fails to parse is
	 * skipped and not counted, so the list can be shorter than the row count. The cursor stays
	 * open because the loader owns it.
	 */
	private List<WallPost> getFirstFiveWallPostListFromCursor(Cursor cursor) {
		List<WallPost> wallPosts = new ArrayList<>();

		if (!cursor.isClosed() && cursor.moveToFirst() && mContext.get() != null && !cursor.isAfterLast()) {
			do {
				try {
					wallPosts.add(WallPost.wallpostFromCursor(cursor));
				} catch (Exception e) {

				}
			} while (cursor.moveToNext() && wallPosts.size() < 5);
		}
		return wallPosts;
	}

	private void setupImageViews() {
		if (wallPosts == null) {
			return;
		}

		// With no posts the first tile shows the add-image drawable, and the null URL clears any
		// earlier image so that default appears.
		if (wallPosts.size() == 0) {
			setDefaultOnePostImage();
			post1.setImageUrl(null, mVolleyNetworkQueue.getImageLoader());
		}
		if (wallPosts.size() > 0) {
			Utils.setupItemImageUrlWithPlaceHolder(mVolleyNetworkQueue.getImageLoader(), post1, "wp", wallPosts.get(0).getImageUrl(), 42);
		}
		if (wallPosts.size() > 1) {
			Utils.setupItemImageUrlWithPlaceHolder(mVolleyNetworkQueue.getImageLoader(), post2, "wp", wallPosts.get(1).getImageUrl(), 42);
		} else {
			post2.setImageUrl(null, mVolleyNetworkQueue.getImageLoader());
		}
		if (wallPosts.size() > 2) {
			Utils.setupItemImageUrlWithPlaceHolder(mVolleyNetworkQueue.getImageLoader(), post3, "wp", wallPosts.get(2).getImageUrl(), 42);
		} else {
			post3.setImageUrl(null, mVolleyNetworkQueue.getImageLoader());
		}
		if (wallPosts.size() > 3) {
			Utils.setupItemImageUrlWithPlaceHolder(mVolleyNetworkQueue.getImageLoader(), post4, "wp", wallPosts.get(3).getImageUrl(), 42);
			// Keeps the label drawn over the fourth image.
			postFourShadow.bringToFront();
		} else {
			post4.setImageUrl(null, mVolleyNetworkQueue.getImageLoader());
		}
		setMoreShadow();
	}

	private void setDefaultOnePostImage() {
		Drawable drawable = ContextCompat.getDrawable(mContext.get(), R.drawable.we_add_image_white);
		post1.setDefaultImageDrawable(drawable);
	}

	private void setMoreShadow() {
		// All four states map to the same color, so the tint stays constant whatever the tile's
		// state.
		final int[][] states = new int[][]{
			new int[]{android.R.attr.state_enabled}, // enabled
			new int[]{-android.R.attr.state_enabled}, // disabled
			new int[]{-android.R.attr.state_checked}, // unchecked
			new int[]{android.R.attr.state_pressed}  // pressed
		};

		final int shadowColor = ContextCompat.getColor(mContext.get(), R.color.transparent_black_2);
		final int[] colors = new int[]{
			shadowColor,
			shadowColor,
			shadowColor,
			shadowColor
		};

		// The label depends on parsed posts while its number uses the raw row count, so with five
		// rows and one failing to parse, no label appears.
		if (wallPosts.size() > 4) {
			postFourShadow.setVisibility(View.VISIBLE);
			postFourShadow.setText(String.format(Locale.getDefault(),"+%d", wallPostCount - 4));
			// Foreground tint needs API 23, so older devices get only the label.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				post4.setForegroundTintList(new ColorStateList(states, colors));
			}
		} else {
			// INVISIBLE keeps the label's space in the layout, and clearing the tint removes the
			// darkening.
			postFourShadow.setVisibility(View.INVISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				post4.setForegroundTintList(null);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	private void openWallPostList() {
		// The click does nothing when the context is gone or is not a FragmentActivity.
		if (mContext.get() != null && mContext.get() instanceof FragmentActivity) {
			FragmentUtils.openWallPostsListScreen((FragmentActivity)mContext.get());
		}
	}
}
