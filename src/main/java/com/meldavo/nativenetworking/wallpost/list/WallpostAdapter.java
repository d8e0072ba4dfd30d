/*
 * Binds an array of wall posts to RecyclerView cells, filling each cell with the author's details
 * from the local attendee store, a relative time, the content, an optional image, like and comment
 * counts, and edit and delete buttons for the author or an admin. Taps on the content, the image
 * or the comments open the details screen, and a tap on a non-zero like count opens the likes
 * list. Likes and deletions update local state and the list first, then start a background task.
 * The isActionRunning flag is set by a like or unlike and cleared only when
 * notifiesWallPostChanged is called; while it is set, further likes and deletions are ignored.
 */
package com.meldavo.nativenetworking.wallpost.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.WallPostCommentQueries;
import com.meldavo.nativenetworking.wallpost.WallPostQueries;
import com.meldavo.nativenetworking.wallpost.dialogs.CreateWallPostDialog;
import com.meldavo.nativenetworking.wallpost.requests.DeleteWallPostTask;
import com.meldavo.nativenetworking.wallpost.requests.LikeWallPostTask;
import com.meldavo.nativenetworking.wallpost.requests.UnLikeWallPostTask;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

import java.util.Date;
import java.util.Locale;

public class WallpostAdapter extends RecyclerView.Adapter<WallpostAdapter.WallPostViewHolder> {

	/**
	 * Replaced by a shorter array when a post is deleted and updated in place by
	 * notifiesWallPostChanged; getItemCount reads its length, so every change here is paired with
	 * a notify call.
	 */
	private WallPost[] mDataset;
	private VolleyNetworkQueue mVolleyNetworkQueue;
	private FragmentActivity mActivity;

	/**
	 * Shared by onLikeClick and deleteWallPost as a busy flag; only notifiesWallPostChanged resets
	 * it.
	 */
	private boolean isActionRunning;
	
	// Provide a suitable constructor (depends on the kind of dataset)
	WallpostAdapter(FragmentActivity activity, VolleyNetworkQueue volleyNetworkQueue, WallPost[] dataSet) {
		super();
        this.isActionRunning = false;
		this.mActivity = activity;
		this.mDataset = dataSet;
		this.mVolleyNetworkQueue = volleyNetworkQueue;
	}
	
	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	static class WallPostViewHolder extends RecyclerView.ViewHolder {
		TextView fullNameTextView;
		TextView companyTextView;
		NetworkImageView profileImageView;
		TextView contentTextView;
		NetworkImageView postImageView;
		ImageView likeImageView;
		TextView likesTextView;
		ImageView commentImageView;
		TextView commentsTextView;
		TextView timeTextView;
		ImageView deleteImageView;
		ImageView editImageView;
		/**
		 * Views are looked up once per inflated cell and reused on every rebind, so each bind must
		 * reset every view state it sets, including visibility and listeners.
		 */
		WallPostViewHolder(ViewGroup v) {
			super(v);
			this.fullNameTextView = v.findViewById(R.id.wallpost_cell_fullname);
			this.companyTextView = v.findViewById(R.id.wallpost_cell_company);
			this.profileImageView = v.findViewById(R.id.wallpost_cell_profile_image);
			this.contentTextView = v.findViewById(R.id.wallpost_cell_content);
			this.postImageView = v.findViewById(R.id.wallpost_cell_post_image);
			this.likeImageView = v.findViewById(R.id.wallpost_cell_like);
			this.likesTextView = v.findViewById(R.id.wallpost_cell_likes);
			this.commentImageView = v.findViewById(R.id.wallpost_cell_comment);
			this.commentsTextView = v.findViewById(R.id.wallpost_cell_comments);
			this.timeTextView = v.findViewById(R.id.wallpost_cell_time);
			this.deleteImageView = v.findViewById(R.id.wallpost_cell_delete);
			this.editImageView = v.findViewById(R.id.wallpost_cell_edit);
		}
	}

	// Create new views (invoked by the layout manager)
	@Override
	public WallPostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		ViewGroup cellView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.wallpost_cell_view, parent, false);

		// The layout is inflated with attachToRoot false because RecyclerView attaches the
		// holder's view itself.
		return new WallPostViewHolder(cellView);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(final WallPostViewHolder holder, final int position) {
		// - get element from your dataset at this position
		// - replace the contents of the view with that element
        AttendeeQueries attendeeQueriesInstance = AttendeeQueries.getInstance(holder.fullNameTextView.getContext());
        // The author is read from the local attendee store on each bind; a null result falls
        // through to placeholder name, company and app icon.
        Attendee attendee = attendeeQueriesInstance.getAttendee(this.mDataset[position].getAttendeeUuid());
        if (attendee != null) {
            holder.fullNameTextView.setText(attendee.getFullShortName());
            holder.companyTextView.setText(attendee.getCompany());

            Utils.setupItemImageUrlWithPlaceHolder(mVolleyNetworkQueue.getImageLoader(), holder.profileImageView, attendee.getInitials(), attendee.getBestQualityImagePath(), 16);
        } else {
            holder.fullNameTextView.setText(LocalizationManager.getString("wall_post_attendee_name_placeholder"));
            holder.companyTextView.setText(LocalizationManager.getString("wall_post_attendee_company_placeholder"));

            Drawable defaultDrawable = ContextCompat.getDrawable(mActivity, R.drawable.app_icon);
            holder.profileImageView.setDefaultImageDrawable(defaultDrawable);
            // A null URL makes NetworkImageView drop any earlier request for this recycled view
            // and show the default drawable set just above.
            holder.profileImageView.setImageUrl(null, mVolleyNetworkQueue.getImageLoader());
            // Forget the photo set up before, so binding that attendee again loads it again
            holder.profileImageView.setTag(null);
        }

        // The timestamp is in seconds and is multiplied by 1000 for Date, which takes
        // milliseconds: a value of 90 becomes 90000 ms. A null value leaves the time text empty.
        Long createdAt = this.mDataset[position].getCreatedAt();
        String timeAgoStr = "";
		if (createdAt != null) {
            timeAgoStr = DateTimeUtils.getTimeAgoDateString(new Date(createdAt * 1000));
        }
		holder.contentTextView.setText(this.mDataset[position].getContent());
        holder.contentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time. A deletion can shift or shrink the array
                // before the holder is rebound, so this guards against reading past its end.
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition != RecyclerView.NO_POSITION && WallpostAdapter.this.mDataset.length > currentPosition) {
                    openWallPostDetails(mDataset[currentPosition]);
                }
            }
        });

		holder.timeTextView.setText(timeAgoStr);

        // The liked state is read once and passed to both like helpers so the count color and the
        // heart icon agree.
        boolean isLikedByMe = this.mDataset[position].isLikedByMe();
        configureLikes(holder.likesTextView, this.mDataset[position], isLikedByMe);
		configureLikeImage(holder, this.mDataset[position], isLikedByMe);
		configureComments(holder.commentsTextView, this.mDataset[position]);
        configureCommentImage(holder.commentImageView, this.mDataset[position]);
		configureActions(this.mDataset[position], holder.deleteImageView, holder.editImageView);

		// A null or empty URL hides the image view entirely; otherwise it is shown and loaded
		// through the shared image loader.
		if (this.mDataset[position].getImageUrl() == null || this.mDataset[position].getImageUrl().length() <= 0) {
            holder.postImageView.setVisibility(View.GONE);
        } else {
            holder.postImageView.setVisibility(View.VISIBLE);
            Utils.setupItemImageUrlWithPlaceHolder(mVolleyNetworkQueue.getImageLoader(), holder.postImageView, "", this.mDataset[position].getImageUrl(), 42);
            holder.postImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int currentPosition = holder.getAdapterPosition();
                    if (currentPosition != RecyclerView.NO_POSITION && WallpostAdapter.this.mDataset.length > currentPosition) {
                        openWallPostDetails(mDataset[currentPosition]);
                    }
                }
            });
        }
	}

	/**
	 * The count shown comes from visibleLikesCount, a local attendee query, not from the size of
	 * the post's likes list; the text is tinted with the event color when the current user has
	 * liked the post, and gray otherwise.
	 */
	private void configureLikes(TextView textView, final WallPost wallPost, boolean isLikedByMe) {
        int likesCount = visibleLikesCount(wallPost);
        textView.setText(String.format(Locale.getDefault(), "%d", likesCount));
        textView.setTextColor(isLikedByMe ? CurrentEventConfigurationProvider.getEventPrimaryColor() : textView.getContext().getResources().getColor(android.R.color.darker_gray)  );

        // With zero likes the listener is cleared, so a recycled cell cannot keep a listener from
        // a post that had likes.
        if (likesCount > 0) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLikesList(wallPost);
                }
            });
        } else {
            textView.setOnClickListener(null);
        }
    }

	/**
	 * Picks the selected or unselected heart and tints it. The listener captures isILikeThis, so
	 * the state must be refreshed by calling this again after each toggle, as onLikeClick does.
	 */
	private void configureLikeImage(final WallPostViewHolder wallPostViewHolder, final WallPost wallPost, boolean isILikeThis) {
		if (wallPostViewHolder.likeImageView != null) {
            Drawable drawable = ContextCompat.getDrawable(wallPostViewHolder.likeImageView.getContext(), isILikeThis ? R.drawable.we_heart_selected : R.drawable.we_heart_unselected);

            if (drawable != null) {
                // mutate gives this cell its own drawable state, so the color filter does not
                // carry over to other cells that load the same resource.
                drawable = drawable.mutate();
                drawable.setColorFilter(new PorterDuffColorFilter(isILikeThis ? CurrentEventConfigurationProvider.getEventPrimaryColor() : wallPostViewHolder.likeImageView.getContext().getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY));
            }
            wallPostViewHolder.likeImageView.setImageDrawable(drawable);
            wallPostViewHolder.likeImageView.setColorFilter(isILikeThis ? CurrentEventConfigurationProvider.getEventPrimaryColor() : wallPostViewHolder.likeImageView.getContext().getResources().getColor(android.R.color.darker_gray));
            // The click hands the captured state to onLikeClick, which decides between like and
            // unlike from it.
            wallPostViewHolder.likeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLikeClick(wallPost, wallPostViewHolder, isILikeThis);
                }
            });
		}
	}
	
	/**
	 * Counts the comments stored locally for this post on every bind; tapping the count opens the
	 * details screen.
	 */
	private void configureComments(TextView commentsTextView, final WallPost wallPost) {
        WallPostCommentQueries wallPostCommentQueries = WallPostCommentQueries.getInstance(mActivity);
		int commentsCount = wallPostCommentQueries.countCommentsForWallpost(wallPost);
		commentsTextView.setText(String.format(Locale.getDefault(), "%d", commentsCount));

        commentsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWallPostDetails(wallPost);
            }
        });
	}

    private void configureCommentImage(ImageView commentImageView, final WallPost wallPost) {
        // The holder fields come from findViewById, so this null check lets a layout without a
        // comment icon still bind.
        if (commentImageView != null) {
            commentImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWallPostDetails(wallPost);
                }
            });
        }
    }

	/**
	 * Edit and delete are shown only when canEditWallPost is true; the else branch hides both
	 * because a recycled cell may have shown them for an earlier post.
	 */
	private void configureActions(final WallPost wallPost, ImageView deleteButton, ImageView editButton) {
		if (canEditWallPost(deleteButton.getContext(), wallPost)) {
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteWallPostWithConfirmation(wallPost);
				}
			});

			editButton.setVisibility(View.VISIBLE);
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openEditWallPost(wallPost);
				}
			});
		} else {
			deleteButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles the like on the local WallPost, starts the matching network task with the adapter's
	 * queue, and redraws the heart and count with the flipped state. It returns at once while
	 * isActionRunning is set.
	 */
	private void onLikeClick(final WallPost wallPost, final WallPostViewHolder wallPostViewHolder, boolean isILikeThis) {
        if (isActionRunning)
            return;

        isActionRunning = true;

        if (isILikeThis) {
            // The local object changes before the request, so the count and icon update without
            // waiting for the server.
            wallPost.removeMyLike();

            UnLikeWallPostTask task = new UnLikeWallPostTask(wallPostViewHolder.likeImageView.getContext(), wallPost, this.mVolleyNetworkQueue);
            task.execute();
        } else {
            wallPost.addMyLike();

            LikeWallPostTask task = new LikeWallPostTask(wallPostViewHolder.likeImageView.getContext(), wallPost, this.mVolleyNetworkQueue);
            task.execute();
        }

        // Passing the flipped state rebuilds the heart listener too, so the next tap does the
        // opposite action.
        configureLikeImage(wallPostViewHolder, wallPost, !isILikeThis);
        configureLikes(wallPostViewHolder.likesTextView, wallPost, !isILikeThis);
    }
	
	private void openEditWallPost(WallPost wallPost) {
		// Reuses the creation dialog for the existing post, shown through the activity's support
		// fragment manager.
		CreateWallPostDialog wallPostDialog = new CreateWallPostDialog(wallPost, mVolleyNetworkQueue, true);
		wallPostDialog.show(this.mActivity.getSupportFragmentManager(), "createWallPost");
	}

    private void openWallPostDetails(WallPost wallPost) {
        FragmentUtils.openWallPostsDetailsScreen(this.mActivity, wallPost.getUuid());
    }


	private void openLikesList(WallPost wallPost) {
		// A null post or an empty likes list opens nothing.
		if (wallPost == null || wallPost.getLikes().size() < 1) {
			return;
		}
		
		FragmentUtils.openWallpostLikesListScreen(this.mActivity, wallPost);
	}
	
	/**
	 * Asks for confirmation before deleting; only the yes button calls deleteWallPost, and no just
	 * cancels the dialog.
	 */
	private void deleteWallPostWithConfirmation(final WallPost wallPost) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
		builder.setTitle(LocalizationManager.getString("wallpost_delete_title"));
		// Because the dialog is not cancelable, the back button and outside taps do not dismiss
		// it; the user must choose yes or no.
		builder.setMessage(LocalizationManager.getString("wallpost_delete_warning"))
		.setCancelable(false)
		.setPositiveButton(LocalizationManager.getString("yes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteWallPost(wallPost);
				}
			})
		.setNegativeButton(LocalizationManager.getString("no"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		if (!alert.isShowing()) {
			alert.show();
		}
	}
	
	/**
	 * Deletes locally first and then on the server. It is skipped while a like or unlike is
	 * pending.
	 */
	private void deleteWallPost(WallPost wallPost) {
        if (isActionRunning)
            return;

		// The index must be found before the element is removed: with [A, B, C] and B deleted, the
		// index is 1, the array becomes [A, C], and notifyItemRemoved(1) animates that row away.
		int positionIndex = Utils.getPositionIndex(mDataset, wallPost);
		mDataset = Utils.removeTheElementWithUuid(mDataset, wallPost.getUuid());
		// The row is also removed from the local wall post store, so the post does not come back
		// when data is reloaded from there.
		WallPostQueries.getInstance(this.mActivity).deleteWallpostWithUuid(wallPost.getUuid());
		notifyItemRemoved(positionIndex);
		
		// The server request is started last, after the list already shows the deletion.
		DeleteWallPostTask deleteWallPostTask = new DeleteWallPostTask(mActivity, wallPost);
		deleteWallPostTask.execute();
	}


	/**
	 * Called when a post has been updated elsewhere; it clears the busy flag first, so even a post
	 * that is no longer listed unblocks further actions.
	 */
	void notifiesWallPostChanged(WallPost wallPost) {
        isActionRunning = false;

		int position = -1;
		for (int i=0; i<this.mDataset.length; i++) {
			// UUIDs are matched ignoring case, and the first match wins.
			if (this.mDataset[i].getUuid().equalsIgnoreCase(wallPost.getUuid())) {
				position = i;
				break;
			}
		}
		
		// A post not in the array, for example one already deleted here, is ignored.
		if (position < 0) {
			return;
		}

		// Replacing the element in place keeps every position valid, so notifyItemChanged only
		// rebinds that row.
		this.mDataset[position] = wallPost;

		notifyItemChanged(position);
	}

	private boolean canEditWallPost(Context context, WallPost wallPost) {
		// Allowed when the logged-in attendee wrote the post, with UUIDs compared ignoring case,
		// or when that attendee is an admin.
		return EventsManager.getInstance().getLoggedAttendee().getUuid().equalsIgnoreCase(wallPost.getAttendeeUuid()) ||
				NativeNetworkingManager.getInstance(context).isLoggedAttendeeAdmin();
	}
	
	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return this.mDataset.length;
	}
	
	private int visibleLikesCount(WallPost wallPost) {
		// Counts the attendee rows that match the post's like filter query; a null cursor counts
		// as zero.
		Cursor visibleLikes = AttendeeQueries.getInstance(mActivity.getApplicationContext()).getAllAttendees(wallPost.getLikeFilterQuery(), null);
		if (visibleLikes != null) {
            try {
                return visibleLikes.getCount();
            } finally {
                // The cursor is closed in finally, so it is released even when getCount throws.
                visibleLikes.close();
            }
		}
		
		return 0;
	}
}
