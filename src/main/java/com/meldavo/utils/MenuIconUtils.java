/*
 * Translates menu icon names, given without file extension, into replacement icon names using a
 * static lookup table that is filled once when the class loads. Callers pass a name to
 * getIconFileName and get back the mapped name, or the same name when the table has no entry for
 * it, so unknown icons pass through unchanged. Several keys share one target; for example both the
 * person and exhibitors keys resolve to we_profile. The table is a public mutable HashMap, so any
 * code can add or override entries.
 */
package com.meldavo.utils;

import java.util.HashMap;
import java.util.Map;

public class MenuIconUtils
{
    /**
     * Keys and values are both names without extension. Lookups are exact and case-sensitive,
     * because HashMap compares keys with String.equals.
     */
    public static Map<String, String> menuIconsMappingWithoutExtension = new HashMap<>();

    /**
     * Runs once during class initialization, before any call to getIconFileName can read the map.
     */
    static
    {
        menuIconsMappingWithoutExtension.put("menu_icons_champagne_normal", "we_icebreaker");
        menuIconsMappingWithoutExtension.put("menu_icons_documents_normal", "we_whitepaper");
        menuIconsMappingWithoutExtension.put("menu_icons_exhibitors_normal", "we_profile");
        menuIconsMappingWithoutExtension.put("menu_icons_person_normal", "we_profile");
        menuIconsMappingWithoutExtension.put("menu_icons_facebook_normal", "we_social_feedback");
        menuIconsMappingWithoutExtension.put("menu_icons_favorites_normal", "we_my_event");
        menuIconsMappingWithoutExtension.put("menu_icons_fax_normal", "we_phone");
        menuIconsMappingWithoutExtension.put("menu_icons_feedback_normal", "we_feedback");
        menuIconsMappingWithoutExtension.put("menu_icons_food_normal", "we_dinner");
        menuIconsMappingWithoutExtension.put("menu_icons_inbox_normal", "we_mail");
        menuIconsMappingWithoutExtension.put("menu_icons_info_normal", "we_info");
        menuIconsMappingWithoutExtension.put("menu_icons_information_normal", "we_info");
        menuIconsMappingWithoutExtension.put("menu_icons_linkedin_normal", "we_social_linkedin");
        // This key has no _normal suffix, so only the exact name menu_icons_map_list maps to
        // we_list_view.
        menuIconsMappingWithoutExtension.put("menu_icons_map_list", "we_list_view");
        menuIconsMappingWithoutExtension.put("menu_icons_matchmaking_normal", "we_app_machfinder");
        menuIconsMappingWithoutExtension.put("menu_icons_meetings_normal", "we_meeting");
        menuIconsMappingWithoutExtension.put("menu_icons_products_normal", "we_reports");
        menuIconsMappingWithoutExtension.put("menu_icons_cityinfo_normal", "we_reports");
        menuIconsMappingWithoutExtension.put("menu_icons_networking_ios_normal", "we_networking_zone");
        menuIconsMappingWithoutExtension.put("menu_icons_notes_normal", "we_edit");
        menuIconsMappingWithoutExtension.put("menu_icons_pen_normal", "we_edit");
        menuIconsMappingWithoutExtension.put("menu_icons_sessions_normal", "we_sessions");
        menuIconsMappingWithoutExtension.put("menu_icons_speaker_normal", "we_speaker");
        menuIconsMappingWithoutExtension.put("menu_icons_speakers_normal", "we_speaker");
        menuIconsMappingWithoutExtension.put("menu_icons_startups_normal", "we_startup_lounge");
        menuIconsMappingWithoutExtension.put("menu_icons_tickets_normal", "we_ticket");
        menuIconsMappingWithoutExtension.put("menu_icons_update_normal", "we_update");
        menuIconsMappingWithoutExtension.put("menu_icons_wifi_normal", "we_wifi");
        menuIconsMappingWithoutExtension.put("menu_icons_xing_normal", "we_social_xing");
        menuIconsMappingWithoutExtension.put("menu_icons_home_normal", "we_home");
        menuIconsMappingWithoutExtension.put("menu_icons_youtube_normal", "we_social_youtube");
    }

    /**
     * Returns the mapped name for a known key and otherwise the argument itself. For example,
     * menu_icons_home_normal gives we_home, while my_icon gives my_icon. A null argument yields
     * null, because the table holds no null key.
     */
    public static String getIconFileName(String iconFileNameWithoutExtension)
    {
        String predefinedFileName = null;
        // containsKey guards the get call. The null check below also covers a key that maps to a
        // null value.
        if (menuIconsMappingWithoutExtension.containsKey(iconFileNameWithoutExtension))
        {
            predefinedFileName = menuIconsMappingWithoutExtension.get(iconFileNameWithoutExtension);
        }
        // If icon not found in predefined table, just use the requested argument
        if(predefinedFileName == null)
        {
            predefinedFileName = iconFileNameWithoutExtension;
        }

        return predefinedFileName;
    }
}
