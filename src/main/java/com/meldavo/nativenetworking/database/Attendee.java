/*
 * Holds one event participant's profile, built from server JSON, from a SQLite cursor row or from
 * ContentValues, and offers helpers that format it for display. Each factory reads JSON keys or
 * the ATTENDEES column names and hands them to one of several constructors. The shorter
 * constructors build a list entry with detailsFetched false, and the longest ones build a detailed
 * profile with detailsFetched true. Check-in state is worked out by matching the attendee's
 * CheckInEvent list against the event EventsManager reports as current, so the answer depends on
 * which event is current when it is asked. Name helpers cut titles to eight characters and fall
 * back when name parts are missing.
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.tags.TagsManager;
import com.meldavo.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable so an attendee can be passed whole between components, for example through intents
 * or bundles; every field is a String, Integer, boolean, int or List, so each field type other
 * than CheckInEvent is serializable as it stands.
 */
public class Attendee implements Serializable{

    // Attendees table and column names
    private static final String TABLE_ATTENDEES = "ATTENDEES";
    /**
     * The cursor and ContentValues readers below look up values by these column names, so renaming
     * a constant changes which key is read and must match the keys the stored rows use.
     */
    private static final String COLUMN_ATTENDEE_UUID = "UUID";
    private static final String COLUMN_ATTENDEE_FIRST_NAME = "FIRST_NAME";
    private static final String COLUMN_ATTENDEE_LAST_NAME = "LAST_NAME";
    private static final String COLUMN_ATTENDEE_COMPANY = "COMPANY";
    private static final String COLUMN_ATTENDEE_POSITION = "POSITION";
    private static final String COLUMN_ATTENDEE_URL = "URL";
    private static final String COLUMN_ATTENDEE_TABLE_IMAGE_URL = "TABLE_IMAGE_URL";
    private static final String COLUMN_ATTENDEE_IMAGE_URL = "IMAGE_URL";
    private static final String COLUMN_ATTENDEE_FULL_NAME = "FULL_NAME";
    private static final String COLUMN_ATTENDEE_DETAIL_IMAGE_URL = "DETAIL_IMAGE_URL";
    private static final String COLUMN_ATTENDEE_ABOUT_ME = "ABOUT_ME";
    private static final String COLUMN_ATTENDEE_TAGS = "TAGS";
    private static final String COLUMN_ATTENDEE_ABOUT_MY_COMPANY = "ABOUT_MY_COMPANY";
    private static final String COLUMN_ATTENDEE_MATCHING_SCORE = "MATCHING_SCORE";
    private static final String COLUMN_ATTENDEE_PHONE = "PHONE";
    private static final String COLUMN_ATTENDEE_EMAIL = "EMAIL";
    private static final String COLUMN_ATTENDEE_WEBSITES = "WEBSITES";
    private static final String COLUMN_ATTENDEE_TWITTER = "TWITTER";
    private static final String COLUMN_ATTENDEE_XING = "XING";
    private static final String COLUMN_ATTENDEE_LINKEDIN = "LINKEDIN";
    private static final String COLUMN_ATTENDEE_TITLE = "TITLE";
    private static final String COLUMN_ATTENDEE_ETAG = "ETAG";
    private static final String COLUMN_CHAT_USER = "CHAT_USER";
    /**
     * The column is named SURVEY_ANSWERS_JSON_PAYLOAD but holds the payload the JSON key
     * survey_answer_json_payload supplies; attendeeFromCursor reads it only when the cursor has
     * the column.
     */
    private static final String COLUMN_ATTENDEE_QUESTIONS_RESPONSES = "SURVEY_ANSWERS_JSON_PAYLOAD";
    private static final String COLUMN_ATTENDEE_COMPANY_SIZE = "COMPANY_SIZE";
    private static final String COLUMN_ATTENDEE_COMPANY_LOCATION = "COMPANY_LOCATION";
    private static final String COLUMN_ATTENDEE_INDUSTRY = "INDUSTRY";
    private static final String COLUMN_ATTENDEE_JOB_LEVEL = "JOB_LEVEL";
    private static final String COLUMN_ATTENDEE_INFLUENCER_DECISIONMAKER = "INFLUENCER_DECISIONMAKER";
    private static final String COLUMN_ATTENDEE_VENDOR_ENDUSER = "VENDOR_ENDUSER";
    private static final String COLUMN_ATTENDEE_INVESTMENT = "INVESTMENT";
    private static final String COLUMN_ATTENDEE_MEG_TABLE_COMPANY_LOGO_FULL_URL = "MEG_TABLE_COMPANY_LOGO_FULL_URL";
    /**
     * Column for jobTitleIndex; attendeeFromCursor falls back to 10 when a cursor lacks it.
     */
    private static final String COLUMN_ATTENDEE_JOB_TITLE_INDEX = "JOB_TITLE";
    /**
     * Holds the attendee's CheckInEvent list as one string;
     * NetworkingUtils.stringToCheckedInEventList parses it back when a row is read.
     */
    private static final String COLUMN_ATTENDEE_EVENTS = "ATTENDEE_EVENTS";
    private static final String COLUMN_ATTENDEE_DINNER = "ATTENDEE_DINNER";
    /**
     * Unqualified key used only by initForInbox, where the attendee's uuid comes from the inbox
     * row rather than from the ATTENDEES columns.
     */
    private static final String COLUMN_REMOTE_PARTICIPANT_UUID = "REMOTE_PARTICIPANT_UUID";

    private String uuid;
    private String title;

    /**
     * Chat identity accessor; it returns the attendee uuid rather than chatUser.
     */
    public String getJabberId() {
        return uuid;
    }

    /**
     * Returns the uuid as well, the same value getJabberId returns.
     */
    public String getJabberPassword() {
        return uuid;
    }

    private String fullName;
    private String firstName;
    private String lastName;
    private String company;
    private String position;
    private String url;

    public String getUuid() {
        return uuid;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Works on a local copy, so the stored title is left as it was; for example "Professor" (9
     * chars) gives "Professo...", while a title of 8 chars or fewer, or null, is returned
     * unchanged.
     */
    public String getTitle() {
        String title = this.title;

        if (title != null && title.length() > 8)
            title = title.substring(0, 8).trim() + "...";

        return title;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Static form used by attendeeFromJSON, applying the same eight-character cut as getTitle.
     * Example: title "Professor", first "Ann", last "Lee" gives "Professo... Ann Lee". A null or
     * empty title becomes "", which leaves a leading space that the caller trims; a null first or
     * last name is printed as the text "null" by String.format.
     */
    public static String getFullName(String title, String firstName, String lastName) {

        if (title != null && title.length() > 8)
            title = title.substring(0, 8).trim() + "...";

        return String.format("%s %s %s", TextUtils.isEmpty(title)?"":title, firstName, lastName);
    }

    /**
     * Shows the title only when, after the eight-character cut, it still contains "dr." in any
     * case; otherwise shortTitle stays "" and the result starts with a space, e.g. " Ann Lee".
     */
    public String getFullShortName() {

        if (title != null && title.length() > 8)
            title = title.substring(0, 8).trim() + "...";

        String shortTitle = "";
        if(!TextUtils.isEmpty(title) && title.toLowerCase().contains("dr."))
            shortTitle = title;

        return String.format("%s %s %s", shortTitle, firstName, lastName);
    }

    public String getFirstName() { return firstName; }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }

    public String getPosition() {
        return position;
    }

    public String getTableImageUrl() {
        return tableImageUrl;
    }

    public String getEtag() { return etag; }

    public boolean isDetailsFetched() { return detailsFetched; }

    public String getImageUrl() { return imageUrl;    }

    public String getDetailImageUrl() { return detailImageUrl; }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getSurveyAnswerJsonPayload() {
        return surveyAnswerJsonPayload;
    }

    public String getTags() {
        return tags;
    }

    /**
     * Falls back to "{}" so callers that parse the result as a JSON object get an empty object
     * rather than null.
     */
    public String getCompleteTags() {
        return completeTagsString != null ? completeTagsString : "{}";
    }

    public String getAboutMyCompany() {
        return aboutMyCompany;
    }
    public String getPhone() { return phone; }
    public String getEmail() {
        return email;
    }
    public String getDinner() {
        return dinner;
    }

    public List<String> getWebSites() {
        return webSites;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getXing() {
        return xing;
    }

    public String getLinkedInd() {
        return linkedInd;
    }

    /**
     * Separated tag text produced by TagsManager.getSeparatedTags, as opposed to
     * completeTagsString, which keeps the raw "tags" JSON object.
     */
    private String tags;
    private String completeTagsString;
    private String tableImageUrl;
    private String etag;
    private String imageUrl;
    private String detailImageUrl;
    private String aboutMe;
    private String aboutMyCompany;
    private String phone;
    private String email;
    /**
     * From JSON this is the "websites" array; stored rows keep it as one "|"-separated string that
     * the readers split back into a list.
     */
    private List<String> webSites;
    private String twitter;
    private String xing;
    private String linkedInd;

    /**
     * True only when one of the two longest constructors built the object, i.e. a profile parsed
     * with an eTag or read back from a row; the shorter constructors set it to false.
     */
    private boolean detailsFetched;

    private String chatUser;
    private String surveyAnswerJsonPayload;

    /**
     * Boxed so "unknown" can be null; attendeeFromJSON always leaves both this and jobTitleIndex
     * null, and they are filled later through setters or from stored rows.
     */
    private Integer matchingScore;
    private Integer jobTitleIndex;
    private Integer companySize;
    private String companyLocation;
    private String industry;
    private String jobLevel;
    private String influencerDecisionmaker;
    private String vendorEnduser;
    private String investment;
    private String companyLogoFullUrl;

    /**
     * Check-in records, one per event; getCheckedIn picks the one for the current event.
     */
    private List<CheckInEvent> attendeeEvents;
    private String dinner;

    /**
     * Takes the first character of the first and last name, e.g. "Ann" and "Lee" give "AL". A null
     * or empty name makes substring or the getter chain throw, and the catch then returns "NO" in
     * place of initials.
     */
    public String getInitials(){
        String initials = "";
        try {
               initials = getFirstName().substring(0, 1)
                    .concat(getLastName().substring(0, 1));
        }
        catch (Exception ex){
            ex.printStackTrace();
            initials = "NO";
        }

        return initials;
    }

    /**
     * Uses up to the first five characters of the company name rather than true initials, e.g.
     * "Example Corp" gives "Examp"; a null company becomes "" before the cut, so this path returns
     * "" rather than "NO".
     */
    public String getCompanyInitials(){
        String initials = "";
        try {
            String companyName = getCompany();
            if(companyName == null) companyName = "";

            if(companyName.length() > 5) companyName = companyName.substring(0,5);

            initials = companyName;
        }
        catch (Exception ex){
            ex.printStackTrace();
            initials = "NO";
        }

        return initials;
    }

    /**
     * Joins the parts with a space only before names, so a title with names gives "Professo... Ann
     * Lee", while no title gives " Ann Lee" with a leading space; getTitle supplies the already
     * shortened title. Empty or null parts are skipped, and with all three missing the result is
     * "".
     */
    public String getAttendeeFullName() {
        String fullName = "";
        // title
        if (!TextUtils.isEmpty(getTitle())) {
            fullName = fullName.concat(getTitle());
        }

        // first name
        if (!TextUtils.isEmpty(getFirstName())) {
            fullName = fullName.concat(" " + getFirstName());
        }

        // last name
        if (!TextUtils.isEmpty(getLastName())) {
            fullName = fullName.concat(" " + getLastName());
        }

        return fullName;
    }

    public Integer getMatchingScore() {
        return matchingScore;
    }

    public Integer getJobTitleIndex() {
        return jobTitleIndex;
    }

    public Integer getCompanySize() {
        return companySize;
    }

    public String getCompanyLocation() {
        return companyLocation;
    }

    public String getIndustry() {
        return industry;
    }

    public String getJobLevel() {
        return jobLevel;
    }

    public String getInfluencerDecisionmaker() {
        return influencerDecisionmaker;
    }

    public String getVendorEnduser() {
        return vendorEnduser;
    }

    public String getInvestment() {
        return investment;
    }

    public String getCompanyLogoFullUrl() {
        return companyLogoFullUrl;
    }

    /**
     * Returns the first non-null of detail image, image, table image, then profile url. Only null
     * is skipped, so an empty string at an earlier step is returned as is.
     */
    public String getBestQualityImagePath() {
        String imageUrl = getDetailImageUrl();
        if (imageUrl == null) {
            imageUrl = getImageUrl();
        }
        if (imageUrl == null) {
            imageUrl = getTableImageUrl();
        }
        if (imageUrl == null) {
            imageUrl = getUrl();
        }
        return imageUrl;
    }

    /**
     * Counter kept only in memory; the readers and constructors here never set it, so a new
     * instance starts at 0.
     */
    public int getIgnoreCount() {
        return ignoreCount;
    }

    public void setIgnoreCount(int ignoreCount) {
        this.ignoreCount = ignoreCount;
    }

    private int ignoreCount;

    public void setMatchingScore(Integer matchingScore) {
        this.matchingScore = matchingScore;
    }

    public void setJobTitleIndex(Integer jobTitleIndex) {
        this.jobTitleIndex = jobTitleIndex;
    }

    public void setSurveyAnswerJsonPayload(String surveyAnswerJsonPayload) {
        this.surveyAnswerJsonPayload = surveyAnswerJsonPayload;
    }

    public List<CheckInEvent> getAttendeeEvents() {
        return attendeeEvents;
    }


    /**
     * Writes each event's toString() followed by a comma, then drops the last comma. With no
     * events the builder holds only "[" (length 1) and the result is "[]"; with one event "[e,"
     * passes the length check and becomes "[e]". A null list is treated as empty.
     */
    public String getAttendeeEventsString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (CheckInEvent event:attendeeEvents != null ? attendeeEvents : new ArrayList<CheckInEvent>()
                ) {
            sb.append(event).append(",");
        }
        if(sb.length()>2){
            int index = sb.lastIndexOf(",");
            sb.deleteCharAt(index);
        }
        return sb
                       .append("]")
                       .toString();
    }

    public void setAttendeeEvents(List<CheckInEvent> attendeeEvents) {
        this.attendeeEvents = attendeeEvents;
    }

    /**
     * Status is compared case-insensitively, so "CHECKED_IN" also counts; false when there is no
     * current event or no record for it.
     */
    public boolean isCheckedIn() {
        return getCheckedIn() != null && "checked_in".equalsIgnoreCase(getCheckedIn().status);
    }

    /**
     * Same lookup as isCheckedIn, matching the "checked_out" status instead; both can be false at
     * once, e.g. when the record has another status.
     */
    public boolean isCheckedOut() {
        return getCheckedIn() != null && "checked_out".equalsIgnoreCase(getCheckedIn().status);
    }



    /**
     * Returns the first record whose event_uuid equals the current event's uuid, ignoring case. It
     * returns null when EventsManager has no current event, when the list is null or empty, or
     * when no record matches.
     */
    public CheckInEvent getCheckedIn() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if(event != null ) {
            if(this.attendeeEvents != null && attendeeEvents.size() > 0) {
                for (CheckInEvent e : this.attendeeEvents
                        ) {
                    if (event.getUuid().equalsIgnoreCase(e.event_uuid))
                        return e;
                }
            }
        }
        return null;
    }

    /**
     * Same matching as the instance method, but parses the stored events string first, so a caller
     * holding only the ATTENDEES_EVENTS column text can check status without building an Attendee.
     * A null string returns null before EventsManager is asked.
     */
    public static CheckInEvent getCheckedIn(String attendeeEventsString) {
        if (attendeeEventsString == null)
            return null;

        List<CheckInEvent> attendeeEvents = NetworkingUtils.stringToCheckedInEventList(attendeeEventsString);
        Event event = EventsManager.getInstance().getCurrentEvent();
        if(event != null ) {
            if(attendeeEvents != null && attendeeEvents.size() > 0) {
                for (CheckInEvent e : attendeeEvents
                        ) {
                    if (event.getUuid().equalsIgnoreCase(e.event_uuid))
                        return e;
                }
            }
        }
        return null;
    }


    /**
     * List-entry constructor: sets detailsFetched false and leaves etag, image, contact, website,
     * social, survey and company logo fields null.
     */
    public Attendee(String uuid, String title, String fullName, String firstName,
                    String lastName, String company, String position, String attendeeUrl,
                    String tableImageUrl, String tags, Integer matchingScore, Integer jobTitleIndex,
                    List<CheckInEvent> attendeeEvents, String dinner, Integer companySize,
                    String companyLocation, String industry, String jobLevel,
                    String influencerDecisionmaker, String vendorEnduser, String investment, String chatUser) {
        this.uuid = uuid;
        this.title = title;
        this.fullName = fullName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.company = company;
        this.position = position;
        url = attendeeUrl;
        this.tableImageUrl = tableImageUrl;
        this.tags = tags;
        this.matchingScore = matchingScore;
        detailsFetched = false;
        this.jobTitleIndex = jobTitleIndex;
        this.attendeeEvents = attendeeEvents;
        this.dinner = dinner;
        this.companySize = companySize;
        this.companyLocation = companyLocation;
        this.industry = industry;
        this.jobLevel = jobLevel;
        this.influencerDecisionmaker = influencerDecisionmaker;
        this.vendorEnduser = vendorEnduser;
        this.investment = investment;
        this.chatUser = chatUser;
    }

    /**
     * Delegates to the list-entry constructor, then also keeps the raw tags JSON so
     * getCompleteTags can return it.
     */
    public Attendee(String uuid, String title, String fullName, String firstName,
                    String lastName, String company, String position, String attendeeUrl,
                    String tableImageUrl, String tags, Integer matchingScore, Integer jobTitleIndex,
                    List<CheckInEvent> attendeeEvents, String dinner, String completeTagsString,
                    Integer companySize, String companyLocation, String industry, String jobLevel,
                    String influencerDecisionmaker, String vendorEnduser, String investment, String chatUser) {
        this(uuid, title, fullName, firstName, lastName, company, position, attendeeUrl, tableImageUrl,
                tags, matchingScore, jobTitleIndex, attendeeEvents, dinner, companySize, companyLocation,
                industry, jobLevel, influencerDecisionmaker, vendorEnduser, investment, chatUser);
        this.completeTagsString = completeTagsString;
    }

    //FULL
    public Attendee(String uuid, String title, String fullName, String firstName,
                    String lastName, String company, String position, String attendeeUrl,
                    String tableImageUrl, String etag, String imageUrl, String detailImageUrl,
                    String aboutMe, String aboutMyCompany, String phone, String email, List<String> webSites,
                    String twitter, String xing, String linkedInd, String tags, Integer matchingScore,
                    String surveyAnswerJsonPayload, Integer jobTitleIndex, Integer companySize,
                    String companyLocation, String industry, String jobLevel, String influencerDecisionmaker,
                    String vendorEnduser, String investment, String companyLogoFullUrl,
                    List<CheckInEvent> attendeeEvents, String dinner, String chatUser)
    {
        // Full constructor: sets detailsFetched true; unlike the list-entry constructors it passes
        // the title through Utils.getNonNullString before storing it.
        this.uuid = uuid;
        this.title = Utils.getNonNullString(title);
        this.fullName = fullName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.tags = tags;
        this.company = company;
        this.position = position;
        url = attendeeUrl;
        this.tableImageUrl = tableImageUrl;
        detailsFetched = true;
        this.etag = etag;
        this.imageUrl = imageUrl;
        this.detailImageUrl = detailImageUrl;
        this.aboutMe = aboutMe;
        this.aboutMyCompany = aboutMyCompany;
        this.phone = phone;
        this.email = email;
        this.chatUser = chatUser;
        this.webSites =  webSites;
        this.twitter = twitter;
        this.xing = xing;
        this.linkedInd = linkedInd;

        this.matchingScore = matchingScore;
        this.surveyAnswerJsonPayload = surveyAnswerJsonPayload;
        this.jobTitleIndex = jobTitleIndex;
        this.companySize = companySize;
        this.companyLocation = companyLocation;
        this.industry = industry;
        this.jobLevel = jobLevel;
        this.influencerDecisionmaker = influencerDecisionmaker;
        this.vendorEnduser = vendorEnduser;
        this.investment = investment;
        this.companyLogoFullUrl = companyLogoFullUrl;
        this.attendeeEvents = attendeeEvents;
        this.dinner = dinner;
    }

    /**
     * Delegates to the full constructor and then adds the raw tags JSON, the only field that
     * constructor does not set.
     */
    public Attendee(String uuid, String title, String fullName, String firstName,
                    String lastName, String company, String position, String attendeeUrl,
                    String tableImageUrl, String etag, String imageUrl, String detailImageUrl,
                    String aboutMe, String aboutMyCompany, String phone, String email, List<String> webSites,
                    String twitter, String xing, String linkedInd, String tags, Integer matchingScore,
                    String surveyAnswerJsonPayload, Integer jobTitleIndex, Integer companySize,
                    String companyLocation, String industry, String jobLevel, String influencerDecisionmaker,
                    String vendorEnduser, String investment, String companyLogoFullUrl, List<CheckInEvent> attendeeEvents,
                    String dinner, String completeTagsString, String chatUser) {
        this(uuid, title, fullName, firstName, lastName, company, position, attendeeUrl,
                tableImageUrl, etag, imageUrl, detailImageUrl, aboutMe, aboutMyCompany,
                phone, email, webSites, twitter, xing, linkedInd, tags, matchingScore, surveyAnswerJsonPayload,
                jobTitleIndex, companySize, companyLocation, industry, jobLevel,
                influencerDecisionmaker, vendorEnduser, investment, companyLogoFullUrl, attendeeEvents,
                dinner, chatUser);
        this.completeTagsString = completeTagsString;
    }

    /**
     * Minimal instance with only id and names; everything else keeps Java defaults (null, false,
     * 0).
     */
    public Attendee(String uuid, String fullName, String firstName) {
        this.uuid = uuid;
        this.fullName = fullName;
        this.firstName = firstName;
        detailsFetched = false;
    }

    /**
     * Minimal instance used by attendeeUuidAndChatUserFromCursor when only the id and chat user
     * are needed.
     */
    public Attendee(String uuid, String chatUser) {
        this.uuid = uuid;
        this.chatUser = chatUser;
        detailsFetched = false;
    }


    /**
     * Builds an attendee from server JSON; a null object returns null, and the eTag decides how
     * much is read. Without an eTag it returns a list entry (detailsFetched false) holding the
     * summary fields, survey payload and raw tags. With an eTag it also reads images, contact
     * details, websites and social handles, and returns a full profile that stores the eTag.
     * Missing keys depend on Utils.getStringFromJSON; a malformed "attendee" value makes
     * getJSONObject throw JSONException to the caller.
     */
    public static Attendee attendeeFromJSON(Context context, JSONObject jsonObject, String eTag) throws JSONException {

        if (null == jsonObject) {
            return null;
        }

        JSONObject jsonStructure = jsonObject;

        // Accepts both a bare attendee object and one wrapped under an "attendee" key.
        if (jsonObject.has("attendee")) {
            jsonStructure = jsonObject.getJSONObject("attendee");
        }

        String uuid = Utils.getStringFromJSON(jsonStructure, "uuid");
        String url = Utils.getStringFromJSON(jsonStructure, "url");
        String title = Utils.getStringFromJSON(jsonStructure, "title");
        String first_name = Utils.getStringFromJSON(jsonStructure, "first_name");
        String last_name = Utils.getStringFromJSON(jsonStructure, "last_name");
        // Built, not read: e.g. an empty title with "Ann" and "Lee" formats to " Ann Lee", and
        // trim() removes the leading space.
        String full_name = getFullName(title, first_name, last_name).trim();
        String chatUser = Utils.getStringFromJSON(jsonStructure, "chat_user");
        String company = Utils.getStringFromJSON(jsonStructure, "company");
        String position = Utils.getStringFromJSON(jsonStructure, "position");
        String tags = Utils.getStringFromJSON(jsonStructure, "tags");
        // The same "tags" key is read twice: once as text converted to separated tags here, and
        // once below as a JSON object kept whole.
        tags = TagsManager.getSeparatedTags(tags);

        String completeTagsString = null;
        // optJSONObject returns null when "tags" is missing or is not an object, leaving
        // completeTagsString null so getCompleteTags falls back to "{}".
        final JSONObject completeTags = jsonStructure.optJSONObject("tags");
        if(completeTags != null)
            completeTagsString = completeTags.toString();

        String tableImageUrl = Utils.getStringFromJSON(jsonStructure, "meg_table_image_full_url");
        String surveyAnswerJsonPayload = Utils.getStringFromJSON(jsonStructure, "survey_answer_json_payload");
        Integer companySize = Utils.getIntegerFromJSON(jsonStructure, "company_size");
        String companyLocation = Utils.getStringFromJSON(jsonStructure, "company_location");
        String industry = Utils.getStringFromJSON(jsonStructure, "industry");
        String jobLevel = Utils.getStringFromJSON(jsonStructure, "job_level");
        String influencerDecisionmaker = Utils.getStringFromJSON(jsonStructure, "influencer_decisionmaker");
        String vendorEnduser = Utils.getStringFromJSON(jsonStructure, "vendor_enduser");
        String investment = Utils.getStringFromJSON(jsonStructure, "investment");
        String companyLogoFullUrl = Utils.getStringFromJSON(jsonStructure, "meg_table_company_logo_full_url");
        String dinner = Utils.getStringFromJSON(jsonStructure, "dinner");

        List<CheckInEvent> eventList;
        JSONArray checkedInEventList = jsonStructure.optJSONArray("attendee_events");
        // optJSONArray gives null when "attendee_events" is missing; the conversion then receives
        // null.
        eventList = NetworkingUtils.jsonArrayToArrayListOfCheckInEvent(checkedInEventList);

        // No eTag means this JSON is treated as a list entry; matching score and job title index
        // are passed as null.
        if (null == eTag) {
            Attendee listAttendee = new Attendee(uuid, title, full_name, first_name,
                    last_name, company, position, url,
                    tableImageUrl, tags, null, null, eventList, dinner, completeTagsString,
                    companySize, companyLocation, industry, jobLevel, influencerDecisionmaker,
                    vendorEnduser, investment, chatUser);
            // The list-entry constructor has no survey parameter, so the payload is set
            // afterwards.
            listAttendee.setSurveyAnswerJsonPayload(surveyAnswerJsonPayload);
            return listAttendee;
        }

        String imageUrl = Utils.getStringFromJSON(jsonStructure, "image_full_url");
        String detailImageUrl = Utils.getStringFromJSON(jsonStructure, "image_full_url");
        String aboutMe = Utils.getStringFromJSON(jsonStructure, "about_me");
        String aboutMyCompany = Utils.getStringFromJSON(jsonStructure, "about_my_company");
        String phone = Utils.getStringFromJSON(jsonStructure, "phone");
        String email = Utils.getStringFromJSON(jsonStructure, "email");
        List<String> websites;
        // getJSONArray throws when "websites" is missing or not an array; the catch turns that
        // into an empty list so the profile still builds.
        try {
            websites = NetworkingUtils.jsonArrayToArrayListOfStrings(jsonStructure.getJSONArray("websites"));
        }catch (Exception e){
            e.printStackTrace();
            websites = new ArrayList<>();
        }
        String twitter = Utils.getStringFromJSON(jsonStructure, "twitter");
        String xing = Utils.getStringFromJSON(jsonStructure, "xing");
        String linkedInd = Utils.getStringFromJSON(jsonStructure, "linkedin");

        // Matching score and job title index stay null here as well; only stored rows or setters
        // supply them.
        return new Attendee(uuid, title, full_name, first_name, last_name,
                company, position, url, tableImageUrl, eTag,
                imageUrl, detailImageUrl, aboutMe, aboutMyCompany,
                phone, email, websites, twitter, xing,
                linkedInd, tags, null, surveyAnswerJsonPayload,
                null, companySize, companyLocation, industry, jobLevel,
                influencerDecisionmaker, vendorEnduser, investment, companyLogoFullUrl,
                eventList, dinner, completeTagsString, chatUser);
    }

    /**
     * Reads just UUID and CHAT_USER from the current cursor row; the cursor must already be
     * positioned on a row.
     */
    public static Attendee attendeeUuidAndChatUserFromCursor(Cursor cursor) {

        String uuid = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_UUID));
        String user = cursor.getString(cursor.getColumnIndex(COLUMN_CHAT_USER));

        return new Attendee(uuid, user);
    }

    /**
     * Rebuilds a detailed attendee from the current row, so detailsFetched is true. Most columns
     * are looked up without a presence check and are expected in the query's projection; only the
     * survey payload and job title index check for -1 from getColumnIndex.
     */
    public static Attendee attendeeFromCursor(Cursor cursor) {

        String uuid = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_UUID));
        String title = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_TITLE));
        String full_name = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_FULL_NAME));
        String first_name = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_FIRST_NAME));
        String last_name = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_LAST_NAME));
        String company = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_COMPANY));
        String position = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_POSITION));
        String url = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_URL));
        String tableImageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_TABLE_IMAGE_URL));
        String imageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_IMAGE_URL));
        String detailImageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_DETAIL_IMAGE_URL));
        String aboutMe = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_ABOUT_ME));
        String tags = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_TAGS));
        String aboutMyCompany = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_ABOUT_MY_COMPANY));
        String phone = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_PHONE));
        String email = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_EMAIL));
        String chatUser = cursor.getString(cursor.getColumnIndex(COLUMN_CHAT_USER));
        String checkedEventsString = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_EVENTS));
        // The stored events text is parsed back into CheckInEvent objects; this is the same form
        // getAttendeeEventsString produces.
        List<CheckInEvent> eventList = NetworkingUtils.stringToCheckedInEventList(checkedEventsString);
        Integer companySize = cursor.getInt(cursor.getColumnIndex(COLUMN_ATTENDEE_COMPANY_SIZE));

        String companyLocation = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_COMPANY_LOCATION));
        String industry = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_INDUSTRY));
        String jobLevel = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_JOB_LEVEL));
        String influencerDecisionmaker = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_INFLUENCER_DECISIONMAKER));
        String vendorEnduser = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_VENDOR_ENDUSER));
        String investment = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_INVESTMENT));
        String companyLogoFullUrl = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_MEG_TABLE_COMPANY_LOGO_FULL_URL));

        // Websites are stored as one "|"-separated string, e.g. "a.example|b.example" becomes two
        // entries; null or "" gives an empty list.
        String websitesCsv = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_WEBSITES));
        List<String> websites;
        if (!TextUtils.isEmpty(websitesCsv)) {
            websites = NetworkingUtils.stringToArrayList(websitesCsv, "|");
        } else {
            websites = new ArrayList<>(0);
        }

        String twitter = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_TWITTER));
        String xing = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_XING));
        String linkedInd = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_LINKEDIN));
        String etag = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_ETAG));
        String dinner = cursor.getString(cursor.getColumnIndex(COLUMN_ATTENDEE_DINNER));

        Integer matchingScore = cursor.getInt(cursor.getColumnIndex(COLUMN_ATTENDEE_MATCHING_SCORE));
        String surveyAnswerJsonPayload = null;
        // getColumnIndex returns -1 when the column is absent from the projection, and the payload
        // then stays null.
        final int survey_answers_index = cursor.getColumnIndex(COLUMN_ATTENDEE_QUESTIONS_RESPONSES);
        if (survey_answers_index > -1) {
            surveyAnswerJsonPayload = cursor.getString(survey_answers_index);
        }

        final int job_title_index = cursor.getColumnIndex(COLUMN_ATTENDEE_JOB_TITLE_INDEX);
        // When the column exists its value is read with getInt; otherwise the index defaults to
        // 10.
        Integer jobTitleIndex = job_title_index > -1 ? cursor.getInt(job_title_index) : 10; // 10 when the column is missing


        Attendee aDetailedAttendee = new Attendee(uuid, title, full_name, first_name, last_name,
                company, position, url,
                tableImageUrl,
                etag, imageUrl, detailImageUrl, aboutMe, aboutMyCompany, phone, email,
                websites, twitter, xing, linkedInd, tags, matchingScore, surveyAnswerJsonPayload,
                jobTitleIndex, companySize, companyLocation, industry, jobLevel,
                influencerDecisionmaker, vendorEnduser, investment, companyLogoFullUrl,
                eventList, dinner, chatUser);

        return aDetailedAttendee;
    }

    /**
     * Same mapping as attendeeFromCursor but from ContentValues: getAsString and getAsInteger
     * return null for absent keys, so missing values become null rather than defaults
     * (jobTitleIndex is null here, not 10). The result is still a detailed attendee with
     * detailsFetched true.
     */
    public static Attendee attendeeFromContentValues(ContentValues values) {

        String uuid = values.getAsString(COLUMN_ATTENDEE_UUID);
        String title = values.getAsString(COLUMN_ATTENDEE_TITLE);
        String full_name = values.getAsString(COLUMN_ATTENDEE_FULL_NAME);
        String first_name = values.getAsString(COLUMN_ATTENDEE_FIRST_NAME);
        String last_name = values.getAsString(COLUMN_ATTENDEE_LAST_NAME);
        String company = values.getAsString(COLUMN_ATTENDEE_COMPANY);
        String position = values.getAsString(COLUMN_ATTENDEE_POSITION);
        String url = values.getAsString(COLUMN_ATTENDEE_URL);
        String tableImageUrl = values.getAsString(COLUMN_ATTENDEE_TABLE_IMAGE_URL);
        Integer matchingScore = values.getAsInteger(COLUMN_ATTENDEE_MATCHING_SCORE);
        String imageUrl = values.getAsString(COLUMN_ATTENDEE_IMAGE_URL);
        String detailImageUrl = values.getAsString(COLUMN_ATTENDEE_DETAIL_IMAGE_URL);
        String aboutMe = values.getAsString(COLUMN_ATTENDEE_ABOUT_ME);
        String tags = values.getAsString(COLUMN_ATTENDEE_TAGS);
        String aboutMyCompany = values.getAsString(COLUMN_ATTENDEE_ABOUT_MY_COMPANY);
        String phone = values.getAsString(COLUMN_ATTENDEE_PHONE);
        String email = values.getAsString(COLUMN_ATTENDEE_EMAIL);
        String chatUser = values.getAsString(COLUMN_CHAT_USER);

        String checkedEventsString = values.getAsString(COLUMN_ATTENDEE_EVENTS);
        List<CheckInEvent> eventList = NetworkingUtils.stringToCheckedInEventList(checkedEventsString);


        String websitesCsv = values.getAsString(COLUMN_ATTENDEE_WEBSITES);
        List<String> websites;
        if (!TextUtils.isEmpty(websitesCsv)) {
            // Same "|" splitting as the cursor reader; an absent or empty value gives an empty
            // list.
            websites = NetworkingUtils.stringToArrayList(websitesCsv, "|");
        } else {
            websites = new ArrayList<>(0);
        }
        String twitter = values.getAsString(COLUMN_ATTENDEE_TWITTER);
        String xing = values.getAsString(COLUMN_ATTENDEE_XING);
        String linkedInd = values.getAsString(COLUMN_ATTENDEE_LINKEDIN);
        String etag = values.getAsString(COLUMN_ATTENDEE_ETAG);

        String surveyAnswerJsonPayload = values.getAsString(COLUMN_ATTENDEE_QUESTIONS_RESPONSES);
        Integer jobTitleIndex = values.getAsInteger(COLUMN_ATTENDEE_JOB_TITLE_INDEX);
        Integer companySize = values.getAsInteger(COLUMN_ATTENDEE_COMPANY_SIZE);

        String companyLocation = values.getAsString(COLUMN_ATTENDEE_COMPANY_LOCATION);
        String industry = values.getAsString(COLUMN_ATTENDEE_INDUSTRY);
        String jobLevel = values.getAsString(COLUMN_ATTENDEE_JOB_LEVEL);
        String influencerDecisionmaker = values.getAsString(COLUMN_ATTENDEE_INFLUENCER_DECISIONMAKER);
        String vendorEnduser = values.getAsString(COLUMN_ATTENDEE_VENDOR_ENDUSER);
        String investment = values.getAsString(COLUMN_ATTENDEE_INVESTMENT);
        String companyLogoFullUrl = values.getAsString(COLUMN_ATTENDEE_MEG_TABLE_COMPANY_LOGO_FULL_URL);
        String dinner = values.getAsString(COLUMN_ATTENDEE_DINNER);

        Attendee aDetailedAttendee = new Attendee(uuid, title, full_name, first_name, last_name,
                company, position, url,
                tableImageUrl,
                etag, imageUrl, detailImageUrl, aboutMe, aboutMyCompany, phone, email,
                websites, twitter, xing, linkedInd, tags, matchingScore, surveyAnswerJsonPayload,
                jobTitleIndex, companySize, companyLocation, industry, jobLevel,
                influencerDecisionmaker, vendorEnduser, investment, companyLogoFullUrl,
                eventList, dinner, chatUser);

        return aDetailedAttendee;
    }

    /**
     * Builds a list entry from an inbox query row. Attendee columns arrive qualified as
     * "ATTENDEES.<column>", as a join produces. The uuid comes from the unqualified
     * REMOTE_PARTICIPANT_UUID key, and the job title index from the unqualified JOB_TITLE key.
     */
    public static Attendee initForInbox(ContentValues values){
        String uuid = values.getAsString(COLUMN_REMOTE_PARTICIPANT_UUID);
        String company = values.getAsString(TABLE_ATTENDEES + "." + COLUMN_ATTENDEE_COMPANY);
        String position = values.getAsString(TABLE_ATTENDEES + "." + COLUMN_ATTENDEE_POSITION);
        // No profile url is part of the inbox row, so getBestQualityImagePath can only fall back
        // to the table image.
        String url = null;
        String tableImageUrl = values.getAsString(TABLE_ATTENDEES + "." + COLUMN_ATTENDEE_TABLE_IMAGE_URL);
        String fullName = values.getAsString(TABLE_ATTENDEES + "." + COLUMN_ATTENDEE_FULL_NAME);
        String title = values.getAsString(TABLE_ATTENDEES + "." + COLUMN_ATTENDEE_TITLE);
        String firstName = values.getAsString(TABLE_ATTENDEES + "." + COLUMN_ATTENDEE_FIRST_NAME);
        String lastName = values.getAsString(TABLE_ATTENDEES + "." + COLUMN_ATTENDEE_LAST_NAME);
        String tags = values.getAsString(TABLE_ATTENDEES + "." + COLUMN_ATTENDEE_TAGS);
        Integer matchingScore = values.getAsInteger(TABLE_ATTENDEES + "." + COLUMN_ATTENDEE_MATCHING_SCORE);
        Integer jobTitleIndex = values.getAsInteger(COLUMN_ATTENDEE_JOB_TITLE_INDEX);

        // The ten trailing nulls fill events, dinner, company details and chat user, in the order
        // of the list-entry constructor's parameters.
        return new Attendee(uuid,
                title,
                fullName,
                firstName,
                lastName,
                company,
                position,
                url,
                tableImageUrl,
                tags,
                matchingScore,
                jobTitleIndex,
                null,
                null,
                null, null, null, null, null, null,
                null, null);
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getChatUser() {
        return chatUser;
    }

    public void setChatUser(String chatUser) {
        this.chatUser = chatUser;
    }
}
