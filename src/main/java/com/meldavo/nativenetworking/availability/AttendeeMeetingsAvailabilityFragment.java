/*
 * Registers a receiver and starts FetchLoggedAttendeeMeetingsAvailabilityFromServerTask. When the
 * fetched broadcast arrives, it builds one title and one grid per day from the JSON and prefills
 * blockedTimes with every time whose start lies in a blocked span. blockedTimes is the one list
 * shared with every day's grid adapter, so Save reads the taps of all days from it. Save is
 * disabled until a fetch is shown and while a save is in flight. A success closes the screen
 * through close(), and a failure enables Save again.
 */
package com.meldavo.nativenetworking.availability;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.utils.AvailabilitiesUtils;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Meglink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged attendee's own meeting availability: one grid of times per day, where tapping a time
 * blocks or frees it. Save sends the blocked times (POST to the availability URL with
 * {"availability": {"blocked_time_spans": [{start_time, end_time}]}}), broadcasts
 * BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED and then goes on to the attendees list or the
 * redirect link, as the profile editor does when meetings are off.
 */
public class AttendeeMeetingsAvailabilityFragment extends BaseFragment {

    /**
     * Keys of getParameters(), written by newInstance and read by close() once a save has
     * succeeded.
     */
    private static final String KEY_SHOW_ATTENDEES_LIST = "showAttendeesList";
    private static final String KEY_REDIRECT_MEGLINK = "redirectMeglink";

    private LinearLayout daysContainer;
    private Button saveButton;
    /**
     * Owned here and handed by reference to each day's adapter, which toggles entries in it. It is
     * cleared on each showAvailability so that a later fetch does not keep stale entries.
     */
    private final ArrayList<AvailableTime> blockedTimes = new ArrayList<>();

    /**
     * By the filter, the only other action is the failure one: it shows a toast, and the grid
     * stays empty with Save disabled.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER".equals(intent.getAction())) {
                showAvailability(intent.getStringExtra("BROADCAST_PARAM_RESULT"));
            } else {
                Toast.makeText(context, LocalizationManager.getString("availability_error_message_fetch_failed"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public static BaseFragment newInstance(boolean showAttendeesList, String redirectMeglink) {
        AttendeeMeetingsAvailabilityFragment fragment = new AttendeeMeetingsAvailabilityFragment();
        fragment.getParameters().putBoolean(KEY_SHOW_ATTENDEES_LIST, showAttendeesList);
        fragment.getParameters().putString(KEY_REDIRECT_MEGLINK, redirectMeglink);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nn_meetings_availability_layout, container, false);
        daysContainer = view.findViewById(R.id.availability_days_container);
        saveButton = view.findViewById(R.id.availability_save_btn);
        saveButton.setText(LocalizationManager.getString("save"));
        // Only showAvailability enables it, so nothing can be saved before the availability has
        // been shown.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBlockedTimes();
            }
        });
        IntentFilter filter = new IntentFilter("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER");
        filter.addAction("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE");
        // Registered before the task starts, so its broadcast, sent later from the main thread,
        // cannot be missed. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(requireActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        new FetchLoggedAttendeeMeetingsAvailabilityFromServerTask(requireActivity()).execute();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; moving either one alone unbalances register
        // and unregister.
        requireActivity().unregisterReceiver(receiver);
    }

    private void showAvailability(String json) {
        Map<Long, ArrayList<AvailableTime>> days = AvailabilitiesUtils.parseFetchedAttendeeAvailableTimes(getActivity(), json);
        // A null parse result or a detached fragment leaves the screen as it was, with Save still
        // disabled.
        if (days == null || getActivity() == null) {
            return;
        }
        blockedTimes.clear();
        JSONArray blockedSpans = null;
        try {
            // A missing blocked_time_spans array gives null, and then no time starts blocked. A
            // parse failure is printed and also leaves blockedSpans null.
            blockedSpans = new JSONObject(json).getJSONObject("availability").optJSONArray("blocked_time_spans");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        daysContainer.removeAllViews();
        for (Map.Entry<Long, ArrayList<AvailableTime>> day : days.entrySet()) {
            for (AvailableTime time : day.getValue()) {
                for (int i = 0; blockedSpans != null && i < blockedSpans.length(); i++) {
                    JSONObject span = blockedSpans.optJSONObject(i);
                    // Spans are in seconds and times in milliseconds, hence the multiplication by
                    // 1000. A time is blocked when its start lies in [start, end). For a span of
                    // 36000 to 39600, a time starting at 36000000 ms is blocked and one starting
                    // at 39600000 ms is not.
                    if (time.getStartTimeMillis() >= span.optLong("start_time") * 1000 && time.getStartTimeMillis() < span.optLong("end_time") * 1000) {
                        blockedTimes.add(time);
                    }
                }
            }
            TextView title = new TextView(getActivity());
            title.setText(DateTimeUtils.getTitleTabFormattedDate(getActivity(), day.getKey()));
            daysContainer.addView(title);
            // Each day gets a new section adapter with that day's times and the shared
            // blockedTimes list, and the view it returns for position 0 is added under the title.
            daysContainer.addView(new MeetingsAvailabilityGridViewSectionAdapter(getActivity(), day.getValue(), blockedTimes).getView(0, null, daysContainer));
        }
        saveButton.setEnabled(true);
    }

    /**
     * Each blocked time becomes one span, with start and end turned into seconds by integer
     * division. For example, 36000000 to 37800000 ms gives start_time 36000 and end_time 37800.
     */
    private void saveBlockedTimes() {
        JSONObject body = new JSONObject();
        try {
            JSONArray spans = new JSONArray();
            for (AvailableTime time : blockedTimes) {
                spans.put(new JSONObject().put("start_time", time.getStartTimeMillis() / 1000).put("end_time", time.getEndTimeMillis() / 1000));
            }
            body.put("availability", new JSONObject().put("blocked_time_spans", spans));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The application context is used because the listeners can run after the fragment is
        // gone; they use it for the broadcast, the toast and the token lookup.
        final Context context = requireActivity().getApplicationContext();
        // Disabled until the answer arrives, so a second tap cannot send a second request.
        saveButton.setEnabled(false);
        // Posts to the same URL the fetch reads from, with the session token as X-Session-Token
        // and caching turned off.
        JsonObjectRequest request = new JsonObjectRequest(FetchLoggedAttendeeMeetingsAvailabilityFromServerTask.getUrl(context), body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(Request<JSONObject> request, JSONObject response, Response<JSONObject> parsed) {
                        sendUpdateFinished(context, NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult.Succeeded);
                        close();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(Request request, VolleyError error) {
                        int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                        // A status of 401 or 403 reports Invalid. Any other status, including 0
                        // when no response arrived, reports RequestFailed.
                        sendUpdateFinished(context, status == 401 || status == 403
                                ? NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult.Invalid
                                : NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult.RequestFailed);
                        Toast.makeText(context, LocalizationManager.getString("availability_error_message_send_failed"), Toast.LENGTH_LONG).show();
                        if (saveButton != null) {
                            saveButton.setEnabled(true);
                        }
                    }
                });
        request.setShouldCache(false);
        request.setHeaders(Collections.singletonMap("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken()));
        getVolley().sendJSONRequest(request);
    }

    /**
     * The result enum travels as a Serializable extra under the same BROADCAST_PARAM_RESULT key
     * the fetch uses.
     */
    private static void sendUpdateFinished(Context context, NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult result) {
        Intent intent = new Intent("BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED");
        intent.putExtra("BROADCAST_PARAM_RESULT", result);
        context.sendBroadcast(intent);
    }

    /**
     * Runs only after a successful save. It removes this screen and opens the attendees list when
     * asked to, then follows the redirect. events_list opens the events list or the default event.
     * The surveys link refetches the matching profile, but only on MainActivity. Any other
     * non-empty link opens as a networking fragment, and a null or empty link leads nowhere
     * further.
     */
    private void close() {
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity to navigate with, so nothing happens.
        if (activity == null) {
            return;
        }
        String redirectMeglink = getParameters().getString(KEY_REDIRECT_MEGLINK);
        FragmentUtils.removeLastNetworkingFragmentFromStack(activity);
        if (getParameters().getBoolean(KEY_SHOW_ATTENDEES_LIST)) {
            FragmentUtils.openAttendeesListScreen(activity);
        }
        if ("events_list".equalsIgnoreCase(redirectMeglink)) {
            FragmentUtils.openEventsListOrDefaultEvent(activity);
        } else if (Meglink.SURVEYS.equalsIgnoreCase(redirectMeglink) && activity instanceof MainActivity) {
            ((MainActivity) activity).fetchMatchingAvailableProfile(false);
        } else if (!TextUtils.isEmpty(redirectMeglink)) {
            FragmentLauncher.handleNetworkingFragment(activity, redirectMeglink, redirectMeglink, "", false);
        }
    }
}
