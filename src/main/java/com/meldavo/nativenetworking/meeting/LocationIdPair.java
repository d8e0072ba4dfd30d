package com.meldavo.nativenetworking.meeting;

/**
 * A bookable meeting place of one time slot: the slot id the server takes as time_slot_id, and
 * the place's name. Pairs sort by name and are equal when their ids are.
 */
public class LocationIdPair implements Comparable<LocationIdPair> {

    private final String id;
    private final String locationName;

    public LocationIdPair(String id, String locationName) {
        this.id = id;
        this.locationName = locationName;
    }

    public String getId() {
        return id;
    }

    public String getLocationName() {
        return locationName;
    }

    @Override
    public int compareTo(LocationIdPair other) {
        String mine = locationName == null ? "" : locationName;
        String theirs = other.locationName == null ? "" : other.locationName;
        return mine.compareToIgnoreCase(theirs);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocationIdPair && id != null && id.equals(((LocationIdPair) other).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
