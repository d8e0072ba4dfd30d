package com.meldavo.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.meldavo.LocalizationManager;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Meglink parsing. A meglink is "meglink://[events/&lt;eventIdentifier&gt;/]&lt;path&gt;[?params]",
 * e.g. "meglink://SESSION/&lt;uuid&gt;", "meglink://attendees/&lt;uuid&gt;",
 * "meglink://events/&lt;id&gt;/surveys/&lt;survey&gt;/question/&lt;page&gt;". Entity names come in upper
 * case (alias names) and in lower case (table or category words).
 */
public class MeglinkUtils {

    public static final String MEGLINK_SCHEME = "meglink://";
    private static final String EVENTS_SEGMENT = "events";

    /**
     * Localisation keys of the entity titles that have a menu or screen text; other entities use
     * "screen_title_" + the alias name in lower case.
     */
    private static final Map<String, String> TITLE_KEYS = new HashMap<>();

    static {
        TITLE_KEYS.put("SESSION", "menu_section_your_event_sessions");
        TITLE_KEYS.put("BOOTH", "menu_section_your_event_exhibitors");
        TITLE_KEYS.put("PRODUCT", "menu_section_your_event_products");
        TITLE_KEYS.put("BRAND", "menu_section_your_event_brands");
        TITLE_KEYS.put("DOCUMENT", "menu_section_your_event_documents");
        TITLE_KEYS.put("PERSON", "menu_section_meg_persons");
        TITLE_KEYS.put("ATTENDEES", "menu_section_networking_attendees");
        TITLE_KEYS.put("SURVEY", "menu_section_networking_surveys");
        TITLE_KEYS.put("MY_FAVORITES", "menu_section_your_event_favorites");
        TITLE_KEYS.put("MY_FAVORITES_ONLY", "menu_section_your_event_favorites");
        TITLE_KEYS.put("MY_NOTES_ONLY", "menu_section_your_event_notes");
        TITLE_KEYS.put("MY_NOTES_FAVORITES", "menu_section_my_event");
        TITLE_KEYS.put("LOCATION", "tab_title_locations");
        TITLE_KEYS.put("SPEAKER", "speakers");
    }

    /**
     * The last path segment: the uuid of a detail link ("meglink://SESSION/12" gives "12"), the
     * page of a survey question link.
     */
    public static String getUuidFromDetailViewMeglink(String meglink) {
        List<String> segments = getPathSegments(meglink, true);
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    /**
     * The survey uuid, the segment after "surveys".
     */
    public static String getSurveyFromDetailViewMeglink(String meglink) {
        List<String> segments = getPathSegments(meglink, true);
        for (int i = 0; i < segments.size() - 1; i++) {
            if (segments.get(i).equalsIgnoreCase(Meglink.SURVEYS)) {
                return segments.get(i + 1);
            }
        }
        return null;
    }

    /**
     * The entity of the first path segment that names one, in either case ("SESSION", "session",
     * "sessions", "attendees"); the last segment (the uuid or "collection") counts only when it is
     * the only one. Null when no segment names an entity.
     */
    public static DatabaseEntityAliases getDatabaseEntityAliasFromMeglink(String meglink) {
        List<String> segments = getPathSegments(meglink, true);
        int last = segments.size() > 1 ? segments.size() - 1 : segments.size();
        for (int i = 0; i < last; i++) {
            DatabaseEntityAliases alias = DatabaseEntityHelper.resolveToDatabaseEntity(segments.get(i));
            if (alias != null) {
                return alias;
            }
        }
        return null;
    }

    /**
     * The identifier after "events/"; for a link without one, the current event's identifier.
     */
    public static String getEventIdentifierFromMeglink(String meglink) {
        List<String> segments = getPathSegments(meglink, false);
        if (!segments.isEmpty() && segments.get(0).equalsIgnoreCase(EVENTS_SEGMENT)) {
            return segments.size() > 1 ? segments.get(1) : null;
        }
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        return currentEvent != null ? currentEvent.getIdentifier() : null;
    }

    /**
     * Turns a link of any scheme (an app deep link, a web link, a meglink) into a meglink that
     * names its event: a link without "events/&lt;id&gt;/" gets the current event's identifier, or the
     * default event's when no event is open.
     */
    public static String constructMeglinkWithEventIdentifier(String url) {
        if (url == null) {
            return null;
        }
        String rest = url;
        String scheme = Uri.parse(url).getScheme();
        if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            Uri uri = Uri.parse(url);
            rest = (uri.getEncodedPath() != null ? uri.getEncodedPath() : "")
                    + (uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : "");
        } else if (url.contains("://")) {
            rest = url.substring(url.indexOf("://") + 3);
        }
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        if (rest.startsWith(EVENTS_SEGMENT + "/")) {
            return MEGLINK_SCHEME + rest;
        }
        int eventsIndex = rest.indexOf("/" + EVENTS_SEGMENT + "/");
        if (eventsIndex >= 0) {
            return MEGLINK_SCHEME + rest.substring(eventsIndex + 1);
        }
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null) {
            event = EventsManager.getInstance().getDefaultEvent();
        }
        if (event != null) {
            return MEGLINK_SCHEME + EVENTS_SEGMENT + "/" + event.getIdentifier() + "/" + rest;
        }
        return MEGLINK_SCHEME + rest;
    }

    /**
     * "meglink://" + authority + path + "?" + query of the URI, with the query kept encoded.
     */
    public static String reconstructMeglinkWithParametersFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(MEGLINK_SCHEME);
        if (uri.getEncodedAuthority() != null) {
            builder.append(uri.getEncodedAuthority());
        }
        if (uri.getEncodedPath() != null) {
            builder.append(uri.getEncodedPath());
        }
        if (uri.getEncodedQuery() != null) {
            builder.append('?').append(uri.getEncodedQuery());
        }
        return builder.toString();
    }

    /**
     * The decoded query parameters of a link; a parameter without "=" has the value "". Null when
     * the link has no query.
     */
    public static Hashtable<String, String> getMegLinkParameters(String link) {
        if (link == null || link.indexOf('?') < 0) {
            return null;
        }
        String query = link.substring(link.indexOf('?') + 1);
        if (query.indexOf('#') >= 0) {
            query = query.substring(0, query.indexOf('#'));
        }
        if (query.isEmpty()) {
            return null;
        }
        Hashtable<String, String> parameters = new Hashtable<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String key = Uri.decode(equals < 0 ? pair : pair.substring(0, equals));
            if (!key.isEmpty()) {
                parameters.put(key, equals < 0 ? "" : Uri.decode(pair.substring(equals + 1)));
            }
        }
        return parameters;
    }

    /**
     * The given title, or the localised name of the entity when the title is empty.
     */
    public static String getTitleForEntity(DatabaseEntityAliases alias, String title) {
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        if (alias == null) {
            return "";
        }
        String key = TITLE_KEYS.get(alias.name());
        if (key == null) {
            key = "screen_title_" + alias.name().toLowerCase(Locale.US);
        }
        return LocalizationManager.getString(key);
    }

    /**
     * Path segments after the scheme, without the query. With stripEvent, a leading
     * "events/&lt;identifier&gt;" is left out.
     */
    private static List<String> getPathSegments(String meglink, boolean stripEvent) {
        List<String> segments = new ArrayList<>();
        if (meglink == null) {
            return segments;
        }
        String path = meglink;
        if (path.contains("://")) {
            path = path.substring(path.indexOf("://") + 3);
        }
        if (path.indexOf('?') >= 0) {
            path = path.substring(0, path.indexOf('?'));
        }
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        if (stripEvent && !segments.isEmpty() && segments.get(0).equalsIgnoreCase(EVENTS_SEGMENT)) {
            segments.remove(0);
            if (!segments.isEmpty()) {
                segments.remove(0);
            }
        }
        return segments;
    }
}
