/*
 * Builds a meeting request to one attendee, given by uuid, from a chosen date and time, a
 * location, an optional message and a priority. onCreate starts fetching the logged attendee's own
 * free times. onActivityCreated binds the views and starts the attendee loader. onLoadFinished
 * fills the header and asks the server for bookable slots, which arrive in onResponse and are
 * polled each second until the date and time row can be enabled. Dialog callbacks write the
 * choices into fields. Locations are looked up by the chosen date and time, and a successful
 * create may post a chat message, then opens the meeting or goes back.
 */
package com.meldavo.nativenetworking.meeting;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.dialogs.CreateDateTimeChooserDialog;
import com.meldavo.dialogs.CreateLocationChooserDialog;
import com.meldavo.dialogs.CreateShortMessageDialog;
import com.meldavo.dialogs.ListChooserDialog;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.availability.AvailableTime;
import com.meldavo.nativenetworking.availability.FetchLoggedAttendeeMeetingsAvailabilityFromServerTask;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailsLoader;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;
import com.meldavo.utils.AvailabilitiesUtils;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.ProfileHeaderView;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own loader callback, click listener, text watcher and result target for
 * every chooser dialog, so each dialog writes its choice straight back into the selection fields
 * below.
 */
public class MeetingsCreateRequestViewFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, DateTimeSetter, LocationSetter, TextWatcher, ShortMessageSetter, StringKeyValueSetter {

    public static final String KEY_OPEN_DETAILS_WHEN_DONE = "KEY_OPEN_DETAILS_WHEN_DONE";

    private TextView setTimeAndDateTextView;
    private TextView setLocationTextView;
    private TextView setMessageTextView;
    private TextView setPriorityTextView;
    private TextView statusText;
    private ProfileHeaderView profileHeaderView;
    private Button cancelButton;
    private Button sendButton;
    // Runs the availability poll of startUpdateLoopThread() and nothing else.
    private final Handler updateLoopHandler = new Handler(Looper.getMainLooper());
    // Kept when the request is sent: its answer may come after the screen is left.
    private Context applicationContext;

    /**
     * Date and time keys as returned by the date and time dialog. setDateTime sets both together
     * and resetDateAndTime clears both. Together they index the availability map when locations
     * are listed.
     */
    private String selectedDate;
    private String selectedTime;
    /**
     * Chosen location. Its id is parsed to an integer when the request is sent, and a non-null id
     * is what updateSendButtonState requires.
     */
    private LocationIdPair selectedLocationIdPair;
    /**
     * Optional text. When it is non-empty after a successful create, it is posted as a chat
     * message to the attendee.
     */
    private String selectedMessage;
    /**
     * Stays null until the priority dialog answers through setString. sendCustomMeetingRequest
     * then falls back to "low".
     */
    private String selectedPriority;

    /**
     * Uuid of the attendee the meeting is for. It is used by the loader, the availability request,
     * the create request and the arguments bundle.
     */
    private String uuid;
    private Attendee attendee;
    /**
     * When true, a successful create opens the new meeting's detail screen instead of just going
     * back.
     */
    private boolean shouldOpenDetailsView;

    private View profileHeader;
    private ProgressBar progressBarDate;
    private ProgressBar progressBarLocation;

    /**
     * Set from the network state in onResume and by the network broadcast.
     */
    private boolean isConnected;

    BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Runs the logged attendee availability fetch. onDestroy calls shutdownNow, which also
     * interrupts a fetch that is still running.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Logged attendee's free times keyed by Long, as parsed from the fetch broadcast, and handed
     * to the date and time dialog. It starts empty, so a dialog opened before the broadcast gets
     * an empty map.
     */
    private Map<Long, ArrayList<AvailableTime>> availableTimesIntervalsOrdered = new HashMap<>();

    /**
     * On every network state broadcast, updates isConnected and re-checks whether the date and
     * time row can be enabled.
     */
    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MeetingsCreateRequestViewFragment.this.handledNetworkStateChange();
        }
    };

    /**
     * One receiver serves three availability actions. Whichever action arrives, it ends by
     * re-checking the date and time row.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER")) {
                    String result = intent.getStringExtra("BROADCAST_PARAM_RESULT");
                    // A missing or empty result keeps the map that was there before.
                    if (!TextUtils.isEmpty(result)) {
                        availableTimesIntervalsOrdered = AvailabilitiesUtils.parseFetchedAttendeeAvailableTimes(getContext(), result);
                    }
                } else if (intent.getAction().equals("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE")) {
                    Toast.makeText(getActivity(), LocalizationManager.getString("availability_error_message_fetch_failed"), Toast.LENGTH_SHORT).show();
                } else if (intent.getAction().equals("BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED")) {
                    NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult result = (NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult)intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                    // Only Invalid and RequestFailed show a message; other results go straight to
                    // the state check below.
                    switch (result) {
                        case Invalid: {
                            Toast.makeText(getActivity(), LocalizationManager.getString("availability_error_message_send_failed"), Toast.LENGTH_LONG).show();
                            // Unlike RequestFailed, Invalid also clears the stored session token.
                            NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
                            break;
                        }
                        case RequestFailed: {
                            Toast.makeText(getActivity(), LocalizationManager.getString("availability_error_message_send_failed"), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
            }

            // Runs for every action, so the date row always follows the latest availability
            // container.
            MeetingsCreateRequestViewFragment.this.checkTimeAndDateTextViewState();
        }
    };

    /**
     * Bookable slots from the availability request. As read in onClick, its map goes from a date
     * key to a map from time key to a list of locations. It is null until the first response.
     */
    private AvailabilitiesContainer availabilitiesContainer;


    /**
     * Sets the fields directly so this instance can use them at once. onCreate reads the arguments
     * back only when uuid is still null.
     */
    public MeetingsCreateRequestViewFragment(String uuid, boolean shouldOpenDetailsView) {
        super();
        this.uuid = uuid;
        this.shouldOpenDetailsView = shouldOpenDetailsView;
        // Kept in the arguments too, for the screen that the system re-creates.
        Bundle arguments = new Bundle();
        arguments.putString("uuid", uuid);
        arguments.putBoolean("shouldOpenDetailsView", shouldOpenDetailsView);
        setArguments(arguments);
    }

    /**
     * Used when the system re-creates the fragment. onCreate then fills uuid and
     * shouldOpenDetailsView from the arguments.
     */
    public MeetingsCreateRequestViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null uuid means the no-argument constructor made this instance.
        if (uuid == null && getArguments() != null) {
            uuid = getArguments().getString("uuid");
            shouldOpenDetailsView = getArguments().getBoolean("shouldOpenDetailsView");
        }
        // Starts before the view exists. The result comes back as a broadcast, which
        // broadcastReceiver sees only after onResume has registered it.
        fetchAttendeeAvailableMeetingTimes(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.create_meeting_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are bound before the loader starts, because onLoadFinished calls initializeView,
        // which uses them.
        initViewReferences(getView());
        // Loader id 0. onCreateLoader builds an AttendeeDetailsLoader for uuid, and every finished
        // load runs initializeView.
        getLoaderManager().initLoader(0, null, this);

        configureDrawerIndicatorVisibility(false);

        setActivityTitle(getTitle());
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The home item is added only when the event makes the home button visible.
        if(EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the availability and network receivers each time the screen resumes.
        registerBroadcastReceivers();
        // Any state other than Offline counts as connected here. handledNetworkStateChange
        // differs: it leaves isConnected as it was for states that are neither Online nor Offline.
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            isConnected = false;
        }
        else {
            isConnected = true;
        }
        // The container may have arrived while the screen was paused, so the date row is checked
        // again.
        checkTimeAndDateTextViewState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceivers();
        // The availability poll ends with the screen.
        updateLoopHandler.removeCallbacksAndMessages(null);
        if (executorService != null) {
            // shutdownNow stops the single fetch thread. The executor is not used again after
            // this.
            executorService.shutdownNow();
        }
    }

    public void setActivityTitle(String title) {
        if (isTitleUpdateAllowed()) {
            // Concatenating "" turns a null title into the text "null" instead of passing null.
            getActivity().setTitle(title + "");
        }
    }

    private void initViewReferences(View rootView) {
        if (rootView == null) {
            return;
        }

        // The header helper finds its own views inside rootView. initializeView and
        // setupAttendeeImage use its getters.
        profileHeaderView = new ProfileHeaderView();
        profileHeaderView.initProfileView(rootView);

        profileHeader = rootView.findViewById(R.id.profile_header);
        progressBarDate = (ProgressBar) rootView.findViewById(R.id.progressBarDate);
        progressBarLocation = (ProgressBar) rootView.findViewById(R.id.progressBarLocation);
        statusText = (TextView) rootView.findViewById(R.id.status_text);
        cancelButton = (Button) rootView.findViewById(R.id.meeting_details_cancel_btn);
        sendButton = (Button) rootView.findViewById(R.id.meeting_details_send_btn);
        setTimeAndDateTextView = (TextView) rootView.findViewById(R.id.meeting_details_set_time_date);
        setLocationTextView = (TextView) rootView.findViewById(R.id.meeting_details_set_location);
        setMessageTextView = (TextView) rootView.findViewById(R.id.meeting_details_set_message);
        setPriorityTextView = (TextView) rootView.findViewById(R.id.meeting_details_set_priority);
    }

    /**
     * Runs after each finished load. It fills the header when a row was found, sets each row's
     * default text and listener, and sends the availability request.
     */
    private void initializeView() {
        statusText.setVisibility(View.GONE);
        if (getView() != null) {
            // With no attendee row, the header keeps its layout defaults.
            if (attendee != null) {
                setupAttendeeImage();
                setupText(profileHeaderView.getFirstNameTextView(), attendee.getFullName());
                setupText(profileHeaderView.getPositionTextView(), attendee.getPosition());
                setupText(profileHeaderView.getCompanyNameTextView(), attendee.getCompany());
            }
        }

        setUpViewsAccordingToMeetingStatus();

        profileHeader.setOnClickListener(this);
        setTimeAndDateTextView.setOnClickListener(this);
        setLocationTextView.setOnClickListener(this);

        // The watcher is added before setText, so the default text already runs
        // updateSendButtonState once.
        setTimeAndDateTextView.addTextChangedListener(this);
        setTimeAndDateTextView.setText(LocalizationManager.getString("set_date_time"));

        setLocationTextView.addTextChangedListener(this);
        setLocationTextView.setText(LocalizationManager.getString("set_location"));

        setMessageTextView.setOnClickListener(this);
        setMessageTextView.setText(LocalizationManager.getString("add_short_message"));

        setPriorityTextView.setOnClickListener(this);
        setPriorityTextView.setText(LocalizationManager.getString("meeting_priority"));

        cancelButton.setText(LocalizationManager.getString("cancel"));
        cancelButton.setOnClickListener(this);

        // The answer arrives in onResponse, which stores the container and starts the poll.
        sendMeetingsAvailabilitiesRequest();
    }

    /**
     * Shows Send but leaves it disabled until a location is chosen. The offline handler uses this
     * too, so going offline disables Send again.
     */
    private void setUpViewsAccordingToMeetingStatus() {
        sendButton.setVisibility(View.VISIBLE);
        sendButton.setText(LocalizationManager.getString("send"));
        sendButton.setOnClickListener(this);
        setSendButtonEnabled(false);
    }

    /**
     * Null or empty text hides the view instead of leaving a blank line. The view is returned for
     * chaining.
     */
    private TextView setupText(TextView textView, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        }
        else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
        return textView;
    }

    /**
     * With a table image, that image is the base and the attendee image, if there is one, is drawn
     * as an overlay. Without one, only the attendee image is loaded.
     */
    private void setupAttendeeImage() {
        String attendeeImageUrl = attendee.getImageUrl();
        String attendeeTableImageUrl = attendee.getTableImageUrl();
        String defaultImage = null;

        ImageLoader.ImageUrl imageUrl;

        if (!TextUtils.isEmpty(attendeeTableImageUrl)) {
            ImageLoader.ImageUrl overlayImageUrl = null;
            if (!TextUtils.isEmpty(attendeeImageUrl)) {
                overlayImageUrl = new ImageLoader.ImageUrl(attendeeImageUrl, null, 20, 20, true);
            }
            imageUrl = new ImageLoader.ImageUrl(attendeeTableImageUrl, overlayImageUrl != null ? Collections.singletonList(overlayImageUrl) : null, 5, 5, true);
        }
        else {
            imageUrl = new ImageLoader.ImageUrl(attendeeImageUrl, true);
        }

        Drawable d = profileHeaderView.getProfileImageView().getDrawable();
        final String currentInitials = attendee.getInitials();
        // The current drawable is kept as the placeholder only when some URL is there to load.
        // Otherwise the initials become the placeholder.
        if (d != null && (!TextUtils.isEmpty(attendeeTableImageUrl) || !TextUtils.isEmpty(attendeeImageUrl))) {
            profileHeaderView.getProfileImageView().setDefaultImageDrawable(d);
        }
        else {
            profileHeaderView.getProfileImageView().setDefaultImageDrawable(null);
            defaultImage = currentInitials;
        }

        // defaultImage is still null here unless the else branch above set it to the initials.
        Utils.setupItemImageUrlWithPlaceHolder(getVolley().getImageLoader(), profileHeaderView.getProfileImageView(), defaultImage, imageUrl, 42);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AttendeeDetailsLoader(getActivity(), uuid);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor leaves attendee as it was (null on the first load), but the view
        // is still initialized.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                attendee = Attendee.attendeeFromCursor(cursor);
            }
        }

        initializeView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    @Override
    public void onClick(View view) {
        // Dispatches on view id. Each chooser dialog gets this fragment as its callback.
        int viewId = view.getId();
        if (viewId == R.id.meeting_details_send_btn) {
            sendCustomMeetingRequest();
        }
        else if (viewId == R.id.meeting_details_cancel_btn) {
            // Cancel acts like the back key.
            getActivity().onBackPressed();
        }
        else if (viewId == R.id.profile_header) {
            // The attendee stays null while the loader has found no row.
            String attendeeUuid = attendee != null ? attendee.getUuid() : null;
            if (attendeeUuid != null) {
                String url = "meglink://attendees/" + attendeeUuid;
                FragmentUtils.openAttendeesDetailViewScreen(getActivity(), url);
            }
        }
        else if (viewId == R.id.meeting_details_set_time_date) {
            // The dialog gets the bookable slots, the logged attendee's free times, the attendee,
            // and the current date and time to preselect.
            CreateDateTimeChooserDialog ddf = new CreateDateTimeChooserDialog(this, availabilitiesContainer, availableTimesIntervalsOrdered, selectedDate, selectedTime, attendee);
            ddf.show(getActivity().getSupportFragmentManager(), "dateTimeChooser");
        }
        else if (viewId == R.id.meeting_details_set_location) {
            // Locations are read as availabilities[selectedDate][selectedTime], the keys stored by
            // setDateTime.
            List<LocationIdPair> locations = availabilitiesContainer.getAvailabilities().get(selectedDate).get(String.valueOf(selectedTime));
            // Sorts in place, so the list held inside the container is reordered too. That order
            // decides which match getSelectedLocation finds first.
            Collections.sort(locations);
            // Preselects the current choice, or a location guessed from company names.
            LocationIdPair lk = getSelectedLocation(locations);
            CreateLocationChooserDialog ldf = new CreateLocationChooserDialog(this, locations, lk);
            ldf.show(getActivity().getSupportFragmentManager(), "locationChooser");
        }
        else if (viewId == R.id.meeting_details_set_message) {
            CreateShortMessageDialog mdf = new CreateShortMessageDialog(this, selectedMessage);
            mdf.show(getActivity().getSupportFragmentManager(), "messageChooser");
        }
        else if (viewId == R.id.meeting_details_set_priority) {
            // Priority reuses the list chooser with display values and stored values. Its answer
            // returns through setString.
            ListChooserDialog df = new ListChooserDialog("priority", setPriorityTextView, this, Meeting.getPriorityDisplayValues(), Meeting.getPriorityValues(), this.selectedPriority, true);
            df.show(getActivity().getSupportFragmentManager(), "locationChooser");
        }
    }

    /**
     * Returns the stored choice unchanged if there is one. Only with no choice and a loaded
     * attendee does it match company names against location names, taking the first match in list
     * order. For example, logged company "Blue" with locations "Hall A" and "Blue Stand" picks
     * "Blue Stand". The match is case-sensitive, so "blue stand" would not match.
     */
    private LocationIdPair getSelectedLocation(List<LocationIdPair> locations) {
        LocationIdPair result = selectedLocationIdPair;

        if (attendee != null && result == null) {
            // Automatically select locations based on a list of locations. If the logged attendee company is present in a location name,
            // then select the location. If not, then check for matching company of the remote attendee.
            String loggedAttendeeCompany = null;
            if (EventsManager.getInstance().getLoggedAttendee() != null) {
                loggedAttendeeCompany = EventsManager.getInstance().getLoggedAttendee().getCompany();
            }
            String remoteAttendeeCompany = attendee.getCompany();

            if (loggedAttendeeCompany != null) {
                for (LocationIdPair location : locations) {
                    String locationName = location.getLocationName();
                    // Matches either way round: "Blue" inside "Blue Stand", or a location named
                    // "Blue" inside the company "Blue Team".
                    if (locationName != null && (locationName.contains(loggedAttendeeCompany) || loggedAttendeeCompany.contains(locationName))) {
                        result = location;
                        break;
                    }
                }
            }

            // The remote attendee's company is tried only when the logged company found nothing.
            if (result == null && remoteAttendeeCompany != null) {
                for (LocationIdPair location : locations) {
                    String locationName = location.getLocationName();
                    if (locationName != null && (locationName.contains(remoteAttendeeCompany) || remoteAttendeeCompany.contains(locationName))) {
                        result = location;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Needs a chosen location. Its id goes through Integer.valueOf, which throws for a null or
     * non-numeric id.
     */
    private void sendCustomMeetingRequest() {
        if (this.selectedPriority == null) {
            // "low" is used when no priority was picked.
            this.selectedPriority = "low";
        }
        CreateCustomMeetingRequest request = CreateCustomMeetingRequest.createRequest(getActivity(), uuid, Integer.valueOf(selectedLocationIdPair.getId()), selectedPriority, this, this);
        getVolley().sendJSONRequest(request);
        // This context is passed to sendMeetingCreatedNotification when the create succeeds.
        applicationContext = getActivity().getApplicationContext();
        // Send stays disabled while the request is pending, so a second tap sends no second one.
        setSendButtonEnabled(false);
    }

    @Override
    protected void handleNetworkStateChange(boolean previousIsConnected, final boolean currentIsConnected) {
        // The base class reports old and new connectivity here. Going online asks for slots again;
        // going offline puts Send back to disabled.
        super.handleNetworkStateChange(previousIsConnected, currentIsConnected);

        if (currentIsConnected) {
            onGoingOnline();
        }
        else {
            onGoingOffline();
        }
    }

    private void onGoingOnline() {
        sendMeetingsAvailabilitiesRequest();
    }

    private void onGoingOffline() {
        setUpViewsAccordingToMeetingStatus();
    }

    /**
     * A dialog with one OK button that only dismisses it. Nothing is shown once the fragment is
     * detached.
     */
    private void showActionNotAllowedDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(LocalizationManager.getString("action_not_allowed"));
            builder.setPositiveButton(LocalizationManager.getString("ok"), null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void showServerCausedMeetingError() {
        Toast.makeText(getActivity(), LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
    }

    /**
     * A 422 whose code is "action_not_allowed" shows the dialog, and other 422 codes show nothing.
     * A 401 or 403 is left to the base class, and any other status shows the generic toast.
     */
    private void handleMeetingUpdateRequestError(VolleyError error) {
        if (error.networkResponse.statusCode == 422) {
            // processedData is read only after unpackData has run on the response.
            Request.unpackData(error.networkResponse);
            try {
                JSONObject json = new JSONObject(new String(error.networkResponse.processedData));
                String errorCode = json.optString("code");
                if ("action_not_allowed".equals(errorCode)) {
                    showActionNotAllowedDialog();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
          // Let the parent handle the not logged user
        }
        else {
            showServerCausedMeetingError();
        }
    }

    @Override
    public void onErrorResponse(Request request, VolleyError error) {
        error.printStackTrace();
        // The base class sees every error first. Only create requests get more handling here, so a
        // failed availability request reaches only the base class.
        super.onErrorResponse(request, error);
        // A screen that was left before the answer came has nothing to show it on.
        if (request instanceof CreateCustomMeetingRequest && getActivity() != null) {
            // A server reply goes to the shared failure handler along with the attendee. No reply
            // at all, such as after a timeout, shows the generic toast.
            if (error.networkResponse != null) {
                MeetingResponseHandler.handleFailedCreateMeetingResponseWithoutRedirect(getActivity(), error.networkResponse, attendee);
            }
            else {
                showServerCausedMeetingError();
            }
            // Send is enabled again after a failure, so the request can be sent once more.
            setSendButtonEnabled(true);
        }
    }

    @Override
    public void onResponse(Request request, Object rawData, Response response) {
        // On a create success, Send is re-enabled, the chat message goes out, and then the meeting
        // details open or the screen goes back. On an availability success, the container is
        // stored and the poll starts.
        super.onResponse(request, rawData, response);
        if (request instanceof CreateCustomMeetingRequest) {
            CreateCustomMeetingRequest createrequest = (CreateCustomMeetingRequest) request;
            setSendButtonEnabled(true);
            sendMeetingCreatedNotification(applicationContext, createrequest.getMeeting());
            // The chat message goes out even when the screen was left before the answer came;
            // there is nothing left to show then.
            if (getActivity() == null) {
                return;
            }
            if (shouldOpenDetailsView && createrequest.getMeeting().getUuid() != null) {
                if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                    // Pops this screen off the back stack before the details screen opens, so back
                    // from the details does not return to this form.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                FragmentUtils.openMeetingDetailViewScreen(getActivity(), createrequest.getMeeting().getUuid());
                // Clears date, time and location after leaving. This disables Send and turns the
                // location row back on.
                resetDateAndTime();
                resetLocation();
            }
            else if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
        else if (request instanceof MeetingsAvailabilitiesRequest && getActivity() != null) {
            MeetingsAvailabilitiesRequest availRequest = (MeetingsAvailabilitiesRequest) request;
            loadAvailabilitiesContainer(availRequest.getAvailabilitiesContainer());
        }
    }

    /**
     * Runs on a new thread and does nothing unless a non-empty message was chosen. The localized
     * template is filled with the logged attendee's name, the meeting location, the formatted
     * start time and the message. "!!!" and the meeting uuid are appended, and the result is
     * stored as an outgoing, unsent, unread message to the remote attendee.
     */
    private void sendMeetingCreatedNotification(final Context context, final Meeting meeting) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The field is read when the thread runs, not when the request was sent.
                String msg = selectedMessage;

                if (msg != null && msg.length() > 0) {
                    String fullNamesAtLocation = "";
                    try {
                        // If formatting fails, the time stays empty and the message is still sent.
                        fullNamesAtLocation = DateTimeUtils.getFormattedTimeWithoutSeconds(getContext(), meeting.getStartDate());
                    } catch (Exception ignored) {

                    }

                    String toSend = String.format(LocalizationManager.getString("create_meeting_chat_msg"), EventsManager.getInstance().getLoggedAttendee().getAttendeeFullName(), meeting.getLocation(), fullNamesAtLocation, msg);
                    toSend = toSend + "!!!" + meeting.getUuid();
                    Date date = new Date(System.currentTimeMillis());

                    NetworkingMessage networkingMessage = new NetworkingMessage();
                    networkingMessage.setText(toSend);
                    networkingMessage.setRemoteParticipantUuid(meeting.getRemoteAttendeeUuid());
                    networkingMessage.setDateTime(date);
                    networkingMessage.setIncoming(false);
                    networkingMessage.setSent(false);
                    networkingMessage.setRead(false);
                    // The message is tagged with the current event's uuid.
                    networkingMessage.setEventUuid(EventsManager.getInstance().getCurrentEvent().getUuid());
                    MessagingManagerZulip.getInstance(context).sendConversation(context, networkingMessage);
                }
            }
        }).start();
    }

    private void loadAvailabilitiesContainer(AvailabilitiesContainer container) {
        // Replaces any earlier container. The next poll tick decides whether the date row turns
        // on.
        this.availabilitiesContainer = container;
        startUpdateLoopThread();
    }

    private void startUpdateLoopThread() {
        // One poll at a time: a new one replaces the poll that is waiting.
        updateLoopHandler.removeCallbacksAndMessages(null);
        updateLoopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Polls on the main thread once a second. It reschedules itself until
                // checkTimeAndDateTextViewState() returns true, which needs a non-null
                // availability map with at least one entry. While the container stays empty, the
                // poll keeps repeating until the screen is destroyed.
                if (!checkTimeAndDateTextViewState()) {
                    startUpdateLoopThread();
                }
            }
        }, 1000);

    }

    /**
     * Does nothing unless both bars are bound and the fragment is attached. The only caller here
     * passes GONE, once slots exist.
     */
    private void setProgressBarsVisibility(int visibility) {
        if (progressBarDate == null || getContext() == null) {
            return;
        }

        if (progressBarLocation == null || getContext() == null) {
            return;
        }

        progressBarDate.setVisibility(visibility);
        progressBarLocation.setVisibility(visibility);
    }

    /**
     * Ignored before the views are bound and after the fragment detaches. It always makes Send
     * visible as well.
     */
    private void setSendButtonEnabled(boolean enabledState) {
        if (sendButton == null || getContext() == null) {
            return;
        }

        sendButton.setEnabled(enabledState);
        sendButton.setVisibility(View.VISIBLE);
    }

    /**
     * Each call queues a fresh request for the same uuid. It is called after each load and each
     * time the network comes back.
     */
    private void sendMeetingsAvailabilitiesRequest() {
        MeetingsAvailabilitiesRequest request = MeetingsAvailabilitiesRequest.createRequest(getActivity(), uuid, this, this);
        getVolley().sendJSONRequest(request);
    }

    /**
     * True only when slots exist. A null container or a null map gives false with no icon. An
     * empty map gives false and both rows show the closed icon. One or more dates give true and
     * hide the progress bars. Callers are the poll, onResume and both receivers.
     */
    private boolean checkTimeAndDateTextViewState() {
        boolean result = availabilitiesContainer != null
                            && availabilitiesContainer.getAvailabilities() != null
                            && availabilitiesContainer.getAvailabilities().size() > 0;

        enableTimeAndDateTextView(result);
        if (result) {
            setProgressBarsVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Three outcomes: enabled shows the next-step arrow. Disabled with a loaded but empty
     * container shows the closed icon on both rows. Disabled any other way shows no icon.
     * Exceptions are caught and ignored.
     */
    private void enableTimeAndDateTextView(boolean enable) {
        try {
            if (setTimeAndDateTextView != null || getActivity() != null) {
                setTimeAndDateTextView.setEnabled(enable);
                if (enable) {
                    setTimeAndDateTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.navigation_next_step_arrow), null);
                } else if (availabilitiesContainer != null && availabilitiesContainer.getAvailabilities().size() <= 0) {
                    setNoAvailableTimeSlots();
                } else {
                    setTimeAndDateTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                }
            }
        }
        catch (Exception ignored) {

        }
    }

    /**
     * The default text comes from a string resource, not from LocalizationManager. Both keys are
     * cleared and Send is disabled, while the location row is left enabled.
     */
    private void resetDateAndTime() {
        setTimeAndDateTextView.setText(R.string.meeting_set_time_date);
        this.selectedDate = null;
        this.selectedTime = null;
        setSendButtonEnabled(false);
        enableLocationTextView(true);
    }

    /**
     * Enabled shows the next-step arrow; disabled removes the icon.
     */
    private void enableLocationTextView(boolean enable) {
        if (setLocationTextView != null || getActivity() != null) {
            setLocationTextView.setEnabled(enable);
            if (enable) {
                setLocationTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.navigation_next_step_arrow), null);
            } else {
                setLocationTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            }
        }
    }

    /**
     * Puts the closed icon on both the date and location rows, marking that the attendee has no
     * bookable slot.
     */
    private void setNoAvailableTimeSlots() {
        if (this.setTimeAndDateTextView != null && getActivity() != null) {
            setTimeAndDateTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.we_close), null);
        }
        if (this.setLocationTextView != null && getActivity() != null) {
            setLocationTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.we_close), null);
        }
    }

    /**
     * Runs whenever the date or time changes, because a location list belongs to a single date and
     * time.
     */
    private void resetLocation() {
        setLocationTextView.setText(R.string.meeting_set_location);
        this.selectedLocationIdPair = null;
        setSendButtonEnabled(false);
    }

    /**
     * Send needs a location with a non-null id. This runs after every text change in the date and
     * location rows.
     */
    private void updateSendButtonState() {
        setSendButtonEnabled(selectedLocationIdPair != null && selectedLocationIdPair.getId() != null);
    }

    /**
     * A check icon tinted with the accept color marks the row as chosen. SRC_IN tints the whole
     * shape of the drawable.
     */
    private void setDateTimeTextViewSelected() {
        if (setTimeAndDateTextView != null || getActivity() != null) {
            Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.we_check);
            if (d != null) {
                d.setColorFilter(ContextCompat.getColor(getContext(), R.color.accept_color), PorterDuff.Mode.SRC_IN);
                setTimeAndDateTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, d, null);
            }
        }
    }

    private void setLocationTextViewSelected() {
        if (setLocationTextView != null || getActivity() != null) {
            Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.we_check);
            if (d != null) {
                d.setColorFilter(ContextCompat.getColor(getContext(), R.color.accept_color), PorterDuff.Mode.SRC_IN);
                setLocationTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, d, null);
            }
        }
    }

    private void setShortMessageTextViewSelected() {
        if (getActivity() == null) {
            return;
        }
        // Shows the check icon when a message is stored (non-null) and the arrow when it is null.
        Drawable d = ContextCompat.getDrawable(getContext(), this.selectedMessage != null ? R.drawable.we_check : R.drawable.navigation_next_step_arrow);
        if (setMessageTextView != null && d != null) {
            if (this.selectedMessage != null) {
                d.setColorFilter(ContextCompat.getColor(getContext(), R.color.accept_color), PorterDuff.Mode.SRC_IN);
            }
            setMessageTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, d, null);
        }
    }

    @Override
    public void setDateTime(String date, String time) {
        // A pair with a null part is ignored. The row shows the time first, then the formatted
        // date.
        if (date != null && time != null) {
            this.selectedDate = date;
            this.selectedTime = time;
            String dateTime = time + ", " + DateTimeUtils.getMeetingFormattedDate(getContext(), date);
            setTimeAndDateTextView.setText(dateTime);
            setDateTimeTextViewSelected();
            // A new slot clears the old location, since the location list is read per date and
            // time. The location row is enabled for the new choice.
            resetLocation();
            enableLocationTextView(true);
        }
    }

    @Override
    public void setLocation(LocationIdPair location) {
        if (location != null) {
            // The text is set before the field, so the watcher's check still sees the previous
            // location. The explicit enable below decides the final state.
            setLocationTextView.setText(location.getLocationName());
        }
        this.selectedLocationIdPair = location;

        setLocationTextViewSelected();

        setSendButtonEnabled(true);
    }

    private void handledNetworkStateChange() {
        // States other than Online and Offline keep the previous isConnected.
        NetworkStateManager.NetworkState networkState = NetworkStateManager.getInstance().getCurrentNetworkState();
        if (networkState == NetworkStateManager.NetworkState.Online) {
            isConnected = true;
        }
        else if (networkState == NetworkStateManager.NetworkState.Offline) {
            isConnected = false;
        }

        checkTimeAndDateTextViewState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        updateSendButtonState();
    }

    private void fetchAttendeeAvailableMeetingTimes(Context context) {
        // Runs on this fragment's single-thread executor, so fetches go one at a time and end with
        // onDestroy.
        FetchLoggedAttendeeMeetingsAvailabilityFromServerTask task = new FetchLoggedAttendeeMeetingsAvailabilityFromServerTask(context);
        task.executeOnExecutor(executorService);
    }

    private void registerBroadcastReceivers() {
        // The same receiver is registered once for each of the three actions.
        // RECEIVER_NOT_EXPORTED lets only this app's own broadcasts through.
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterBroadcastReceivers() {
        // One unregister call per receiver removes all of its filters. Errors are logged and
        // ignored.
        try {
            if (networkStateBroadcastReceiver != null) {
                getActivity().unregisterReceiver(networkStateBroadcastReceiver);
            }
            if (broadcastReceiver != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    @Override
    public void setShortMessage(String message) {
        // The raw value is stored even when it is empty, while the row goes back to the prompt
        // text.
        this.selectedMessage = message;
        if (TextUtils.isEmpty(message)) {
            setMessageTextView.setText(LocalizationManager.getString("add_short_message"));
        }
        else {
            setMessageTextView.setText(message);
        }
        setShortMessageTextViewSelected();
    }

    @Override
    public void setString(String key, String text) {
        // key is not read; the only list chooser here is the priority dialog. The text color is
        // set only on API 23 and above, where Context.getColor exists.
        this.selectedPriority = text;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setPriorityTextView.setTextColor(getContext().getColor(Meeting.textColorForPriority(text)));
        }
    }
}
