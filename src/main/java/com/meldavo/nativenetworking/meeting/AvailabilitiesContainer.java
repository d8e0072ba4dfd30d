package com.meldavo.nativenetworking.meeting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The meeting slots open to both attendees, by day ("yyyy-MM-dd") and start time ("HH:mm", both
 * in the device's time zone), each with the places that can be booked then. Days and times are
 * kept in ascending order.
 */
public class AvailabilitiesContainer {

    private final Map<String, Map<String, List<LocationIdPair>>> availabilities = new TreeMap<>();

    public void add(String date, String time, LocationIdPair location) {
        Map<String, List<LocationIdPair>> times = availabilities.get(date);
        if (times == null) {
            times = new TreeMap<>();
            availabilities.put(date, times);
        }
        List<LocationIdPair> locations = times.get(time);
        if (locations == null) {
            locations = new ArrayList<>();
            times.put(time, locations);
        }
        locations.add(location);
    }

    public Map<String, Map<String, List<LocationIdPair>>> getAvailabilities() {
        return availabilities;
    }

    public String getFirstAvailableDate() {
        return availabilities.isEmpty() ? null : availabilities.keySet().iterator().next();
    }

    public String getFirstAvailableTime() {
        String date = getFirstAvailableDate();
        return date == null ? null : availabilities.get(date).keySet().iterator().next();
    }

    public LocationIdPair getFirstAvailableLocation() {
        String date = getFirstAvailableDate();
        return date == null ? null : availabilities.get(date).get(getFirstAvailableTime()).get(0);
    }
}
