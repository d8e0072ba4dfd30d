/*
 * Builds the single row of action buttons on an attendee detail screen, using a cursor whose first
 * row describes that attendee. getView reads that row into the attendee and contact-detail fields,
 * then picks a button set. When the logged attendee views their own profile, the set is
 * availability, social import, note and share; for any other attendee it is favorite, message,
 * meeting, contacts, note and share, plus edit for admins. A check-in slot, shown only to admin or
 * registration users, opens a badge preview on click and changes check-in status through an async
 * task on long click. The connection flag, loop avoidance flag and meeting listener are set from
 * outside; the flags are read when getView binds or when a button is clicked.
 */
package com.meldavo.detailview.sections;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.communication.AttendeeCheckInUpdateTask;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.printing.BadgePreviewDialog;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

/**
 * Extends the cursor adapter but overrides count, item and id so that the list shows exactly one
 * row, however many rows the cursor holds.
 */
public class NetworkingButtonsAdapter extends MegCursorAdapter {
    public Fragment fragment;
    FragmentActivity fragmentActivity;
    int layout;
    /**
     * Defaults to false, so the edit, availability, import and message buttons start disabled
     * until the owner passes true. A new value is applied only when getView next binds the
     * buttons.
     */
    private boolean isConnected;
    /**
     * When true, the message button pops the back stack instead of opening a new conversation
     * screen.
     */
    private boolean avoidLooping;
    /**
     * Set in the constructor to the inverse of the logged attendee's admin flag, and read nowhere
     * else in this class.
     */
    private boolean secureCheckInEnabled = true;
    /**
     * Refreshed from the cursor's first row on each getView and null before the first bind. Click
     * handlers read it when the click happens, not when the button was bound.
     */
    private Attendee attendee;
    /**
     * First filled from the constructor's cursor, then refreshed on each getView. The
     * add-to-contacts action exports it.
     */
    private ContactDetail contactDetails;
    private View.OnClickListener onNoteClickListener;
    /**
     * Holds the most recent check-in task. A new one starts only when this is null or finished, so
     * a request made while one is still running is dropped.
     */
    private AttendeeCheckInUpdateTask attendeeCheckInUpdateTask;

    private OnMeetingRequestListener meetingRequestListener;

    /**
     * The cursor is read for contact details right away, and the admin check is evaluated once
     * here rather than on each bind.
     */
    public NetworkingButtonsAdapter(FragmentActivity fragmentActivity, int layout, View.OnClickListener onNoteClickListener, Cursor c, String[] from, int[] to, int flags) {
        super(fragmentActivity, layout, c, from, to, flags);
        this.fragmentActivity = fragmentActivity;
        this.layout = layout;
        this.contactDetails = ContactDetail.getContactDetailsForEntityFromCursor(c, DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
        this.onNoteClickListener = onNoteClickListener;
        secureCheckInEnabled = !NativeNetworkingManager.getInstance(fragmentActivity).isLoggedAttendeeAdmin();
    }

    public void setAvoidLooping(boolean avoidLooping) {
        this.avoidLooping = avoidLooping;
    }

    @Override
    public int getCount() {
        // Returns one row for an open, non-empty cursor and zero otherwise. For example, a cursor
        // of 3 rows yields 1, and a closed or empty cursor yields 0, so getView is not called at
        // all.
        Cursor cursor = getCursor();
        return ((cursor != null) && (!cursor.isClosed()) && (cursor.getCount() > 0)) ? 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        // With a single row there is no per-position item, so null is returned for any position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every position maps to id 0, because the adapter shows one row.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Views are looked up once when a layout is inflated and cached in the view's tag, so a
        // recycled view skips every findViewById.
        ViewHolderItem viewHolder;
        //Inflate the layout, initialize the View Holder
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) fragmentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewHolder = new ViewHolderItem();
            if (inflater != null) {
                convertView = inflater.inflate(layout, parent, false);
                viewHolder.moreButtonsLayout = (ViewGroup) convertView.findViewById(R.id.more_buttons_layout);
                viewHolder.checkInParentViewButton = (ViewGroup) convertView.findViewById(R.id.check_in_button);
                viewHolder.checkInButtonImage = (ImageView) convertView.findViewById(R.id.check_in_button_image);
                viewHolder.checkInButtonText = (TextView) convertView.findViewById(R.id.check_in_button_text);
                viewHolder.firstParentViewButton = (ViewGroup) convertView.findViewById(R.id.first_button);
                viewHolder.firstButtonImage = (ImageView) convertView.findViewById(R.id.first_button_image);
                viewHolder.firstButtonText = (TextView) convertView.findViewById(R.id.first_button_text);
                viewHolder.secondParentViewButton = (ViewGroup) convertView.findViewById(R.id.second_button);
                viewHolder.secondButtonImage = (ImageView) convertView.findViewById(R.id.second_button_image);
                viewHolder.secondButtonText = (TextView) convertView.findViewById(R.id.second_button_text);
                viewHolder.thirdParentViewButton = (ViewGroup) convertView.findViewById(R.id.third_button);
                viewHolder.thirdButtonImage = (ImageView) convertView.findViewById(R.id.third_button_image);
                viewHolder.thirdButtonText = (TextView) convertView.findViewById(R.id.third_button_text);
                viewHolder.forthParentViewButton = (ViewGroup) convertView.findViewById(R.id.forth_button);
                viewHolder.forthButtonImage = (ImageView) convertView.findViewById(R.id.forth_button_image);
                viewHolder.forthButtonText = (TextView) convertView.findViewById(R.id.forth_button_text);
                viewHolder.fifthParentViewButton = (ViewGroup) convertView.findViewById(R.id.fifth_button);
                viewHolder.fifthButtonImage = (ImageView) convertView.findViewById(R.id.fifth_button_image);
                viewHolder.fifthButtonText = (TextView) convertView.findViewById(R.id.fifth_button_text);
                viewHolder.sixthParentViewButton = (ViewGroup) convertView.findViewById(R.id.sixth_button);
                viewHolder.sixthButtonImage = (ImageView) convertView.findViewById(R.id.sixth_button_image);
                viewHolder.sixthButtonText = (TextView) convertView.findViewById(R.id.sixth_button_text);
                viewHolder.seventhParentViewButton = (ViewGroup) convertView.findViewById(R.id.seventh_button);
                viewHolder.seventhButtonImage = (ImageView) convertView.findViewById(R.id.seventh_button_image);
                viewHolder.seventhButtonText = (TextView) convertView.findViewById(R.id.seventh_button_text);
                viewHolder.eightParentViewButton = (ViewGroup) convertView.findViewById(R.id.eight_button);
                viewHolder.eightButtonImage = (ImageView) convertView.findViewById(R.id.eight_button_image);
                viewHolder.eightButtonText = (TextView) convertView.findViewById(R.id.eight_button_text);
                convertView.setTag(viewHolder);
            }
        } else {
            // recycle ViewHolder and set new data
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        //Retreive the items in the row
        Cursor cursor = getCursor();
        // Only the first row is read. If the cursor is closed or empty, attendee and
        // contactDetails keep the values from the previous bind.
        if ((cursor != null) && (!cursor.isClosed()) && cursor.moveToFirst()) {
            attendee = Attendee.attendeeFromCursor(cursor);
            contactDetails = ContactDetail.getContactDetailsForEntityFromCursor(cursor, DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
        }

        // Both flags are read from the current event configuration on every bind, so a change to
        // the event settings shows on the next getView.
        boolean meetingsAndMessagesEnabled = CurrentEventConfigurationProvider.isNetworkingMeetingsEnabled();
        boolean messagesEnabled = CurrentEventConfigurationProvider.isNetworkingMessagesEnabled();


        // Decides whether the profile on screen is the logged attendee's own. That choice sets
        // what each numbered slot means in the branches below.
        if(NativeNetworkingManager.getInstance(fragmentActivity).isLoggedAttendee(attendee)) {


            // Availability draws its icon as a background, so any image a favorite bind left on
            // this same ImageView is cleared first. Otherwise the star would stay on top of it.
            viewHolder.firstButtonImage.setImageDrawable(null);
            if(meetingsAndMessagesEnabled) {
                setUpAttendeeAvailabilityButton(viewHolder.firstParentViewButton, viewHolder.firstButtonImage, viewHolder.firstButtonText);
            }
            else {
                // Only the setup methods set a slot back to VISIBLE, so a slot hidden here stays
                // hidden until a later bind sets it up again.
                viewHolder.firstParentViewButton.setVisibility(View.GONE);
            }
            setUpAttendeeImportFacebookButton(viewHolder.secondParentViewButton, viewHolder.secondButtonImage, viewHolder.secondButtonText);
            setUpAttendeeImportLinkedInButton(viewHolder.thirdParentViewButton, viewHolder.thirdButtonImage, viewHolder.thirdButtonText);
            setMoreButton(viewHolder.moreButtonsLayout, viewHolder.forthParentViewButton, viewHolder.forthButtonImage, viewHolder.forthButtonText);
            setUpNoteButton(viewHolder.fifthParentViewButton, viewHolder.fifthButtonImage, viewHolder.fifthButtonText);
            setUpShareButton(viewHolder.seventhParentViewButton, viewHolder.seventhButtonImage, viewHolder.seventhButtonText);
        }
        else {
            // The favorite state is looked up by this attendee's uuid together with the logged
            // attendee's uuid. When attendee is null the first slot is not bound at all.
            if (attendee != null) {
                setUpFavoriteButton(viewHolder.firstParentViewButton, viewHolder.firstButtonImage, viewHolder.firstButtonText, FavoritesManager.getInstance(viewHolder.firstParentViewButton.getContext()).itemIsInFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, attendee.getUuid(), EventsManager.getInstance().getLoggedAttendeeUuid()));
            }
            if(messagesEnabled) {
                setUpMessageButton(viewHolder.secondParentViewButton, viewHolder.secondButtonImage, viewHolder.secondButtonText);
            }
            else {
                viewHolder.secondParentViewButton.setVisibility(View.GONE);
            }

            // Unlike the message button, the meeting button does not depend on the messages flag
            // or on isConnected.
            setUpMeetingButton(viewHolder.thirdParentViewButton, viewHolder.thirdButtonImage, viewHolder.thirdButtonText);
            setMoreButton(viewHolder.moreButtonsLayout, viewHolder.forthParentViewButton, viewHolder.forthButtonImage, viewHolder.forthButtonText);
            setUpNoteButton(viewHolder.fifthParentViewButton, viewHolder.fifthButtonImage, viewHolder.fifthButtonText);
            setUpContactsButton(viewHolder.sixthParentViewButton, viewHolder.sixthButtonImage, viewHolder.sixthButtonText);
            setUpShareButton(viewHolder.seventhParentViewButton, viewHolder.seventhButtonImage, viewHolder.seventhButtonText);

            // The edit button is bound only for admins. For other users this bind leaves the
            // eighth slot as it already was.
            if(NativeNetworkingManager.getInstance(fragmentActivity).isLoggedAttendeeAdmin()) {
                setUpAttendeeEditButton(viewHolder.eightParentViewButton, viewHolder.eightButtonImage, viewHolder.eightButtonText);
            }
        }
        // Binding with in-progress false restores the normal label and re-enables the icon on
        // every getView. The visibility call must come after it, because the bind always makes the
        // slot VISIBLE and this call may need to hide it.
        setCheckedInButton(viewHolder.checkInParentViewButton, viewHolder.checkInButtonImage, viewHolder.checkInButtonText, false);
        setCheckInVisibility(viewHolder);

        return convertView;
    }

    /**
     * Both the drawable tint and the ImageView filter use the event primary colour when favorited
     * and darker gray otherwise. mutate() gives this drawable its own state, so the tint does not
     * change other drawables loaded from the same resource.
     */
    private void setUpFavoriteButton(final ViewGroup parentView, final ImageView imageView, final TextView textView, boolean favorite) {
        if (imageView != null && textView != null) {
            Drawable drawable = ContextCompat.getDrawable(fragmentActivity, favorite ? R.drawable.we_star_selected : R.drawable.we_star_unselected);
            if (drawable != null) {
                drawable = drawable.mutate();
                drawable.setColorFilter(new PorterDuffColorFilter((favorite ? CurrentEventConfigurationProvider.getEventPrimaryColor() : fragmentActivity.getResources().getColor(android.R.color.darker_gray)), PorterDuff.Mode.MULTIPLY));
            }
            imageView.setImageDrawable(drawable);
            imageView.setColorFilter(favorite ? CurrentEventConfigurationProvider.getEventPrimaryColor() : fragmentActivity.getResources().getColor(android.R.color.darker_gray));

            textView.setText(LocalizationManager.getString("favorites"));
            // onFavoriteClick calls this method again with the opposite state, which re-tints the
            // icon and replaces this listener.
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFavoriteClick(parentView, imageView, textView);
                }
            });
            parentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Precondition: attendee must be non-null, because its check-in record is read at once. A null
     * record counts as neither checked in nor checked out. The status match ignores case, so
     * "CHECKED_IN" also counts.
     */
    private void setCheckedInButton(final ViewGroup parentView, final ImageView imageView, final TextView textView, boolean checkInInProgress) {
        boolean isCheckedIn = attendee.getCheckedIn() != null && "checked_in".equalsIgnoreCase(attendee.getCheckedIn().status);
        boolean isCheckedOut = attendee.getCheckedIn() != null && "checked_out".equalsIgnoreCase(attendee.getCheckedIn().status);

        // A check-out shows the decline colour only to admins. Other users see check-outs in the
        // same gray as attendees who are not checked in.
        int redColor = NativeNetworkingManager.getInstance(fragmentActivity).isLoggedAttendeeAdmin() ? R.color.decline_color : android.R.color.darker_gray;

        if(imageView != null&& textView != null) {
            Drawable drawable = ContextCompat.getDrawable(fragmentActivity, R.drawable.we_attendee);
            if (drawable != null) {
                drawable = drawable.mutate();
                // The drawable tint uses the event primary colour for a checked-in attendee, while
                // the filter set on the ImageView below uses the accept colour. Both use redColor
                // for checked out and gray for neither.
                drawable.setColorFilter(new PorterDuffColorFilter(isCheckedOut ? ContextCompat.getColor(parentView.getContext(), redColor) : (isCheckedIn ? CurrentEventConfigurationProvider.getEventPrimaryColor() : fragmentActivity.getResources().getColor(android.R.color.darker_gray)), PorterDuff.Mode.MULTIPLY));
            }
            imageView.setImageDrawable(drawable);
            imageView.setColorFilter(isCheckedOut ? ContextCompat.getColor(parentView.getContext(), redColor) : (!isCheckedIn ? fragmentActivity.getResources().getColor(android.R.color.darker_gray) : ContextCompat.getColor(parentView.getContext(), R.color.accept_color)));

            textView.setText(LocalizationManager.getString("print_badge"));
            // The label is set to print_badge and then replaced by the in-progress text when a
            // check-in request has just been sent.
            textView.setText(checkInInProgress ? LocalizationManager.getString("inProgress") : textView.getText());
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPreviewBadgeClick(parentView, imageView, textView);
                }
            });

            // Admins can always long-press to change check-in status. Other users can long-press
            // only when the attendee is checked in, which leaves them only the check-out path.
            if (NativeNetworkingManager.getInstance(fragmentActivity).isLoggedAttendeeAdmin()) {
                parentView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return onCheckInLongClick(parentView, imageView, textView);
                    }
                });
            } else if (isCheckedIn) {
                parentView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return onCheckInLongClick(parentView, imageView, textView);
                    }
                });
            } else {
                // The long-click listener is cleared explicitly, because a recycled view would
                // otherwise keep the one set by an earlier bind.
                parentView.setOnLongClickListener(null);
            }
            parentView.setVisibility(View.VISIBLE);
            // While a request is in progress the icon stays disabled until the next getView binds
            // again with in-progress false.
            imageView.setEnabled(!checkInInProgress);
        }
    }

    /**
     * Uses the same pattern as the other simple buttons: a black-tinted icon set as the ImageView
     * background, a localized label and a click action. If the drawable cannot be loaded, the
     * whole slot is hidden instead. The click action is the listener passed to the constructor.
     */
    private void setUpNoteButton(ViewGroup parentView, ImageView imageView, final TextView textView) {
        Drawable drawable = ContextCompat.getDrawable(fragmentActivity, R.drawable.we_notes);
        if(drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

            imageView.setBackground(drawable);
            textView.setText(LocalizationManager.getString("note"));
            parentView.setOnClickListener(onNoteClickListener);
            parentView.setVisibility(View.VISIBLE);
        }
        else {
            parentView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the edit-profile screen for the uuid of the attendee shown when the button is clicked.
     * The button is usable only while isConnected was true at bind time.
     */
    private void setUpAttendeeEditButton(final ViewGroup parentView, ImageView imageView, TextView textView) {
        Drawable drawable = ContextCompat.getDrawable(fragmentActivity, R.drawable.we_edit);
        if(drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

            imageView.setBackground(drawable);
            textView.setText(LocalizationManager.getString("attendee_details_button_title_edit"));
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentUtils.openEditProfileScreen(fragmentActivity, false, false, null, attendee.getUuid());
                }
            });

            parentView.setEnabled(isConnected);
            parentView.setVisibility(View.VISIBLE);
        }
        else {
            parentView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the availability screen with no attendee argument, so it applies only in the
     * own-profile branch. It is enabled according to isConnected at bind time.
     */
    private void setUpAttendeeAvailabilityButton(ViewGroup parentView, ImageView imageView, TextView textView) {
        Drawable drawable = ContextCompat.getDrawable(fragmentActivity, R.drawable.we_availability);
        if(drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

            imageView.setBackground(drawable);
            textView.setText(LocalizationManager.getString("attendee_details_button_title_availability"));
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentUtils.openAvailabilityScreen(fragmentActivity, false, null);
                }
            });

            parentView.setEnabled(isConnected);
            parentView.setVisibility(View.VISIBLE);
        }
        else {
            parentView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a social login with the LinkedIn service. The button is disabled when isConnected was
     * false at bind time.
     */
    private void setUpAttendeeImportLinkedInButton(ViewGroup parentView, ImageView imageView, TextView textView) {
        Drawable drawable = ContextCompat.getDrawable(fragmentActivity, R.drawable.we_social_linkedin);
        if(drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

            imageView.setBackground(drawable);
            textView.setText(LocalizationManager.getString("import_linkedin_profile"));
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performLinkedInImport();
                }
            });

            parentView.setEnabled(isConnected);
            parentView.setVisibility(View.VISIBLE);
        }
        else {
            parentView.setVisibility(View.GONE);
        }
    }

    /**
     * Has the same shape as the LinkedIn and Facebook buttons but uses the Xing service. getView
     * does not bind it to any slot.
     */
    private void setUpAttendeeImportXingButton(ViewGroup parentView, ImageView imageView, TextView textView) {
        Drawable drawable = ContextCompat.getDrawable(fragmentActivity, R.drawable.we_social_xing);
        if(drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

            imageView.setBackground(drawable);
            textView.setText(LocalizationManager.getString("import_xing_profile"));
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performXingImport();
                }
            });

            parentView.setEnabled(isConnected);
            parentView.setVisibility(View.VISIBLE);
        }
        else {
            parentView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a social login with the Facebook service. The button is disabled when isConnected was
     * false at bind time.
     */
    private void setUpAttendeeImportFacebookButton(ViewGroup parentView, ImageView imageView, TextView textView) {
        Drawable drawable = ContextCompat.getDrawable(fragmentActivity, R.drawable.we_social_feedback);
        if(drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

            imageView.setBackground(drawable);
            textView.setText(LocalizationManager.getString("import_facebook_profile"));
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performFacebookImport();
                }
            });

            parentView.setEnabled(isConnected);
            parentView.setVisibility(View.VISIBLE);
        }
        else {
            parentView.setVisibility(View.GONE);
        }
    }

    /**
     * Shares a text built from the current event and the attendee when clicked; shareClickListener
     * describes the text.
     */
    private void setUpShareButton(ViewGroup parentView, ImageView imageView, TextView textView) {
        Drawable drawable = ContextCompat.getDrawable(fragmentActivity, R.drawable.we_share);
        if(drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

            imageView.setBackground(drawable);
            textView.setText(LocalizationManager.getString("share"));
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareClickListener();
                }
            });
            parentView.setVisibility(View.VISIBLE);
        }
        else {
            parentView.setVisibility(View.GONE);
        }
    }

    private void setUpMessageButton(ViewGroup parentView, ImageView imageView, final TextView textView) {
        Drawable drawable = ContextCompat.getDrawable(fragmentActivity, R.drawable.we_message);
        if(drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

            imageView.setBackground(drawable);
            textView.setText(LocalizationManager.getString("attendee_details_button_title_message"));
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the attendee field when the click happens, so the conversation opened
                    // belongs to whichever attendee the last bind loaded.
                    Attendee attendee = NetworkingButtonsAdapter.this.attendee;
                    // With avoidLooping set, the click goes back one back-stack entry instead of
                    // pushing another conversation screen.
                    if (!avoidLooping) {
                        FragmentUtils.openConversationScreen(fragmentActivity, attendee.getUuid());
                    }
                    else {
                        fragmentActivity.getSupportFragmentManager().popBackStack();
                    }
                }
            });

            parentView.setEnabled(isConnected);
            parentView.setVisibility(View.VISIBLE);
        }
        else {
            parentView.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the attendee to the registered listener. When no listener is set, clicks do nothing,
     * although the button is still shown.
     */
    private void setUpMeetingButton(ViewGroup parentView, ImageView imageView, TextView textView) {
        Drawable drawable = ContextCompat.getDrawable(fragmentActivity, R.drawable.we_meeting);
        if(drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

            imageView.setBackground(drawable);
            textView.setText(LocalizationManager.getString("attendee_details_button_title_meeting"));
            parentView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(meetingRequestListener != null) {
                        meetingRequestListener.onMeetingRequest(attendee);
                    }
                }
            });

            parentView.setVisibility(View.VISIBLE);
        }
        else {
            parentView.setVisibility(View.GONE);
        }
    }

    /**
     * Exports the stored contact details to the device address book when clicked.
     */
    private void setUpContactsButton(ViewGroup parentView, ImageView imageView, TextView textView) {
        Drawable drawable = ContextCompat.getDrawable(fragmentActivity, R.drawable.we_add_contact);
        if(drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

            imageView.setBackground(drawable);
            textView.setText(LocalizationManager.getString("contacts"));
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToContactsClickListener();
                }
            });

            parentView.setVisibility(View.VISIBLE);
        }
        else {
            parentView.setVisibility(View.GONE);
        }
    }

    /**
     * The more button does not navigate; it only shows or hides the extra-buttons layout.
     */
    private void setMoreButton(final ViewGroup moreButtonsLayout, ViewGroup parentView, ImageView imageView, final TextView textView) {
        Drawable drawable = ContextCompat.getDrawable(fragmentActivity, R.drawable.we_more);
        if(drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

            imageView.setBackground(drawable);
            textView.setText(LocalizationManager.getString("more"));
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(moreButtonsLayout != null) {
                        // Any visibility other than GONE, INVISIBLE included, switches to GONE,
                        // and GONE switches to VISIBLE.
                        moreButtonsLayout.setVisibility(moreButtonsLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    }
                }
            });
            parentView.setVisibility(View.VISIBLE);
        }
        else {
            parentView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless both an attendee and a current event exist. The event name fills the
     * localized template. For example, name "Sam", position "Lead" and company "Firm" append "
     * \nSam, \nLead Firm".
     */
    private void  shareClickListener() {
        Event currentEvent;
        String userData = "";
        if (attendee != null && (currentEvent = EventsManager.getInstance().getCurrentEvent()) != null) {
            ContentValues selectedEvent = currentEvent.getSelectedEvent(fragmentActivity);
            String content = String.format(LocalizationManager.getString("sharing_main_text_with_event_title"), selectedEvent.getAsString(EntityColumns.NAME));
            String fullName = attendee.getAttendeeFullName();
            if (!TextUtils.isEmpty(fullName)) {
                userData += " \n" + fullName;
            } else {
                // With no full name, only a space is appended and the position line below is
                // skipped, even when a position or company exists.
                userData += " ";
            }
            String position = "", idPosition = "";
            if (!TextUtils.isEmpty(attendee.getPosition())) {
                position += attendee.getPosition();
            }
            if (!TextUtils.isEmpty(attendee.getCompany())) {
                // The company is always prefixed with a space, so a company with no position gives
                // " Firm" with a leading space.
                idPosition = " " + attendee.getCompany();
                position += idPosition;
            }
            if (!TextUtils.isEmpty(position) && !TextUtils.isEmpty(fullName)) {
                userData += (", \n" + position);
            }
            String content1 = content + userData;
            Utils.share(fragmentActivity, content1, null);
        }
    }

    private void addToContactsClickListener() {
        // Exports only when both an attendee and contact details have been loaded. Before the
        // first bind, the contact details come from the constructor's cursor.
        if (attendee != null && contactDetails != null) {
            Utils.exportToAddressBook(fragmentActivity, contactDetails);
        }
    }

    private void performLinkedInImport() {
        loginToServiceServer(NativeNetworkingManager.NetworkingAuthenticationService.LINKEDIN);
    }

    private void performFacebookImport() {
        loginToServiceServer(NativeNetworkingManager.NetworkingAuthenticationService.FACEBOOK);
    }

    private void performXingImport() {
        loginToServiceServer(NativeNetworkingManager.NetworkingAuthenticationService.XING);
    }

    /**
     * Every import uses the LOGIN authentication type and a null final argument. Only the service
     * differs.
     */
    private void loginToServiceServer(NativeNetworkingManager.NetworkingAuthenticationService service) {
        NativeNetworkingManager.NetworkingAuthenticationType authenticationType = NativeNetworkingManager.NetworkingAuthenticationType.LOGIN;
        NativeNetworkingManager.getInstance(fragmentActivity).loginToSocialNetworkAndReturnToApplication(fragmentActivity, service, authenticationType, null);
    }

    private void onFavoriteClick(ViewGroup parentView, final ImageView imageView, final TextView textView) {
        // The favorite state is read again from the favorites store rather than taken from the
        // button's tint, so the toggle follows the stored state.
        boolean isFavorite = FavoritesManager.getInstance(fragmentActivity).itemIsInFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, attendee.getUuid(), EventsManager.getInstance().getLoggedAttendeeUuid());

        if (!isFavorite) {
            FavoriteEntity entity = new FavoriteEntity();
            // Precondition: a current event must exist, since its uuid is read with no null check.
            // The entry stores the attendee uuid as its key and the enum name of the attendee
            // alias as its value.
            entity.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
            entity.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
            entity.category = "delegates";
            entity.f_key = attendee.getUuid();
            entity.f_value = DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES.name();
            FavoritesManager.getInstance(fragmentActivity).addItemToFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, entity);
        }
        else {
            FavoritesManager.getInstance(fragmentActivity).removeItemFromFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, attendee.getUuid(), EventsManager.getInstance().getLoggedAttendeeUuid());
        }
        // A broadcast follows every add or remove. The button is then redrawn with the flipped
        // state and not read back from the store.
        FragmentUtils.sendFavoritesBroadcast(fragmentActivity);
        setUpFavoriteButton(parentView, imageView, textView, !isFavorite);
    }

    /**
     * Takes effect only when getView next binds the buttons, because the flag is read only then.
     */
    public void setIsConntected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setMeetingRequestListener(OnMeetingRequestListener meetingRequestListener) {
        this.meetingRequestListener = meetingRequestListener;
    }

    private void setCheckInVisibility(ViewHolderItem viewHolder) {
        // Admin and registration users both see the check-in slot; every other user has it hidden
        // on each bind.
        if (NativeNetworkingManager.getInstance(fragmentActivity).isLoggedAttendeeAdmin() || NativeNetworkingManager.getInstance(fragmentActivity).isLoggedAttendeeRegistration()) {
            viewHolder.checkInParentViewButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkInParentViewButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server for the opposite of the attendee's current check-in state and shows the
     * in-progress label. Always returns true.
     */
    private boolean onCheckInClick(final ViewGroup parentView, final ImageView imageView, final TextView textView) {
        setAttendeeCheckInOnServer(!attendee.isCheckedIn());
        setCheckedInButton(parentView, imageView, textView, true);

        return true;
    }

    /**
     * A checked-in attendee needs confirmation before check-out, and the dialog cannot be
     * dismissed by back or outside touches. An attendee who is not checked in is checked in at
     * once. Returning true consumes the long press, so the click listener does not also fire.
     */
    private boolean onCheckInLongClick(final ViewGroup parentView, final ImageView imageView, final TextView textView) {
        if (attendee.isCheckedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(parentView.getContext());
            builder.setTitle(LocalizationManager.getString("check_out_title"));
            builder.setMessage(LocalizationManager.getString("check_out_warning"))
                    .setCancelable(false)
                    .setNegativeButton(LocalizationManager.getString("no"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(LocalizationManager.getString("yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The dialog is closed before the request is sent, and the button then
                            // shows in progress until the next getView.
                            dialog.cancel();
                            setAttendeeCheckInOnServer(false);
                            setCheckedInButton(parentView, imageView, textView, true);
                        }
                    });
            AlertDialog alertDialog = builder.create();
            if(!alertDialog.isShowing()) {
                alertDialog.show();
            }
        } else {
            setAttendeeCheckInOnServer(true);
            setCheckedInButton(parentView, imageView, textView, true);
        }
        return true;
    }

    /**
     * Shows the badge preview for the attendee loaded by the last bind, under the fragment tag
     * "badgePreview".
     */
    private void onPreviewBadgeClick(final ViewGroup parentView, final ImageView imageView, final TextView textView) {
        BadgePreviewDialog dialog = new BadgePreviewDialog(attendee);
        dialog.show(fragmentActivity.getSupportFragmentManager(), "badgePreview");
    }

    private void setAttendeeCheckInOnServer(boolean isCheckedIn) {
        // A new task starts when none exists or the last one has finished. For example, two long
        // presses in quick succession find the first task still pending or running, so the second
        // request is dropped even though the label again shows in progress.
        boolean shouldCreateNewTaskInstance = attendeeCheckInUpdateTask == null || attendeeCheckInUpdateTask.getStatus() == AsyncTask.Status.FINISHED;

        if (shouldCreateNewTaskInstance) {
            // The task receives the application context rather than the activity, together with
            // the attendee uuid and the requested state.
            attendeeCheckInUpdateTask = new AttendeeCheckInUpdateTask(fragmentActivity.getApplicationContext(), attendee.getUuid(), isCheckedIn);
            attendeeCheckInUpdateTask.execute();
        }
    }

    /**
     * Receives the attendee loaded by the last bind when the meeting button is clicked; it may be
     * null if no row was ever read.
     */
    public interface OnMeetingRequestListener {
        void onMeetingRequest(Attendee attendee);
    }

    /**
     * Caches each slot's container, icon and label. What a numbered slot shows depends on the
     * own-profile branch in getView; the first slot, for example, is availability on the user's
     * own profile and favorite on another attendee's.
     */
    private static class ViewHolderItem {
        ViewGroup moreButtonsLayout;
        ViewGroup checkInParentViewButton;
        ViewGroup firstParentViewButton;
        ViewGroup secondParentViewButton;
        ViewGroup thirdParentViewButton;
        ViewGroup forthParentViewButton;
        ViewGroup fifthParentViewButton;
        ViewGroup sixthParentViewButton;
        ViewGroup seventhParentViewButton;
        ViewGroup eightParentViewButton;

        ImageView checkInButtonImage;
        TextView checkInButtonText;
        ImageView firstButtonImage;
        TextView firstButtonText;
        ImageView secondButtonImage;
        TextView secondButtonText;
        ImageView thirdButtonImage;
        TextView thirdButtonText;
        ImageView forthButtonImage;
        TextView forthButtonText;
        ImageView fifthButtonImage;
        TextView fifthButtonText;
        ImageView sixthButtonImage;
        TextView sixthButtonText;
        ImageView seventhButtonImage;
        TextView seventhButtonText;
        ImageView eightButtonImage;
        TextView eightButtonText;
    }
}
