/*
 * Lists an event's sessions one day at a time, with an optional recommended section above the main
 * list, a date spinner of the event days that have sessions, and left and right day arrows.
 * onCreate builds the cursor adapters and starts loaders for the event's selected day.
 * onActivityCreated binds the spinner and arrows and hides their container, and onResume builds
 * the day list once, picks a day and shows the container when more than one day is listed. Spinner
 * picks and arrow taps both go through changeDay, which clamps the day into the event's range,
 * sets arrow visibility and restarts every loader with a query bounded to that day. The day list,
 * the last selected position and the event's stored selected day are the state these steps share.
 */
package com.meldavo.listview;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGArrayAdapter;
import com.meldavo.adapters.MultiAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Fragment that handles the event sessions listing.
 */
@Deprecated
public class SessionsListViewFragmentOld extends ListViewFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Bound in onActivityCreated; every use is null-checked because the layout may not contain it.
     */
    Spinner dateSpinner;
    /**
     * Built once by getDateSpinnerList and kept across resumes; it holds only days whose session
     * cursor had at least one row, so list positions can skip calendar days.
     */
    ArrayList<DateSpinnerItem> dateSpinnerList;
    /**
     * Both MultiAdapters are replaced each time their getter runs.
     */
    MultiAdapter timeAdapter;
    MultiAdapter filterAdapter;
    ImageView leftArrow;
    ImageView rightArrow;
    /**
     * Maps a day index to that day's distinct session start times in cursor order, filled by
     * setDateTimeHashSet and read by getTimeSpinnerList.
     */
    LinkedHashMap<Integer, LinkedHashSet<TimeSpinnerItem>> dateTimeHashMap = new LinkedHashMap<Integer, LinkedHashSet<TimeSpinnerItem>>();
    /**
     * Must be set before onCreate runs, because onCreate reads it to decide whether to add the
     * recommended adapter.
     */
    private boolean showRecommendation;
    /**
     * When not empty, getSessionQueryForCursorAdapter adds a LIKE match on the track UUID column.
     */
    private String tracksQuery = null;
    /**
     * -1 means no day has been chosen yet; handleDateSelector only tries to jump to today while it
     * is still -1.
     */
    private int lastSelectedDatePosition = -1;
    private int lastSelectedTimePosition = -1;

    /**
     * Extra where-clause fragment ANDed into every day query and passed to the per-day session
     * count; when null, the adapters start with a "parent is null" filter of their own.
     */
    String query;

    /**
     * Instantiates a new sessions list view fragment old.
     */
    public SessionsListViewFragmentOld() {
    }

    /**
     * Instantiates a new sessions list view fragment old.
     *
     * @param megLink the meg link
     * @param query   the query
     */
    public SessionsListViewFragmentOld(String megLink, String query) {
        super(megLink);
        this.query = query;
    }

    /**
     * New instance.
     *
     * @param showRecommended the show recommended
     * @param megLink         the meg link
     * @param query           the query
     * @return a new instance of SessionsListViewFragmentOld
     */
    public static SessionsListViewFragmentOld newInstance(boolean showRecommended, String megLink, String query) {
        // The link is passed to the constructor and set again through setFragmentMegLink.
        SessionsListViewFragmentOld fragment = new SessionsListViewFragmentOld(megLink, query);
        fragment.setFragmentMegLink(megLink);
        fragment.showRecommendation = showRecommended;
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The container stays GONE here and is made visible only in handleDateSelector, which runs
        // later in onResume and only when more than one day is listed.
        View selectedDayLayout = getView().findViewById(R.id.sessionFiltersContainer);
        dateSpinner = (Spinner) getView().findViewById(R.id.selected_day);
        leftArrow = (ImageView) getView().findViewById(R.id.left_arrow);
        rightArrow = (ImageView) getView().findViewById(R.id.right_arrow);

        // Both arrows route taps to this fragment's onClick, which handles them separately from
        // other views.
        if (leftArrow != null) {
            leftArrow.setOnClickListener(this);
            leftArrow.setBackgroundDrawable(ColorUtils.combinationColorImage(getActivity(), R.drawable.sessions_left_arrow));
        }

        if (rightArrow != null) {
            rightArrow.setOnClickListener(this);
            rightArrow.setBackgroundDrawable(ColorUtils.combinationColorImage(getActivity(), R.drawable.sessions_right_arrow));
        }

        if (selectedDayLayout != null) {
            selectedDayLayout.setVisibility(View.GONE);
            selectedDayLayout.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adding the recommended adapter first puts its section above the main list and gives it
        // the first loader id in restartSessionLoaders.
        if (showRecommendation) {
            addRecommendationAdapter();
        }
        addSessionsAdapter();

        setBottomAdViewEnabled(false);
        setAdViewInListItemsEnabled(false);

        this.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

        this.setListLayout(R.layout.sessions_list_old);

        // Loaders start here from the event's stored day, before the date selector in onResume may
        // move to another day.
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            long selectedDay = currentEvent.getSelectedDay(getActivity());
            restartSessionLoaders(selectedDay);
        }

    }

    /**
     * Add the sessions adapter.
     */
    private void addSessionsAdapter() {
        // The query set below only lasts until the first restartSessionLoaders call, which
        // replaces it with a day-bounded query.
        CustomSimpleCursorAdapter sessionsAdapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        ListQueryProvider queryProvider = sessionsAdapter.getQueryProvider();
        if (query == null)
            queryProvider.query = EntityColumns.SESSION.PARENT.concat(" is null");
        else
            queryProvider.query = query;

        // Unlike the recommended adapter, this one keeps the start time as its section column and
        // does not show section headers.
        queryProvider.sectionColumnName = EntityColumns.SESSION.START_TIME_EPOCH;
        sessionsAdapter.setDisplaySection(false, EntityColumns.SESSION.START_TIME_EPOCH);
        sessionsAdapter.setQueryProvider(queryProvider);
        addListQueryProvider(sessionsAdapter);
        addAdapter(sessionsAdapter);
    }

    /**
     * Add the recommendation adapter.
     */
    private void addRecommendationAdapter() {
        // Same entity adapter as the main list; what sets it apart is the RECOMMENDED section
        // column below.
        CustomSimpleCursorAdapter recommendedSessionsAdapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        ListQueryProvider queryProvider = recommendedSessionsAdapter.getQueryProvider();
        if (query == null)
            queryProvider.query = EntityColumns.SESSION.RECOMMENDED.concat(" = 1 and ")
                    .concat(EntityColumns.SESSION.PARENT)
                    .concat(" is null");
        else
            queryProvider.query = query.concat(" and ").concat(EntityColumns.SESSION.RECOMMENDED).concat(" = 1 ");

        // getSessionQueryForCursorAdapter checks this column name to add "recommended=1" on every
        // restart, so changing it drops that filter.
        queryProvider.sectionColumnName = EntityColumns.SESSION.RECOMMENDED;
        recommendedSessionsAdapter.setQueryProvider(queryProvider);
        recommendedSessionsAdapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
        addListQueryProvider(recommendedSessionsAdapter);

        addAdapter(recommendedSessionsAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but the day list is only built on the first call; later calls
        // reselect the stored position and reload that day.
        handleDateSelector();
    }

    @Override
    public void onClick(View view) {

        Event currentevent = EventsManager.getInstance().getCurrentEvent();

        if (currentevent != null) {
            // Stays 0 when there is no spinner, so the bounds check below then steps through the
            // list from its first item.
            int dateSpinnerIndex = 0;

            // The calendar copy of this day is the fallback target when the spinner step leaves
            // the list, for example left from index 0 gives -1.
            long currentselectedday = currentevent.getSelectedDay(getActivity());

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(currentselectedday);
            if (view.getId() == R.id.left_arrow) { // previous day
                cal.add(Calendar.DATE, -1);
                // Moves one step in the spinner list; the calendar day is used only without a list.
                dateSpinnerIndex = dateSpinner != null ? dateSpinner.getSelectedItemPosition() - 1 : dateSpinnerIndex;
            } else if (view.getId() == R.id.right_arrow) { // next day
                cal.add(Calendar.DATE, 1);
                // Example: with four listed days and index 2 selected, the right arrow gives index
                // 3, so changeDay gets the fourth listed day even if calendar days in between were
                // skipped.
                dateSpinnerIndex = dateSpinner != null ? dateSpinner.getSelectedItemPosition() + 1 : dateSpinnerIndex;
            } else {
                // Not a day arrow: the day stays as it is.
                super.onClick(view);
                return;
            }

            // set the day & restart the loaders: the listed day the spinner moved to (days
            // without sessions are not listed), else the calendar day.
            if (dateSpinnerList != null && dateSpinnerIndex >= 0 && dateSpinnerIndex < dateSpinnerList.size()) {
                // set selected index for next position in date spinner
                setPositionInDateSpinner(dateSpinnerIndex);
                // setPositionInDateSpinner runs first so lastSelectedDatePosition already matches
                // when the spinner reports the selection back to onItemSelected.
                changeDay(dateSpinnerList.get(dateSpinnerIndex));
            } else {
                // Out of range, the day is the calendar day one before or after; changeDay still
                // clamps it into the event's start and end.
                changeDay(new DateSpinnerItem(getActivity(), cal.getTimeInMillis()));
            }
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> av, View view, int index, long id) {
        // Any spinner not tagged as the time filter, including an untagged one, is handled as the
        // date spinner.
        String tag = (String) av.getTag();

        // date spinner
        if (tag == null || !tag.equalsIgnoreCase("km_session_time_filter_tag")) {

            // With the ArrayAdapter this fragment sets on the date spinner, the row id equals the
            // position, so this skips re-selecting the day already shown.
            if (lastSelectedDatePosition != id) {
                DateSpinnerItem selectedDay = null;
                if (dateSpinner != null && dateSpinner.getAdapter() != null)
                    selectedDay = (DateSpinnerItem) dateSpinner.getAdapter().getItem(index);

                setPositionInDateSpinner(index);

                if (selectedDay != null)
                    changeDay(selectedDay);
            }
            // time spinner
        } else {
            // The time spinner only records its position; it does not reload the list.
            setPositionInTimeSpinner(index);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Sets the tracks query.
     *
     * @param mTrackQuery the new tracks query
     */
    public void setTracksQuery(String mTrackQuery) {
        this.tracksQuery = mTrackQuery;
    }

    @Override
    protected int getFragmentOrientation() {
        // Returns 2 when the sessions timetable screen is enabled, and 1 otherwise.
        if (CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()) {
            return 2;
        }
        return 1;
    }

    /**
     * Display the date spinner.
     */
    private void displayDateSpinnerView() {
        View selectedDayLayout = getView().findViewById(R.id.sessionFiltersContainer);
        if (selectedDayLayout != null) {
            selectedDayLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the date spinner.
     */
    private void handleDateSelector() {
        boolean mShowDateSelector = CurrentEventConfigurationProvider.isShowDateSelectorEnabled();
        // With the selector disabled nothing is built or selected here, and the list keeps the day
        // set in onCreate.
        if (mShowDateSelector) {
            if (dateSpinnerList == null) {
                dateSpinnerList = getDateSpinnerList();
            }

            if (dateSpinnerList.size() > 0) {
                // A single day gets no visible spinner, but it is still selected below so the
                // arrows are hidden and the list reloads.
                if (dateSpinnerList.size() > 1) {
                    displayDateSpinnerView();
                    setDateSpinner(dateSpinnerList);
                }
                // scroll to today if it's first time setting the fragment
                if (isScrollToCurrentDayEnabled() && lastSelectedDatePosition == -1) {
                    // If today is not in the list, scrollToCurrentDay leaves the position at -1,
                    // so the Math.max below falls back to index 0.
                    scrollToCurrentDay();
                } else {
                    // otherwise keep the last selected date, defaulting to the first one
                    lastSelectedDatePosition = (lastSelectedDatePosition != -1) ? lastSelectedDatePosition : 0;
                    // Example: after a pick at index 2 and a later resume, the spinner returns to
                    // index 2 instead of jumping to today.
                    setPositionInDateSpinner(lastSelectedDatePosition);
                }
                // the rows and the arrows follow the day shown (the first one when today isn't listed)
                changeDay(dateSpinnerList.get(Math.max(lastSelectedDatePosition, 0)));
            }
        }
    }

    /**
     * Sets the date spinner data.
     *
     * @param dateSpinnerList the new date spinner
     */
    private void setDateSpinner(ArrayList<DateSpinnerItem> dateSpinnerList) {
        if (dateSpinnerList != null) {
            // The list is the adapter's backing data, so items added to it later would also appear
            // in the spinner.
            ArrayAdapter<DateSpinnerItem> dateAdapter = getDateSpinnerAdapter(dateSpinnerList);
            dateAdapter.setDropDownViewResource(R.layout.selected_day_spinner_dropdown);

            if (dateSpinner != null) {
                dateSpinner.setAdapter(dateAdapter);
                // The listener is attached in a posted Runnable, so it is not yet registered when
                // this position-0 selection is set.
                dateSpinner.setSelection(0, false);
                final SessionsListViewFragmentOld listener = this;
                dateSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        dateSpinner.setOnItemSelectedListener(listener);
                    }
                });
            }
        }
    }

    /**
     * Only the closed spinner view is recoloured and centred; dropdown rows use the resource set
     * in setDateSpinner.
     */
    private ArrayAdapter<DateSpinnerItem> getDateSpinnerAdapter(ArrayList<DateSpinnerItem> dateSpinner) {
        return new ArrayAdapter<DateSpinnerItem>(getActivity(), android.R.layout.simple_spinner_item, dateSpinner) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The cast holds because simple_spinner_item is a single TextView.
                TextView text = (TextView) view;
                text.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
                text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                return view;
            }
        };
    }

    /**
     * Gets the date adapter spinner.
     *
     * @param dateSpinner the date spinner
     * @return the kM date spinner adapter
     */
    private MultiAdapter getKMDateSpinnerAdapter(ArrayList<DateSpinnerItem> dateSpinner) {
        // MEGArrayAdapter takes an array, so the list is copied into one of the same length first.
        DateSpinnerItem[] spinnerItems = new DateSpinnerItem[dateSpinner.size()];
        dateSpinner.toArray(spinnerItems);

        // Each call replaces filterAdapter with a new MultiAdapter holding just this one adapter.
        filterAdapter = new MultiAdapter();

        MEGArrayAdapter spinnerTypesAdapter = new MEGArrayAdapter(getActivity(), ListViewFragmentUtils.getSpinnerLayout(),
                android.R.id.text1, spinnerItems) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                View colorView = view.findViewById(R.id.spinnerColor);
                if (colorView != null) {
                    // The colour swatch in the shared spinner layout is hidden for date rows.
                    colorView.setVisibility(View.GONE);
                }
                return view;
            }
        };

        filterAdapter.addAdapter(spinnerTypesAdapter);

        return filterAdapter;
    }

    /**
     * Gets the time adapter spinner.
     *
     * @param timeSpinner the time spinner
     * @return the kM time spinner adapter
     */
    private MultiAdapter getKMTimeSpinnerAdapter(ArrayList<TimeSpinnerItem> timeSpinner) {
        // Same array copy as the date adapter; each call also replaces timeAdapter.
        TimeSpinnerItem[] timeSpinnerItems = new TimeSpinnerItem[timeSpinner.size()];
        timeSpinner.toArray(timeSpinnerItems);

        timeAdapter = new MultiAdapter();

        MEGArrayAdapter spinnerTypesAdapter = new MEGArrayAdapter(getActivity(), ListViewFragmentUtils.getSpinnerLayout(),
                android.R.id.text1, timeSpinnerItems) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView txt = (TextView) view.findViewById(android.R.id.text1);
                // TextView.setTextSize(float) treats the value as scaled pixels, so rows follow
                // the user's font scale.
                txt.setTextSize(14);

                View colorView = view.findViewById(R.id.spinnerColor);
                if (colorView != null) {
                    colorView.setVisibility(View.GONE);
                }
                return view;
            }
        };

        timeAdapter.addAdapter(spinnerTypesAdapter);

        return timeAdapter;
    }

    /**
     * Gets the date spinner list, one item per event day that has sessions.
     *
     * @return the date spinner list
     */
    private ArrayList<DateSpinnerItem> getDateSpinnerList() {

        // Assigns the field as well as returning it, so the caller gets the same list object.
        dateSpinnerList = new ArrayList<DateSpinnerItem>();

        long startDay = EventsManager.getInstance().getEventStartTimeInMillis();
        // The day count is truncated; the loop is inclusive, so 2.5 gives dayDiff 2 and checks
        // three days: the start day and the next two.
        float diff = EventsManager.getInstance().getTotalEventDays();
        int dayDiff = (int) diff;

        Cursor mDateCursor;
        for (int i = 0; i <= dayDiff; i++) {
            Calendar trackCal = Calendar.getInstance();
            trackCal.setTimeInMillis(startDay);
            trackCal.add(Calendar.DATE, i);

            // Each day gets its own cursor using the fragment query; only days with at least one
            // row get a spinner item.
            mDateCursor = DatabaseUtils.getCursorForSessionDay(getActivity(), trackCal.getTimeInMillis(), query);
            if (mDateCursor != null && mDateCursor.getCount() > 0) {
                DateSpinnerItem dateItem = new DateSpinnerItem(getActivity(), trackCal.getTimeInMillis());
                dateSpinnerList.add(dateItem);
            }
            if (mDateCursor != null) {
                // Each cursor is closed after its count is read, whether or not it had rows.
                mDateCursor.close();
            }
        }

        return dateSpinnerList;
    }

    /**
     * Set data in hash table where each day represents a key and list (LinkedHashSet) of all unique times for that day is hashmap value.
     *
     * @param key    the key
     * @param cursor the cursor
     */
    private void setDateTimeHashSet(int key, Cursor cursor) {
        // times deduplicates by the formatted text, and timesW keeps the first TimeSpinnerItem for
        // each text; deduplicating timesW alone would depend on how TimeSpinnerItem defines
        // equality.
        LinkedHashSet<String> times = new LinkedHashSet<String>();
        LinkedHashSet<TimeSpinnerItem> timesW = new LinkedHashSet<TimeSpinnerItem>();

        String time = "";
        Calendar cal;
        // Rewinds to before the first row so the whole cursor is read whatever position it was
        // left at.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            ContentValues cv = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, cv);

            cal = DateTimeUtils.parseDatabaseTimeToCalendar(cv.getAsString(EntityColumns.START_TIME_EPOCH));
            if (cal != null) {
                // Example: two sessions at 09:00 and one at 10:30 give two entries, because the
                // times are compared after formatting.
                time = (String) DateFormat.format(DateTimeUtils.getSessionSectionTimePattern(getActivity()), cal);
                if (!times.contains(time)) {
                    times.add(time);
                    timesW.add(new TimeSpinnerItem(getActivity(), cal));
                }
            }
        }

        // Replaces any earlier set stored for this day index.
        dateTimeHashMap.put(key, timesW);
    }

    /**
     * Gets the time spinner data.
     *
     * @param key the key
     * @return the time spinner list
     */
    private ArrayList<TimeSpinnerItem> getTimeSpinnerList(int key) {
        // no day selected, take the first one
        if (key == -1) {
            key = 0;
        }
        // setDateTimeHashSet must already have filled this key, because a missing key gives a null
        // set, which the ArrayList copy cannot accept.
        return new ArrayList<TimeSpinnerItem>(dateTimeHashMap.get(key));
    }

    /**
     * Change time.
     *
     * @param item the item
     */
    private void changeTime(TimeSpinnerItem item) {
        // Loaders then run from this exact time up to one day after the event's selected day, not
        // from the start of that day.
        restartSessionLoaders(item.getMillis());
    }

    /**
     * Change day.
     *
     * @param item the item
     */
    private void changeDay(DateSpinnerItem item) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if (currentEvent != null) {

            long millis = item.getMillis();

            ContentValues currentEventConfig = currentEvent.getSelectedEvent(getActivity());
            if (currentEventConfig != null) {
                // The event's configured start and end times bound the selected day and the arrow
                // checks.
                Calendar cals = DateTimeUtils.parseDatabaseTimeToCalendar(currentEventConfig.getAsString(EntityColumns.START_TIME_EPOCH));
                Calendar cale = DateTimeUtils.parseDatabaseTimeToCalendar(currentEventConfig.getAsString(EntityColumns.END_TIME_EPOCH));
                long fromDate = cals.getTimeInMillis();
                long toDate = cale.getTimeInMillis();

                // The clamp has to happen before the arrows are set and the loaders restart,
                // because both depend on the stored day.
                setSelectedDate(fromDate, toDate, millis);
                handleDateArrows(fromDate, toDate, millis);
            }

            // Loaders restart for the day the event reports after the update above, not directly
            // for the item's millis.
            long currentDay = currentEvent.getSelectedDay(getActivity());
            restartSessionLoaders(currentDay);
        }
    }

    /**
     * Sets the selected date.
     *
     * @param fromDate     the from date
     * @param toDate       the to date
     * @param seletedMills the seleted mills
     */
    private void setSelectedDate(long fromDate, long toDate, long seletedMills) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            // Example: with the event running from day 1 to day 3, a pick before day 1 stores day
            // 1's start and one after day 3 stores day 3's end.
            if (seletedMills < fromDate) {
                currentEvent.setSelectedDay(fromDate);
            } else if (seletedMills > toDate) {
                currentEvent.setSelectedDay(toDate);
            } else {
                currentEvent.setSelectedDay(seletedMills);
            }
        }
    }

    /**
     * Handle date arrows.
     *
     * @param fromDate     the from date
     * @param toDate       the to date
     * @param seletedMills the seleted mills
     */
    private void handleDateArrows(long fromDate, long toDate, long seletedMills) {

        if (leftArrow != null && rightArrow != null) {
            // With a single listed day there is nowhere to step, so both arrows are hidden
            // whatever the event range says.
            if (dateSpinnerList.size() == 1) {
                leftArrow.setVisibility(View.INVISIBLE);
                rightArrow.setVisibility(View.INVISIBLE);

            } else {

                // The left arrow is hidden at or before the event start, or on the first listed
                // day, which can be later than the event start when the first days have no
                // sessions.
                if (fromDate >= seletedMills || isDayFirstInDateSpinner(seletedMills)) {
                    leftArrow.setVisibility(View.INVISIBLE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                }

                // The right arrow follows the same rule at the event end and on the last listed
                // day.
                if (toDate <= seletedMills || isDayLastInDateSpinner(seletedMills)) {
                    rightArrow.setVisibility(View.INVISIBLE);
                } else {
                    rightArrow.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Check if the seletedMills is the first day in our Date Spinner list.
     *
     * @param seletedMills the seleted mills
     * @return true, if is day first in date spinner
     */
    private boolean isDayFirstInDateSpinner(long seletedMills) {
        boolean firstIn = false;
        // Days are compared by their formatted date text, so any time within the same day matches.
        DateSpinnerItem selectedDay = new DateSpinnerItem(getActivity(), seletedMills);
        if (dateSpinnerList != null) {
            for (int i = 0; i < dateSpinnerList.size(); i++) {
                // The check can only pass at index 0, so in effect it compares the first listed
                // day with the selected day.
                if (dateSpinnerList.get(i).getDate().equals(selectedDay.getDate()) && i == 0) {
                    firstIn = true;
                    break;
                }
            }
        }
        return firstIn;
    }

    /**
     * Check if the seletedMills is the last day in our Date Spinner list.
     *
     * @param seletedMills the seleted mills
     * @return true, if is day last in date spinner
     */
    private boolean isDayLastInDateSpinner(long seletedMills) {
        boolean lastIn = false;
        DateSpinnerItem selectedDay = new DateSpinnerItem(getActivity(), seletedMills);
        if (dateSpinnerList != null) {
            for (int i = 0; i < dateSpinnerList.size(); i++) {
                // The check can only pass at the last index, so a match earlier in the list does
                // not count.
                if (dateSpinnerList.get(i).getDate().equals(selectedDay.getDate()) && i == dateSpinnerList.size() - 1) {
                    lastIn = true;
                    break;
                }
            }
        }
        return lastIn;
    }

    private void restartSessionLoaders(long selectedDay) {
        // Loader ids follow the order of getQueryProviderVector: with recommendations shown that
        // adapter gets id 0 and the main list id 1, otherwise the main list gets id 0.
        int loaderId = 0;

        for (CustomSimpleCursorAdapter cursorAdapter : getQueryProviderVector()) {
            ListQueryProvider queryProvider = cursorAdapter.getQueryProvider();
            // Each restart rebuilds the query from scratch, replacing whatever the adapter was
            // created with.
            queryProvider.query = getSessionQueryForCursorAdapter(cursorAdapter, selectedDay);

            // The fragment is passed as the loader callbacks, so each loader's cursor reaches the
            // base class.
            getLoaderManager().restartLoader(loaderId++, null, this);
        }
    }

    /**
     * Gets session query for the CursorAdapter
     *
     * @param cursorAdapter the CursorAdapter to be included in the query
     * @param fromDate      the from date
     * @return the session query for cursor adapter
     */
    private String getSessionQueryForCursorAdapter(CustomSimpleCursorAdapter cursorAdapter, long fromDate) {

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if (currentEvent != null) {

            // The upper bound comes from the event's stored day, while the lower bound is the
            // argument; they match when called from changeDay or onCreate, but changeTime passes a
            // later time of day.
            long currentDay = currentEvent.getSelectedDay(getActivity());

            Calendar tomorrowCal = Calendar.getInstance();
            tomorrowCal.setTimeInMillis(currentDay);
            tomorrowCal.add(Calendar.DATE, 1);
            long toDate = tomorrowCal.getTimeInMillis();

            // Example: for a day starting at millis D, rows match START_TIME_EPOCH >= D and < D
            // plus one calendar day, so only sessions that start on that day are shown.
            StringBuilder query = new StringBuilder(
                    EntityColumns.SESSION.START_TIME_EPOCH + ">=" + fromDate + " and " + EntityColumns.SESSION.START_TIME_EPOCH + "<" + toDate);

            query.append(" and ").append(EntityColumns.SESSION.PARENT).append(" is null");

            // Only the adapter whose section column is RECOMMENDED gets the recommended filter;
            // the main list shows every top-level session of the day.
            if (EntityColumns.SESSION.RECOMMENDED.equals(cursorAdapter.getQueryProvider().sectionColumnName)) {
                query.append(" and ").append(EntityColumns.SESSION.RECOMMENDED).append("=1");
            }

            if (!TextUtils.isEmpty(tracksQuery)) {
                query.append(" and ").append(EntityColumns.SESSION.TRACK_UUID).append(" like '%").append(tracksQuery).append("%'");
            }
            // this.query is the fragment's extra where-clause fragment; the local StringBuilder
            // named query hides it inside this method.
            if (!TextUtils.isEmpty(this.query)) {
                query.append(" and ").append(this.query);
            }
            return query.toString();
        }
        // With no current event, null is returned and stored as the adapter's query before its
        // loader restarts.
        return null;
    }

    private boolean isScrollToCurrentDayEnabled() {
        // Jumping to today only makes sense while the event is in progress.
        if (EventsManager.getInstance().isCurrentEventRunningNow()) {
            return true;
        }
        return false;
    }

    private void setScrollToCurrentTimeEnabled(int i) {
        // Cleared first so the flag is only set when the day at index i is today during a running
        // event.
        setIsScrollToTimeEnabled(false);
        if (dateSpinnerList != null && dateSpinnerList.size() > 0) {
            // Index i must be a valid list position here; -1 or a position past the end would fail
            // on this lookup.
            long day = (dateSpinnerList.get(i)).getMillis();

            if (EventsManager.getInstance().isCurrentEventRunningNow() && EventsManager.getInstance().isCurrentDay(day)) {
                setIsScrollToTimeEnabled(true);
            }
        }

    }

    private void scrollToCurrentDay() {
        if (dateSpinnerList != null) {
            // Today is formatted the same way as DateSpinnerItem.getDate so the text comparison
            // lines up.
            String today = DateTimeUtils.getFormattedDate(getActivity(), System.currentTimeMillis());
            for (int i = 0; i < dateSpinnerList.size(); i++) {
                if (today.equals(dateSpinnerList.get(i).getDate())) {
                    // When today is not listed the loop ends with no call, so
                    // lastSelectedDatePosition keeps its previous value.
                    setPositionInDateSpinner(i);
                    break;
                }
            }
        }

    }

    private void setPositionInDateSpinner(int index) {

        // scroll to top
        if (lastSelectedDatePosition != index) {
            // The list is scrolled back to the top only when the day actually changes.
            setListItemSelectedPosition(0);
        }

        // Stored before the selection: a spinner that reports it at once (as under the host)
        // sees the day as selected already instead of selecting it again.
        lastSelectedDatePosition = index;
        if (dateSpinner != null) {
            dateSpinner.setSelection(index);
        }

        // must be updated after the last selected day is updated
        setScrollToCurrentTimeEnabled(index);
    }

    private void setPositionInTimeSpinner(int index) {
        // Stored only; nothing in this fragment reads it back.
        lastSelectedTimePosition = index;
    }

}
