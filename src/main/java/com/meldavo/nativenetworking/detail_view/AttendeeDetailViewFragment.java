/*
 * Shows one attendee's profile as an expandable list of sections and keeps it in step with the
 * server. The constructor or the saved state supplies a meglink, and the uuid and alias used
 * everywhere else are derived from it. onCreateView builds the list and sends the detail request;
 * onResume registers the broadcast receivers and restarts loader 0, and onLoadFinished turns that
 * loader's cursor into one section adapter per configured section title. Volley callbacks clear
 * the in-flight flag, stop the refresh spinner and report meeting-request results, while
 * broadcasts for connectivity, profile updates, check-ins and imports trigger refetches or show
 * and hide the progress dialog.
 */
package com.meldavo.nativenetworking.detail_view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.ContactDetailAdapter;
import com.meldavo.adapters.DetailViewWrapperExpandableListAdapter;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.Email;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.ActionBarCallbacks;
import com.meldavo.detailview.DetailViewFloatingGroupExpandableListView;
import com.meldavo.detailview.DetailViewSectionAdapterFactory;
import com.meldavo.detailview.DetailViewSectionManager;
import com.meldavo.detailview.sections.CompanyDataSectionAdapter;
import com.meldavo.detailview.sections.DescriptionInTextViewSectionAdapter;
import com.meldavo.detailview.sections.ImageTitleSectionAdapter;
import com.meldavo.detailview.sections.LeadRetrievalSectionAdapter;
import com.meldavo.detailview.sections.NetworkingButtonsAdapter;
import com.meldavo.detailview.sections.NetworkingTagsAdapter;
import com.meldavo.detailview.sections.NoteSectionAdapter;
import com.meldavo.detailview.sections.SurveySectionAdapter;
import com.meldavo.detailview.sections.TopicsSectionAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.fragments.NoteFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.meeting.CreateMeetingRequest;
import com.meldavo.nativenetworking.meeting.MeetingResponseHandler;
import com.meldavo.nativenetworking.tags.TagsManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.StylesAndThemesUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegProcessDialog;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Acts as the callback for its single cursor loader, for group and child clicks on the list, and
 * for meeting requests coming from the networking buttons section; it also receives Volley
 * responses through the onResponse and onErrorResponse overrides below.
 */
public class AttendeeDetailViewFragment extends NetworkingBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener,
        NetworkingButtonsAdapter.OnMeetingRequestListener {

    /**
     * Keeps detail requests to one at a time: fetchAttendeeFromServer returns early while it is
     * true, and only onResponse or onErrorResponse for an AttendeeDetailsRequest set it back to
     * false.
     */
    private boolean detailViewRequestSent;
    /**
     * Created non-cancelable in onCreateView, which runs before onResume registers the receiver
     * that shows and dismisses it; the import broadcasts therefore always find it set.
     */
    private MegProcessDialog sendAttendeeDetailsProgress;

    /**
     * Collapsing and expanding of the detail view sections is disabled.
     */
    private boolean isCollapseDisabled = true;


    /**
     * The swipe refresh layout in which the list view is contained
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    // debug output, hidden by default
    private TextView txtVwDebug;
    /**
     * True unless the network state manager reports Offline, so any other state counts as
     * connected; set in onResume, updated by handledNetworkStateChange and copied into the
     * networking buttons adapter.
     */
    boolean isConnected;

    /**
     * Attendee id parsed from the meglink; it keys the detail request, analytics labels,
     * favourites and the note editor.
     */
    private String uuid;
    /**
     * Set by the one-argument constructor or restored from STATE_MEGLINK in onCreate; uuid and
     * alias are always derived from it together.
     */
    private String meglink;


    /**
     * Built from the loader cursor in onLoadFinished and null until the first non-empty cursor
     * arrives, which is why the share, email and add-to-contacts handlers return early on null.
     */
    private Attendee attendee;
    /**
     * Holds one group per section; each section builder calls addGroup or removeGroup with the
     * section's position in detailViewSectionTitlesList.
     */
    private AttendeeDetailViewAdapter attendeeDetailViewAdapter;
    /**
     * The adapter actually set on the list; it wraps attendeeDetailViewAdapter and is notified
     * once after all sections are rebuilt.
     */
    private DetailViewWrapperExpandableListAdapter wrapperAdapter;
    private DetailViewFloatingGroupExpandableListView listView;
    /**
     * Ordered section titles; a title's position in this list is the group index its section uses.
     */
    private List<String> detailViewSectionTitlesList;
    /**
     * Null until a cursor with a NetworkingButtons section is loaded, so the network-change
     * handler and the check-in broadcast both test it first.
     */
    NetworkingButtonsAdapter networkingButtonsAdapter;
    /**
     * Contact data read from the same cursor as attendee; the email and add-to-contacts actions
     * use it.
     */
    ContactDetail contactDetails;
    private boolean didSomething;

    private DatabaseEntityHelper.DatabaseEntityAliases alias;

    /**
     * Used when the framework recreates the fragment; meglink, uuid and alias then stay null until
     * onCreate restores them from the saved state.
     */
    public AttendeeDetailViewFragment() {

    }

    /**
     * Derives uuid and alias immediately so they exist before onCreateView sends the detail
     * request, and passes the meglink to setFragmentMegLink.
     */
    @SuppressLint("ValidFragment")
    public AttendeeDetailViewFragment(String meglink) {
        this.meglink = meglink;
        uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        alias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        setFragmentMegLink(meglink);

    }

    /**
     * Factory that only forwards to the meglink constructor.
     */
    public static AttendeeDetailViewFragment getInstance(String meg_link) {
        return new AttendeeDetailViewFragment(meg_link);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when no meglink was set by the constructor, which is the case after
        // recreation through the no-argument constructor.
        if (meglink == null && savedInstanceState != null) {
            // The meglink that BaseFragment saved with the screen's state
            meglink = savedInstanceState.getString(STATE_MEGLINK);
            if (meglink != null) {
                uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
                alias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
                setFragmentMegLink(meglink);
            }
        }
    }

    /**
     * Logs the view of the displayed item to Analytics
     */
    @Override
    public void onStart() {
        super.onStart();
        // Labels the screen view with alias and uuid, e.g. alias ATTENDEES and uuid "abc" give
        // "Detail view (ATTENDEES):abc".
        LoggingUtils.logViewInGA("Detail view" + " (" + alias.name() + "):" + uuid);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View detailViewFragment = View.inflate(getActivity(), R.layout.nn_attendee_detail_view_layout, null);


        // Titles are always taken for ATTENDEES whatever alias the meglink carries; their order
        // fixes each section's group index in onLoadFinished.
        detailViewSectionTitlesList = DetailViewSectionManager.getDetailViewSectionTitlesList(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);


        attendeeDetailViewAdapter = new AttendeeDetailViewAdapter(getActivity(), uuid);

        wrapperAdapter = new DetailViewWrapperExpandableListAdapter(attendeeDetailViewAdapter);


        /*
         Invoked when the refresh is triggered by a swipe down
         */
        mSwipeRefreshLayout = (SwipeRefreshLayout) detailViewFragment.findViewById(R.id.nn_attendee_details_swipe_refresh_layout);

        // A pull calls refreshContent, which sends the detail request; the spinner is stopped only
        // when that request's response or error arrives, so a pull while a request is already
        // pending just waits for it.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });


        listView = (DetailViewFloatingGroupExpandableListView) detailViewFragment.findViewById(R.id.lvwDetails);

        // Sets the list's cache colour hint to 0, the fully transparent colour int.
        listView.setCacheColorHint(0);
        listView.setAdapter(wrapperAdapter);
        listView.setFastScrollEnabled(true);

        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        // Keeps the header of the group being scrolled floating at the top of the list.
        listView.setFloatingGroupEnabled(true);
        listView.setOnAdsTitleBarListener(getAdsTitleBarListener());
        listView.setContext(getActivity());

        // With collapsing disabled the group arrows are removed; otherwise the indicator selector
        // is tinted with the event's primary colour.
        if (isCollapseDisabled) {
            listView.setGroupIndicator(null);
        } else {
            listView.setGroupIndicator(StylesAndThemesUtils.getDrawableWithColorFilling(getContext(), R.drawable.detail_view_group_indicator_selector, CurrentEventConfigurationProvider.getEventPrimaryColor()));

        }

        txtVwDebug = (TextView) detailViewFragment.findViewById(R.id.txtVwDebug);
        // Hidden, yet handledNetworkStateChange still appends connectivity messages to it.
        txtVwDebug.setVisibility(View.GONE);

        // The server request goes out at view creation while the local loader only starts in
        // onResume, so cached rows can be shown while the request is pending.
        fetchAttendeeFromServer();

        sendAttendeeDetailsProgress = new MegProcessDialog(getActivity());
        sendAttendeeDetailsProgress.setLoadingDialogCancelable(false);

        return detailViewFragment;
    }


    /**
     * Fills the title from the attendee only when no title is set yet, then pushes it to the
     * activity if attached; onLoadFinished calls it at the end of every load, even for an empty
     * cursor.
     */
    public void setTitle() {
        if (TextUtils.isEmpty(title) && attendee != null)
            title = attendee.getAttendeeFullName();

        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Asks the networking manager whether this screen's uuid belongs to the logged-in attendee.
     */
    public boolean isMyProfileLoaded() {
        NativeNetworkingManager nnm = NativeNetworkingManager.getInstance(getContext());
        return nnm.isLoggedAttendee(uuid);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes false to configureDrawerIndicatorVisibility once the activity exists.
        configureDrawerIndicatorVisibility(false);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Captured on every resume because connectivity may have changed while paused and
        // receivers missed nothing only while registered.
        isConnected = NetworkStateManager.getInstance().getCurrentNetworkState() != NetworkStateManager.NetworkState.Offline;

        // Unregistering first means a second resume does not register the receivers twice; on the
        // first resume nothing is registered yet, and that failure is caught inside
        // unregisterBroadcastReceivers.
        unregisterBroadcastReceivers();
        registerBroadcastReceivers();

        // restartLoader rather than initLoader, so every resume rebuilds all sections from a fresh
        // cursor.
        startLoadersForSections();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers are removed only here and before re-registering in onResume, so they stay
        // registered while the fragment is paused.
        unregisterBroadcastReceivers();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Re-derives the uuid from meglink instead of reading the field; both come from the same
        // meglink.
        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        return new AttendeeDetailsLoader(getActivity(), uuid);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Advances once per title whether or not that section is shown, so group index equals
        // title position, e.g. the fourth title always uses index 3.
        int sectionIndex = 0;
        String sectionName;
        String localizedSectionTitle;

        // A null or empty cursor leaves every section as it was and only refreshes the title.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

            attendee = Attendee.attendeeFromCursor(cursor);
            contactDetails = ContactDetail.getContactDetailsForEntityFromCursor(cursor, DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);


            // Titles are matched case-insensitively; a title with no matching branch adds nothing
            // but still consumes an index.
            for (String sectionTitle : detailViewSectionTitlesList) {
                sectionName = sectionTitle;
                localizedSectionTitle = LocalizationManager.getString(sectionTitle);


                if (sectionTitle.equalsIgnoreCase("ImageAndTitle")) {
                    addImageTitleSectionAdapterInDetailViewAdapter(cursor, sectionName, sectionIndex, localizedSectionTitle);
                } else if (sectionTitle.equalsIgnoreCase("NetworkingButtons")) {
                    addNetworkingButtonsSectionAdapterInDetailViewAdapter(cursor, sectionName, sectionIndex, localizedSectionTitle);
                } else if (sectionTitle.equalsIgnoreCase("AboutMe")) {
                    addDescriptionInTextViewSectionAdapterInDetailViewAdapter(cursor, sectionName, sectionIndex, localizedSectionTitle, "ABOUT_ME");
                } else if (sectionTitle.equalsIgnoreCase("AboutMyCompany")) {
                    addDescriptionInTextViewSectionAdapterInDetailViewAdapter(cursor, sectionName, sectionIndex, localizedSectionTitle, "ABOUT_MY_COMPANY");
                } else if (sectionTitle.equalsIgnoreCase("Tags")) {//tags section
                    addTagsSectionAdapterInDetailViewAdapter(cursor, sectionName, sectionIndex, localizedSectionTitle, "TAGS");
                } else if (sectionTitle.equalsIgnoreCase("AttendeeContactDetails")) {
                    addAttendeesContactDetailsSectionAdapterInAdapter(cursor, sectionName, sectionIndex, localizedSectionTitle);
                } else if (sectionTitle.equalsIgnoreCase("note")) {//notes
                    addNoteSectionAdapterInDetailViewAdapter(localizedSectionTitle, sectionIndex, LocalizationManager.getString("tab_title_note"));
                } else if (sectionTitle.equalsIgnoreCase("survey")) {//survey
                    // The survey section is shown only when the payload is longer than two
                    // characters, so a two-character payload such as an empty JSON array or object
                    // removes the group.
                    if (!TextUtils.isEmpty(attendee.getSurveyAnswerJsonPayload()) && (attendee.getSurveyAnswerJsonPayload().length() > 2 ))
                        addSurveySectionAdapterInDetailViewAdapter(localizedSectionTitle, sectionIndex, LocalizationManager.getString("matrix_topics_profile"), attendee.getUuid(), attendee.getSurveyAnswerJsonPayload());
                    else
                        attendeeDetailViewAdapter.removeGroup(sectionIndex);
                } else if (sectionTitle.equalsIgnoreCase("AttendeeMatchingScore") || sectionTitle.equalsIgnoreCase("CompanyDetails")) {
                    addCompanyDetailsSectionAdapterInDetailViewAdapter(cursor, localizedSectionTitle, sectionIndex, LocalizationManager.getString("company_details"), attendee.getUuid());
                } else if (sectionTitle.equalsIgnoreCase("LeadRetrieval")) {
                    addLeadRetrievalSectionAdapter(sectionName, sectionIndex, LocalizationManager.getString("lead_retrieval"));
                }

                sectionIndex++;
            }

            // Notified once after every group is set, then expanded, because expandGroup needs the
            // groups to exist in the list.
            wrapperAdapter.notifyDataSetChanged();

            expandSections();

            if (getActivity() != null) {
                // Rebuilds the options menu now that attendee is set.
                getActivity().invalidateOptionsMenu();
            }
        }

        // Runs for empty cursors too, so the title still falls back to whatever title already
        // holds.
        setTitle();
    }


    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true consumes the click, so with collapsing disabled the list's own
        // expand/collapse never runs.
        if (isCollapseDisabled) return true;
        if (parent.isGroupExpanded(groupPosition))
            parent.collapseGroup(groupPosition);
        else
            parent.expandGroup(groupPosition);

        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // Each group is a section adapter; only clicks inside a ContactDetailAdapter do anything,
        // and every child click is reported as handled.
        final MegCursorAdapter adapterForGroup = attendeeDetailViewAdapter.getGroup(groupPosition);

        DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAlias = adapterForGroup.getDetailSectionEntity();

        if (adapterForGroup instanceof ContactDetailAdapter) {
            // Passes the fragment's own alias, not the group's entity, so logs and meglinks name
            // the attendee screen.
            contactDetailClickListener(alias, adapterForGroup, childPosition);
        }
        return true;
    }

    @Override
    protected void handleNetworkStateChange(boolean previousIsConnected, boolean currentIsConnected) {
        super.handleNetworkStateChange(previousIsConnected, currentIsConnected);
        // Refetches only when connectivity actually flipped; repeated reports of the same state do
        // nothing.
        if (currentIsConnected != previousIsConnected)
            fetchAttendeeFromServer();
    }

    /**
     * Restarts the loader for the attendee details
     */
    private void startLoadersForSections() {
        // Loader id 0 with no arguments; onCreateLoader builds the attendee details loader and
        // onLoadFinished rebuilds the sections.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Expands all the sections(or groups as they are called because of the ExpandableListView).
     */
    private void expandSections() {
        // expand groups here:
        for (int i = 0; i < attendeeDetailViewAdapter.getGroupCount(); i++)
            listView.expandGroup(i);
    }

    /**
     * Runs for BROADCAST_NETWORK_STATE_CHANGED; it refetches only on an Offline to Online change,
     * and any state other than Online or Offline leaves isConnected unchanged.
     */
    private void handledNetworkStateChange() {
        NetworkStateManager.NetworkState currentState = NetworkStateManager.getInstance().getCurrentNetworkState();
        NetworkStateManager.NetworkState previousState = NetworkStateManager.getInstance().getPreviousNetworkState();

        if (currentState == NetworkStateManager.NetworkState.Online){
            isConnected = true;

            if (previousState == NetworkStateManager.NetworkState.Offline)
                fetchAttendeeFromServer();
        } else if (currentState == NetworkStateManager.NetworkState.Offline)
            isConnected = false;

        // The buttons adapter keeps its own copy of the flag, so it must be updated and redrawn
        // here.
        if (networkingButtonsAdapter != null){
            networkingButtonsAdapter.setIsConntected(isConnected);
            networkingButtonsAdapter.notifyDataSetChanged();
        }

        // Debug text is posted through the activity's UI thread and skipped entirely when the
        // fragment is detached.
        if (currentState== NetworkStateManager.NetworkState.Online){
            if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtVwDebug.append("Connected to Internet.\n");
                }
            });
        } else if (currentState == NetworkStateManager.NetworkState.Offline){
            if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtVwDebug.append("No Internet connection.\n");
                }
            });
        }
    }

    /**
     * Handles the clicks on the items of the contact details section.
     */
    private void contactDetailClickListener(DatabaseEntityHelper.DatabaseEntityAliases alias, MegCursorAdapter cursorAdapter, int childViewPosition) {
        // Items of a ContactDetailAdapter are cast to ContactDetailItem; the item's type picks the
        // action and its value holds the address, email, number or URL.
        ContactDetailAdapter.ContactDetailItem contactDetailItem = (ContactDetailAdapter.ContactDetailItem) cursorAdapter.getItem(childViewPosition);

        FragmentActivity parentFragmentActivity = getActivity();

        // The whole handler does nothing when the fragment is detached, because every branch needs
        // the activity.
        if (parentFragmentActivity != null){
            switch (contactDetailItem.type) {
                case ADDRESS:
                    try {
                        // Both log calls run before the intent is started, so the attempt is
                        // logged even when no app takes the geo query.
                        LoggingUtils.logInAnalytics("viewed_location_in_google_maps|meglink://" + alias + "/" + uuid);
                        LoggingUtils.logEventInGA("Detail view", "Show in Google maps", "(" + alias + "):" + uuid);

                        // The address is encoded into a geo query centred on 0,0. If no app
                        // can handle the intent, the exception is printed and the click does
                        // nothing.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(contactDetailItem.value)));
                        parentFragmentActivity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case EMAIL:
                    // ACTION_SEND typed text/html lets the user choose a mail app; EXTRA_EMAIL
                    // needs a String array, here with one address.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/html");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{contactDetailItem.value});

                    // store the parameters so we can log the action in case that the callback is called
                    EventsManager.getEventSharedPreferences(parentFragmentActivity).edit().putString("alias", alias.name()).putString("uuid", uuid).apply();

                    // Started from the activity, so the result arrives in the activity's
                    // onActivityResult, which can use the alias and uuid stored just above.
                    parentFragmentActivity.startActivityForResult(i, 12345);
                    break;
                case PHONE:
                    // When no phone number can be extracted from the value nothing happens and
                    // nothing is logged; the number is extracted again to build the tel: URI.
                    if (Utils.getPhoneNumber(contactDetailItem.value) != null) {
                        LoggingUtils.logInAnalytics("attempted_phone_call|");
                        LoggingUtils.logEventInGA("Detail view", "Call", "(" + alias + "):" + uuid);
                        try {
                            Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Utils.getPhoneNumber(contactDetailItem.value)));
                            parentFragmentActivity.startActivity(phoneIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // This case and the three below all log a website visit and push a WebviewFragment
                // for the item's value onto the back stack, tagged with this screen's meglink.
                case WEBSITE:
                    LoggingUtils.logInAnalytics("visited_website|meglink://" + alias + "/" + uuid);
                    LoggingUtils.logEventInGA("Detail view", "Open website", "(" + alias + "):" + uuid);
                    BaseFragment.replaceFragmentInBackStack(parentFragmentActivity.getSupportFragmentManager(), WebviewFragment.newInstance(null, contactDetailItem.value, null), "meglink://" + alias + "/" + uuid, parentFragmentActivity);
                    break;
                case XING:
                    LoggingUtils.logInAnalytics("visited_website|meglink://" + alias + "/" + uuid);
                    LoggingUtils.logEventInGA("Detail view", "Open website", "(" + alias + "):" + uuid);
                    BaseFragment.replaceFragmentInBackStack(parentFragmentActivity.getSupportFragmentManager(), WebviewFragment.newInstance(null, contactDetailItem.value, null), "meglink://" + alias + "/" + uuid, parentFragmentActivity);

                    break;
                case TWITTER:
                    LoggingUtils.logInAnalytics("visited_website|meglink://" + alias + "/" + uuid);
                    LoggingUtils.logEventInGA("Detail view", "Open website", "(" + alias + "):" + uuid);
                    BaseFragment.replaceFragmentInBackStack(parentFragmentActivity.getSupportFragmentManager(), WebviewFragment.newInstance(null, contactDetailItem.value, null), "meglink://" + alias + "/" + uuid, parentFragmentActivity);

                    break;
                case LINKEDIN:
                    LoggingUtils.logInAnalytics("visited_website|meglink://" + alias + "/" + uuid);
                    LoggingUtils.logEventInGA("Detail view", "Open website", "(" + alias + "):" + uuid);
                    BaseFragment.replaceFragmentInBackStack(parentFragmentActivity.getSupportFragmentManager(), WebviewFragment.newInstance(null, contactDetailItem.value, null), "meglink://" + alias + "/" + uuid, parentFragmentActivity);

                    break;

            }
        }
    }

    /*******************************************/
     /*      Detail adapters creation methods   */
    /*******************************************/


    private void addNetworkingButtonsSectionAdapterInDetailViewAdapter(Cursor cursor,
                                                                       String sectionName, int sectionIndex,
                                                                       String localizedSectionTitle) {

        // The buttons get scrollToNoteListener, so their note action scrolls the list and forwards
        // to the note section.
        networkingButtonsAdapter = DetailViewSectionAdapterFactory.getNetworkingButtonsSection(getActivity(), scrollToNoteListener);

        networkingButtonsAdapter.setIsConntected(this.isConnected);
        networkingButtonsAdapter.swapCursor(cursor);
        networkingButtonsAdapter.setDetailSectionTitle(localizedSectionTitle);
        networkingButtonsAdapter.setDetailSection(sectionName);
        // avoidLoop comes from the fragment parameters and defaults to false when absent.
        networkingButtonsAdapter.setAvoidLooping(getParameters().getBoolean("avoidLoop", false));
        // Meeting requests from the buttons come back to onMeetingRequest.
        networkingButtonsAdapter.setMeetingRequestListener(this);

        // As in the other builders, a section with no rows calls removeGroup for its index instead
        // of adding, so the same slot is handled on every reload.
        if (networkingButtonsAdapter.getCount() > 0) {
            attendeeDetailViewAdapter.addGroup(sectionIndex, networkingButtonsAdapter);
        } else {
            attendeeDetailViewAdapter.removeGroup(sectionIndex);
        }
    }

    private void addTopicsSectionAdapterInDetailViewAdapter(Cursor cursor,
                                                            String sectionName, int sectionIndex,
                                                            String localizedSectionTitle,
                                                            String sectionType) {

        NativeNetworkingManager manager = NativeNetworkingManager.getInstance(getContext());
        // The logged-in attendee gets no topics section; it returns without touching the group at
        // this index.
        if (manager.isLoggedAttendee(attendee))
            return;

        TopicsSectionAdapter topicsSectionAdapter = DetailViewSectionAdapterFactory.getTopicsSectionAdapter(getActivity(), sectionType);
        topicsSectionAdapter.swapCursor(cursor);
        topicsSectionAdapter.setDetailSectionTitle(localizedSectionTitle);
        topicsSectionAdapter.setDetailSection(sectionName);

        if (topicsSectionAdapter.getCount() > 0) {
            attendeeDetailViewAdapter.addGroup(sectionIndex, topicsSectionAdapter);
        } else {
            attendeeDetailViewAdapter.removeGroup(sectionIndex);
        }
    }

    private void addImageTitleSectionAdapterInDetailViewAdapter(Cursor cursor,
                                                                String sectionName, int sectionIndex,
                                                                String localizedSectionTitle) {

        ImageTitleSectionAdapter imageAndTitleAdapter = null;
        MegCursorAdapter cachedImageTitleAdapter = null;

        // Reuses the header adapter from an earlier load at the same index when it is an
        // ImageTitleSectionAdapter, so a reload updates that adapter instead of creating another.
        if (attendeeDetailViewAdapter.getGroupCount() > sectionIndex)
            cachedImageTitleAdapter = attendeeDetailViewAdapter.getGroup(sectionIndex);

        if (cachedImageTitleAdapter != null && cachedImageTitleAdapter instanceof ImageTitleSectionAdapter)
            imageAndTitleAdapter = (ImageTitleSectionAdapter) cachedImageTitleAdapter;
        else
            imageAndTitleAdapter = DetailViewSectionAdapterFactory.getImageTitleSection(getActivity(), meglink, true, actionBarCallbacks);


        // The placeholders show initials while the images load; the attendee is parsed from the
        // cursor once for each call.
        imageAndTitleAdapter.setImagePlaceHolderText(Attendee.attendeeFromCursor(cursor).getInitials());
        imageAndTitleAdapter.setCompanyLogoPlaceHolderText(Attendee.attendeeFromCursor(cursor).getCompanyInitials());
        imageAndTitleAdapter.setTitle(null);
        // Images are fetched with the shared Volley image loader.
        imageAndTitleAdapter.setImageLoader(getVolley().getImageLoader());
        imageAndTitleAdapter.swapCursor(cursor);
        imageAndTitleAdapter.setDetailSectionTitle(localizedSectionTitle);
        imageAndTitleAdapter.setDetailSection(sectionName);

        if (imageAndTitleAdapter.getCount() > 0)
            attendeeDetailViewAdapter.addGroup(sectionIndex, imageAndTitleAdapter);
        else
            attendeeDetailViewAdapter.removeGroup(sectionIndex);
    }

    private void addDescriptionInTextViewSectionAdapterInDetailViewAdapter(Cursor cursor,
                                                                           String sectionName, int sectionIndex,
                                                                           String localizedSectionTitle,
                                                                           String sectionType) {

        // sectionType selects which column the text comes from, here ABOUT_ME or ABOUT_MY_COMPANY.
        DescriptionInTextViewSectionAdapter descriptionInTextViewSectionAdapter = DetailViewSectionAdapterFactory.getDescriptionInTextViewSectionAdapter(getActivity(), sectionType);
        descriptionInTextViewSectionAdapter.swapCursor(cursor);
        descriptionInTextViewSectionAdapter.setDetailSectionTitle(localizedSectionTitle);
        descriptionInTextViewSectionAdapter.setDetailSection(sectionName);
        if (descriptionInTextViewSectionAdapter.getCount() > 0) {
            attendeeDetailViewAdapter.addGroup(sectionIndex, descriptionInTextViewSectionAdapter);
        } else {
            attendeeDetailViewAdapter.removeGroup(sectionIndex);
        }
    }

    /**
     * Added with no empty check, so the note section always appears when configured.
     */
    private void addNoteSectionAdapterInDetailViewAdapter(String sectionName, int sectionIndex, String localizedSectionTitle) {
        NoteSectionAdapter notesSectionAdapter = DetailViewSectionAdapterFactory.getNoteSection(getActivity(), meglink);
        notesSectionAdapter.setDetailSectionTitle(localizedSectionTitle);
        notesSectionAdapter.setDetailSection(sectionName);

        // Only set here, so when no note section is configured scrollToNoteListener scrolls but
        // forwards nothing.
        onNoteClickListener = notesSectionAdapter;
        notesSectionAdapter.setMeglink(meglink);

        attendeeDetailViewAdapter.addGroup(sectionIndex, notesSectionAdapter);
    }

    private void addTagsSectionAdapterInDetailViewAdapter(Cursor cursor,
                                                          String sectionName, int sectionIndex,
                                                          String localizedSectionTitle,
                                                          String sectionType) {
        NetworkingTagsAdapter tagsAdapter = DetailViewSectionAdapterFactory.getNetworkingTagsSectionAdapter(getActivity(), sectionType);

        tagsAdapter.swapCursor(cursor);
        // Reads the TAGS column from the row onLoadFinished moved to; the raw string is stored and
        // also split into a list by TagsManager.
        String attendeeTagsString = cursor.getString(cursor.getColumnIndex("TAGS"));
        tagsAdapter.setAttendeeTags(attendeeTagsString);
        tagsAdapter.setAttendeeTagsList(TagsManager.getAttendeeTagsList(attendeeTagsString));
        tagsAdapter.setDetailSectionTitle(localizedSectionTitle);
        tagsAdapter.setDetailSection(sectionName);

        if (tagsAdapter.getCount() > 0) {
            attendeeDetailViewAdapter.addGroup(sectionIndex, tagsAdapter);
        } else {
            attendeeDetailViewAdapter.removeGroup(sectionIndex);
        }
    }

    private void addAttendeesContactDetailsSectionAdapterInAdapter(Cursor cursor, String sectionName, int sectionIndex, String localizedSectionTitle) {
        ContactDetailAdapter contactDetailsSectionAdapter = DetailViewSectionAdapterFactory.getContactDetailsSection(getActivity(), meglink);
        // Filled through initContactDetails, not swapCursor, with the cursor treated as an
        // attendee row.
        contactDetailsSectionAdapter.initContactDetails(cursor, DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
        contactDetailsSectionAdapter.setDetailSectionTitle(localizedSectionTitle);
        contactDetailsSectionAdapter.setDetailSection(sectionName);
        // This entity is what onChildClick reads back through getDetailSectionEntity.
        contactDetailsSectionAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);

        if (contactDetailsSectionAdapter.getCount() > 0) {
            attendeeDetailViewAdapter.addGroup(sectionIndex, contactDetailsSectionAdapter);
        } else {
            attendeeDetailViewAdapter.removeGroup(sectionIndex);
        }
    }

    private void addLeadRetrievalSectionAdapter(String sectionName, int sectionIndex, String localizedSectionTitle) {
        // Shown only when the favourites manager holds a shared contact for this attendee's uuid.
        LeadRetrievalSectionAdapter leadRetrievalAdapter = DetailViewSectionAdapterFactory.getLeadRetrievalSectionAdapter(getActivity(), attendee.getUuid());
        leadRetrievalAdapter.setDetailSectionTitle(localizedSectionTitle);
        leadRetrievalAdapter.setDetailSection(sectionName);

        FavoritesManager fm = FavoritesManager.getInstance(getContext());

        if (fm.getSharedContactIfPresent(attendee.getUuid()) != null)
            attendeeDetailViewAdapter.addGroup(sectionIndex, leadRetrievalAdapter);
        else attendeeDetailViewAdapter.removeGroup(sectionIndex);
    }

    /**
     * Always added; onLoadFinished has already checked that the payload is long enough.
     */
    private void addSurveySectionAdapterInDetailViewAdapter(String sectionName, int sectionIndex, String localizedSectionTitle, String mainAttendeeUuid, String jsonPayload) {

        SurveySectionAdapter surveySectionAdapter = DetailViewSectionAdapterFactory.getSurveySection(getActivity(), mainAttendeeUuid, jsonPayload);
        surveySectionAdapter.setDetailSectionTitle(localizedSectionTitle);
        surveySectionAdapter.setDetailSection(sectionName);
        surveySectionAdapter.setMeglink(meglink);

        attendeeDetailViewAdapter.addGroup(sectionIndex, surveySectionAdapter);
    }

    private void addCompanyDetailsSectionAdapterInDetailViewAdapter(Cursor cursor, String sectionName, int sectionIndex, String localizedSectionTitle, String mainAttendeeUuid) {
        // Seven column names passed to the company adapter; whether it ends up with any rows
        // decides if the section is shown.
        String companyDetailsFields[] = {"COMPANY_SIZE", "COMPANY_LOCATION", "INDUSTRY", "JOB_LEVEL", "INFLUENCER_DECISIONMAKER", "VENDOR_ENDUSER", "INVESTMENT"};

        CompanyDataSectionAdapter companyDataSectionAdapter = DetailViewSectionAdapterFactory.getCompanyDataSectionAdapter(getActivity(), companyDetailsFields, mainAttendeeUuid);
        companyDataSectionAdapter.swapCursor(cursor);

        companyDataSectionAdapter.setDetailSectionTitle(localizedSectionTitle);
        companyDataSectionAdapter.setDetailSection(sectionName);

        if (companyDataSectionAdapter.getCount() > 0) {
            attendeeDetailViewAdapter.addGroup(sectionIndex, companyDataSectionAdapter);
        } else {
            attendeeDetailViewAdapter.removeGroup(sectionIndex);
        }
    }

    /*******************************************/
    /*****   ActionBar actionBarCallbacks  *****/
    /*******************************************/
    ActionBarCallbacks actionBarCallbacks = new ActionBarCallbacks() {
        // These callbacks reach the header adapter only in
        // addImageTitleSectionAdapterInDetailViewAdapter, which runs after attendee is set; each
        // one forwards to a private handler below.
        @Override
        public void addToContacts() {
            addToContactsClickListener();
        }

        @Override
        public void shareContact() {
            shareClickListener();
        }

        @Override
        public void emailContact() {
            emailClickListener();

        }

        @Override
        public void addToFavorites() {
            favoritesClickListener();

        }

        @Override
        public void notes() {
            notesClickListener();
        }
    };

    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Registered only for BROADCAST_NETWORK_STATE_CHANGED, and rereads the state from
            // NetworkStateManager rather than from the intent.
            handledNetworkStateChange();
        }
    };

    /*
      scrolls to the Take Note section and forwards the click to the notes listener
     */
    View.OnClickListener scrollToNoteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setSelection on the last row moves to the end of the list, e.g. row 11 when there
            // are 12 rows.
            if (listView != null) {
                listView.setSelection(listView.getCount() - 1);
            }

            // Then passes the same click to the note section's listener, if one was built.
            if (onNoteClickListener != null)
                onNoteClickListener.onClick(v);
        }
    };

    /**
     * Set to the note section adapter when that section is built; null before the first load.
     */
    private View.OnClickListener onNoteClickListener;

    private void favoritesClickListener() {
        // Membership is checked per alias, uuid and logged-in attendee, and the action toggles:
        // present means remove, absent means add.
        boolean isInFavorites = FavoritesManager.getInstance(getActivity()).itemIsInFavorites(alias, uuid, EventsManager.getInstance().getLoggedAttendeeUuid());


        LoggingUtils.logInAnalytics(String.format("%s|meglink://%s/%s", isInFavorites ? "removed_from_favorites" : "added_to_favorites", alias, uuid));


        if (!isInFavorites) {
            //add to favorites
            FavoriteEntity favEntity = new FavoriteEntity();
            // The new favourite belongs to the current event and the logged-in attendee, with
            // category "delegates", this uuid as f_key and the alias name as f_value.
            favEntity.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
            favEntity.category = "delegates";
            favEntity.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
            favEntity.f_key = uuid;
            favEntity.f_value = alias.name();
            FavoritesManager.getInstance(getActivity()).addItemToFavorites(alias, favEntity);

        } else {
            FavoritesManager.getInstance(getActivity()).removeItemFromFavorites(alias, uuid, EventsManager.getInstance().getLoggedAttendeeUuid());
        }
    }

    private void notesClickListener() {
        LoggingUtils.logEventInGA("Detail view", "Add a note", "(" + alias + "):" + uuid);
        // Reached only through the header callbacks, which exist after attendee has been loaded.
        String attendeeName = attendee.getAttendeeFullName();
        BaseFragment f = NoteFragment.newNotesEditor(getActivity(), uuid, attendeeName, alias);
        String megLink = ("meglink" + "://" + alias + "/" + uuid);
        if (getActivity() != null) {
            BaseFragment.replaceFragmentInBackStack(getActivity().getSupportFragmentManager(), f, megLink, getActivity());
        }
    }

    private void emailClickListener() {
        // Needs a loaded attendee and at least one email address; otherwise nothing is logged or
        // sent.
        if (attendee == null || contactDetails == null || contactDetails.getEmail() == null || contactDetails.getEmail().size() <= 0)
            return;

        LoggingUtils.logEventInGA("Detail view", "Send email", "(" + alias + "):" + uuid);
        // Always uses the first stored address.
        String recipient = contactDetails.getEmail().firstElement().getAddress();

        // pre-fill the subject line with the event name
        Event selectedEvent = EventsManager.getInstance().getCurrentEvent();
        // The subject falls back to an empty string when no current event is set.
        String subject = selectedEvent != null ? selectedEvent.getListItemTitleText() : "";
        Utils.sendEmail(getActivity(), recipient, subject, null);
    }

    private void addToContactsClickListener() {
        // Both the attendee and its contact details must be loaded before exporting.
        if (attendee == null || contactDetails == null)
            return;

        LoggingUtils.logInAnalytics("added_to_contacts|meglink://" + alias + "/" + uuid);
        LoggingUtils.logEventInGA("Detail view", "Add to contacts", "(" + alias + "):" + uuid);

        if (getActivity() != null)
            Utils.exportToAddressBook(getActivity(), contactDetails);
    }

    private void shareClickListener() {
        if (attendee == null)
            return;

        LoggingUtils.logInAnalytics("shared_info_using_activity|meglink://" + alias + "/" + uuid);
        LoggingUtils.logEventInGA("Detail view", "Share", "(" + alias + "):" + uuid);

        // Nothing is shared when there is no current event.
        Event selectedEvent = EventsManager.getInstance().getCurrentEvent();
        if (selectedEvent != null) {
            // The event title comes from the localized event properties' NAME column and is placed
            // into the localized sharing text.
            ContentValues localizedEventProperty = selectedEvent.getSelectedEvent(getActivity());
            String eventTitle = localizedEventProperty.getAsString(EntityColumns.NAME);

            String formatedEventTitle = String.format(LocalizationManager.getString("sharing_main_text_with_event_title"), eventTitle);
            String attendeeName = attendee.getAttendeeFullName();
            String message;

            // With a name "Ann Lee", position "CTO" and company "Acme" the message becomes title +
            // " \nAnn Lee" + ", \nCTO Acme"; without a name it is title + " " and the position
            // line is never appended.
            if (!TextUtils.isEmpty(attendeeName))
                message = formatedEventTitle.concat(" \n").concat(attendeeName);
            else
                message = formatedEventTitle.concat(" ");

            String attendeeTitle = "";

            if (!TextUtils.isEmpty(attendee.getPosition()))
                attendeeTitle = attendeeTitle.concat(attendee.getPosition());

            // The company is always preceded by a space, so with no position the line starts with
            // a space, e.g. " Acme".
            if (!TextUtils.isEmpty(attendee.getCompany()))
                attendeeTitle = attendeeTitle.concat(" " + attendee.getCompany());

            if (!TextUtils.isEmpty(attendeeTitle) && !TextUtils.isEmpty(attendeeName)) {
                message = message.concat(", \n").concat(attendeeTitle);
            } else {
                message = message.concat("");
            }


            Utils.share(getActivity(), message, null);
        }
    }

    /*
        Invoked by the pull to refresh from the list view
     */
    private void refreshContent() {

        // Refreshing requires the swipe layout to exist; the request itself goes through the
        // in-flight check in fetchAttendeeFromServer.
        if (mSwipeRefreshLayout != null) {
            fetchAttendeeFromServer();
        }

    }

    private void fetchAttendeeFromServer() {
        // Skips while a detail request is pending; the flag is set before the activity check
        // below.
        if (detailViewRequestSent) return;

        detailViewRequestSent = true;

        if (getActivity() != null) {
            // This fragment is passed as both listener arguments, so onResponse and
            // onErrorResponse receive the outcome.
            AttendeeDetailsRequest request = AttendeeDetailsRequest.newRequest(getActivity().getApplicationContext(), uuid, null, this, this);
            getVolley().sendJSONRequest(request);
        }
    }

    private void registerBroadcastReceivers() {
        try {
            if (getActivity() != null) {
                // The general receiver is registered once per action with its own filter; any
                // exception is caught and only logged.
                getActivity().registerReceiver(networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"));
                getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_IMPORT_LINKEDIN_FINISHED"));
                getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED"));
                getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_ATTENDEE_CHECK_IN_FINISHED"));
                getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_IMPORT_IN_PROGRESS"));
                getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_IMPORT_CANCEL"));
                getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_IMPORT_IN_FINISHED"));
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    private void unregisterBroadcastReceivers() {
        try {

            if (networkStateBroadcastReceiver != null && getActivity() != null)
                getActivity().unregisterReceiver(networkStateBroadcastReceiver);
            // On the first resume these receivers are not registered yet and unregisterReceiver
            // throws IllegalArgumentException, which the catch below absorbs.
            if (broadcastReceiver != null && getActivity() != null)
                getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {

            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }


    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the intent action; an intent without an action is ignored.
            if (intent != null && intent.getAction()!= null && intent.getAction().equals("BROADCAST_IMPORT_LINKEDIN_FINISHED")) {

                NetworkingConstants.LinkedinAccessTokenResult result = (NetworkingConstants.LinkedinAccessTokenResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                // The result extra selects a success toast and refetch, an invalid-credentials
                // message, or a request-failed message.
                switch (result) {
                    case Succeeded:
                        handleSuccessfulImport();
                        break;
                    case Invalid:
                        displayImportWithLinkedinFailedValidationMessage();
                        break;
                    case RequestFailed:
                        displayCommunicationFailureMessage();
                        break;


                }
            } else if (intent != null && intent.getAction() != null
                    && intent.getAction().equals("BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED")) {


                // A finished profile update triggers a refetch, which the in-flight flag limits to
                // one pending request.
                fetchAttendeeFromServer();

            } else if (intent != null && intent.getAction() != null
                    && intent.getAction().equals("BROADCAST_ATTENDEE_CHECK_IN_FINISHED")) {
                // Check-ins refetch only once a networking buttons section exists.
                if (networkingButtonsAdapter != null) {
                    fetchAttendeeFromServer();
                }

            } else if (intent != null && intent.getAction() != null
                    && intent.getAction().equals("BROADCAST_IMPORT_IN_PROGRESS")) {
                // Shown only if not already visible; both the finished and cancel broadcasts below
                // dismiss it.
                if (!sendAttendeeDetailsProgress.isLoadingDialogShowing())
                    sendAttendeeDetailsProgress.showLoadingDialog();

            } else if (intent != null && intent.getAction() != null
                    && intent.getAction().equals("BROADCAST_IMPORT_IN_FINISHED")) {
                if (sendAttendeeDetailsProgress.isLoadingDialogShowing())
                    sendAttendeeDetailsProgress.dismissLoadingDialog();

            } else if (intent != null && intent.getAction() != null
                    && intent.getAction().equals("BROADCAST_IMPORT_CANCEL")) {
                if (sendAttendeeDetailsProgress.isLoadingDialogShowing())
                    sendAttendeeDetailsProgress.dismissLoadingDialog();

            }
        }

    };


    private void displayImportWithLinkedinFailedValidationMessage() {
        String message = LocalizationManager.getString("validation_message_invalid_linkedin_credentials");
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

    }

    private void displayCommunicationFailureMessage() {
        String message = LocalizationManager.getString("error_message_request_failed");
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reports success and then refetches so the imported data reaches the server copy of the
     * profile.
     */
    private void handleSuccessfulImport() {
        String message = LocalizationManager.getString("edit_profile_status_message_success");
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        fetchAttendeeFromServer();
    }

    private void showServerCausedMeetingError() {
        Toast.makeText(getActivity(), LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onErrorResponse(Request request, VolleyError error) {
        // For the detail request the in-flight flag is cleared and the spinner stopped; a 404
        // response removes this screen from the stack and opens the attendees list.
        super.onErrorResponse(request, error);

        LoggingUtils.logd("onErrorResponse AttendeeDetailViewFragment " + error.getMessage());
        if (request instanceof AttendeeDetailsRequest) {
            detailViewRequestSent = false;

            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                FragmentUtils.removeLastFragmentFromStack(getActivity());
                FragmentUtils.openAttendeesListScreen(getActivity());
            }
        } else if (request instanceof CreateMeetingRequest) {
            // With a network response the meeting error is handled by MeetingResponseHandler;
            // without one, a generic failure toast is shown.
            if (error.networkResponse != null)
                MeetingResponseHandler.handleFailedCreateMeetingResponse(getActivity(),
                        error.networkResponse, attendee);
            else
                showServerCausedMeetingError();
        }
    }

    @Override
    public void onResponse(Request request, Object responseJson, Response response) {
        super.onResponse(request, responseJson, response);
        LoggingUtils.logd("onResponse AttendeeDetailViewFragment");

        if (request instanceof AttendeeDetailsRequest) {
            // Clearing the flag lets the next refresh or broadcast send a new request.
            detailViewRequestSent = false;


            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        } else if (request instanceof CreateMeetingRequest) {
            final CreateMeetingRequest createRequest = (CreateMeetingRequest) request;
            // Date and time are formatted separately from the meeting's start date with "MMM. dd"
            // and "kk:mm".
            CharSequence date = DateFormat.format("MMM. dd", createRequest.getMeeting().getStartDate());
            CharSequence time = DateFormat.format("kk:mm", createRequest.getMeeting().getStartDate());
            Attendee attendee = createRequest.getAttendee();
            final String attendeeName = Attendee.getFullName(attendee.getTitle(), attendee.getFirstName(),
                    attendee.getLastName());

            String meetingRequestSentDescription = LocalizationManager.getString("meeting_request_sent_description");
            // The localized text takes the attendee name, date, time and meeting location in that
            // order.
            String meetingRequestText = String.format(meetingRequestSentDescription, attendeeName, date, time,
                    createRequest.getMeeting().getLocation());

            AlertDialog meetingDialog = new AlertDialog.Builder(getActivity()).setTitle(LocalizationManager.getString("meeting_request_sent"))
                    .setMessage(meetingRequestText)
                    .setNegativeButton(LocalizationManager.getString("ok"), null)
                    .setPositiveButton(LocalizationManager.getString("view"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String meetingUuid = createRequest.getMeeting()
                                    .getUuid();
                            FragmentUtils.openMeetingDetailViewScreen(getActivity(), meetingUuid);
                        }
                    })
                    .create();
            // The message view is looked up after show(), once the dialog's content exists, and
            // capped at six lines.
            meetingDialog.show();
            ((TextView) meetingDialog.findViewById(android.R.id.message)).setMaxLines(6);
        }


    }


    @Override
    public void onMeetingRequest(Attendee attendee) {
        // Opens the meeting creation screen for this attendee; a resulting CreateMeetingRequest is
        // reported back through onResponse or onErrorResponse above.
        FragmentUtils.openMeetingsCreateRequestWithRedirectScreen(getActivity(), attendee.getUuid());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
