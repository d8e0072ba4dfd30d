package com.meldavo.utils;

import android.content.Context;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.availability.AvailableTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for parsing availability JSON object.
 * Special structure of Map which key is day (midnight), and values - list of AvailableTime objects.
 * JSON object example, which should be passed as parameter to parseFetchedAttendeeAvailableTimes.
 * {"availability":{"event_time_spans":[{"start_time":"1446724800","end_time":"1446724920"}]}}
 */
public class AvailabilitiesUtils {

  /**
   * Parse JSON object with fetched available times and make a Map with Days as keys,
   * where each value - attendee available time intervals of that day
   * by divide raw JSON to proper intervals
   *
   * @param context  for getting current context.
   * @param jsonData available times fetched from server
   * @return Map with available intervals for current days set as KEY,
   * or null if there are no time spans or the JSON can't be parsed
   */
  public static Map<Long, ArrayList<AvailableTime>> parseFetchedAttendeeAvailableTimes(
      Context context,
      final String jsonData) {
    Map<Long, ArrayList<AvailableTime>> availableTimesMap = null;
    try {
      final JSONObject jsonObjectAvailability = new JSONObject(jsonData);
      JSONObject availiabilityObject =
          (JSONObject) jsonObjectAvailability.get("availability");
      if (availiabilityObject.has("event_time_spans")) {
        JSONArray eventTimeSpans = availiabilityObject.getJSONArray("event_time_spans");
        ArrayList<AvailableTime> listAvailableIntervals = getAvailableTimesListFromJson(context,
            eventTimeSpans);
        availableTimesMap = getAvailableTimesInHashMap(listAvailableIntervals);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return availableTimesMap;
  }

  /**
   * @param context  for getting current context
   * @param jsonData array of time spans in the form
   *                 [{"start_time":"1446724800","end_time":"1446724920","interval":"60"}]
   *                 with times in seconds; "interval" is optional
   * @return ArrayList of available time intervals sorted by start time
   */
  private static ArrayList<AvailableTime> getAvailableTimesListFromJson(Context context,
                                                                        JSONArray jsonData) {
    ArrayList<AvailableTime> availableIntervalsList = new ArrayList<>();
    try {
      for (int i = 0; i < jsonData.length(); i++) {
        long start = Long.parseLong(jsonData.getJSONObject(i).getString("start_time")) * 1000;
        long end = Long.parseLong(jsonData.getJSONObject(i).getString("end_time")) * 1000;
        int interval = jsonData.getJSONObject(i).has("interval")
            ? Integer.parseInt(jsonData.getJSONObject(i).getString("interval")) : 0;
        divideTimesInIntervals(context, start, end, interval, availableIntervalsList);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Collections.sort(availableIntervalsList, new AvailableTimesComparator());
    return availableIntervalsList;
  }

  /**
   * Divide interval of available day into subintervals
   * with equal amount of interval value between this subintervals
   *
   * @param context       for getting current context
   * @param start         time interval
   * @param end           time interval
   * @param interval      between subintervals, in seconds
   * @param listIntervals which is filling up with subintervals
   */
  private static void divideTimesInIntervals(Context context, long start,
                                             long end, int interval, ArrayList<AvailableTime> listIntervals) {
    if (interval <= 0) {
      interval = (int) ((end - start) / 1000);
    }
    if (interval <= 0) {
      return;
    }
    long temp = 0;
    while (end > temp) {
      Calendar tempCalendar = Calendar.getInstance();
      tempCalendar.setTimeInMillis(start);
      tempCalendar.add(Calendar.SECOND, interval);
      temp = Math.min(tempCalendar.getTimeInMillis(), end);
      listIntervals.add(new AvailableTime(context, start, temp, interval));
      start = temp;
    }
  }

  /**
   * Create a Map sorted by days as keys
   * (midnight is the start of the day) and List
   * of available intervals as a value
   *
   * @param jsonData list of availavle intervals
   */
  private static Map<Long, ArrayList<AvailableTime>> getAvailableTimesInHashMap(ArrayList<AvailableTime> jsonData) {
    HashMap<Long, ArrayList<AvailableTime>> availableTimesMap = new HashMap<>();
    for (AvailableTime time : jsonData) {
      long timeInMillisMidnight = time.getDayInMillis();
      if (availableTimesMap.keySet().contains(timeInMillisMidnight)) {
        availableTimesMap.get(timeInMillisMidnight).add(time);
      } else {
        availableTimesMap.put(timeInMillisMidnight, new ArrayList<>(Collections.singletonList(time)));
      }
    }
    return new TreeMap<Long, ArrayList<AvailableTime>>(availableTimesMap);
  }

  /**
   * @param timeInMillisMidnight of checked day
   * @return true if day is the current day or in the future
   */
  private static boolean isDayInThePresentAndFuture(long timeInMillisMidnight) {
    // check day in past
    long currentDayMillis = 0;
    if (EventsManager.getInstance().getCurrentEvent() != null) {
      Calendar calendar =
          Calendar.getInstance(EventsManager.getInstance().getCurrentEvent().getTimeZone());
      currentDayMillis = DateTimeUtils.getStartOfDay(calendar.getTimeInMillis());
    }

    return timeInMillisMidnight >= currentDayMillis;
  }

  private static class AvailableTimesComparator implements Comparator<AvailableTime> {
    @Override
    public int compare(AvailableTime availableTime1, AvailableTime availableTime2) {
      return Long.valueOf(availableTime1.getStartTimeMillis())
          .compareTo(availableTime2.getStartTimeMillis());
    }
  }
}
