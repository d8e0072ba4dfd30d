/*
 * Lets the user pick a meeting date and time from per-day grids of available slots and hands the
 * choice back to the caller. Each ViewPager page is a GridFragment built from one day's entry in
 * the ordered availability map. Before that, the day's slots are tagged with location ids from the
 * AvailabilitiesContainer and with the status of any accepted or pending meeting that starts at
 * the same instant. Grids report taps through selectDateTime, which stores the selection, toggles
 * the Select button and starts a background check for clashing sessions that shows or hides a
 * warning. Select passes the chosen date and time to the DateTimeSetter, and Cancel just closes.
 */
package com.meldavo.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.Session;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.nativenetworking.availability.AvailableTime;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.meeting.AvailabilitiesContainer;
import com.meldavo.nativenetworking.meeting.DateTimeLocationObject;
import com.meldavo.nativenetworking.meeting.DateTimeSelector;
import com.meldavo.nativenetworking.meeting.DateTimeSetter;
import com.meldavo.nativenetworking.meeting.LocationIdPair;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.SlidingTabLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CreateDateTimeChooserDialog extends DialogFragment
        implements DateTimeSelector {

    private Button setButton;
    private TextView warningTextView;
    private DateTimeSetter dateTimeSetter;
    private ViewPager dayViewPager;
    private DayPagerAdapter dayPagerAdapter;
    private AvailabilitiesContainer availabilitiesContainer;
    /**
     * Keys are day timestamps in milliseconds, and each value is that day's slot list. The pager
     * shows days in this map's iteration order.
     */
    private Map<Long, ArrayList<AvailableTime>> availableTimesIntervalsOrdered;
    /**
     * The current choice. Each grid receives it so it can mark it. It is only ever reassigned
     * here, never modified, and the warning task relies on that for its identity check.
     */
    private DateTimeLocationObject selectedDateTimeLocationObject;
    private Attendee attendee;

    public CreateDateTimeChooserDialog() {
    }

    public CreateDateTimeChooserDialog(DateTimeSetter dateTimeSetter,
                                       AvailabilitiesContainer availabilitiesContainer,
                                       Map<Long, ArrayList<AvailableTime>> availableTimesIntervalsOrdered,
                                       String date,String time,
                                       Attendee attendee){
        super();
        this.dateTimeSetter = dateTimeSetter;
        this.availabilitiesContainer = availabilitiesContainer;
        this.availableTimesIntervalsOrdered = availableTimesIntervalsOrdered;
        // Location starts null; this dialog only uses and returns the date and time.
        this.selectedDateTimeLocationObject = new DateTimeLocationObject(date,time,null);
        this.attendee = attendee;

    }

    /**
     * The system re-creates a dialog that was showing through the no-argument constructor, without
     * the screen's callback and choices that it was opened with, so the re-created one closes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (availabilitiesContainer == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (availabilitiesContainer == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.date_time_picker_layout, container, false);

        setButton = (Button) view.findViewById(R.id.submit_btn);
        setButton.setText(LocalizationManager.getString("select"));
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exceptions from the setter or from dismiss are swallowed, so if the setter
                // throws, the dialog simply stays open.
                try {
                    if (dateTimeSetter != null) {
                        dateTimeSetter.setDateTime(selectedDateTimeLocationObject.date,selectedDateTimeLocationObject.time);
                    }
                    CreateDateTimeChooserDialog.this.dismiss();
                } catch (Exception e) {}
            }
        });
        Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateDateTimeChooserDialog.this.dismiss();
            }
        });
        cancelButton.setText(LocalizationManager.getString("cancel"));

        warningTextView = (TextView) view.findViewById(R.id.warningTextView);


        // ViewPager that holds fragments (grids) for each day
        dayPagerAdapter = new DayPagerAdapter(getChildFragmentManager(), availableTimesIntervalsOrdered);
        dayViewPager = (ViewPager) view.findViewById(R.id.dayContainerPager);
        dayViewPager.setAdapter(dayPagerAdapter);
        // Keeps one page on each side of the current day alive, so neighbouring grids are already
        // built before a swipe.
        dayViewPager.setOffscreenPageLimit(1);


        SlidingTabLayout dayPagerSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.dayPagerSlidingTabLayout);

        dayPagerSlidingTabLayout.setDistributeEvenly(true);
        dayPagerSlidingTabLayout.setViewPager(dayViewPager);

        dayPagerSlidingTabLayout.setSelectedIndicatorColors(CurrentEventConfigurationProvider.getEventPrimaryColor());

        // Select is enabled straight away when the caller supplied both a date and a time.
        setSetButtonFor(selectedDateTimeLocationObject);

        return view;
    }

    /**
     * Builds the grid for one day. The timestamp becomes a "yyyy-MM-dd" key in the device's
     * default locale, which selects that day's availabilities; the day's slot list is then
     * annotated in place before being copied into an array for the fragment.
     */
    private Fragment getGridForDate(long dayLong) {
        ArrayList<AvailableTime> availableTimes = new ArrayList<>();
        String dateOnly = "";
        try {
            dateOnly = getDateOnlyFromLong(dayLong);
            Map<String, List<LocationIdPair>> allAvailableTimesPerDay = availabilitiesContainer.getAvailabilities().get(dateOnly);
            availableTimes = availableTimesIntervalsOrdered.get(dayLong);
            // Meetings are queried again for every page built, so a rebuilt page reflects the
            // current accepted and pending meetings.
            insertFreeTimeSlotsIntoAvailableTimes(allAvailableTimesPerDay,availableTimes,getListOfAllStartTimes(MeetingQueries.getInstance(getContext()).getAllAcceptedAndPendingMeetings()));
        }
        catch (Exception e) {

        }
        // The dialog itself is passed as the DateTimeSelector that the grid calls back on a tap.
        return GridFragment.newInstance(dateOnly,selectedDateTimeLocationObject,availableTimes.toArray(new AvailableTime[availableTimes.size()]),this);
    }

    /**
     * Mutates each slot in place. A slot whose 24-hour start string is a key of the day's
     * availabilities gets that key's location ids. A slot whose start millis equals a meeting's
     * start date gets that meeting's status. Slots without a match keep their earlier values, and
     * a null day map skips only the location step.
     */
    private void insertFreeTimeSlotsIntoAvailableTimes(Map<String, List<LocationIdPair>> allAvailableTimesPerDay
            ,ArrayList<AvailableTime> availableTimes
            ,Map<Long,Meeting> allAcceptedAndPendingMeetings){
        //add location id
        Set<Long> allAcceptedAndPendingMeetingsDates = allAcceptedAndPendingMeetings.keySet();
        for (AvailableTime eachAvailableInterval:availableTimes) {
            String start24HTime =  eachAvailableInterval.getStartTime24HFormat();
            if(allAvailableTimesPerDay != null && allAvailableTimesPerDay.containsKey(start24HTime))
            {
                eachAvailableInterval.setTimeSlotId(allAvailableTimesPerDay.get(start24HTime));
            }
            if(allAcceptedAndPendingMeetingsDates.contains(eachAvailableInterval.getStartTimeMillis())){
                eachAvailableInterval.setMeetingStatus(allAcceptedAndPendingMeetings.get(eachAvailableInterval.getStartTimeMillis()).getStatus());
            }
        }
    }

    /**
     * Indexes meetings by start time for exact-instant lookup; when two meetings share a start,
     * the later one in the list wins.
     */
    private Map<Long,Meeting> getListOfAllStartTimes(List<Meeting> allAcceptedAndPendingMeetings){
        Map<Long,Meeting> allStartTimes = new HashMap<>();
        for (Meeting eachMeeting:allAcceptedAndPendingMeetings) {
            allStartTimes.put(eachMeeting.getStartDate(),eachMeeting);
        }
        return allStartTimes;
    }

    private String getDateOnlyFromLong(long dayLong){
        Date date = new Date(dayLong);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(date);
    }

    private class DayPagerAdapter extends FragmentStatePagerAdapter {

        Long[] datesArray;

        DayPagerAdapter(FragmentManager fm, Map<Long, ArrayList<AvailableTime>> availableTimesIntervalsOrdered) {
            super(fm);
            // Keys are copied once, so tab order and count are fixed at construction, and later
            // changes to the map do not reach the pager.
            datesArray = availableTimesIntervalsOrdered.keySet().toArray(new Long[availableTimesIntervalsOrdered.keySet().size()]);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new grid on each request, since FragmentStatePagerAdapter may destroy pages
            // far from the current one and ask for them again.
            return getGridForDate(datesArray[position]);
        }


        @Override
        public int getCount() {
            return datesArray.length;

        }


        @Override
        public CharSequence getPageTitle(int position) {
            return DateTimeUtils.getTitleTabFormattedDate(getContext(),datesArray[position]);
        }
    }


    /**
     * Called by a grid when the user taps a slot.
     */
    @Override
    public void selectDateTime(DateTimeLocationObject dateTimeLocationObject) {
        selectedDateTimeLocationObject = dateTimeLocationObject;
        setSetButtonFor(selectedDateTimeLocationObject);
        showWarningMessageIfNeed();
    }

    @Override
    public DateTimeLocationObject getSelectedDateTimeLocationObject() {
        return this.selectedDateTimeLocationObject;
    }

    /**
     * Checks only date and time; location plays no part in enabling Select.
     */
    private void setSetButtonFor(DateTimeLocationObject dateTimeLocationObject) {
        if (dateTimeLocationObject != null
                && dateTimeLocationObject.date != null
                && dateTimeLocationObject.time != null) {
            setButton.setEnabled(true);
        } else {
            setButton.setEnabled(false);
        }
    }

    private void showWarningMessageIfNeed() {
        if(selectedDateTimeLocationObject != null) {
            // The weak reference keeps the task from holding the context, and UI updates are
            // skipped once it is gone. The selection is captured when the task starts, and a task
            // whose selection is no longer current leaves the text alone.
            final WeakReference<Context> contextRef = new WeakReference<>(getContext());
            final DateTimeLocationObject checkedSelection = selectedDateTimeLocationObject;
            // Runs on the thread pool, so quick successive taps start overlapping checks instead
            // of queueing; the identity check in onPostExecute keeps only the latest one's result.
            new AsyncTask<Void,Void,Void>(){

                private String warningMessage = null;

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        long selectedDateTimeInMillis = DateTimeUtils.getFormattedAvailabilitiesDateTimeInMillis(
                                getContext(),
                                checkedSelection.date,
                                checkedSelection.time);

                        // The logged-in attendee's own attended session is checked first and takes
                        // precedence over a session the invitee attends. A Session result also has
                        // its title appended directly to the message, with no separator added.
                        Object myAttendedSessionAtTime =  FavoritesManager.getInstance(contextRef.get()).myAttendedSessionAtTime(EventsManager.getInstance().getLoggedAttendee().getUuid(), selectedDateTimeInMillis );
                        Object inviteeSession =  FavoritesManager.getInstance(contextRef.get()).inviteeSessionAtTime(attendee.getUuid(), selectedDateTimeInMillis );

                        if (myAttendedSessionAtTime != null) {
                            warningMessage = LocalizationManager.getString("my_session_warning");
                            if (myAttendedSessionAtTime instanceof Session) {
                                warningMessage += ((Session)myAttendedSessionAtTime).title;
                            }
                        } else if (inviteeSession != null) {
                            warningMessage = LocalizationManager.getString("other_session_warning");
                        } else {
                            warningMessage = null;
                        }

                    } catch (Exception ignored) {
                        // Any failure, such as a missing attendee or context, ends with no
                        // warning, so the text is hidden.
                        warningMessage = null;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if(contextRef.get() != null
                            && checkedSelection == CreateDateTimeChooserDialog.this.selectedDateTimeLocationObject) {
                        if(warningMessage != null) {
                            warningTextView.setText(warningMessage);
                            warningTextView.setVisibility(View.VISIBLE);
                        } else {
                            // INVISIBLE rather than GONE keeps the warning's space reserved in the
                            // layout.
                            warningTextView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }
}
