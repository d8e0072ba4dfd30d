/*
 * Answers layout questions for detail view screens by section code: which sections an entity's
 * screen shows, its fixed static sections, each section's icon, and whether a section gets card
 * margins, a footer or a bottom shadow. The section list for most entities comes from the current
 * event configuration; only event news uses the fixed feed list here. The icon lookup resolves
 * most icons through theme attributes via getResource, while two codes use fixed drawables.
 * getCardViewLayoutParams relies on isCardViewLayoutEnabled, so both must agree on which codes
 * count as cards. All methods are static and keep no state between calls.
 */
package com.meldavo.detailview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.utils.StylesAndThemesUtils;
import com.meldavo.utils.Utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * Manage the sections (tabs) that are to be displayed in a detail view screen: which sections are shown,
 * their icons and their card layout.
 */
public class DetailViewSectionManager {

    private static String[] kmExhibitorTabs = {
            "header",
            "locations",
            "contact_details",
            "portrait",
            "description",
            "related_documents",
            "note",
            "share",
            "related_products",
            "related_categories",
            "brands",
            "related_people",
            "related_sessions"
    };

    private static String[] kmSessionTabs = {
            "header",
            "km_art",
            "session_info",
            "locations",
            "km_dozent",
            "description",
            "contact_details",
            "related_documents",
            "note",
            "share",
            "related_people",
            "related_sessions",
            "related_companies",
            "km_themenschwerpunkt"
    };

    private static String[] kmProductTabs = {
            "header",
            "related_companies",
            "locations",
            "description",
            "contact_details",
            "related_documents",
            "note",
            "share"
    };

    private static String[] kmPersonTabs = {
            "header",
            "contact_details",
            "description",
            "related_documents",
            "note",
            "share",
            "related_sessions"
    };

    private static String[] kmLocationTabs = {
            "header",
            "related_sessions"
    };

    private static String[] kmMoreTabs = {
            "header",
            "description",
            "contact_details"
    };

    /**
     * Section codes for event news screens, returned directly by getDetailViewSectionTitlesList
     * instead of being read from the event configuration.
     */
    private static String[] kmFeedTabs = {
            "feed_header",
            "feed_enclosures",
            "share"
    };

    /**
     * Section codes configured for the detail view screen of the given entity.
     */
    public static List<String> getDetailViewSectionTitlesList(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        // A new list is built on every call, so callers may change it freely. It stays empty when
        // the alias resolves to null, when the entity has no case below, or when the configuration
        // returns null for that entity.
        List<String> list = new Vector<>();
        String[] items = null;
        EntityColumns.Entities entity = DatabaseEntityHelper.resolveEntity(entityAlias);
        if (entity != null) {
            switch (entity) {
                case BOOTH: // Exhibitor
                    items = CurrentEventConfigurationProvider.getDetailScreensExhibitorTabs();
                    break;
                case PERSON:
                    items = CurrentEventConfigurationProvider.getDetailScreensPersonTabs();
                    break;
                case PRODUCT: // Product
                    items = CurrentEventConfigurationProvider.getDetailScreensProductTabs();
                    break;
                case SESSION: // Session
                    items = CurrentEventConfigurationProvider.getDetailScreensSessionTabs();
                    break;
                case LOCATION: // Location
                    items = CurrentEventConfigurationProvider.getDetailScreensLocationTabs();
                    break;
                case MORE_TAB:
                    items = CurrentEventConfigurationProvider.getDetailScreensMoreTabs();
                    break;
                case ATTENDEES: // Attendee
                    items = CurrentEventConfigurationProvider.getDetailScreensAttendeesTabs();
                    break;
                case EVENT_NEWS:
                    items = kmFeedTabs;
                    break;
            }
        }
        if (items != null) {
            // The array elements are copied into the list, so changes to the returned list do not
            // touch the configuration array or kmFeedTabs.
            Collections.addAll(list, items);
        }
        return list;
    }


    public static LinkedHashMap<String, Integer> getDetailViewStaticSectionTitlesList(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        // LinkedHashMap keeps insertion order, so callers iterating the keys see the sections in
        // the order they are put below. The values are not unique; several keys share 0. A null
        // entity gives an empty map, and any non-null entity without its own case falls to
        // default.
        LinkedHashMap<String, Integer> staticList = new LinkedHashMap<>();
        EntityColumns.Entities entity = DatabaseEntityHelper.resolveEntity(entityAlias);
        if (entity != null) {
            switch (entity) {
                case PERSON:
                    // Person screens use the single combined "image_title" key where the other
                    // entities put separate "image" and "title" keys.
                    staticList.put("image_title", 0);
                    staticList.put("rate_me", 1);
                    staticList.put("static_buttons", 2);

                    break;
                case PRODUCT: // Product
                    // For PRODUCT, iteration order is topics, rate_me, static_buttons, image,
                    // title, because "image" and "title" are inserted last even though their value
                    // is 0.
                    staticList.put("topics", 0);
                    staticList.put("rate_me", 1);
                    staticList.put("static_buttons", 2);
                    staticList.put("image", 0);
                    staticList.put("title", 0);

                    break;
                case SESSION: // Session
                    staticList.put("topics", 0);
                    staticList.put("rate_me", 1);
                    staticList.put("static_buttons", 2);
                    staticList.put("image", 0);
                    staticList.put("title", 0);

                    break;
                case LOCATION: // Location
                    staticList.put("topics", 0);
                    // Location screens have no "rate_me" entry, so "static_buttons" takes the
                    // value 1 here instead of 2.
                    staticList.put("static_buttons", 1);

                    staticList.put("image", 0);
                    staticList.put("title", 0);

                    break;
                default:
                    // Default order is topics, image, title, static_buttons, with no "rate_me".
                    staticList.put("topics", 0);

                    staticList.put("image", 0);
                    staticList.put("title", 0);

                    staticList.put("static_buttons", 1);
                    break;
            }
        }
        return staticList;
    }

    /**
     * Get the drawable for a section.
     */
    public static Drawable getIconForDetailViewSection(Context context, String sectionValue) {
        // A resId of 0 means no icon. A null sectionValue, and any code not matched below such as
        // "share" or "header", make the method return null.
        int resId = 0;
        if (sectionValue != null) {
            switch (sectionValue) {
                case "locations":
                    // Icons looked up with getResource come from the MEGAppDetail attributes of
                    // the given context's theme, so they can differ between themes.
                    // "contact_details" and "note" always use fixed drawables.
                    resId = getResource(context, R.styleable.MEGAppDetail_detailViewRelatedLocationsSectionIcon);
                    break;
                case "contact_details":
                    resId = R.drawable.we_contact;
                    break;
                case "description":
                case "km_art":
                case "km_dozent":
                case "km_themenschwerpunkt":
                case "portrait":
                    // Several content-style codes, including the "km_" ones and "portrait", share
                    // the description icon.
                    resId =  getResource(context, R.styleable.MEGAppDetail_detailViewDescriptionSectionIcon);
                    break;
                case "feed_enclosures":
                case "related_documents":
                    resId = getResource(context, R.styleable.MEGAppDetail_detailViewRelatedDocumentsSectionIcon);
                    break;
                case "note":
                    resId =  R.drawable.we_notes;
                    break;
                case "session_info":
                    resId =  getResource(context, R.styleable.MEGAppDetail_detailViewSessionTimeSectionIcon);
                    break;
            }

            if(resId!=0){
                // mutate() gives the header its own drawable state; otherwise the white filter would
                // reach every icon of the same resource, such as the contact rows'.
                Drawable drawable = ContextCompat.getDrawable(MultiEventsApplication.getAppContext(),resId).mutate();
                int filterColor = Color.parseColor("#ffffff");
                // SRC_IN keeps the icon's alpha shape and replaces its colour with the white
                // filter colour.
                drawable.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                return drawable;
            }

        }
        return null;
    }

    public static ViewGroup.LayoutParams getCardViewLayoutParams(String sectionCode,int topMarginDp,int bottomMarginDp){
        Context context = MultiEventsApplication.getAppContext();
        // Both width and height match the parent; only the horizontal margins depend on the
        // section code.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if(isCardViewLayoutEnabled(sectionCode)){
            // Card sections get 12dp side margins. The caller's top and bottom values are in dp
            // and are converted to pixels for the same context, so topMarginDp 8 becomes
            // Utils.dpToPx(8, context).
            params.setMargins(Utils.dpToPx(12,context),Utils.dpToPx(topMarginDp,context),Utils.dpToPx(12,context),Utils.dpToPx(bottomMarginDp,context));
        }else{
            // Non-card sections stretch to the parent's edges. They keep the caller's vertical
            // spacing.
            params.setMargins(Utils.dpToPx(0,context),Utils.dpToPx(topMarginDp,context),Utils.dpToPx(0,context),Utils.dpToPx(bottomMarginDp,context));
        }
        return params;
    }

    /**
     * sectionCode must not be null, because a switch on a null String throws NullPointerException.
     * Only the six codes in the first group return true. The named false cases fall through to
     * default, so any unknown code also gives false.
     */
    public static boolean isCardViewFooterEnabled(String sectionCode){
        switch (sectionCode){
            case "locations":
            case "contact_details":
            case "session_info":
            case "note":
            case "share":
            case "header":
                // "header" has a footer here even though isCardViewLayoutEnabled treats it as a
                // non-card section.
                return true;
            case "image":
            case "title":
            case "topics":
            case "rate_me":
            case "image_title":
            case "description":
            case "related_documents":
            case "related_companies":
            case "related_products":
            case "related_sessions":
            case "related_people":
            case "related_categories":
            case "brands":
            case "km_art":
            case "km_dozent":
            case "km_themenschwerpunkt":
            case "survey":
            case "Tags":
            case "ImageAndTitle":
            case "AboutMe":
            case "AboutMyCompany":
            case "AttendeeContactDetails":
            case "NetworkingButtons":
            default:
                return false;
        }
    }

    /**
     * Same null precondition as isCardViewFooterEnabled. True only for the first group. Some codes
     * differ between the two methods: "feed_enclosures" is a card here, but it is absent from the
     * footer list and so gets no footer.
     */
    public static boolean isCardViewLayoutEnabled(String sectionCode){
        switch (sectionCode){
            case "locations":
            case "contact_details":
            case "session_info":
            case "related_documents":
            case "feed_enclosures":
            case "note":
            case "share":
            case "description":
            case "survey":
            case "Tags":
            case "AboutMe":
            case "AboutMyCompany":
            case "AttendeeContactDetails":
            case "NetworkingButtons":
            case "portrait":
            case "km_art":
            case "km_dozent":
            case "km_themenschwerpunkt":
                return true;
            // These named cases return false exactly like default; any code not listed in the true
            // group, including new ones, gets no card layout.
            case "contact_person":
            case "related_people":
            case "related_companies":
            case "image":
            case "topics":
            case "title":
            case "rate_me":
            case "image_title":
            case "related_products":
            case "related_sessions":
            case "related_categories":
            case "brands":
            case "header":
            case "ImageAndTitle":
            default:
                return false;
        }
    }

    /**
     * sectionCode must not be null. The true set is the card layout set plus "contact_person" and
     * "brands", so those two get a bottom shadow without card side margins.
     */
    public static boolean isCardViewLayoutBottomShadowEnabled(String sectionCode){
        switch (sectionCode){
            case "locations":
            case "contact_details":
            case "session_info":
            case "related_documents":
            case "feed_enclosures":
            case "note":
            case "share":
            case "description":
            case "survey":
            case "Tags":
            case "AboutMe":
            case "AboutMyCompany":
            case "AttendeeContactDetails":
            case "NetworkingButtons":
            case "portrait":
            case "contact_person":
            case "km_art":
            case "km_dozent":
            case "km_themenschwerpunkt":
            case "brands":
                return true;
            // As in the other methods, the listed false cases and all unknown codes share the
            // default result.
            case "related_people":
            case "related_companies":
            case "image":
            case "topics":
            case "title":
            case "rate_me":
            case "image_title":
            case "related_products":
            case "related_sessions":
            case "related_categories":
            case "header":
            case "ImageAndTitle":
            default:
                return false;
        }
    }

    /**
     * resId here is an index into the MEGAppDetail styleable, not a resource id;
     * StylesAndThemesUtils turns it into the resource id set in the context's theme.
     */
    private static int getResource(Context context,int resId){
        return StylesAndThemesUtils.getStyleableResourceId(context, R.styleable.MEGAppDetail, resId);
    }
}
