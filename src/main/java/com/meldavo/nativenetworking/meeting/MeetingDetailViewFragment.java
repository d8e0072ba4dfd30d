/*
 * Shows one meeting with another attendee: the meeting's date, time, location and priority, the
 * other attendee's profile header, action buttons for the meeting's status, and a star rating once
 * an accepted meeting has ended. The meeting UUID comes from the fragment parameters, and the
 * stored rating is read from the local database in onCreate. A cursor loader fills the meeting and
 * attendee fields from one database row, and each load finishes by calling initializeView. Network
 * requests for the meeting details and for status changes report back through onResponse and
 * onErrorResponse, and both paths end by fetching the meeting details again.
 */
package com.meldavo.nativenetworking.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.Rating;
import com.meldavo.nativenetworking.database.RatingQueries;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MatchingScoreUtils;
import com.meldavo.utils.ProfileHeaderView;
import com.meldavo.utils.Utils;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callback, click listener and Volley listener, so every button, request
 * and load is routed back into the methods below.
 */
public class MeetingDetailViewFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, DateTimeSetter {

    /**
     * Parameter key for the UUID of the meeting to show; onCreate reads it, so callers must put it
     * in the fragment parameters.
     */
    public static final String KEY_MEETING_UUID = "meetingUuid";

    private ProfileHeaderView profileHeaderView;
    private TextView dateText;
    private TextView timeText;
    private TextView dateLabelText;
    private TextView timeLabelText;
    private TextView locationText;
    private TextView locationLabelText;
    private TextView priorityText;
    private TextView priorityLabelText;
    private Button acceptButton;
    private Button addToCalendarButton;
    private Button cancelButton;
    private Button messageButton;
    /**
     * Stays null until the first setTitle call; from then on it holds the string that was last
     * passed to the activity.
     */
    private String title;

    private String meetingUuid;

    /**
     * Meeting and attendee stay null until onLoadFinished reads a row. Both are built from the
     * same cursor row, so they are set together.
     */
    private Meeting meeting;
    private Attendee attendee;
    private RatingBar ratingBar;
    private TextView ratingText;
    private LinearLayout ratingBarLayout;
    /**
     * Holds the logged-in attendee's rating of this meeting and is never null after onCreate. The
     * value is kept on a 0–100 scale in steps of 20.
     */
    private Rating rating;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the meeting UUID first, because the read-marking and the rating lookup below both
        // need it.
        super.onCreate(savedInstanceState);
        Bundle parameters = getParameters();
        meetingUuid = parameters.getString(KEY_MEETING_UUID);
        // Runs on a background thread, so the meeting may still show as unread for a moment after
        // this screen opens.
        markAllMessagesAsRead(meetingUuid);

        // The rating is looked up by current event, meeting and logged-in attendee, so each
        // attendee keeps a separate rating of the same meeting.
        rating = RatingQueries.getInstance(getContext()).getRating(
                EventsManager.getInstance().getCurrentEvent().getUuid(),
                meetingUuid,
                EventsManager.getInstance().getLoggedAttendeeUuid());

        // When no rating is stored yet, a fresh Rating is created, so later code can use the field
        // without a null check.
        if (rating == null) {
            rating = new Rating(meetingUuid);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so nothing in it is attached to the container
        // until the fragment manager adds the returned view.
        return View.inflate(getActivity(), R.layout.meeting_detail_view_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // View references must be ready before the loader starts, because onLoadFinished calls
        // initializeView, which writes into these views.
        initViewReferences(getView());
        getLoaderManager().initLoader(0, null, this);
        // The local load and the network fetch run side by side. The cursor shows cached data
        // first, and the loader is expected to deliver again once the server response is stored.
        sendUpdateMeetingDetailsRequest(meetingUuid, false);
        configureDrawerIndicatorVisibility(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle();
    }

    public void setTitle() {
        // An empty title becomes the localized meeting_details string. A title that is already set
        // is treated as a localization key and passed to the lookup again.
        if (TextUtils.isEmpty(this.title)) {
            this.title = LocalizationManager.getString("meeting_details");
        } else {
            this.title = LocalizationManager.getString(this.title);
        }
        // The activity check covers onResume running while the fragment is detaching.
        if(getActivity()!=null) {
            getActivity().setTitle(title);
        }
    }

    private void initViewReferences(View view) {
        if(view == null) {
            return;
        }
        // The profile header view finds its own children within the inflated layout, so it has to
        // be set up before its getters are used in initializeView.
        profileHeaderView = new ProfileHeaderView();
        profileHeaderView.initProfileView(view);
        dateText = (TextView) view.findViewById(R.id.meeting_details_date);
        timeText = (TextView) view.findViewById(R.id.meeting_details_time);
        locationText = (TextView) view.findViewById(R.id.meeting_details_location);
        priorityText = (TextView) view.findViewById(R.id.meeting_details_priority);

        dateLabelText = (TextView) view.findViewById(R.id.meeting_details_date_label);
        timeLabelText = (TextView) view.findViewById(R.id.meeting_details_time_label);
        locationLabelText = (TextView) view.findViewById(R.id.meeting_details_location_label);
        priorityLabelText = (TextView) view.findViewById(R.id.meeting_details_priority_label);
        acceptButton = (Button) view.findViewById(R.id.meeting_details_accept_btn);
        addToCalendarButton = (Button) view.findViewById(R.id.meeting_details_add_to_calendar_btn);
        cancelButton = (Button) view.findViewById(R.id.meeting_details_cancel_btn);
        messageButton = (Button) view.findViewById(R.id.meeting_details_message_btn);

        ratingBarLayout = (LinearLayout) view.findViewById(R.id.rate_me_container_layout);
        ratingBar = (RatingBar) view.findViewById(R.id.rate_me_bar);
        ratingText = (TextView) view.findViewById(R.id.rate_me_title);

        // Button labels come from localized keys and are set once here; status changes only change
        // which buttons are visible.
        acceptButton.setText(LocalizationManager.getString("meeting_button_accept"));
        addToCalendarButton.setText(LocalizationManager.getString("add_to_calendar"));
        cancelButton.setText(LocalizationManager.getString("meeting_button_cancel"));
        messageButton.setText(LocalizationManager.getString("write_message"));
    }

    private void initializeView() {
        // The meeting block also builds the profile and company images from the attendee, so it
        // depends on onLoadFinished having set both fields together.
        if (getView() != null && meeting != null) {
            profileHeaderView.getProgressBar().setVisibility(View.GONE);
            // Taps on the header image or on either name open the remote attendee's profile;
            // onClick handles this by matching the view IDs.
            profileHeaderView.getProfileImageView().setOnClickListener(this);
            profileHeaderView.getFirstNameTextView().setOnClickListener(this);
            profileHeaderView.getLastNameTextView().setOnClickListener(this);
            setupAttendeeImage();
            setupCompanyLogo();
            setupDateText();
            setupTimeText();
            setupLocationText();
            setupPriorityText();
            setUpViewsAccordingToMeetingStatus(meeting);
        }
        if (getView() != null && attendee != null) {
            setupText(profileHeaderView.getFirstNameTextView(), attendee.getFirstName());
            setupText(profileHeaderView.getLastNameTextView(), attendee.getLastName());
            setupText(profileHeaderView.getPositionTextView(), attendee.getPosition());
            setupText(profileHeaderView.getCompanyNameTextView(), attendee.getCompany());
            MatchingScoreUtils.setSmallProgressStyle(null, profileHeaderView.getProgressText());
            // Shows the attendee's matching score as a small progress indicator; the 16 is passed
            // through to MatchingScoreUtils unchanged.
            MatchingScoreUtils.setSmallProgress(null, profileHeaderView.getProgressText(), attendee.getMatchingScore(), 16, true);
        }

        // This block runs on every load, even when the cursor was empty. It assumes the bar's
        // progress drawable is a LayerDrawable with at least three layers, or the cast and
        // getDrawable(2) fail.
        if (ratingBar != null) {
            ratingBar.setNumStars(5);


            // Tint the filled stars with the event color
            Drawable drawable = ((LayerDrawable) ratingBar.getProgressDrawable()).getDrawable(2);
            DrawableCompat.setTint(drawable, CurrentEventConfigurationProvider.getEventPrimaryColor());

            // Stored rating is 0-100, the bar shows 0-5 stars
            ratingBar.setRating(rating.getRating() / 20);

            // A new listener replaces the old one on every load. It does not check fromUser, so
            // any rating change reaches submitRate.
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // The cast applies to the star value before multiplying, so half stars are
                    // dropped: 3.5 stars becomes 3 and is stored as 60.
                    MeetingDetailViewFragment.this.rating.setRating((int) rating * 20);

                    // Clearing the submitted flag marks the changed rating as not yet sent, before
                    // submitRate saves it and pushes it.
                    MeetingDetailViewFragment.this.rating.setSubmitted(0);
                    ratingText.setText(getMeetingTitleForRating(MeetingDetailViewFragment.this.rating));

                    submitRate();
                }
            });
        }

        // The caption is refreshed from the current rating so it matches the stars. For example, a
        // stored 80 shows the rating_meeting_4 text.
        if (ratingText != null) {
            ratingText.setText(getMeetingTitleForRating(rating));
        }
    }

    private void setUpViewsAccordingToMeetingStatus(Meeting meeting) {
        // Converts the status string to its int form, and setupBottomButtons converts it back, so
        // the status is compared in its mapped string form.
        setupBottomButtons(Meeting.statusToInt(meeting.getStatusString()));
    }

    private void setupLocationText() {
        String locationString = meeting.getLocation();
        // An empty or null location leaves the builder empty, and setupText then hides the view
        // instead of showing a blank line.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(locationString)) {
            builder.append(locationString);
        }
        locationText.setTextColor(Color.BLACK);
        setupText(locationText, builder);
        locationLabelText.setText(LocalizationManager.getString("tab_title_locations"));
    }

    private void setupPriorityText() {
        String priorityString = meeting.getPriority();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(priorityString)) {
            builder.append(Meeting.priorityTranslatedString(priorityString));
        }
        // Context.getColor exists only from API 23, so below that the priority text keeps its
        // layout color. The icon tint below uses ContextCompat and applies on every level.
        if (Build.VERSION.SDK_INT >= 23) {
            //noinspection WrongConstant
            priorityText.setTextColor(getContext().getColor(Meeting.textColorForPriority(priorityString)));
        }
        Drawable icon = ContextCompat.getDrawable(priorityText.getContext(), Meeting.iconForPriority(meeting.getPriority()));
        if (icon != null) {
            icon.setColorFilter(ContextCompat.getColor(priorityText.getContext(), Meeting.textColorForPriority(meeting.getPriority())), PorterDuff.Mode.SRC_IN);
            // The icon is sized to a square one text line high; setCompoundDrawables draws nothing
            // unless bounds are set first.
            int height = Math.round(priorityText.getLineHeight());
            icon.setBounds(0, 0, height, height);
            priorityText.setCompoundDrawables(icon, null, null, null);
        }
        setupText(priorityText, builder);
        priorityLabelText.setText(LocalizationManager.getString("meeting_priority"));
    }

    private void setupTimeText() {
        long startDate = meeting.getStartDate();
        long endDate = meeting.getEndDate();
        // Start and end times are joined with a dash, for example "10:00 - 10:30", and seconds are
        // left out.
        String timeString = DateTimeUtils.getFormattedTimeWithoutSeconds(getActivity(), startDate);
        timeString = timeString.concat(" - ").concat(DateTimeUtils.getFormattedTimeWithoutSeconds(getActivity(), endDate));
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(timeString);
        timeText.setTextColor(Color.BLACK);
        setupText(timeText, builder);
        timeLabelText.setText(LocalizationManager.getString("meg_time"));
    }

    private void setupDateText() {
        String dateString;
        long date = meeting.getStartDate();
        // The date comes from the start date only, so a meeting that runs past midnight still
        // shows a single date.
        dateString = DateTimeUtils.getMeetingFormattedDate(getActivity(), date);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(dateString);
        dateText.setTextColor(Color.BLACK);
        setupText(dateText, builder);
        dateLabelText.setText(LocalizationManager.getString("meg_date"));
    }

    private void setupBottomButtons(int status) {
        // The int status is mapped back to a string so it can be compared with pending and
        // accepted, ignoring case.
        String mappedStatus = Meeting.statusToString(status);
        acceptButton.setOnClickListener(this);
        addToCalendarButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);

        int acceptBtnVisibility = View.GONE;
        int addToCalendarBtnVisibility = View.GONE;
        int rejectBtnVisibility = View.GONE;

        // For a pending meeting, Accept shows only when the other attendee sent the request, so
        // the sender can't accept their own invite, while Cancel shows either way. An accepted
        // meeting shows Add to calendar and Cancel. Any other status leaves only Message visible.
        if ("pending".equalsIgnoreCase(mappedStatus)) {
            acceptBtnVisibility = meeting.isInitiatedByRemoteAttendee() ? View.VISIBLE : View.GONE;
            rejectBtnVisibility = View.VISIBLE;
        } else if ("accepted".equalsIgnoreCase(mappedStatus)) {
            addToCalendarBtnVisibility = View.VISIBLE;
            rejectBtnVisibility = View.VISIBLE;
        }
        acceptButton.setVisibility(acceptBtnVisibility);
        addToCalendarButton.setVisibility(addToCalendarBtnVisibility);
        cancelButton.setVisibility(rejectBtnVisibility);
        messageButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the same view so calls can be chained. Empty or null text hides the view, so blank
     * fields take up no space.
     */
    private TextView setupText(TextView textView, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
        return textView;
    }

    private void setupAttendeeImage() {
        ImageLoader.ImageUrl imageUrl = null;
        String attendeeImageUrl = this.attendee.getImageUrl();
        String attendeeImageSmallUrl = this.attendee.getTableImageUrl();
        boolean hasTableImage = false;
        // When a small table image URL exists, it is the one loaded, with the full image URL as a
        // fallback list. Without it, the full image URL is used directly.
        if (!TextUtils.isEmpty(attendeeImageSmallUrl)) {
            List<ImageLoader.ImageUrl> defaultImages = null;
            if (!TextUtils.isEmpty(attendeeImageUrl)) {
                defaultImages = Collections.singletonList(new ImageLoader.ImageUrl(attendeeImageUrl, null, 20, 20, true));
            }
            imageUrl = new ImageLoader.ImageUrl(attendeeImageSmallUrl, defaultImages, 5, 5, true);
            hasTableImage = true;
        } else {
            imageUrl = new ImageLoader.ImageUrl(attendeeImageUrl, true);
        }

        Drawable defaultDrawable = profileHeaderView.getProfileImageView().getDrawable();
        String initials = attendee.getInitials();
        // When a drawable is already shown and there is a URL to load, the current drawable stays
        // as the placeholder and the initials are dropped, so a reload does not flash initials.
        // Otherwise the placeholder is cleared and the initials are used.
        if (defaultDrawable != null && (hasTableImage || !TextUtils.isEmpty(attendeeImageUrl))) {
            profileHeaderView.getProfileImageView().setDefaultImageDrawable(defaultDrawable);
            initials = null;
        } else {
            profileHeaderView.getProfileImageView().setDefaultImageDrawable(null);
        }

        // Corner radius passed to the shared image helper for the profile image; the company logo
        // uses 16.
        int radius = 28;
        Utils.setupItemImageUrlWithPlaceHolder(getVolley().getImageLoader(), profileHeaderView.getProfileImageView(), initials, imageUrl, radius);
    }

    private void setupCompanyLogo() {
        String companyLogoUrl = attendee.getCompanyLogoFullUrl();
        int height = 32;
        // The 32 and 100 are fallback sizes, used only when no resources are available; otherwise
        // the dimension resources decide the logo size.
        if (getResources() != null) {
            height = (int) getResources().getDimension(R.dimen.company_logo_image_height);
        }
        int width = 100;
        if (getResources() != null) {
            width = (int) getResources().getDimension(R.dimen.company_logo_image_width);
        }
        ImageLoader.ImageUrl imageUrl = new ImageLoader.ImageUrl(companyLogoUrl, null, width, height, false);
        Drawable defaultDrawable = profileHeaderView.getCompanyLogoImageView().getDrawable();
        String initials = attendee.getCompanyInitials();
        // The same placeholder rule as the profile image: the existing drawable is kept only when
        // a logo URL exists, and otherwise the company initials are shown.
        if (defaultDrawable != null && !TextUtils.isEmpty(companyLogoUrl)) {
            profileHeaderView.getCompanyLogoImageView().setDefaultImageDrawable(defaultDrawable);
            initials = null;
        } else {
            profileHeaderView.getCompanyLogoImageView().setDefaultImageDrawable(null);
        }
        Utils.setupItemImageUrlWithPlaceHolder(getVolley().getImageLoader(), profileHeaderView.getCompanyLogoImageView(), initials, imageUrl, 16);
    }

    private void promptUserConfirmation(String message, final String status, final String buttonStatus) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(LocalizationManager.getString("yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The status request is sent only when the user picks Yes; No simply
                        // closes the dialog.
                        sendUpdateStatusRequest(meetingUuid, status, buttonStatus);
                    }
                }).setNegativeButton(LocalizationManager.getString("no"), null).create();
        // The message view is created when the dialog is shown, so findViewById has to come after
        // show(); before it, the lookup would find nothing.
        dialog.show();
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setMaxLines(6);
    }

    private void sendUpdateMeetingDetailsRequest(String meetingUuid, boolean ignoreCache) {
        // The fragment is both listener and error listener, so the results reach onResponse or
        // onErrorResponse. If no Volley instance is available, the request is built but not sent.
        GetMeetingRequest request = GetMeetingRequest.createRequest(getActivity(), meetingUuid, this, this, ignoreCache);
        if (getVolley() != null) {
            getVolley().sendJSONRequest(request);
        }
    }

    private void sendUpdateStatusRequest(String meetingUuid, String status, String key) {
        MeetingUpdateRequest request = MeetingUpdateRequest.createRequest(getActivity(), meetingUuid, status, key, this, this);
        if (getVolley() != null) {
            getVolley().sendJSONRequest(request);
        }
    }

    private String getInitiatorOrInviteeName() {
        return attendee.getFirstName() + " " + attendee.getLastName();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader ID 0 is the only loader this fragment starts; the meeting UUID limits the query
        // to that one meeting.
        return new MeetingLoader(getActivity(), meetingUuid, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ContentValues values = new ContentValues();
        // Only the first row is read. It is copied into ContentValues so the attendee can be built
        // from the same row's columns as the meeting.
        if (data != null && data.moveToFirst()) {
            DatabaseUtils.copyCursorToContentValues(data, values);
            meeting = Meeting.fromCursor(data);
            attendee = Attendee.attendeeFromContentValues(values);
            showRatingViewIfNeeded();
        }
        // Called even when the cursor is empty or null; in that case only the rating parts of
        // initializeView run.
        initializeView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    @Override
    public void onClick(View clickedView) {
        int clickedViewId = clickedView.getId();
        // The name is built before the view is checked, so every click needs the attendee loaded.
        // The listeners are only set in initializeView, after a row has been read.
        String name = getInitiatorOrInviteeName();
        if (clickedViewId == R.id.meeting_details_accept_btn) {
            // Accept is sent right away, but Cancel first asks the user to confirm. The key passed
            // with each request is the localization key for the success message.
            sendUpdateStatusRequest(meetingUuid, "accept",
                    "meeting_request_accept_confirmation");
        } else if (clickedViewId == R.id.meeting_details_cancel_btn) {
            String message = String.format(LocalizationManager.getString("meeting_request_decline_action"), name);
            promptUserConfirmation(message, "cancel", "meeting_request_decline_confirmation");
        } else if (clickedViewId == R.id.image || clickedViewId == R.id.profile_header_first_name
                || clickedViewId == R.id.profile_header_last_name) {
            // Opens the remote attendee's profile through the app's attendees deep link, using
            // their UUID. Nothing happens if the meeting has no remote attendee.
            String remoteAttendeeUuid = meeting.getRemoteAttendeeUuid();
            if (remoteAttendeeUuid != null) {
                String deeplinkUrl = "meglink://attendees/" + remoteAttendeeUuid;
                FragmentUtils.openAttendeesDetailViewScreen(getActivity(), deeplinkUrl);
            }
        } else if (clickedViewId == R.id.meeting_details_message_btn) {
            String remoteAttendeeUuid = meeting.getRemoteAttendeeUuid();
            if (remoteAttendeeUuid!=null) {
                FragmentUtils.openConversationScreen(getActivity(), remoteAttendeeUuid);
            }
        } else if (clickedViewId == R.id.meeting_details_add_to_calendar_btn) {
            onAddToCalendarClick();
        }
    }

    @Override
    protected void handleNetworkStateChange(boolean oldState, boolean newState) {
        super.handleNetworkStateChange(oldState, newState);
        // Only a change to connected triggers a refetch; losing the connection does nothing here.
        if (newState) {
            sendUpdateMeetingDetailsRequest(meetingUuid, false);
        }
    }

    private void onAddToCalendarClick() {
        // Guards against a tap before the first load, since the calendar entry needs both the
        // meeting and the attendee.
        if (meeting == null || attendee == null) {
            return;
        }
        // The calendar entry is titled with the other attendee's full name. Its start and end are
        // converted from database time, and it uses a fixed localized description.
        String eventName = attendee.getAttendeeFullName();
        String location = meeting.getLocation();
        Calendar startTime = DateTimeUtils.parseDatabaseTimeToCalendar(meeting.getStartDate());
        Calendar endTime = DateTimeUtils.parseDatabaseTimeToCalendar(meeting.getEndDate());
        String description = LocalizationManager.getString("legend_meeting_set");

        DateTimeUtils.addToCalendar(getContext(), startTime, endTime, eventName, location, description);
    }

    private void showRatingViewIfNeeded() {
        if (ratingBarLayout == null) {
            return;
        }
        // The end date is compared against System.currentTimeMillis, so it is treated as epoch
        // milliseconds. A rating can only be given once an accepted meeting has ended.
        boolean isMeetingElapsed = meeting.getEndDate() < System.currentTimeMillis();
        boolean isAcceptedMeeting = meeting.getStatusString().equalsIgnoreCase("accepted");
        // The buttons are set here, on every successful load, and again in initializeView; the
        // second call gives the same result.
        setUpViewsAccordingToMeetingStatus(meeting);
        ratingBarLayout.setVisibility((isMeetingElapsed && isAcceptedMeeting) ? View.VISIBLE : View.GONE);
    }

    private void showSuccessUpdateDialog(String action) {
        // The action is used as a localization key whose text has a format slot for the attendee's
        // name. For example, accept uses meeting_request_accept_confirmation.
        String messageFormat = LocalizationManager.getString(action);
        String message = String.format(messageFormat, attendee.getFullName());
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(LocalizationManager.getString("ok"), null);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showActionNotAllowedDialog() {
        // A network error can arrive after the fragment has detached; without an activity, no
        // dialog is shown.
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(LocalizationManager.getString("action_not_allowed"));
        builder.setPositiveButton(LocalizationManager.getString("ok"), null);

        builder.create().show();
    }

    private void markAllMessagesAsRead(final String meetingUuid) {
        final Activity activity = getActivity();
        if (activity != null) {
            // The write runs on a new thread to keep the database update off the main thread. It
            // is skipped when there is no activity to give it a context.
            new Thread() {
                @Override
                public void run() {
                    MeetingQueries.getInstance(activity).markMeetingAsRead(meetingUuid);
                }
            }.start();
        }
    }

    private void showServerCausedMeetingError() {
        Toast.makeText(getActivity(), LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT)
                .show();
    }

    private void handleMeetingUpdateRequestError(VolleyError error) {
        // Only a 422 response is examined. unpackData fills processedData, which is then parsed as
        // JSON. Only the action_not_allowed code leads to a dialog; other codes, and bodies that
        // fail to parse, are only logged.
        if (error.networkResponse.statusCode == 422) {
            Request.unpackData(error.networkResponse);
            try {
                JSONObject jsonObject = new JSONObject(new String(error.networkResponse.processedData));
                String code = jsonObject.optString("code");
                if ("action_not_allowed".equals(code)) {
                    showActionNotAllowedDialog();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    private void showServerCausedGetMeetingError() {
        if (getActivity()!=null) {
            Toast.makeText(getActivity(), LocalizationManager.getString("meeting_detail_unable_to_update"), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onErrorResponse(Request request, VolleyError error) {
        error.printStackTrace();
        super.onErrorResponse(request, error);
        if (request != null) {
            // A failed status update always leads to a fresh details fetch, so the buttons match
            // the server state again. A failed details fetch only shows a toast.
            if (request instanceof MeetingUpdateRequest) {
                // The server body is examined only when a response arrived; timeouts and
                // connection errors have no networkResponse.
                if (error.networkResponse != null) {
                    handleMeetingUpdateRequestError(error);
                }
                sendUpdateMeetingDetailsRequest(meetingUuid, false);
            } else if (request instanceof GetMeetingRequest) {
                showServerCausedGetMeetingError();
            }
        }
    }

    @Override
    public void onResponse(Request request, Object response, Response volleyResponse) {
        super.onResponse(request, response, volleyResponse);
        // Only status updates are handled here. Detail responses need no step of their own because
        // the loader shows the stored result.
        if (request instanceof MeetingUpdateRequest) {
            if (getActivity() != null) {
                String action = ((MeetingUpdateRequest) request).getAction();
                showSuccessUpdateDialog(action);
                // Passes ignoreCache as true so the refetch returns the changed status and not the
                // cached copy from before the update.
                sendUpdateMeetingDetailsRequest(meetingUuid, true);
            }
        }
    }

    @Override
    public void setDateTime(String date, String time) {
        // Writes the given strings directly, without the hiding rule of setupText, and they are
        // replaced again on the next load.
        dateText.setText(date);
        timeText.setText(time);
    }

    public void setLocation(LocationIdPair pair) {
        // Shows the chosen location's name; as with setDateTime, the next load replaces it.
        locationText.setText(pair.getLocationName());
    }

    private void submitRate() {
        // Sent on as the other detail screens' ratings are (RatingDetailAdapter.submitRate).
        if (RatingQueries.getInstance(getContext()).insertOrUpdateRating(rating))
            RatingQueries.getInstance(getContext()).pushRatingToBackend(rating);
    }

    /**
     * Maps the stored 0–100 value to a caption key in steps of 20. For example, 60 gives
     * rating_meeting_3, and any value that is not a multiple of 20, such as 50, falls back to
     * rating_meeting_0.
     */
    public static String getMeetingTitleForRating(Rating rating) {

        String key = "";

        switch (rating.getRating()) {
            case 0:
                key = "rating_meeting_0";
                break;
            case 20:
                key = "rating_meeting_1";
                break;
            case 40:
                key = "rating_meeting_2";
                break;
            case 60:
                key = "rating_meeting_3";
                break;
            case 80:
                key = "rating_meeting_4";
                break;
            case 100:
                key = "rating_meeting_5";
                break;
            default:
                key = "rating_meeting_0";
                break;
        }

        return LocalizationManager.getString(key);
    }

}
