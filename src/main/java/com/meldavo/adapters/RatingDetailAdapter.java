/*
 * Shows a single rating row for one event entity: a five-star bar tinted with the event's primary
 * colour, a localized title chosen from the current score and entity type, and a line with the
 * entity's average score and rating count. The constructor loads the attendee's stored rating once
 * into a Rating object, and both getView and the star listener read and update that same object.
 * Each star change saves the rating locally and pushes it to the backend only when the local write
 * succeeds. It then refreshes the title and the average text. The row appears only after
 * setShowRate(true) is called.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.nativenetworking.database.Rating;
import com.meldavo.nativenetworking.database.RatingQueries;

import java.util.Locale;

/**
 * getItem and getItemId return fixed placeholders, and the row count depends only on showRate.
 */
public class RatingDetailAdapter extends MegCursorAdapter {
    private String entityUUID;
    private String eventUUID;
    private String attendeeUuid;
    private boolean showRate;
    private Context context;
    /**
     * Never null after the constructor, because a missing stored rating is replaced by a new
     * Rating for the entity.
     */
    private Rating rating;

    public RatingDetailAdapter(Context context, final String[] from, final int[] to, final int flags, final String eventUuid, final String entityId, final String attendeeUuid, DatabaseEntityHelper.DatabaseEntityAliases entity) {
        // Passes layout 0 and a null cursor; rows come from the overridden getView.
        super(context, 0, null, from, to, flags);
        this.context = context;
        this.entityUUID = entityId;
        this.eventUUID = eventUuid;
        this.attendeeUuid = attendeeUuid;

        rating = RatingQueries.getInstance(context).getRating(eventUuid, entityId, attendeeUuid);
        if (rating == null) {
            rating = new Rating(entityId);
        }
        // entity is an inherited field and selects which family of title keys getTitleForRating
        // uses.
        this.entity = entity;
    }

    static class ViewHolderItem {
        TextView titleView;
        TextView subTitleView;
        RatingBar ratingBar;
    }

    /**
     * Builds the one rating row, reusing the holder from convertView's tag when the list recycles
     * the view. Tint, stars and texts are reapplied on every call because a recycled view may
     * still show an older state.
     */
    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        View view = convertView;

        if (view == null) {
            viewHolder = new ViewHolderItem();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.rate_me_layout, null);

            viewHolder.titleView = (TextView) view.findViewById(R.id.rate_me_title);
            viewHolder.subTitleView = (TextView) view.findViewById(R.id.rate_me_subtitle);
            viewHolder.ratingBar = (RatingBar) view.findViewById(R.id.rate_me_bar);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) view.getTag();
        }

        final ViewHolderItem viewHolderItem = viewHolder;

        if (viewHolderItem.ratingBar != null) {
            viewHolderItem.ratingBar.setNumStars(5);
            Drawable stars = viewHolderItem.ratingBar.getProgressDrawable();
            // Index 2 is the filled-stars layer of a three-layer star drawable (background,
            // secondary progress, progress), so only filled stars take the event colour. The cast
            // requires the bar's progress drawable to be a LayerDrawable.
            DrawableCompat.setTint(((LayerDrawable) stars).getDrawable(2), CurrentEventConfigurationProvider.getEventPrimaryColor());
            viewHolderItem.ratingBar.setRating(rating.getRating());
            viewHolderItem.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                    // The int cast drops any fraction, so a half-star value of 3.5 is stored as 3.
                    // The submitted flag is reset to 0 before the save.
                    rating.setRating((int) v);
                    rating.setSubmitted(0);
                    submitRate();
                    // Both texts are rebuilt after the save so that the average includes the new
                    // score.
                    viewHolderItem.titleView.setText(getTitleForRating(rating, entity));
                    viewHolderItem.subTitleView.setText(getAverageRatingText());

                }
            });
        }

        if (viewHolderItem.titleView != null) {
            viewHolderItem.titleView.setText(RatingDetailAdapter.getTitleForRating(rating, entity));
        }

        if (viewHolderItem.subTitleView != null) {
            viewHolderItem.subTitleView.setText(getAverageRatingText());
        }

        return view;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        // rating is never null at this point, so the result is 1 when showRate is true and 0
        // otherwise.
        if (rating != null && showRate)
            return 1;
        return 0;
    }

    private void submitRate() {
        // The backend push runs only when the local insert-or-update returns true.
        if (RatingQueries.getInstance(context).insertOrUpdateRating(rating))
            RatingQueries.getInstance(context).pushRatingToBackend(rating);
    }

    /**
     * All database entities have different titles; this method returns correct title for every entity
     *
     * @param rating   rating object
     * @param entity   entity type
     * @return rating title
     */
    public static String getTitleForRating(Rating rating, DatabaseEntityHelper.DatabaseEntityAliases entity) {
        // Starts at the session-0 key, so a score outside 0 to 5 or an entity type not listed
        // below falls back to it. For example, SPEAKER with score 3 gives rating_person_3, while
        // SPEAKER with score 7 keeps rating_session_0. A null entity throws from the switch.
        String id = "rating_session_0";

        switch (entity) {
            case SESSION:
                switch (rating.getRating()) {
                    case 0:
                        id = "rating_session_0";
                        break;
                    case 1:
                        id = "rating_session_1";
                        break;
                    case 2:
                        id = "rating_session_2";
                        break;
                    case 3:
                        id = "rating_session_3";
                        break;
                    case 4:
                        id = "rating_session_4";
                        break;
                    case 5:
                        id = "rating_session_5";
                        break;
                }
                break;
            case PEOPLE:
            case PERSON:
            case SPEAKER:
            case MODERATOR:

                switch (rating.getRating()) {
                    case 0:
                        id = "rating_person_0";
                        break;
                    case 1:
                        id = "rating_person_1";
                        break;
                    case 2:
                        id = "rating_person_2";
                        break;
                    case 3:
                        id = "rating_person_3";
                        break;
                    case 4:
                        id = "rating_person_4";
                        break;
                    case 5:
                        id = "rating_person_5";
                        break;
                }
                break;
        }
        return LocalizationManager.getString(id);
    }

    public void setShowRate(boolean showRate) {
        this.showRate = showRate;
    }

    private String getAverageRatingText() {
        StringBuilder stringBuilder = new StringBuilder("");
        // Both values are queried again on every call and are keyed by event and entity only, not
        // by attendee.
        double ratingAverage = RatingQueries.getInstance(context).getRatingAverage(eventUUID, entityUUID);
        double ratingCount = RatingQueries.getInstance(context).getRatingCount(eventUUID, entityUUID);

        stringBuilder.append(LocalizationManager.getString("average_rating"));
        // A zero count prints n/a. Otherwise, an average of 3.67 and a count of 12 append " 3.7
        // (12)" after the label, using the decimal separator of the default locale.
        if (ratingCount == 0)
            stringBuilder.append(" n/a");
        else
            stringBuilder.append(String.format(Locale.getDefault(), " %.1f  (%.0f)", ratingAverage, ratingCount));

        return stringBuilder.toString();
    }
}
