/*
 * Builds one row of up to four action buttons for a detail view (favorite, calendar or contacts,
 * note, share). The set of buttons is chosen from the entity field inherited from the superclass.
 * getView inflates the layout once, keeps its button views in a ViewHolderItem stored as the
 * view's tag, and then calls configureViewAccordingToEntity, which dispatches to a per-entity
 * method. Each setUp method gives one slot an icon, a localized label and a click listener and
 * makes it visible, or hides the slot when its drawable is missing. Clicks go to
 * getOnClickListenersManager(), except on the note slot, which uses the listener given to the
 * constructor.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;

public class StaticButtonsAdapter extends MegCursorAdapter {

    private Context context;
    private int layout;
    /**
     * Attached as-is to the note slot, so the caller that supplies it decides what a note click
     * does.
     */
    private View.OnClickListener onNoteClickListener;

    public StaticButtonsAdapter(Context context, int layout, View.OnClickListener onNoteClickListener, String[] from, int[] to, int flags) {
        super(context, layout, null, from, to, flags);
        this.context = context;
        this.layout = layout;
        this.onNoteClickListener = onNoteClickListener;
    }

    @Override
    public int getCount() {
        // Always one row. The cursor passed up is null, so the buttons depend only on the entity,
        // the uuid and the managers.
        return 1;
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
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        ViewHolderItem viewHolder;

        // A new view is configured and returned inside this branch; the shared path below handles
        // recycled views.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewHolder = new ViewHolderItem();
            if (inflater != null) {
                View view = inflater.inflate(layout, parent, false);
                viewHolder.parentViewFirstButton = (ViewGroup) view.findViewById(R.id.first_button);
                viewHolder.firstButtonImage = (ImageView) view.findViewById(R.id.first_button_image);
                viewHolder.firstButtonText = (TextView) view.findViewById(R.id.first_button_text);

                viewHolder.parentViewSecondButton = (ViewGroup) view.findViewById(R.id.second_button);
                viewHolder.secondButtonImage = (ImageView) view.findViewById(R.id.second_button_image);
                viewHolder.secondButtonText = (TextView) view.findViewById(R.id.second_button_text);

                viewHolder.parentViewThirdButton = (ViewGroup) view.findViewById(R.id.third_button);
                viewHolder.thirdButtonImage = (ImageView) view.findViewById(R.id.third_button_image);
                viewHolder.thirdButtonText = (TextView) view.findViewById(R.id.third_button_text);

                viewHolder.parentViewForthButton = (ViewGroup) view.findViewById(R.id.forth_button);
                viewHolder.forthButtonImage = (ImageView) view.findViewById(R.id.forth_button_image);
                viewHolder.forthButtonText = (TextView) view.findViewById(R.id.forth_button_text);
                // Storing the holder in the tag lets a recycled view skip the findViewById calls.
                view.setTag(viewHolder);
                configureViewAccordingToEntity(view, viewHolder);
                return view;
            }
        } else {
            // For a recycled view, the tag is expected to hold the ViewHolderItem stored when that
            // view was inflated.
            viewHolder = (ViewHolderItem) convertView.getTag();
        }
        configureViewAccordingToEntity(convertView, viewHolder);
        return convertView;
    }

    private void configureViewAccordingToEntity(View convertView, ViewHolderItem viewHolderItem) {
        // The MORE_TAB block has no break, so it falls through and gets the product buttons, the
        // same as BOOTH and PRODUCT.
        switch (entity) {
            case MORE_TAB: {
            }
            case BOOTH:
            case PRODUCT: {
                configureForProduct(viewHolderItem);
                break;
            }
            case LOCATION: {
                configureForLocation(viewHolderItem);
                break;
            }
            case SESSION: {
                configureForSession(viewHolderItem);
                break;
            }
            case PERSON: {
                configureForPerson(viewHolderItem);
                break;
            }
            default: {
                // Entities without a case hide the whole row.
                if (convertView != null) {
                    convertView.setVisibility(View.GONE);
                }
                break;
            }
        }

    }

    private void configureForProduct(ViewHolderItem viewHolder) {
        // The favorite state is looked up for the current entity, the uuid and the logged-in
        // attendee each time the row is drawn.
        boolean inFavorites = FavoritesManager.getInstance(viewHolder.parentViewFirstButton.getContext()).itemIsInFavorites(entity, uuid, EventsManager.getInstance().getLoggedAttendeeUuid());
        setUpFavoriteButton(viewHolder.parentViewFirstButton, viewHolder.firstButtonImage, viewHolder.firstButtonText, inFavorites);
        setUpCalendarButton(viewHolder.parentViewSecondButton, viewHolder.secondButtonImage, viewHolder.secondButtonText);
        setUpNoteButton(viewHolder.parentViewThirdButton, viewHolder.thirdButtonImage, viewHolder.thirdButtonText);
        setUpShareButton(viewHolder.parentViewForthButton, viewHolder.forthButtonImage, viewHolder.forthButtonText);
    }

    /**
     * Locations get only the note button; the other three slots are hidden.
     */
    private void configureForLocation(ViewHolderItem viewHolder) {
        viewHolder.parentViewFirstButton.setVisibility(View.GONE);
        viewHolder.parentViewSecondButton.setVisibility(View.GONE);
        setUpNoteButton(viewHolder.parentViewThirdButton, viewHolder.thirdButtonImage, viewHolder.thirdButtonText);
        viewHolder.parentViewForthButton.setVisibility(View.GONE);
    }

    /**
     * Sessions get the same four buttons as products.
     */
    private void configureForSession(final ViewHolderItem viewHolder) {
        boolean inFavorites = FavoritesManager.getInstance(viewHolder.parentViewFirstButton.getContext()).itemIsInFavorites(entity, uuid, EventsManager.getInstance().getLoggedAttendeeUuid());
        setUpFavoriteButton(viewHolder.parentViewFirstButton, viewHolder.firstButtonImage, viewHolder.firstButtonText, inFavorites);
        setUpCalendarButton(viewHolder.parentViewSecondButton, viewHolder.secondButtonImage, viewHolder.secondButtonText);
        setUpNoteButton(viewHolder.parentViewThirdButton, viewHolder.thirdButtonImage, viewHolder.thirdButtonText);
        setUpShareButton(viewHolder.parentViewForthButton, viewHolder.forthButtonImage, viewHolder.forthButtonText);
    }

    private void configureForPerson(ViewHolderItem viewHolder) {
        // On the logged-in attendee's own profile, the favorite and contacts slots are hidden,
        // leaving note and share. Any other person gets favorite, contacts, note and share.
        if (uuid != null && NativeNetworkingManager.getInstance(context).isLoggedAttendee(uuid)) {
            viewHolder.parentViewFirstButton.setVisibility(View.GONE);
            viewHolder.parentViewSecondButton.setVisibility(View.GONE);
            setUpNoteButton(viewHolder.parentViewThirdButton, viewHolder.thirdButtonImage, viewHolder.thirdButtonText);
            setUpShareButton(viewHolder.parentViewForthButton, viewHolder.forthButtonImage, viewHolder.forthButtonText);
        } else {
            boolean inFavorites = FavoritesManager.getInstance(viewHolder.parentViewFirstButton.getContext()).itemIsInFavorites(entity, uuid, EventsManager.getInstance().getLoggedAttendeeUuid());
            setUpFavoriteButton(viewHolder.parentViewFirstButton, viewHolder.firstButtonImage, viewHolder.firstButtonText, inFavorites);
            // setUpContactsButton fills whichever slot it is given, which here is the second one.
            setUpContactsButton(viewHolder.parentViewSecondButton, viewHolder.secondButtonImage, viewHolder.secondButtonText);
            setUpNoteButton(viewHolder.parentViewThirdButton, viewHolder.thirdButtonImage, viewHolder.thirdButtonText);
            setUpShareButton(viewHolder.parentViewForthButton, viewHolder.forthButtonImage, viewHolder.forthButtonText);
        }
    }

    private void shareClickListener() {
        // These three wrappers only forward the click to the listeners manager; the calendar one
        // also passes the entity.
        getOnClickListenersManager().onShareClickListener();
    }

    private void addToContactsClickListener() {
        getOnClickListenersManager().onAddToContactsClickListener();
    }

    private void addToCalendarClickListener() {
        getOnClickListenersManager().onAddToCalendarClickListener(entity);
    }

    /**
     * Reads the stored state, redraws the button with the opposite state, and then passes the
     * click on to getOnClickListenersManager().
     */
    private void onFavoriteClick(ViewGroup parentViewFirstButton, ImageView firstButtonImage, TextView firstButtonText) {
        boolean inFavorites = FavoritesManager.getInstance(context).itemIsInFavorites(entity, uuid, EventsManager.getInstance().getLoggedAttendeeUuid());
        inFavorites = !inFavorites;
        setUpFavoriteButton(parentViewFirstButton, firstButtonImage, firstButtonText, inFavorites);
        getOnClickListenersManager().onFavoritesClickListener();
    }

    private void setUpFavoriteButton(final ViewGroup parentView, final ImageView imageView, final TextView textView, boolean inFavorites) {

        // Returns early, without changing visibility, when either view is missing.
        if (imageView == null || textView == null) {
            return;
        }

        Drawable drawable = ContextCompat.getDrawable(context, inFavorites ? R.drawable.we_star_selected : R.drawable.we_star_unselected);

        if (drawable != null) {
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // drawables loaded from the same resource.
            drawable = drawable.mutate();
            // The selected state uses the event's primary color and the unselected state uses the
            // system darker gray, multiplied into the star.
            drawable.setColorFilter(new PorterDuffColorFilter(inFavorites ? CurrentEventConfigurationProvider.getEventPrimaryColor() : context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY));
        }

        imageView.setImageDrawable(drawable);

        int filterColor = inFavorites ? CurrentEventConfigurationProvider.getEventPrimaryColor() : context.getResources().getColor(android.R.color.darker_gray);
        // The same color is also set as the ImageView's own filter, on top of the drawable's
        // filter.
        imageView.setColorFilter(filterColor);
        textView.setText(LocalizationManager.getString("favorites"));
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures these three views, so a click redraws the same slot it was
                // set on.
                onFavoriteClick(parentView, imageView, textView);
            }
        });
        // Visibility is set last, so a slot hidden for an earlier entity shows again once it is
        // configured.
        parentView.setVisibility(View.VISIBLE);
    }

    private void setUpContactsButton(ViewGroup parentViewForthButton, ImageView forthButtonImage, TextView forthButtonText) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.we_add_contact);
        // The contacts slot shows only when getContactDetails() returns a value; otherwise it is
        // hidden even if the icon loaded.
        if (drawable != null && getOnClickListenersManager().getContactDetails() != null) {
            // SRC_IN with black paints every opaque pixel of the icon black and keeps its
            // transparency.
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            forthButtonImage.setBackground(drawable);
            forthButtonText.setText(LocalizationManager.getString("contacts"));
            parentViewForthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToContactsClickListener();
                }
            });
            parentViewForthButton.setVisibility(View.VISIBLE);
        } else {
            parentViewForthButton.setVisibility(View.GONE);
        }
    }

    private void setUpShareButton(ViewGroup parentViewForthButton, ImageView forthButtonImage, TextView forthButtonText) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.we_share);
        if (drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            forthButtonImage.setBackground(drawable);
            forthButtonText.setText(LocalizationManager.getString("share"));
            parentViewForthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareClickListener();
                }
            });
            parentViewForthButton.setVisibility(View.VISIBLE);
        } else {
            // A missing share icon hides the slot instead of showing a blank button.
            parentViewForthButton.setVisibility(View.GONE);
        }
    }

    private void setUpNoteButton(final ViewGroup parentViewThirdButton, ImageView thirdButtonImage, TextView thirdButtonText) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.we_notes);
        if (drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            // These icons are set with setBackground, while the favorite star goes through
            // setImageDrawable.
            thirdButtonImage.setBackground(drawable);
            thirdButtonText.setText(LocalizationManager.getString("note"));
            // The note slot gets no listener of its own; the constructor's listener handles note
            // clicks.
            parentViewThirdButton.setOnClickListener(onNoteClickListener);
            parentViewThirdButton.setVisibility(View.VISIBLE);
        } else {
            parentViewThirdButton.setVisibility(View.GONE);
        }

    }

    private void setUpCalendarButton(ViewGroup parentViewSecondButton, ImageView secondButtonImage, TextView secondButtonText) {
        Drawable drawableCalendarIcon = ContextCompat.getDrawable(context, R.drawable.we_add_calender);
        if (drawableCalendarIcon != null) {
            drawableCalendarIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            secondButtonImage.setBackground(drawableCalendarIcon);
            secondButtonText.setText(LocalizationManager.getString("add_to_calendar"));
            parentViewSecondButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToCalendarClickListener();
                }
            });
            parentViewSecondButton.setVisibility(View.VISIBLE);
        } else {
            parentViewSecondButton.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the container, icon and label of each of the four slots for one inflated row.
     */
    private static class ViewHolderItem {
        ViewGroup parentViewFirstButton;
        ImageView firstButtonImage;
        TextView firstButtonText;

        ViewGroup parentViewSecondButton;
        ImageView secondButtonImage;
        TextView secondButtonText;

        ViewGroup parentViewThirdButton;
        ImageView thirdButtonImage;
        TextView thirdButtonText;

        ViewGroup parentViewForthButton;
        ImageView forthButtonImage;
        TextView forthButtonText;
    }
}
