/*
 * Shows one wall post and its comment thread in a RecyclerView. The post is a header at position
 * 0, and the comments are flattened into one array, so adapter position p shows comments[p - 1].
 * The constructor orders the comments as a tree through sortComments, putting each comment's
 * replies, newest first, directly below it; onBindViewHolder indents each row by its depth in that
 * tree. Likes, edits, new drafts and deletions first change the in-memory post, comments and
 * array, then adjust the affected views, then start a request task. Blank drafts are rows with
 * empty text, which binding opens in edit mode; deleting a comment removes its whole reply
 * subtree, which the ordering keeps in consecutive rows.
 */
package com.meldavo.nativenetworking.wallpost.details;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.meldavo.nativenetworking.wallpost.WallPostComment;
import com.meldavo.nativenetworking.wallpost.WallPostCommentQueries;
import com.meldavo.nativenetworking.wallpost.requests.CreateWallPostCommentTask;
import com.meldavo.nativenetworking.wallpost.requests.DeleteWallPostCommentTask;
import com.meldavo.nativenetworking.wallpost.requests.LikeWallPostCommentTask;
import com.meldavo.nativenetworking.wallpost.requests.LikeWallPostTask;
import com.meldavo.nativenetworking.wallpost.requests.UnLikeWallPostCommentTask;
import com.meldavo.nativenetworking.wallpost.requests.UnLikeWallPostTask;
import com.meldavo.nativenetworking.wallpost.requests.UpdateWallPostCommentTask;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds the post and the comment array as mutable state shared by binding and all click handlers.
 * Handlers look comments up again by holder position, because inserts and deletions shift array
 * indexes after a row was bound.
 */
public class WallpostDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Indentation of comments in the comment tree
    private static final int COMMENT_START_MARGIN = 10; // dp    
    /**
     * Added once per nesting level on top of COMMENT_START_MARGIN, so a top-level comment at depth
     * 1 is indented 10 + 15 = 25 dp and a reply to it 40 dp.
     */
    private static final int COMMENT_DEPTH_MARGIN = 15; // dp
    // The objects to display in our list
    private WallPost wallPost;
    /**
     * Display order of the comment rows: index i is shown at adapter position i + 1 because the
     * header takes position 0. Inserts and deletions replace the whole array with a new one, so
     * handlers read this field again rather than keep an older reference.
     */
    private WallPostComment[] comments;
    /**
     * The context for this adapter.
     */
    private FragmentActivity mActivity;
    /**
     * The volley network queue for all requests.
     */
    private VolleyNetworkQueue mVolleyNetworkQueue;
    // The view types used to differentiate the header from the comments
    private static final int TYPE_HEADER = 0;
    /**
     * Every position other than 0 is a comment row; see getItemViewType.
     */
    private static final int TYPE_ITEM = 1;
    /**
     * Checked before liking the post and before any comment update, create or delete task; only
     * onLikeClick sets it, and it clears it again before returning.
     */
    private boolean isActionRunning = false;
    /**
     * Becomes the author of every blank draft created by addNewCommentTop and addNewComment; edit
     * permission is checked against the attendee from EventsManager instead.
     */
    private Attendee loggedInAttendee;

    /**
     * Creates the adapter for the wall post and its comments.
     *
     * @param context a valid activity context
     */
    protected WallpostDetailsAdapter(FragmentActivity context, VolleyNetworkQueue mVolleyNetworkQueue, Attendee attendee, WallPost wallPost, List<WallPostComment> comments) {
        // Store the given activity context
        this.mActivity = context;
        this.loggedInAttendee = attendee;
// Initially get ui data
        this.wallPost = wallPost;
        // sortComments turns a null list into an empty one, so the array below is empty rather
        // than null and getItemCount still counts the header.
        List<WallPostComment> commentsList = sortComments(comments);
        this.comments = commentsList != null ? commentsList.toArray(new WallPostComment[0]) : new ArrayList<WallPostComment>().toArray(new WallPostComment[0]);
        this.mVolleyNetworkQueue = mVolleyNetworkQueue;
    }

    /**
     * The holder types created here must match getItemViewType, which maps position 0 to the
     * header and every other position to a comment.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the RecyclerView, which adds it itself; the
        // parent is only used to resolve layout parameters.
        if (viewType == TYPE_ITEM) {
            // Here we actually inflate a layout and return the holder
            ViewGroup itemBinding = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wallpost_details_comment_view, parent, false);
// Return the comment holder for it
            return new WallPostCommentViewHolder(itemBinding);
        } else if (viewType == TYPE_HEADER) {
            // Here we actually inflate a layout and return the holder
            ViewGroup itemBinding = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wallpost_details_header_view, parent, false);
            // Return the header holder for it
            return new WallPostHeaderViewHolder(itemBinding);
        } else {
            // Only reached if getItemViewType returns a type that has no matching layout here.
            throw new RuntimeException("there is no type that matches the type " +
                    viewType + " + make sure your using types correctly");
        }
    }

    /**
     * Fills the header from wallPost and each comment row from comments[position - 1]. Every bind
     * resets listeners, edit state and indentation, because holders are reused for different
     * comments as the list scrolls.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_HEADER) {
            // Here we get the header holder
            WallPostHeaderViewHolder headerViewHolder = (WallPostHeaderViewHolder) holder;
            // Get the author of the wall post
            Attendee eventAttendee = AttendeeQueries.getInstance(headerViewHolder.fullNameTextView.getContext()).getAttendee(wallPost.getAttendeeUuid());

            // The author may be missing from the local attendee table; in that case localized
            // placeholders and the app icon are shown.
            if (eventAttendee != null) {
                // Set attendee data
                headerViewHolder.fullNameTextView.setText(eventAttendee.getFullShortName());
                headerViewHolder.companyTextView.setText(eventAttendee.getCompany());
                // Configure the details profile picture
                String attendeeUrl = eventAttendee.getBestQualityImagePath();
                Utils.setupItemImageUrlWithPlaceHolder(mVolleyNetworkQueue.getImageLoader(), headerViewHolder.profileImageView, eventAttendee.getInitials(), attendeeUrl, 16);
            } else {
                headerViewHolder.fullNameTextView.setText(LocalizationManager.getString("wall_post_attendee_name_placeholder"));
                headerViewHolder.companyTextView.setText(LocalizationManager.getString("wall_post_attendee_company_placeholder"));
                // Configure the image
                Drawable attendeePlaceholderDrawable = ContextCompat.getDrawable(mActivity, R.drawable.app_icon);
                headerViewHolder.profileImageView.setDefaultImageDrawable(attendeePlaceholderDrawable);
            }
            // Create date
            Long createdAtTimestamp = wallPost.getCreatedAt();
            String dateString = "";
            if (createdAtTimestamp != null) {
                // Timestamps are stored in seconds. The Long is unboxed to long before
                // multiplying, so 90 seconds becomes 90000 ms without int overflow.
                Date createdAt = new Date(createdAtTimestamp * 1000);
                dateString = DateTimeUtils.getTimeAgoDateString(createdAt);
            }
            // Set data
            // Set content
            headerViewHolder.contentTextView.setText(wallPost.getContent());
            // set date
            headerViewHolder.timeTextView.setText(dateString);

            // The liked flag read here is captured by the like listener; onLikeClick passes the
            // flipped value back in, so the next tap toggles the other way.
            boolean isWallPostLiked = wallPost.isLikedByMe();
            configureLikes(headerViewHolder.likesTextView, wallPost, isWallPostLiked);
            configureLikeImage(wallPost, headerViewHolder, isWallPostLiked);
            // The header count comes from a database query for the whole post, whereas comment
            // rows count only direct replies held in the array.
            configureComments(headerViewHolder.commentsTextView, this.wallPost);
            // Configure image
            if (wallPost.getImageUrl() != null && wallPost.getImageUrl().length() > 0) {
                Utils.setupItemImageUrlWithPlaceHolder(mVolleyNetworkQueue.getImageLoader(), headerViewHolder.postImageView, "", wallPost.getImageUrl(), 42);
            } else {
                // Hide imageview
                headerViewHolder.postImageView.setVisibility(View.GONE);
            }

            // Replying to the post itself inserts a blank top-level draft as the first comment
            // row.
            headerViewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addNewCommentTop();
                }
            });

        } else if (holder.getItemViewType() == TYPE_ITEM) {
            // Here we have to fill in the view with the comment details
            final WallPostComment commentItem = getCommentItem(position);
            // getCommentItem maps the adapter position back to an array index by subtracting one
            // for the header.
            final WallPostCommentViewHolder commentViewHolder = (WallPostCommentViewHolder) holder;
            // A reused holder may still be in edit mode from the comment it showed before
            disableEditModeForView(commentViewHolder);
            // Get the author of the comment
            Attendee eventAttendee = AttendeeQueries.getInstance(commentViewHolder.fullNameTextView.getContext()).getAttendee(commentItem.getAttendeeUuid());
            // Unknown authors get localized placeholders; here the placeholder image is loaded
            // from a URL held in a localized string rather than from the app icon drawable.
            if (eventAttendee != null) {
                // Configure name
                commentViewHolder.fullNameTextView.setText(eventAttendee.getFullShortName());
                // Configure the details subtitle
                commentViewHolder.companyTextView.setText(eventAttendee.getCompany());
                // Configure the details profile picture
                String attendeeUrl = eventAttendee.getBestQualityImagePath();
                Utils.setupItemImageUrlWithPlaceHolder(mVolleyNetworkQueue.getImageLoader(), commentViewHolder.profileImageView, eventAttendee.getInitials(), attendeeUrl, 16);
            } else {
                // Configure name
                commentViewHolder.fullNameTextView.setText(LocalizationManager.getString("wall_post_attendee_name_placeholder"));
                // Configure the details subtitle
                commentViewHolder.companyTextView.setText(LocalizationManager.getString("wall_post_attendee_company_placeholder"));
                // Configure the details profile picture
                String placeholderImageUrl = LocalizationManager.getString("app_image_url");
                Utils.setupItemImageUrlWithPlaceHolder(mVolleyNetworkQueue.getImageLoader(), commentViewHolder.profileImageView, "", placeholderImageUrl, 16);
            }
            // Create date
            String dateString = "";
            Long createdAtTimestamp = commentItem.getCreatedAt();
            if (createdAtTimestamp != null) {
                Date createdAt = new Date(createdAtTimestamp * 1000);
                dateString = DateTimeUtils.getTimeAgoDateString(createdAt);
            }
            // Set data
            // Set content
            commentViewHolder.contentTextView.setText(commentItem.getText());
            // Only one watcher stays attached per holder: the one installed for the previous
            // comment is removed before a new one is added, so reused holders do not pile up
            // listeners.
            if (commentViewHolder.contentWatcher != null) {
                commentViewHolder.contentTextView.removeTextChangedListener(commentViewHolder.contentWatcher);
            }
            // While editing, the reply button (showing Save) and the check icon are enabled only
            // for non-empty text, so an empty comment cannot be saved; outside edit mode both stay
            // enabled.
            commentViewHolder.contentWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (commentViewHolder.isEditing) {
                        commentViewHolder.replyButton.setEnabled(!TextUtils.isEmpty(commentViewHolder.contentTextView.getText()));
                        commentViewHolder.editImageView.setEnabled(!TextUtils.isEmpty(commentViewHolder.contentTextView.getText()));
                    } else {
                        commentViewHolder.replyButton.setEnabled(true);
                        commentViewHolder.editImageView.setEnabled(true);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            commentViewHolder.contentTextView.addTextChangedListener(commentViewHolder.contentWatcher);
            // set date
            commentViewHolder.timeTextView.setText(dateString);

            // As for the header, the liked state captured here is the state the like listener
            // toggles from.
            boolean isWallPostCommentLiked = commentItem.isLikedByMe();
            configureLikesComment(commentViewHolder.likesTextView, commentItem, isWallPostCommentLiked);
            configureLikeCommentImage(wallPost, commentItem, commentViewHolder, isWallPostCommentLiked);
            // Counts only direct replies to this comment, matched by exact, case-sensitive parent
            // uuid in the array.
            configureComments(commentViewHolder.commentsTextView, commentItem);
            // Must run after the text is set, since configureActions opens edit mode for rows
            // whose text is empty.
            configureActions(commentItem, commentViewHolder);
            // Set commentViewHolder margins
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) commentViewHolder.parent.getLayoutParams();
            // Margins are set on every bind because a reused holder may have shown a comment at
            // another depth; only the left margin depends on depth, the right one is a fixed 10
            // dp.
            params.setMargins(getCommentLeftMargin(commentItem), params.topMargin, Utils.dpToPx(10, mActivity), params.bottomMargin);
            commentViewHolder.parent.setLayoutParams(params);
        }
    }

    /**
     * Shows the number of likers found in the local attendee table, colored with the event's
     * primary color when the user liked the post. The count is tappable only above zero; otherwise
     * the listener is cleared so a reused view keeps no old one.
     */
    private void configureLikes(TextView textView, WallPost wallPost, boolean isLikedByMe) {
        int likeCount = visibleLikesCount(wallPost);
        textView.setText(String.format(Locale.getDefault(), "%d", likeCount));
        textView.setTextColor(isLikedByMe ? CurrentEventConfigurationProvider.getEventPrimaryColor() : textView.getContext().getResources().getColor(android.R.color.darker_gray));

        if (likeCount > 0) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWallpostLikesList(wallPost);
                }
            });
        } else {
            textView.setOnClickListener(null);
        }
    }


    /**
     * Both configureComments overloads only write a number and attach no listener.
     */
    private void configureComments(TextView textView, WallPost wallPost) {
        int commentsCount = commentCount(wallPost);
        textView.setText(String.format(Locale.getDefault(), "%d", commentsCount));

    }

    private void configureComments(TextView textView, WallPostComment wallPostComment) {
        int commentsCount = commentCount(wallPostComment);
        textView.setText(String.format(Locale.getDefault(), "%d", commentsCount));
    }

    /**
     * Asks the database, not the in-memory array, for the post's comment count.
     */
    private int commentCount(WallPost wallPost) {
        return WallPostCommentQueries.getInstance(mActivity).countCommentsForWallpost(wallPost);
    }

    /**
     * Scans the whole array for comments whose parent equals this comment's uuid; grandchildren
     * are not counted. For a comment with two replies, one of which has its own reply, the result
     * is 2.
     */
    private int commentCount(WallPostComment wallPostComment) {
        int commentsCount = 0;
        for (WallPostComment comment : comments) {
            if (comment.getParent() != null && comment.getParent().equals(wallPostComment.getUuid()))
                commentsCount++;
        }
        return commentsCount;
    }

    /**
     * Picks the selected or unselected heart, tints it with the primary color or dark gray, and
     * rebinds the click listener with the current liked state. Nothing happens if the layout has
     * no like view.
     */
    private void configureLikeImage(final WallPost wallPost, final WallPostHeaderViewHolder wallPostViewHolder, boolean isWallpostLiked) {
        if (wallPostViewHolder.likeImageView != null) {
            // Change image here
            Drawable likeDrawable = ContextCompat.getDrawable(wallPostViewHolder.likeImageView.getContext(), isWallpostLiked ? R.drawable.we_heart_selected : R.drawable.we_heart_unselected);
            // Apply color if necessary
            if (likeDrawable != null) {
                // mutate gives this drawable its own state, so the color filter does not spill
                // over to other views using the same heart resource.
                likeDrawable = likeDrawable.mutate();
                likeDrawable.setColorFilter(new
                        PorterDuffColorFilter(isWallpostLiked ? CurrentEventConfigurationProvider.getEventPrimaryColor() : wallPostViewHolder.likeImageView.getContext().getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY));
            }
            wallPostViewHolder.likeImageView.setImageDrawable(likeDrawable);
            // The tint is also set on the ImageView itself, on top of the drawable's MULTIPLY
            // filter.
            wallPostViewHolder.likeImageView.setColorFilter(isWallpostLiked ? CurrentEventConfigurationProvider.getEventPrimaryColor() : wallPostViewHolder.likeImageView.getContext().getResources().getColor(android.R.color.darker_gray));
            // Assign action listener
            wallPostViewHolder.likeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLikeClick(wallPost, wallPostViewHolder, isWallpostLiked);
                }
            });
        }
    }

    /**
     * Applies the like or unlike to the local post first, starts the matching request task, then
     * redraws the icon and count with the flipped state. The redraw also replaces the click
     * listener, which is how the next tap knows the new state. A post the user liked calls
     * removeMyLike, runs UnLikeWallPostTask and redraws with isNowLiked false.
     */
    private void onLikeClick(WallPost wallPost, WallPostHeaderViewHolder wallPostViewHolder, boolean isWallpostLiked) {
        // Ignores the tap while isActionRunning is set; this method raises and clears the flag
        // within the same call.
        if (isActionRunning) {
            return;
        }

        isActionRunning = true;

        if (isWallpostLiked) {
            wallPost.removeMyLike();
            new UnLikeWallPostTask(wallPostViewHolder.likeImageView.getContext(), wallPost, mVolleyNetworkQueue).execute();
        } else {
            wallPost.addMyLike();
            new LikeWallPostTask(wallPostViewHolder.likeImageView.getContext(), wallPost, mVolleyNetworkQueue).execute();
        }

        // Reconfigure like
        boolean isNowLiked = !isWallpostLiked;
        configureLikeImage(wallPost, wallPostViewHolder, isNowLiked);
        configureLikes(wallPostViewHolder.likesTextView, wallPost, isNowLiked);
        isActionRunning = false;

    }

    /**
     * Same as configureLikeImage but for a comment row; the listener also captures the post,
     * because the comment like tasks take both.
     */
    private void configureLikeCommentImage(final WallPost wallpost, final WallPostComment wallPostComment, final WallPostCommentViewHolder wallPostCommentViewHolder, boolean isWallpostCommentLiked) {
        if (wallPostCommentViewHolder.likeImageView != null) {
            // Change image here
            Drawable likeDrawable = ContextCompat.getDrawable(wallPostCommentViewHolder.likeImageView.getContext(), isWallpostCommentLiked ? R.drawable.we_heart_selected : R.drawable.we_heart_unselected);
            // Apply color if necessary
            if (likeDrawable != null) {
                likeDrawable = likeDrawable.mutate();
                likeDrawable.setColorFilter(new
                        PorterDuffColorFilter(isWallpostCommentLiked ? CurrentEventConfigurationProvider.getEventPrimaryColor() : wallPostCommentViewHolder.likeImageView.getContext().getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY));
            }
            wallPostCommentViewHolder.likeImageView.setImageDrawable(likeDrawable);
            wallPostCommentViewHolder.likeImageView.setColorFilter(isWallpostCommentLiked ? CurrentEventConfigurationProvider.getEventPrimaryColor() : wallPostCommentViewHolder.likeImageView.getContext().getResources().getColor(android.R.color.darker_gray));
            // Assign action listener
            wallPostCommentViewHolder.likeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLikeCommentClick(wallpost, wallPostComment, wallPostCommentViewHolder, isWallpostCommentLiked);
                }
            });
        }
    }

    /**
     * Like configureLikes, but for a comment: the count is tappable only above zero and opens that
     * comment's likers.
     */
    private void configureLikesComment(TextView textView, final WallPostComment wallPostComment, boolean isWallpostCommentLiked) {
        int likeCount = visibleLikesCount(wallPostComment);
        textView.setText(String.format(Locale.getDefault(), "%d", likeCount));
        textView.setTextColor(isWallpostCommentLiked ? CurrentEventConfigurationProvider.getEventPrimaryColor() : textView.getContext().getResources().getColor(android.R.color.darker_gray));
        if (likeCount > 0) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWallpostCommentLikesList(wallPostComment);
                }
            });
        } else {
            textView.setOnClickListener(null);
        }
    }

    /**
     * Authors and admins get delete and edit icons whose meaning depends on edit mode; everyone
     * gets the reply button. Handlers re-read the comment from the array at the holder's current
     * position, since inserts and deletions above this row may have moved it. If that index is out
     * of range, they fall back to the comment captured at bind time.
     */
    private void configureActions(final WallPostComment comment, final WallPostCommentViewHolder commentViewHolder) {
        if (canEditWallPost(commentViewHolder.deleteImageView.getContext(), comment)) {
            commentViewHolder.deleteImageView.setVisibility(View.VISIBLE);
            commentViewHolder.deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adapter position minus one for the header: a holder at position 3 looks up
                    // comments[2].
                    int currentCommentIndex = commentViewHolder.getPosition() - 1;
                    WallPostComment currentComment = comment;
                    // Get current comment
                    if (currentCommentIndex > -1 && WallpostDetailsAdapter.this.comments.length > currentCommentIndex) {
                        currentComment = WallpostDetailsAdapter.this.comments[currentCommentIndex];
                    }

                    // While editing an existing comment, restore its text instead of deleting it
                    if (commentViewHolder.isEditing && !TextUtils.isEmpty(currentComment.getText())) {
                        commentViewHolder.contentTextView.setText(currentComment.getText());
                        disableEditModeForView(commentViewHolder);
                    } else {
                        // A blank draft has no stored text, so this icon on a draft leads to the
                        // delete confirmation, which removes the draft row.
                        disableEditModeForView(commentViewHolder);
                        deleteWallPostCommentWithConfirmation(currentComment);
                    }
                }
            });
            commentViewHolder.editImageView.setVisibility(View.VISIBLE);
            commentViewHolder.editImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In edit mode this icon shows a check and saves the comment captured at bind
                    // time; otherwise it enters edit mode.
                    if (!commentViewHolder.isEditing) {
                        enableEditModeForView(commentViewHolder);
                    } else {
                        onSaveTap(comment, commentViewHolder);
                    }

                }
            });
            // Blank rows are the drafts added by addNewCommentTop or addNewComment; they open
            // directly in edit mode with the keyboard shown.
            if (commentViewHolder.contentTextView.getText().toString().isEmpty()) {
                enableEditModeForView(commentViewHolder);
            }
        } else {
            // Other users' comments hide both icons; this has to be explicit, because a reused
            // holder may have shown them before.
            commentViewHolder.deleteImageView.setVisibility(View.GONE);
            commentViewHolder.editImageView.setVisibility(View.GONE);
        }
        commentViewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves while editing, otherwise adds a reply
                int currentCommentIndex = commentViewHolder.getPosition() - 1;
                WallPostComment currentComment = comment;
                // Get current comment
                if (currentCommentIndex > -1 && WallpostDetailsAdapter.this.comments.length > currentCommentIndex) {
                    currentComment = WallpostDetailsAdapter.this.comments[currentCommentIndex];
                }
                // In edit mode this button reads Save and saves; otherwise it inserts a blank
                // reply under the current comment.
                if (commentViewHolder.isEditing) {
                    onSaveTap(currentComment, commentViewHolder);
                } else {
                    addNewComment(currentComment.getUuid());
                }
            }
        });
    }

    /**
     * Chooses between update and create from the text stored on the comment before it is
     * overwritten. Drafts start with empty text, so a draft goes to createWallPostComment, while a
     * comment that already had text, such as "Hello", goes to updateWallPostComment.
     */
    private void onSaveTap(WallPostComment comment, WallPostCommentViewHolder commentViewHolder) {
        //  Save edited or reply comment
        // If save clicked - stop editing
        disableEditModeForView(commentViewHolder);

        // This check must stay before setText, which would otherwise make every save look like an
        // update.
        if (comment.getText() != null && !comment.getText().isEmpty()) {
            comment.setText(commentViewHolder.contentTextView.getText().toString());
            updateWallPostComment(comment);
        } else {
            comment.setText(commentViewHolder.contentTextView.getText().toString());
            createWallPostComment(comment);
        }
    }

    /**
     * Does nothing if already editing, so repeated calls do not show the keyboard again. The edit
     * icon becomes a check, the delete icon the reply drawable, and the button reads Save. Both
     * save controls start enabled only for non-empty text, and the TextWatcher keeps them in sync
     * while typing.
     */
    private void enableEditModeForView(WallPostCommentViewHolder commentViewHolder) {
        if (commentViewHolder.isEditing) {
            return;
        }
        commentViewHolder.isEditing = true;
        commentViewHolder.contentTextView.requestFocus();
        Utils.showKeyBoard(mActivity, commentViewHolder.contentTextView);
        commentViewHolder.contentTextView.setEnabled(true);
        commentViewHolder.editImageView.setImageDrawable(ContextCompat.getDrawable(this.mActivity, R.drawable.we_check));
        commentViewHolder.deleteImageView.setImageDrawable(ContextCompat.getDrawable(this.mActivity, R.drawable.we_reply));
        commentViewHolder.replyButton.setText(R.string.save);
        commentViewHolder.replyButton.setEnabled(!TextUtils.isEmpty(commentViewHolder.contentTextView.getText()));
        commentViewHolder.editImageView.setEnabled(!TextUtils.isEmpty(commentViewHolder.contentTextView.getText()));
    }

    /**
     * Reverses enableEditModeForView and re-enables both controls. It also does nothing when not
     * editing, which lets onBindViewHolder call it on every bind; the keyboard is hidden through
     * the EditText's window token.
     */
    private void disableEditModeForView(WallPostCommentViewHolder commentViewHolder) {
        if (!commentViewHolder.isEditing) {
            return;
        }

        commentViewHolder.isEditing = false;
        Utils.hideKeyBoard(mActivity, commentViewHolder.contentTextView.getWindowToken());
        commentViewHolder.contentTextView.setEnabled(false);
        commentViewHolder.editImageView.setImageDrawable(ContextCompat.getDrawable(this.mActivity, R.drawable.we_edit));
        commentViewHolder.deleteImageView.setImageDrawable(ContextCompat.getDrawable(this.mActivity, R.drawable.we_close));
        commentViewHolder.replyButton.setText(R.string.reply);
        commentViewHolder.replyButton.setEnabled(true);
        commentViewHolder.editImageView.setEnabled(true);
    }

    /**
     * Same local-first flow as onLikeClick but for a comment: local like state first, then the
     * request task, then a redraw that rebinds the listener with the flipped state.
     */
    private void onLikeCommentClick(WallPost wallPost, WallPostComment comment, WallPostCommentViewHolder commentViewHolder, boolean isWallPostCommentLiked) {
        if (isWallPostCommentLiked) {
            comment.removeMyLike();

            new UnLikeWallPostCommentTask(commentViewHolder.likeImageView.getContext(), wallPost, comment, mVolleyNetworkQueue).execute();
        } else {
            comment.addMyLike();
            new LikeWallPostCommentTask(commentViewHolder.likeImageView.getContext(), wallPost, comment, mVolleyNetworkQueue).execute();
        }

        // Reconfigure like
        boolean isNowCommentLiked = !isWallPostCommentLiked;
        configureLikeCommentImage(wallPost, comment, commentViewHolder, isNowCommentLiked);
        configureLikesComment(commentViewHolder.likesTextView, comment, isNowCommentLiked);

    }


    /**
     * Opens the likers screen only for a non-null post with at least one like entry;
     * configureLikes already drops the listener when the visible count is zero.
     */
    private void openWallpostLikesList(WallPost wallPost) {
        // Show them if it has likes
        if (wallPost != null && wallPost.getLikes().size() >= 1) {
            FragmentUtils.openWallpostLikesListScreen(mActivity, wallPost);
        }
    }

    /**
     * Here the likes collection is also checked for null before its size is read.
     */
    private void openWallpostCommentLikesList(WallPostComment comment) {
        // Show them if the comment has likes
        if (comment != null && comment.getLikes() != null && comment.getLikes().size() >= 1) {
            FragmentUtils.openWallpostCommentLikesListScreen(mActivity, comment);
        }
    }

    /**
     * Asks for confirmation in a dialog that back presses and outside taps cannot dismiss; only
     * Yes reaches deleteWallPostComment, and No just cancels.
     */
    private void deleteWallPostCommentWithConfirmation(final WallPostComment wallPostComment) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(LocalizationManager.getString("wallpost_delete_comment_title"));
        // set dialog message
        alertDialogBuilder.setMessage(LocalizationManager.getString("wallpost_delete_comment_warning"))
                .setCancelable(false)
                .setPositiveButton(LocalizationManager.getString("yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // If this button is clicked, delete wallpost comment
                        deleteWallPostComment(wallPostComment);

                    }
                })
                .setNegativeButton(LocalizationManager.getString("no"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // If this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        if (!alertDialog.isShowing()) {
            alertDialog.show();

        }
    }

    /**
     * Writes the edited comment back into its array slot and starts UpdateWallPostCommentTask. No
     * row is notified, because the holder already shows the edited text. Skipped while
     * isActionRunning is set.
     */
    private void updateWallPostComment(WallPostComment wallPostComment) {
        if (isActionRunning) {
            return;
        }
        // Replace the comment at its position
        int currentCommentPosition = Utils.getPositionIndex(this.comments, wallPostComment);
        this.comments[currentCommentPosition] = wallPostComment;
        UpdateWallPostCommentTask updateWallPostCommentTask = new UpdateWallPostCommentTask(mActivity, this.mVolleyNetworkQueue, wallPost, wallPostComment);
        updateWallPostCommentTask.execute();

    }

    /**
     * Same as updateWallPostComment but starts CreateWallPostCommentTask, which receives the post
     * and the comment but not the Volley queue.
     */
    private synchronized void createWallPostComment(final WallPostComment wallPostComment) {
        if (isActionRunning) {
            return;
        }
        int positionIndex = Utils.getPositionIndex(this.comments, wallPostComment);
        this.comments[positionIndex] = wallPostComment;
        CreateWallPostCommentTask createWallPostCommentTask = new CreateWallPostCommentTask(mActivity, wallPost, wallPostComment);
        createWallPostCommentTask.execute();
    }

    /**
     * Returns the comment with the given uuid plus all its descendants, not indexes. A uuid match
     * adds the comment itself; each child found recurses on its own uuid, which adds the child and
     * then its children. For A with reply B, and B with reply C, calling with A's uuid yields A, B
     * and C. Each level rescans the whole array and compares uuids ignoring case.
     */
    private List<WallPostComment> getAllChildrenIndexesFor(String uuid, WallPostComment[] sourceArray) {
        List<WallPostComment> allChildrenFoundIndexes = new ArrayList<>();
        if (sourceArray == null) {
            return allChildrenFoundIndexes;
        }

        for (WallPostComment wallPostComment : sourceArray) {
            // If it has parent - it is children
            if (wallPostComment.getParent() != null && wallPostComment.getParent().equalsIgnoreCase(uuid)) {
                List<WallPostComment> foundIndexes = getAllChildrenIndexesFor(wallPostComment.getUuid(), sourceArray);
                allChildrenFoundIndexes.addAll(foundIndexes);
            } else if (wallPostComment.getUuid().equalsIgnoreCase(uuid)) {
                allChildrenFoundIndexes.add(wallPostComment);
            }
        }
        return allChildrenFoundIndexes;
    }

    /**
     * Removes the comment and its whole reply subtree from the array and the local database, then
     * notifies one range removal. The range is valid because sortComments and addNewComment keep
     * every descendant in the rows right below its ancestor. For example, a comment at index 2
     * with two replies spans adapter positions 3 to 5, so the call is notifyItemRangeRemoved(3,
     * 3).
     */
    private synchronized void deleteWallPostComment(WallPostComment wallPostComment) {
        if (isActionRunning) {
            return;
        }

        // The position is read before the loop, which shrinks the array.
        int currentWallPostCommentPosition = Utils.getPositionIndex(this.comments, wallPostComment);
        int commentPositionToUi = currentWallPostCommentPosition + 1;
        // Remove all children's dependent on that comment
        List<WallPostComment> foundIndexes = getAllChildrenIndexesFor(wallPostComment.getUuid(), this.comments);
        for (WallPostComment foundComment : foundIndexes) {
            this.comments = Utils.removeTheElementWithUuid(this.comments, foundComment.getUuid());
            // Remove from DB
            WallPostCommentQueries.getInstance(this.mActivity).deleteWallpostCommentWithUuid(foundComment.getUuid());
        }

        // Update UI
        notifyItemRangeRemoved(commentPositionToUi, foundIndexes.size());
        // Only the root comment is passed to the delete task.
        DeleteWallPostCommentTask deleteWallPostCommentTask = new DeleteWallPostCommentTask(mActivity, wallPost, wallPostComment);
        deleteWallPostCommentTask.execute();

    }

    /**
     * Returns the array index of the comment with this uuid, compared ignoring case, and -1 for a
     * null uuid.
     */
    private int getCurrentCommentPosition(String wallPostCommentUuid) {
        // Determine the position with given uuid; falls back to 0 if it is not found
        if (wallPostCommentUuid == null) {
            return -1;
        }
        for (int i = 0; i < this.comments.length; i++) {
            if (this.comments[i].getUuid().equalsIgnoreCase(wallPostCommentUuid)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Creates a blank top-level draft (parent null, empty text, creation time now in seconds)
     * written by loggedInAttendee and puts it first in the array, at adapter position 1. Its empty
     * text makes binding open it in edit mode and makes onSaveTap create rather than update it.
     * Top placement matches the newest-first order sortComments uses for top-level comments.
     */
    private synchronized void addNewCommentTop() {
        // Create empty comment in memory - put it into UI
        WallPostComment emptyComment = new WallPostComment(UUID.randomUUID().toString(), wallPost.getEventUuid(), loggedInAttendee.getUuid(), wallPost.getUuid(), null, (new Date().getTime() / 1000), "", null);

        this.comments = ArrayUtils.add(this.comments, 0, emptyComment);
        notifyItemInserted(1);
    }

    /**
     * Inserts a blank reply, whose parent is the given uuid, directly below that comment. With the
     * parent at array index 2 (adapter position 3), the draft goes to index 3 and
     * notifyItemInserted receives 4. A null uuid is treated as index 0, and an unknown uuid also
     * yields 0 from getCurrentCommentPosition, so the draft lands at index 1.
     */
    private synchronized void addNewComment(String wallPostCommentUuid) {
        // Determine the position with given uuid
        int currentCommentPosition;
        if (wallPostCommentUuid != null) {
            currentCommentPosition = getCurrentCommentPosition(wallPostCommentUuid);
        } else {
            currentCommentPosition = 0;
        }

        if (currentCommentPosition > -1) {
            // Create empty comment in memory - put it into UI
            WallPostComment emptyComment = new WallPostComment(UUID.randomUUID().toString(), wallPost.getEventUuid(), loggedInAttendee.getUuid(), wallPost.getUuid(), wallPostCommentUuid, (new Date().getTime() / 1000), "", null);

            // Placing the draft right after its parent keeps the subtree contiguous for
            // deleteWallPostComment and matches the newest-first order of replies.
            this.comments = ArrayUtils.add(this.comments, currentCommentPosition + 1, emptyComment);
            currentCommentPosition++;
            notifyItemInserted(currentCommentPosition + 1);
        }

    }

    /**
     * Allowed for the comment's author, compared by uuid ignoring case with the attendee from
     * EventsManager, or for any admin; the context is only used for the admin check.
     */
    private boolean canEditWallPost(Context context, WallPostComment wallPostComment) {
        Attendee loggedAttendee = EventsManager.getInstance().getLoggedAttendee();
        return loggedAttendee.getUuid().equalsIgnoreCase(wallPostComment.getAttendeeUuid()) ||
                NativeNetworkingManager.getInstance(context).isLoggedAttendeeAdmin();
    }

    /**
     * Returns the comment shown at the given adapter position.
     *
     * @param position The adapter position, counting the header.
     * @return The comment at that position
     */
    private WallPostComment getCommentItem(int position) {
        // Skip the header position
        return comments[--position];
    }


    /**
     * The item count includes the header.
     */
    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty comment array still yields 1.
        return comments.length + 1;
    }


    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    /**
     * Swaps newComment into the slot whose uuid matches oldComment's, ignoring case, and does
     * nothing if there is no match. No row is notified, so the view keeps showing whatever it was
     * bound to.
     */
    public void replaceCommentWithComment(WallPostComment oldComment, WallPostComment newComment) {
        int i = 0;
        int commentPosition = -1;
        for (WallPostComment comment : this.comments) {
            if (comment.getUuid().equalsIgnoreCase(oldComment.getUuid())) {
                commentPosition = i;
                break;
            }
            i++;
        }
        if (commentPosition > -1) {
            this.comments[commentPosition] = newComment;
        }
    }

    /**
     * Counts likers by running the post's like filter against the local attendee table, so likes
     * by attendees not stored locally are not counted. The cursor is closed right after counting,
     * and a null cursor counts as 0.
     */
    private int visibleLikesCount(WallPost wallPost) {
        // Count the attendees who liked the wall post
        Cursor likesCursor = AttendeeQueries.getInstance(this.mActivity.getApplicationContext()).getAllAttendees(wallPost.getLikeFilterQuery(), null);

        if (likesCursor != null) {
            int count = likesCursor.getCount();
            likesCursor.close();
            return count;
        } else {
            return 0;
        }
    }

    /**
     * Same count, using the comment's like filter.
     */
    private int visibleLikesCount(WallPostComment comment) {
        // Count the attendees who liked the comment
        Cursor likesCursor = AttendeeQueries.getInstance(this.mActivity.getApplicationContext()).getAllAttendees(comment.getLikeFilterQuery(), null);

        if (likesCursor != null) {
            int count = likesCursor.getCount();
            likesCursor.close();
            return count;
        } else {
            return 0;
        }
    }

    /**
     * Linear scan for the comment whose uuid equals this one's parent, ignoring case; returns null
     * when there is no parent or the parent is not in the array.
     */
    private WallPostComment parentForComment(WallPostComment comment) {
        for (WallPostComment commentItem : comments) {
            if (commentItem.getUuid().equalsIgnoreCase(comment.getParent())) {
                return commentItem;
            }
        }
        return null;
    }

    /**
     * Collects the direct children of parentUuid, or all top-level comments when parentUuid is
     * null, and sorts them newest first by creation time. Children created at 100, 300 and 200
     * come back as 300, 200, 100.
     */
    private List<WallPostComment> sortedChildrenForParent(String parentUuid, List<WallPostComment> commentsToSort) {
        List<WallPostComment> childrenComments = new ArrayList<>();
        for (WallPostComment comment : commentsToSort) {
            if (comment.getParent() != null && comment.getParent().equalsIgnoreCase(parentUuid)) {
                childrenComments.add(comment);
            } else if (parentUuid == null && comment.getParent() == null) {
                childrenComments.add(comment);
            }
        }
        Collections.sort(childrenComments, new Comparator<WallPostComment>() {

            @Override
            public int compare(WallPostComment lhs, WallPostComment rhs) {

                // The arguments are swapped to sort in descending order.
                return rhs.getCreatedAt().compareTo(lhs.getCreatedAt());

            }
        });
        return childrenComments;
    }

    /**
     * Top-level comments have depth 1, and each ancestor found in the array adds 1, so a reply to
     * a reply has depth 3. If a parent is not in the array, parentForComment returns null and the
     * chain stops there, giving that comment depth 2.
     */
    private int getCommentDepth(WallPostComment comment) {
        if (comment != null && comment.getParent() != null) {
            return 1 + getCommentDepth(parentForComment(comment));
        } else {
            return 1;
        }
    }

    /**
     * Depth 2 gives 10 + 2 * 15 = 40 dp, which is then converted to pixels for the current screen.
     */
    private int getCommentLeftMargin(WallPostComment comment) {
        return Utils.dpToPx(COMMENT_START_MARGIN + getCommentDepth(comment) * COMMENT_DEPTH_MARGIN, mActivity);
    }

    /**
     * Builds the display order: top-level comments newest first, each followed by its replies and
     * their replies, so every subtree fills consecutive positions. Each pass finds the first
     * placed comment that still has unplaced children, inserts those children directly after it,
     * and starts the next pass from the top. The loop ends after a pass that finds no children,
     * and any comment still left in sourceList is not returned.
     */
    private List<WallPostComment> sortComments(List<WallPostComment> comments) {
        if (comments == null) {
            return new ArrayList<>();
        }
        List<WallPostComment> finalSortedList = new ArrayList<>();
        List<WallPostComment> sourceList = new ArrayList<>(comments);
        List<WallPostComment> stepwiseList = sortedChildrenForParent(null, sourceList);
        finalSortedList.addAll(stepwiseList);
        List<WallPostComment> oldParentIds = new ArrayList<>(finalSortedList);
        sourceList.removeAll(stepwiseList);
        boolean hasChildren = sourceList.size() > 0;
        while (hasChildren) {
            // Insert the children of one parent per pass, right below it
            hasChildren = false;

            for (int i = 0; i < oldParentIds.size(); i++) {
                WallPostComment parentComment = oldParentIds.get(i);
                List<WallPostComment> sortedChildren = sortedChildrenForParent(parentComment.getUuid(), sourceList);
                // Children arrive newest first; reversing them and inserting each at i + 1 pushes
                // earlier insertions down, which restores newest first. Children at 300, 200, 100
                // are reversed to 100, 200, 300, and inserting each right after the parent yields
                // parent, 300, 200, 100.
                Collections.reverse(sortedChildren);
                if (sortedChildren.size() > 0) {
                    hasChildren = true;
                    for (WallPostComment added : sortedChildren) {
                        finalSortedList.add(i + 1, added);
                    }
                    // remove added from source
                    sourceList.removeAll(finalSortedList);
                    stepwiseList = new ArrayList<>(finalSortedList);

                    // Starting again from the first parent lets the next pass check newly inserted
                    // children for replies of their own.
                    break;
                }
            }
            // stepwiseList holds everything placed so far, so this drops already placed comments
            // from the pool.
            sourceList.removeAll(stepwiseList);

            // Use the updated list as parents for the next pass
            oldParentIds = new ArrayList<>(finalSortedList);

        }

        return finalSortedList;
    }


    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Looks up the header views once by id; the references stay tied to this holder's inflated
     * layout.
     */
    private static class WallPostHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView timeTextView;
        private TextView fullNameTextView;
        private TextView companyTextView;
        private NetworkImageView profileImageView;
        private TextView contentTextView;
        private NetworkImageView postImageView;
        private Button replyButton;

        private ImageView likeImageView;
        private TextView likesTextView;
        private TextView commentsTextView;

        private WallPostHeaderViewHolder(ViewGroup itemView) {
            super(itemView);

            this.fullNameTextView = (TextView) itemView.findViewById(R.id.wallpost_header_fullname);
            this.companyTextView = (TextView) itemView.findViewById(R.id.wallpost_header_company);
            this.profileImageView = (NetworkImageView) itemView.findViewById(R.id.wallpost_header_profile_image);
            this.contentTextView = (TextView) itemView.findViewById(R.id.wallpost_header_content);

            this.postImageView = (NetworkImageView) itemView.findViewById(R.id.wallpost_header_post_image);
            this.likeImageView = (ImageView) itemView.findViewById(R.id.wallpost_header_like);
            this.likesTextView = (TextView) itemView.findViewById(R.id.wallpost_header_likes);
            this.commentsTextView = (TextView) itemView.findViewById(R.id.wallpost_header_comments);
            this.timeTextView = (TextView) itemView.findViewById(R.id.wallpost_header_time);
            this.replyButton = (Button) itemView.findViewById(R.id.wallpost_header_reply);
        }
    }

    /**
     * Besides the view references, each holder keeps per-row state: isEditing, read by the
     * TextWatcher and the action handlers, and the watcher currently attached to the EditText.
     */
    public static class WallPostCommentViewHolder extends RecyclerView.ViewHolder {

        /**
         * The row layout whose RecyclerView layout params receive the depth-based margins.
         */
        public RelativeLayout parent;
        private TextView commentsTextView;
        private TextView timeTextView;
        private ImageView deleteImageView;
        private ImageView editImageView;
        private TextView fullNameTextView;
        private TextView companyTextView;
        private NetworkImageView profileImageView;
        private EditText contentTextView;
        private Button replyButton;
        private ImageView likeImageView;
        private TextView likesTextView;
        /**
         * Belongs to the holder, not the comment; every bind resets it through
         * disableEditModeForView.
         */
        private boolean isEditing = false;
        /**
         * Kept so that onBindViewHolder can detach it before installing a new one.
         */
        private TextWatcher contentWatcher;

        private WallPostCommentViewHolder(ViewGroup itemView) {
            super(itemView);

            this.fullNameTextView = (TextView) itemView.findViewById(R.id.wallpost_comment_fullname);
            this.companyTextView = (TextView) itemView.findViewById(R.id.wallpost_comment_company);
            this.profileImageView = (NetworkImageView) itemView.findViewById(R.id.wallpost_comment_profile_image);
            this.contentTextView = (EditText) itemView.findViewById(R.id.wallpost_comment_content);
            this.likeImageView = (ImageView) itemView.findViewById(R.id.wallpost_comment_like);
            this.likesTextView = (TextView) itemView.findViewById(R.id.wallpost_comment_likes);
            this.commentsTextView = (TextView) itemView.findViewById(R.id.wallpost_comment_comments);

            this.timeTextView = (TextView) itemView.findViewById(R.id.wallpost_comment_time);
            this.deleteImageView = (ImageView) itemView.findViewById(R.id.wallpost_comment_delete);
            this.editImageView = (ImageView) itemView.findViewById(R.id.wallpost_comment_edit);
            this.parent = (RelativeLayout) itemView.findViewById(R.id.wallpost_comment);
            this.replyButton = (Button) itemView.findViewById(R.id.wallpost_comment_reply);
        }
    }
}
