/*
 * Drives one card on the profile matching screen. It shows an Attendee's header, about texts,
 * check-in tint, survey answers and company details in views found under a parent view, and it
 * wires the meet and ignore buttons to the CardStack. The constructor only stores collaborators,
 * so initCardWithView must run next. That call looks up the views, renders the locally held
 * attendee, then sends an AttendeeDetailsRequest with this object as both listeners. On success
 * the attendee is re-read from AttendeeQueries and the card is rendered again. On failure, HTTP
 * 403, HTTP 401 and certain error messages lead to logout followed by an app restart or a login
 * screen, and failed meeting requests are passed to MeetingResponseHandler.
 */
package com.meldavo.nativenetworking.profilematching;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.adapters.CompanyDetailsAdaptor;
import com.meldavo.adapters.SurveyQuestionAdapter;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.CheckInEvent;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailsRequest;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.login.LoginScreenManager;
import com.meldavo.nativenetworking.meeting.CreateMeetingRequest;
import com.meldavo.nativenetworking.meeting.MeetingResponseHandler;
import com.meldavo.nativenetworking.survey.SurveyQuestionPlaceholder;
import com.meldavo.nativenetworking.tags.TagViewWrapLayout;
import com.meldavo.utils.CardStack;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MatchingScoreUtils;
import com.meldavo.utils.ProfileHeaderView;
import com.meldavo.utils.SurveyUtils;
import com.meldavo.utils.Utils;

import java.util.List;

/**
 * This class is used to control UI and behavior of a card on Profile Matching screen.
 */

public class ProfileMatchCard implements Response.ErrorListener, Response.Listener{
    private Button acceptButton;
    private Button declineButton;
    private TextView descriptionTxt;
    private TextView aboutMyCompanyContent;
    private LinearLayout topicsLayout;
    private LinearLayout aboutMeLayout;
    private LinearLayout aboutCompanyLayout;
    private TagViewWrapLayout topicsView;
    private RecyclerView questionRecyclerView;
    private RecyclerView companyDetailsListView;
    private ProfileHeaderView profileHeaderView;
    private TextView matchingTopicsHeader;
    private TextView matchingTopicsHelp;
    private TextView companyDetailsHeader;
    private TextView companyDetailsHelp;

    /**
     * Context used for resources, colors, singletons, toasts, dialogs and screen navigation.
     */
    private FragmentActivity mFragmentActivity;
    private VolleyNetworkQueue mVolley;
    /**
     * Replaced by a fresh database read after each successful details response, so later renders
     * and meeting actions use the refreshed record.
     */
    private Attendee mAttendee;
    private CardStack mCardStack;
    private ViewGroup mParentView;
    private CompanyDetailsAdaptor companyDataAdaptor;
    private SurveyQuestionAdapter surveySectionAdapter;
    private SurveyState surveyState;
    /**
     * Question placeholders supplied by the caller. They are combined with this attendee's
     * displayable questions through SurveyUtils.getFinalDisplayableList to decide which answers
     * the card lists.
     */
    private List<SurveyQuestionPlaceholder> mMyDisplayableQuestionList;

    /**
     * Keeps fetchAttendeeFromServer to one outstanding details request. It is set before sending
     * and cleared in both onResponse and onErrorResponse when the request is an
     * AttendeeDetailsRequest.
     */
    private boolean detailViewRequestSent;

    /**
     * Stores references only and touches no views, so nothing is rendered until initCardWithView
     * supplies a parent view.
     */
    public ProfileMatchCard(FragmentActivity activity, Attendee attendee, CardStack cardStack
            , VolleyNetworkQueue volley, List<SurveyQuestionPlaceholder> myDisplayableQuestionList)
    {
        mFragmentActivity = activity;
        mAttendee = attendee;
        mCardStack = cardStack;
        mVolley = volley;
        mMyDisplayableQuestionList = myDisplayableQuestionList;
    }

    /**
     * The order matters: initViews must assign every view field before loadAttendeeIntoCardView
     * dereferences them. The first render passes false and uses local data, then the server fetch
     * runs, and its response renders again with true.
     */
    public void initCardWithView(ViewGroup parentView)
    {
        mParentView = parentView;

        initViews();
        loadAttendeeIntoCardView(false);
        fetchAttendeeFromServer();
    }

    private void initViews()
    {
        // The header check makes repeated calls no-ops, so views are looked up only once per card.
        // When mParentView is null, no view field is assigned.
        if ((mParentView != null) && (profileHeaderView == null))
        {
            profileHeaderView = new ProfileHeaderView();
            profileHeaderView.initProfileView(this.mParentView);

            topicsLayout = mParentView.findViewById(R.id.profile_match_topics_layout);
            aboutMeLayout = mParentView.findViewById(R.id.profile_match_description_layout);
            aboutCompanyLayout = mParentView.findViewById(R.id.profile_match_company_layout);
            descriptionTxt = mParentView.findViewById(R.id.profile_match_description_content);
            aboutMyCompanyContent = mParentView.findViewById(R.id.profile_match_company_content);
            topicsView = mParentView.findViewById(R.id.topicsView);
            acceptButton = mParentView.findViewById(R.id.profile_match_accept_btn);
            declineButton = mParentView.findViewById(R.id.profile_match_decline_btn);
            matchingTopicsHelp = mParentView.findViewById(R.id.matching_topics_help);
            matchingTopicsHelp.setText(LocalizationManager.getString("matching_topics_help"));
            matchingTopicsHelp.setVisibility(View.VISIBLE);
            matchingTopicsHelp.setTextColor(ContextCompat.getColor(mFragmentActivity,R.color.accept_color));
            questionRecyclerView = mParentView.findViewById(R.id.survey_recycler);
            matchingTopicsHeader = mParentView.findViewById(R.id.matching_topics_header);
            matchingTopicsHeader.setText(LocalizationManager.getString("matrix_topics_matching"));
            companyDetailsHelp = mParentView.findViewById(R.id.company_details_help);
            companyDetailsHelp.setText(LocalizationManager.getString("matching_topics_help"));
            companyDetailsHelp.setVisibility(View.VISIBLE);
            companyDetailsHelp.setTextColor(ContextCompat.getColor(mFragmentActivity,R.color.accept_color));
            companyDetailsListView = mParentView.findViewById(R.id.company_data_recycler);
            companyDetailsHeader = mParentView.findViewById(R.id.company_details_header);
            companyDetailsHeader.setText(LocalizationManager.getString("company_details"));
        }
    }

    /**
     * The top card is discarded before anything else, so the card leaves the stack whether the
     * meeting screen opens or the toast appears. Meetings must be enabled in the current event
     * configuration for the create screen to open.
     */
    private void onClickAccept()
    {
        mCardStack.discardTop(1);
        if (canSendMeetingRequest()) {
            openCreateMeetingRequest();
        } else {
            showNotConnectedError();
        }
    }

    /**
     * Decline only discards the top card. It sends no request and shows nothing.
     */
    private void onClickDecline()
    {
        mCardStack.discardTop(0);
    }

    /**
     * The flag is used only by fillSurveyRecyclerView, which forwards it to
     * SurveyState.getInstanceForSurvey. It is false on the first local render and true once server
     * details have arrived.
     */
    private void loadAttendeeIntoCardView(boolean fetchFromServerBeforeSetup)
    {
        profileHeaderView.getFirstNameTextView().setText(mAttendee.getFirstName());
        profileHeaderView.getLastNameTextView().setText(mAttendee.getLastName());
        profileHeaderView.getPositionTextView().setText(mAttendee.getPosition());
        profileHeaderView.getCompanyNameTextView().setText(mAttendee.getCompany());

        String imageUrl = null;
        String firstNameLastNameInitials = null;
        String companyLogoImageUrl = null;
        String railTrackCompanyLogoMiddleInitials = null;

        // If there is no attendee, the four image values stay null and are passed on as null.
        if (mAttendee != null) {
            imageUrl = mAttendee.getBestQualityImagePath();
            firstNameLastNameInitials = mAttendee.getInitials();
            companyLogoImageUrl = mAttendee.getCompanyLogoFullUrl();
            railTrackCompanyLogoMiddleInitials = mAttendee.getCompanyInitials();
        }
        // getDimension returns pixels as a float, and the int cast truncates them. The logo URL is
        // wrapped in an ImageLoader.ImageUrl with these sizes, while the profile image URL is
        // passed as a plain string.
        int imageHeight = (int) mParentView.getContext().getResources().getDimension(R.dimen.company_logo_image_height);
        int imageWidth = (int) mParentView.getContext().getResources().getDimension(R.dimen.company_logo_image_width);
        ImageLoader.ImageUrl url = new ImageLoader.ImageUrl(companyLogoImageUrl, null, imageWidth, imageHeight, false);

        Utils.setupItemImageUrlWithPlaceHolder(mVolley.getImageLoader(),profileHeaderView.getProfileImageView(),firstNameLastNameInitials, imageUrl, 42);
        Utils.setupItemImageUrlWithPlaceHolder(mVolley.getImageLoader(),profileHeaderView.getCompanyLogoImageView(),railTrackCompanyLogoMiddleInitials,url, 16);

        String aboutMe = mAttendee.getAboutMe();
        // A section is hidden when its text is null or empty, so no empty block is shown. The text
        // is parsed with Html.fromHtml so markup in it is rendered. API 24 and later use
        // FROM_HTML_MODE_LEGACY; older versions use the one-argument form.
        if (aboutMe!=null && !TextUtils.isEmpty(aboutMe)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android 7+
                descriptionTxt.setText(Html.fromHtml(aboutMe, Html.FROM_HTML_MODE_LEGACY));
            } else {
                descriptionTxt.setText(Html.fromHtml(aboutMe));
            }
            aboutMeLayout.setVisibility(View.VISIBLE);
        }
        else{
            aboutMeLayout.setVisibility(View.GONE);
        }


        String aboutMyCompany = mAttendee.getAboutMyCompany();
        if (aboutMyCompany!=null && !TextUtils.isEmpty(aboutMyCompany)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android 7+
                aboutMyCompanyContent.setText(Html.fromHtml(aboutMyCompany, Html.FROM_HTML_MODE_LEGACY));
            } else {
                aboutMyCompanyContent.setText(Html.fromHtml(aboutMyCompany));
            }
            aboutCompanyLayout.setVisibility(View.VISIBLE);
        }
        else{
            aboutCompanyLayout.setVisibility(View.GONE);
        }

        // The attendee's matching score is drawn into the header's progress text with the small
        // style.
        MatchingScoreUtils.setSmallProgressStyle(null, profileHeaderView.getProgressText());
        MatchingScoreUtils.setSmallProgress(null, profileHeaderView.getProgressText(), mAttendee.getMatchingScore(), 16,false);

        // Keep the layout's default button texts when no localization exists
        String meetText = LocalizationManager.getString("profile_matching_meet");
        String ignoreText = LocalizationManager.getString("profile_matching_ignore");

        // A missing entry is detected by LocalizationManager returning the key itself. For
        // example, if "profile_matching_meet" comes back unchanged, the layout's own text stays on
        // the button.
        if (!meetText.equals("profile_matching_meet")){
            acceptButton.setText(LocalizationManager.getString("profile_matching_meet"));
        }
        if(!ignoreText.equals("profile_matching_ignore")){
            declineButton.setText(LocalizationManager.getString("profile_matching_ignore"));
        }


        // setOnClickListener replaces any earlier listener, so the second render after the server
        // response does not stack duplicate handlers.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAccept();
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDecline();
            }
        });

        CheckInEvent checkIn = mAttendee.getCheckedIn();
        // Gray is the default tint for a record that is not checked in. Admins see the decline
        // color instead, which makes a not-checked-in status stand out.
        int notCheckedInColorId = R.color.colorPrimaryGray;


        if (NativeNetworkingManager.getInstance(mFragmentActivity).isLoggedAttendeeAdmin()) {
            notCheckedInColorId = R.color.decline_color;
        }

        // No check-in record always gives gray, even for admins. A status equal to "checked_in",
        // ignoring case, gives the accept color. Any other status uses the tint chosen above.
        if (checkIn == null)
        {
            profileHeaderView.getCheckInImageView().setColorFilter(ContextCompat.getColor(mFragmentActivity, R.color.colorPrimaryGray), PorterDuff.Mode.SRC_IN);
        }
        else
        {
            if ("checked_in".equalsIgnoreCase(checkIn.status))
            {
                profileHeaderView.getCheckInImageView().setColorFilter(ContextCompat.getColor(mFragmentActivity, R.color.accept_color), PorterDuff.Mode.SRC_IN);
            }
            else
            {
                profileHeaderView.getCheckInImageView().setColorFilter(ContextCompat.getColor(mFragmentActivity, notCheckedInColorId), PorterDuff.Mode.SRC_IN);
            }
        }

        // Survey and company lists are rebuilt on every render, so the server refresh replaces the
        // adapters built from local data.
        fillSurveyRecyclerView(fetchFromServerBeforeSetup);
        fillCompanyDataRecyclerView();
    }

    /**
     * Callback for requests sent with this object as listener, dispatched on the request's type. A
     * details response clears the in-flight flag and reloads the attendee by UUID from the local
     * store, so the card shows what the store now holds.
     */
    public void onResponse(Request request, Object o, Response response)
    {
        LoggingUtils.logd("onResponse AttendeeDetailViewFragment");

        if (request instanceof AttendeeDetailsRequest)
        {
            detailViewRequestSent = false;
            mAttendee = AttendeeQueries.getInstance(mFragmentActivity).getAttendee(mAttendee.getUuid());
            loadAttendeeIntoCardView(true);
        }
        else if (request instanceof CreateMeetingRequest)
        {
            openCreateMeetingRequestDialog(request);
        }

    }

    /**
     * Session handling runs first for any request type, and type-specific handling follows. A 403
     * logs out completely, and a 401 ends the session. With no response, the message text decides;
     * with neither a response nor a message, no session action is taken.
     */
    public void onErrorResponse(Request request, VolleyError error)
    {
        if (error.networkResponse != null) {
            if (error.networkResponse.statusCode == 403) {
                attendeeNotActivated();
            } else if (error.networkResponse.statusCode == 401){
                sessionTokenInvalid();
            }
        } else if (error.getMessage() != null) {
            if (error.getMessage().contains("No authentication challenges found")) {
                // This message can arrive instead of a status code
                sessionTokenInvalid();
            } else {
                // Any other message only ends the session if no stored session token is found.
                checkSessionTokenExists();
            }
        }

        if (request instanceof AttendeeDetailsRequest)
        {
            detailViewRequestSent = false;
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
            }
        }
        else if (request instanceof CreateMeetingRequest)
        {
            // With an HTTP response, the handler receives it together with the attendee. Without
            // one, a generic server-caused meeting error is shown.
            if (error.networkResponse != null) {
                MeetingResponseHandler.handleFailedCreateMeetingResponse(mFragmentActivity, error.networkResponse, mAttendee);
            }
            else
            {
                MeetingResponseHandler.showServerCausedMeetingError(mFragmentActivity);
            }
        }
    }

    private void openCreateMeetingRequest()
    {
        if (mAttendee !=null) {
            FragmentUtils.openMeetingsCreateRequestScreen(mFragmentActivity, mAttendee.getUuid());
        }
    }

    /**
     * Called only after onResponse has matched a CreateMeetingRequest, so the cast holds.
     */
    private void openCreateMeetingRequestDialog(Request request)
    {
        final CreateMeetingRequest createMeetingRequest = (CreateMeetingRequest)request;
        // "MMM. dd" gives an abbreviated month and a two-digit day. "kk" counts hours from 01 to
        // 24, so a start at midnight shows as 24:00.
        String date = DateFormat.format("MMM. dd", createMeetingRequest.getMeeting().getStartDate()).toString();
        final String time = DateFormat.format("kk:mm", createMeetingRequest.getMeeting().getStartDate()).toString();
        Attendee attendee = createMeetingRequest.getAttendee();
        final String fullName = Attendee.getFullName(attendee.getTitle(),attendee.getFirstName(), attendee.getLastName());
        // The localized format receives, in this order, the full name, the date, the time and the
        // location from the meeting that was sent.
        String message = String.format(LocalizationManager.getString("meeting_request_sent_description"), fullName, date, time, createMeetingRequest.getMeeting().getLocation());

        AlertDialog alert = new AlertDialog.Builder(mFragmentActivity)
                .setTitle(LocalizationManager.getString("meeting_request_sent"))
                .setMessage(message)
                .setNegativeButton(LocalizationManager.getString("ok"), null)
                .setPositiveButton(LocalizationManager.getString("view"), new DialogInterface.OnClickListener() {
                    // The View button opens the detail screen of the created meeting; the OK
                    // button only closes the dialog.
                    public void onClick(DialogInterface dialog, int id)
                    {
                        String meetingUuid = createMeetingRequest.getMeeting().getUuid();
                        FragmentUtils.openMeetingDetailViewScreen(mFragmentActivity, meetingUuid);
                    }
                }).create();

        // findViewById on the dialog finds the message view only after show() has built the
        // content, so the line cap has to come after show().
        alert.show();
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        textView.setMaxLines(6);
    }

    /**
     * Clears all login state, then either restarts the app when login happens at app level, or
     * opens the access code screen for this event.
     */
    private void attendeeNotActivated()
    {
        NetworkingUtils.logoutUserCompletely(mFragmentActivity);
        if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
            MultiEventsApplication.getInstance().restartApplication(mFragmentActivity);
        } else {
            LoginScreenManager.getInstance(mFragmentActivity).openAccessCodeScreen(mFragmentActivity, "meglink://attendees/collection");//Open attendees listing screen as deep link uri
        }
    }

    /**
     * Returns whether a non-empty session token is stored. As a side effect, it ends the session
     * when the token is empty or null.
     */
    protected boolean checkSessionTokenExists()
    {
        String sessionToken = NativeNetworkingManager.getInstance(mFragmentActivity).getSessionToken();
        boolean sessionExists = !TextUtils.isEmpty(sessionToken);
        if (!sessionExists)
        {
            sessionTokenInvalid();
        }
        return sessionExists;
    }

    /**
     * Uses NetworkingUtils.logoutUser rather than logoutUserCompletely, then restarts the app or
     * opens the social login screen with no follow-up target.
     */
    private void sessionTokenInvalid()
    {
        NetworkingUtils.logoutUser(mFragmentActivity);
        if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
            MultiEventsApplication.getInstance().restartApplication(mFragmentActivity);
        } else {
            LoginScreenManager.getInstance(mFragmentActivity).openSocialLoginScreen(mFragmentActivity, null);
        }
    }

    private void showNotConnectedError()
    {
        Toast.makeText(mFragmentActivity, LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns null when the card has no attendee.
     */
    public String getAttendeeUuid()
    {
        return mAttendee != null ? mAttendee.getUuid() : null;
    }

    /**
     * Checked only in onClickAccept, after the card has already been discarded.
     */
    private boolean canSendMeetingRequest()
    {
        return CurrentEventConfigurationProvider.isNetworkingMeetingsEnabled();
    }


    /**
     * A second call while a request is pending does nothing. The stored etag and UUID go with the
     * request and are null when there is no attendee.
     */
    private void fetchAttendeeFromServer()
    {
        if (detailViewRequestSent == false)
        {
            detailViewRequestSent = true;
            String etag = mAttendee != null ? mAttendee.getEtag() : null;
            String uuid = mAttendee != null ? mAttendee.getUuid() : null;

            AttendeeDetailsRequest request = AttendeeDetailsRequest.newRequest(mFragmentActivity, uuid, etag, this, this);//this represents listener and error listener callbacks
            mVolley.sendJSONRequest(request);
        }
    }

    /**
     * Does nothing when either the attendee or the recycler view is missing.
     */
    private void fillSurveyRecyclerView(boolean fetchFromServer) {
        if (mAttendee != null && questionRecyclerView != null){

            String surveyAnswerJsonPayload = mAttendee.getSurveyAnswerJsonPayload();

            // The payload must be longer than two characters. For example, "{}" or "[]" has length
            // 2, counts as no answers, and hides the list.
            if (!TextUtils.isEmpty(surveyAnswerJsonPayload) && surveyAnswerJsonPayload.length() > 2) {
                // The SurveyState is built from this attendee's UUID, the default survey UUID and
                // the answer payload. The flag from loadAttendeeIntoCardView is passed through as
                // its last argument.
                SurveyState state = SurveyState.getInstanceForSurvey(mFragmentActivity, mAttendee.getUuid(), Utils.getDefaultSurveyUUID(mFragmentActivity), surveyAnswerJsonPayload, fetchFromServer);
                surveyState = state;
                surveySectionAdapter = new SurveyQuestionAdapter(mFragmentActivity, state, SurveyUtils.getFinalDisplayableList(SurveyUtils.getDisplayableQuestionsList(state, mAttendee.getUuid()),mMyDisplayableQuestionList), Utils.getDefaultSurveyUUID(mFragmentActivity), mAttendee.getUuid(), false, false);

                // Layout is unfrozen while the adapter and the two-column grid are swapped in,
                // then frozen again, which stops further layout and scroll updates. Nested
                // scrolling is off so the enclosing card scrolls instead of the list.
                questionRecyclerView.setLayoutFrozen(false);
                questionRecyclerView.setAdapter(surveySectionAdapter);
                questionRecyclerView.setNestedScrollingEnabled(false);
                questionRecyclerView.setLayoutManager(new GridLayoutManager(questionRecyclerView.getContext(),2));
                questionRecyclerView.setLayoutFrozen(true);
                questionRecyclerView.setVisibility(View.VISIBLE);
            } else {
                // With no answers, the list is hidden and frozen, and any adapter set by an
                // earlier render is left in place.
                questionRecyclerView.setNestedScrollingEnabled(false);
                questionRecyclerView.setVisibility(View.GONE);
                questionRecyclerView.setLayoutFrozen(true);
            }
        }
    }

    /**
     * Unlike the survey list, this list is always shown. Its adapter is built from ContentValues
     * of the full attendee and laid out in two grid columns.
     */
    private void fillCompanyDataRecyclerView()
    {
        ContentValues contentValues = AttendeeQueries.getInstance(mFragmentActivity).getContentValuesFromFullAttendee(mAttendee);
        companyDataAdaptor = new CompanyDetailsAdaptor(mFragmentActivity, getAttendeeUuid(), contentValues, false);
        companyDetailsListView.setAdapter(companyDataAdaptor);
        companyDetailsListView.setNestedScrollingEnabled(false);
        companyDetailsListView.setLayoutManager(new GridLayoutManager(companyDetailsListView.getContext(),2));
        companyDetailsListView.setVisibility(View.VISIBLE);
    }
}
