/*
 * Shared compile-time constants for the networking code: event-name strings, preference keys,
 * table and column names, custom-scheme link prefixes and format templates, input length limits,
 * and enums for request outcomes. Every field is public static final and set from a literal, so
 * each is a constant expression that the Java compiler copies into any class reading it. After a
 * value changes here, classes compiled against the old value keep using it until they are rebuilt.
 * Many constants share the same string value, so comparing against one also matches the others.
 * There is no mutable state and no required call order.
 */
package com.meldavo.nativenetworking;

/**
 * No constructor is declared, so Java supplies a public no-argument one. Every field and nested
 * enum is static, so callers go through the class name and an instance would hold nothing.
 */
public class NetworkingConstants {

    /**
     * Each BROADCAST_ constant holds its own identifier as its value, except the two marked
     * further down. Comparing by literal and by constant therefore agrees, as long as the case
     * matches exactly.
     */
    public static final String BROADCAST_ADD_ATTENDEE_FINISHED = "BROADCAST_ADD_ATTENDEE_FINISHED";
    public static final String BROADCAST_IMPORT_IN_FINISHED = "BROADCAST_IMPORT_IN_FINISHED";
    public static final String BROADCAST_IMPORT_IN_PROGRESS = "BROADCAST_IMPORT_IN_PROGRESS";
    public static final String BROADCAST_IMPORT_CANCEL = "BROADCAST_IMPORT_CANCEL";
    /**
     * Each SHARED_PREFERENCE_ key, here and below, likewise equals its own identifier. Changing a
     * value makes lookups use a different key from anything already stored under the old string.
     */
    public static final String SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS = "SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS";
    public static final String SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL = "SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL";
    public static final String SHARED_PREFERENCE_AUTHENTICATION_EMAIL = "SHARED_PREFERENCE_AUTHENTICATION_EMAIL";
    public static final String SHARED_PREFERENCE_LOGIN_SUCCESSFULL = "SHARED_PREFERENCE_LOGIN_SUCCESSFULL";
    public static final String SHARED_PREFERENCE_SIGNUP_SUCCESSFULL = "SHARED_PREFERENCE_SIGNUP_SUCCESSFULL";
    public static final String SHARED_PREFERENCE_IMPORT_SUCCESSFULL = "SHARED_PREFERENCE_IMPORT_SUCCESSFULL";
    /**
     * Unlike the _FINISHED names around it, this string and the SECOND and THIRD variants further
     * down carry PARAM in their names. Their three values are distinct, so results stored under
     * them do not collide.
     */
    public static final String BROADCAST_PARAM_RESULT = "BROADCAST_PARAM_RESULT";
    public static final String BROADCAST_PASSWORD_RESEND_FINISHED = "BROADCAST_PASSWORD_RESEND_FINISHED";
    public static final String BROADCAST_ACCESS_CODE_RESEND_FINISHED = "BROADCAST_ACCESS_CODE_RESEND_FINISHED";
    public static final String BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED = "BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED";
    public static final String BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED = "BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED";
    public static final String BROADCAST_WALLPOST_UPDATE_FINISHED = "BROADCAST_WALLPOST_UPDATE_FINISHED";
    public static final String BROADCAST_WALLPOST_ITEM_UPDATE_FINISHED = "BROADCAST_WALLPOST_ITEM_UPDATE_FINISHED";
    public static final String BROADCAST_WALLPOST_LIKED_FINISHED = "BROADCAST_WALLPOST_LIKED_FINISHED";
    public static final String BROADCAST_WALLPOST_COMMENT_LIKED_FINISHED = "BROADCAST_WALLPOST_COMMENT_LIKED_FINISHED";
    public static final String BROADCAST_WALLPOST_COMMENT_CREATE_FINISHED = "BROADCAST_WALLPOST_COMMENT_CREATE_FINISHED";
    public static final String BROADCAST_WALLPOST_DETAILS_UPDATE_FINISHED = "BROADCAST_WALLPOST_DETAILS_UPDATE_FINISHED";
    public static final String BROADCAST_WALLPOST_COMMENT_DELETE_FINISHED = "BROADCAST_WALLPOST_COMMENT_DELETE_FINISHED";
    public static final String BROADCAST_BADGE_CONFIG_FINISHED = "BROADCAST_BADGE_CONFIG_FINISHED";
    public static final String BROADCAST_LOGIN_WITH_FACEBOOK_FINISHED = "BROADCAST_LOGIN_WITH_FACEBOOK_FINISHED";
    public static final String BROADCAST_LOGIN_WITH_LINKEDIN_FINISHED = "BROADCAST_LOGIN_WITH_LINKEDIN_FINISHED";
    public static final String BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED = "BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED";
    public static final String BROADCAST_SIGN_UP_WITH_FACEBOOK_FINISHED = "BROADCAST_SIGN_UP_WITH_FACEBOOK_FINISHED";
    public static final String BROADCAST_SIGN_UP_WITH_LINKEDIN_FINISHED = "BROADCAST_SIGN_UP_WITH_LINKEDIN_FINISHED";
    public static final String BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED = "BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED";
    public static final String BROADCAST_LOGIN_WITH_XING_FINISHED = "BROADCAST_LOGIN_WITH_XING_FINISHED";
    public static final String BROADCAST_SIGN_UP_WITH_XING_FINISHED = "BROADCAST_SIGN_UP_WITH_XING_FINISHED";
    public static final String BROADCAST_CHECKED_IN_NUMBER_UPDATED = "BROADCAST_CHECKED_IN_NUMBER_UPDATED";
    public static final String BROADCAST_CHECKED_IN_FILTER_CHANGED = "BROADCAST_CHECKED_IN_FILTER_CHANGED";
    public static final String BROADCAST_PARAM_TASK_TRIGGERED_BY_EDIT_PROFILE = "BROADCAST_PARAM_TASK_TRIGGERED_BY_EDIT_PROFILE";
    public static final String BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED = "BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED";
    public static final String BROADCAST_GET_PUSH_NOTIFICATIONS_FINISHED = "BROADCAST_GET_PUSH_NOTIFICATIONS_FINISHED";
    public static final String BROADCAST_POST_PUSH_NOTIFICATIONS_FINISHED = "BROADCAST_POST_PUSH_NOTIFICATIONS_FINISHED";
    public static final String BROADCAST_POST_VIEWED_NOTIFICATIONS_FINISHED = "BROADCAST_POST_VIEWED_NOTIFICATIONS_FINISHED";
    public static final String BROADCAST_GET_VIEWED_NOTIFICATIONS_FINISHED = "BROADCAST_GET_VIEWED_NOTIFICATIONS_FINISHED";
    public static final String BROADCAST_GET_READ_NOTIFICATIONS_FINISHED = "BROADCAST_GET_READ_NOTIFICATIONS_FINISHED";
    public static final String BROADCAST_POST_SESSIONS_NOTIFICATIONS_FINISHED = "BROADCAST_POST_SESSIONS_NOTIFICATIONS_FINISHED";
    public static final String BROADCAST_GET_SESSIONS_NOTIFICATIONS_FINISHED = "BROADCAST_GET_SESSIONS_NOTIFICATIONS_FINISHED";
    public static final String BROADCAST_POST_MEETINGS_NOTIFICATIONS_FINISHED = "BROADCAST_POST_MEETINGS_NOTIFICATIONS_FINISHED";
    public static final String BROADCAST_GET_MEETINGS_NOTIFICATIONS_FINISHED = "BROADCAST_GET_MEETINGS_NOTIFICATIONS_FINISHED";
    public static final String BROADCAST_POST_MEETINGS_REMINDER_NOTIFICATIONS_FINISHED = "BROADCAST_POST_MEETINGS_REMINDER_NOTIFICATIONS_FINISHED";
	public static final String BROADCAST_TAGS_FETCHED_FROM_SERVER = "BROADCAST_TAGS_FETCHED_FROM_SERVER";
	public static final String BROADCAST_TAGS_FETCHED_FROM_SERVER_FAILURE = "BROADCAST_TAGS_FETCHED_FROM_SERVER_FAILURE";
	public static final String BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER = "BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER";
	public static final String BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE = "BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE";
	/**
	 * Success and failure names come in separate strings, so a listener matching one never matches
	 * its partner. The details fetch adds a third, UNCHANGED outcome string.
	 */
	public static final String BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER = "BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER";
	public static final String BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_FAILURE = "BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_FAILURE";
	public static final String BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_UNCHANGED = "BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_UNCHANGED";
	public static final String BROADCAST_SECOND_PARAM_RESULT = "BROADCAST_SECOND_PARAM_RESULT";
	public static final String BROADCAST_THIRD_PARAM_RESULT = "BROADCAST_THIRD_PARAM_RESULT";
	public static final String BROADCAST_NETWORKING_MEETING_REMINDER_RECEIVED = "BROADCAST_NETWORKING_MEETING_REMINDER_RECEIVED";
	public static final String BROADCAST_NETWORKING_SESSION_REMINDER_RECEIVED = "BROADCAST_NETWORKING_SESSION_REMINDER_RECEIVED";
	/**
	 * The value is BROADCAST_MESSAGE_RECEIVED, without the NETWORKING part of the identifier. Code
	 * matching by literal must use that shorter string.
	 */
	public static final String BROADCAST_NETWORKING_MESSAGE_RECEIVED = "BROADCAST_MESSAGE_RECEIVED";
	public static final String BROADCAST_NETWORKING_MESSAGE_READ = "BROADCAST_NETWORKING_MESSAGE_READ";
	public static final String BROADCAST_NETWORKING_MEETING_RECEIVED = "BROADCAST_NETWORKING_MEETING_RECEIVED";
	public static final String BROADCAST_NETWORKING_SCAN_SUCCESSFUL = "BROADCAST_NETWORKING_SCAN_SUCCESSFUL";
	public static final String BROADCAST_NETWORKING_SCAN_FAILED = "BROADCAST_NETWORKING_SCAN_FAILED";
    /**
     * Value and identifier also differ here: the value omits the WITH_ part. A literal built from
     * the identifier would not match.
     */
    public static final String BROADCAST_IMPORT_WITH_LINKEDIN_FINISHED = "BROADCAST_IMPORT_LINKEDIN_FINISHED";
	public static final String BROADCAST_SYNC_FINISHED = "BROADCAST_SYNC_FINISHED";
	public static final String BROADCAST_GET_FAVORITES_FINISHED = "BROADCAST_GET_FAVORITES_FINISHED";
	public static final String BROADCAST_POST_FAVORITE_FINISHED = "BROADCAST_POST_FAVORITE_FINISHED";
	public static final String BROADCAST_SESSION_TOKEN_INVALID = "BROADCAST_SESSION_TOKEN_INVALID";
	public static final String BROADCAST_SURVEY_DOWNLOAD_FINISHED = "BROADCAST_SURVEY_DOWNLOAD_FINISHED";
	public static final String BROADCAST_SURVEY_PAGE_UPDATE_FINISHED = "BROADCAST_SURVEY_PAGE_UPDATE_FINISHED";
	public static final String SHARED_PREFERENCE_LINKEDIN_STATE = "SHARED_PREFERENCE_LINKEDIN_STATE";
	public static final String SHARED_PREFERENCE_XING_STATE = "SHARED_PREFERENCE_XING_STATE";
	public static final String SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN = "SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN";
	public static final String SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET = "SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET";
	public static final String SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS = "SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS";
	public static final String SHARED_PREFERENCE_CHAT_API_KEY = "SHARED_PREFERENCE_CHAT_API_KEY";
	public static final String BROADCAST_CHAT_API_KEY_AVAILABLE = "BROADCAST_CHAT_API_KEY_AVAILABLE";
	public static final String BROADCAST_CHAT_GET_MESSAGES_FINISHED = "BROADCAST_CHAT_GET_MESSAGES_FINISHED";
	public static final String BROADCAST_LOGIN_ZULIP_FINISHED = "BROADCAST_LOGIN_ZULIP_FINISHED";
	public static final String BROADCAST_RECALCULATE_FINISHED = "BROADCAST_RECALCULATE_FINISHED";
	public static final String BROADCAST_LOGOUT_SUCCESSFUL = "BROADCAST_LOGOUT_SUCCESSFUL";
	public static final String SHARED_PREFERENCE_FACEBOOK_STATE = "SHARED_PREFERENCE_FACEBOOK_STATE";
	public static final String SHARED_PREFERENCE_BROADCAST_SYNC_FINISHED = "SHARED_PREFERENCE_BROADCAST_SYNC_FINISHED";
	public static final String SHARED_PREFERENCE_USERS_FETCHED = "SHARED_PREFERENCE_USERS_FETCHED";
	/**
	 * These fetch-time keys, together with the attendee and wallpost ones below, are distinct
	 * strings. Values stored under them do not overwrite one another.
	 */
	public static final String SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME = "SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME";
	public static final String SHARED_PREFERENCE_KEY_SESSION_TOKEN = "SHARED_PREFERENCE_KEY_SESSION_TOKEN";
	public static final String SHARED_PREFERENCE_LAST_ATTENDEE_FETCH_TIME = "SHARED_PREFERENCE_LAST_ATTENDEE_FETCH_TIME";
    public static final String BROADCAST_UPDATE_PERMISSIONS_FINISHED = "BROADCAST_UPDATE_PERMISSIONS_FINISHED";
    public static final String BROADCAST_UPDATE_CONTENT_PERMISSIONS_FINISHED = "BROADCAST_UPDATE_CONTENT_PERMISSIONS_FINISHED";
    public static final String BROADCAST_ATTENDEE_CHECK_IN_FINISHED = "BROADCAST_ATTENDEE_CHECK_IN_FINISHED";
    public static final String BROADCAST_ATTENDEE_NOT_ACTIVATED = "BROADCAST_ATTENDEE_NOT_ACTIVATED";
	public static final String SHARED_PREFERENCE_LAST_WALLPOST_FETCH_TIME = "SHARED_PREFERENCE_LAST_WALLPOST_FETCH_TIME";
	/**
	 * This is an HTTP header field name, not a preference key like its neighbours. HTTP treats
	 * header names case-insensitively, so its mixed case carries no meaning on the wire.
	 */
	public static final String HTTP_REQUEST_HEADER_SESSION_TOKEN = "X-Session-Token";
	public static final String SHARED_PREFERENCE_PREVIOUS_EVENT = "SHARED_PREFERENCE_PREVIOUS_EVENT";
	public static final String BROADCAST_WALLPOST_UPDATE_FAILED = "BROADCAST_WALLPOST_UPDATE_FAILED";
	public static final String FAVORITES_TABLE = "RATING_TABLE";
	public static final String NOTES_TABLE = "RATING_TABLE";

	/**
	 * From here, column-name values often differ from their identifiers and are often shared. For
	 * example, USERS_EMAIL and EMAIL both hold EMAIL, and UUID, MESSAGE_UUID and MEETING_UUID all
	 * hold UUID. Editing one such value splits it from the others that had the same string.
	 */
	public static final String USERS_EMAIL = "EMAIL";

	/**
	 * TABLE_IMAGE_URL keeps its full identifier as its value. The TABLE_NAME_ constants below hold
	 * bare table names instead, such as WALLPOSTS for TABLE_NAME_WALLPOSTS.
	 */
	public static final String TABLE_IMAGE_URL = "TABLE_IMAGE_URL";
	public static final String TABLE_NAME_WALLPOSTS = "WALLPOSTS";
	public static final String TABLE_NAME_WALLPOST_COMMENTS = "WALLPOSTS_COMMENTS";
	public static final String TABLE_NAME_USERS = "ZULIP_USERS";
	public static final String TABLE_NAME_MESSAGES = "MESSAGES";
	public static final String TABLE_NAME_MEETING = "MEETING";

	/**
	 * FAVORITES holds FAVORITES, a different string from FAVORITES_TABLE's value, so the two are
	 * not interchangeable.
	 */
	public static final String FAVORITES = "FAVORITES";

	public static final String USERS_FULLNAME = "FULLNAME";
	public static final String USERS_ISBOT = "ISBOT";
	/**
	 * USER_ID is the bare string ID, not USER_ID.
	 */
	public static final String USER_ID = "ID";
	public static final String SHARED_PREFERENCE_MATCHING_SCORE_RECALCULATE_IN_PROGRESS = "SHARED_PREFERENCE_MATCHING_SCORE_RECALCULATE_IN_PROGRESS";
	public static final String WALLPOST_DETAIL_MEGLINK = "meglink://networking/wallposts?wallpost_uuid=";
	public static final String WALLPOST_COMMENT_LIKES_MEGLINK = "meglink://networking/wallpost/comment/likes/";
	public static final String WALLPOST_LIKES_MEGLINK = "meglink://networking/wallpost/likes/";
	/**
	 * WALLPOSTS_MEGLINK is a leading substring of WALLPOST_DETAIL_MEGLINK, so a startsWith test
	 * against it also accepts detail links. Test the longer form first where the two must be told
	 * apart.
	 */
	public static final String WALLPOSTS_MEGLINK = "meglink://networking/wallposts";
	public static final String MEETING_DETAIL_MEGLINK = "meglink://networking/meetings?meeting_uuid=";
	/**
	 * The appended value here fills the showAttendeesList parameter rather than naming an entity,
	 * for example ...showAttendeesList=true. Which values take effect is decided by whatever reads
	 * the link.
	 */
	public static final String AVAILABILITY_MEGLINK = "meglink://networking/availability?showAttendeesList=";
	public static final String INBOX_MEGLINK = "meglink://networking/inbox";
	/**
	 * The host here is uppercase SESSION, while SESSIONS_MEGLINK uses lowercase sessions. Exact
	 * string comparisons are case-sensitive, so neither spelling matches the other.
	 */
	public static final String SESSION_MEGLINK = "meglink://SESSION/";
	public static final String SESSIONS_MEGLINK = "meglink://sessions/collection";
	public static final String SPEAKERS_COLLECTION_MEGLINK = "meglink://events/meginternal/speakers/collection";
	public static final String CONVERSATION_MEGLINK = "meglink://networking/conversation?attendee_uuid=";
	public static final String CREATE_MEETING_MEGLINK = "meglink://networking/create_meeting?attendee_uuid=";
	public static final String CREATE_MEETING_WITH_REDIRECT_MEGLINK = "meglink://networking/create_meeting_with_redirect?attendee_uuid=";
	public static final String ATTENDEE_COLLECTION_MEGLINK = "meglink://attendees/collection";
	public static final String ATTENDEE_DETAIL_VIEW_MEGLINK = "meglink://attendees/";
	public static final String PROFILE_MATCHING_MEGLINK = "meglink://match_making/collection";
	/**
	 * MEETING_MEGLINK is likewise a prefix of MEETING_DETAIL_MEGLINK, so the same ordering concern
	 * applies when matching meeting links.
	 */
	public static final String MEETING_MEGLINK = "meglink://networking/meetings";
	public static final String EDIT_PROFILE_MEGLINK = "meglink://networking/edit_profile";
	public static final String SIGN_UP_MEGLINK = "meglink://networking/signup";
	public static final String LOGIN_MEGLINK = "meglink://networking/login";
	public static final String SOCIAL_LOGIN_MEGLINK = "meglink://networking/social_login";
	public static final String PASSWORD_RESEND_MEGLINK = "meglink://networking/password_resend";
	public static final String ACCESS_CODE_VALIDATION_MEGLINK = "meglink://networking/access_code_validation";
	public static final String ACCESS_CODE_RESEND_MEGLINK = "meglink://networking/access_code_resend";
	public static final String ACCESS_CODE_MEGLINK = "meglink://networking/access_code";
	public static final String HOME_SCREEN_MEGLINK = "meglink://home_screen/collection";
	public static final String STARTUP_MEGLINK = "meglink://networking/startup";
	public static final String SURVEY_MEGLINK = "meglink://events/%s/surveys/%s";
	public static final String SURVEY_MEGLINK_WITH_PAGE = "meglink://events/%s/surveys/%s/question/%s";
	public static final String TIMESTAMP = "TIMESTAMP";
	public static final String FULL_NAME = "FULL_NAME";
	public static final String POSITION = "POSITION";
	public static final String COMPANY = "COMPANY";
	public static final String RATING = "RATING";
	public static final String NOTES = "NOTES";
	public static final String INDUSTRY = "INDUSTRY";
	public static final String INFLUENCER_DECISIONMAKER = "INFLUENCER_DECISIONMAKER";
	public static final String INVESTMENT = "INVESTMENT";
	public static final String VENDOR_ENDUSER = "VENDOR_ENDUSER";
	public static final String JOB_LEVEL = "JOB_LEVEL";
	public static final String JOB_TITLE = "JOB_TITLE";
	public static final String COMPANY_SIZE = "COMPANY_SIZE";
	public static final String COMPANY_LOCATION = "COMPANY_LOCATION";
	public static final String EMAIL = "EMAIL";
	public static final String PHONE = "PHONE";
	public static final String WEBSITES = "WEBSITES";
	public static final String LINKEDIN = "LINKEDIN";
	public static final String TWITTER = "TWITTER";
	public static final String XING = "XING";
	public static final String NN_MESSAGE_THREAD_ID = "NN_MESSAGE_THREAD_ID";
	public static final String DATA = "DATA";
	public static final String CHAT_USER = "CHAT_USER";
	public static final String UUID_MEETING = "UUID_MEETING";
	public static final String EVENT_UUID = "EVENT_UUID";
	/**
	 * The AVAILABLE_TIMES_ values are lowercase snake_case, unlike the uppercase names around
	 * them. String.equals and hash-map lookups are case-sensitive, so START_TIME would not match
	 * start_time.
	 */
	public static final String AVAILABLE_TIMES_START_TIME = "start_time";
	public static final String AVAILABLE_TIMES_END_TIME = "end_time";
	public static final String AVAILABLE_TIMES_INTERVAL = "interval";
	public static final String AVAILABLE_TIMES_EVENT_TIME_SPANS = "event_time_spans";
	public static final String AVAILABLE_TIMES_BLOCKED_TIME_SPANS = "blocked_time_spans";
	public static final String AVAILABLE_TIMES_AVAILABILITY = "availability";
	/**
	 * MESSAGE_ values are unprefixed column names. MESSAGE_READ is READ, shared with READ and
	 * MEETING_READ. MESSAGE_EVENT_UUID is EVENT_UUID, shared with EVENT_UUID and both WALL event
	 * fields.
	 */
	public static final String MESSAGE_READ = "READ";
	public static final String MESSAGE_DELIVERY_STATUS = "DELIVERY_STATUS";
	public static final String MESSAGE_UUID = "UUID";
	public static final String MESSAGE_EVENT_UUID = "EVENT_UUID";
	public static final String MESSAGE_TYPE = "TYPE";
	public static final String MESSAGE_TITLE = "TITLE";
	public static final String MESSAGE_TEXT = "TEXT";
	public static final String MESSAGE_URL = "URL";
	public static final String MESSAGE_IS_INCOMING = "IS_INCOMING";
	public static final String MESSAGE_REMOTE_PARTICIPANT_UUID = "REMOTE_PARTICIPANT_UUID";
	public static final String MESSAGE_RELATED_ENTITY_UUID = "RELATED_ENTITY_UUID";
	public static final String MESSAGE_MEETING_UUID = "MEETING_UUID";
	/**
	 * MESSAGE_MEETING_STATUS is MEETING_STATUS, whereas MEETING_STATUS further down is just
	 * STATUS. These two similarly named constants compare unequal.
	 */
	public static final String MESSAGE_MEETING_STATUS = "MEETING_STATUS";
	public static final String MESSAGE_DATE = "DATE";
	public static final String ATTENDEES = "ATTENDEES";
	public static final String QRCODES = "QRCODES";
	/**
	 * URL here equals MESSAGE_URL and ATTENDEE_SECTION_URL.
	 */
	public static final String URL = "URL";
	public static final String ATTENDEE_UUID = "ATTENDEE_UUID";
	public static final String LABEL = "LABEL";
	public static final String VALUE = "VALUE";
	public static final String TAGS = "TAGS";
	public static final String SELECTED_LOCATION = "SELECTED_LOCATION";
	/**
	 * These are input length bounds. An email of length 4 falls below EMAIL_VALUE_MIN_LENGTH and
	 * one of length 51 exceeds EMAIL_VALUE_MAX_LENGTH. Whether exactly 5 or 50 passes depends on
	 * the comparison in the code using these values.
	 */
	public static final int EMAIL_VALUE_MAX_LENGTH = 50;
	public static final int EMAIL_VALUE_MIN_LENGTH = 5;
	public static final int PASSWORD_VALUE_MAX_LENGTH = 50;
	/**
	 * The password minimum is 6, one more than the email minimum, with the same maximum of 50.
	 */
	public static final int PASSWORD_VALUE_MIN_LENGTH = 6;
	/**
	 * Among the constants here, access codes have only this upper bound of 50.
	 */
	public static final int ACCESS_CODE_MAX_VALUE_LENGTH = 50;
	public static final String FIRST_NAME = "FIRST_NAME";
	public static final String LAST_NAME = "LAST_NAME";
	public static final String DISPLAY_ORDER = "DISPLAY_ORDER";
	/**
	 * ATTENDEE_ETAG and ATTENDEE_SECTION_ETAG both hold ETAG, whereas PERMISSIONS_ETAG keeps its
	 * full name.
	 */
	public static final String ATTENDEE_ETAG = "ETAG";
	public static final String ATTENDEE_SECTION_ETAG = "ETAG";
	public static final String MATCHING_SCORE = "MATCHING_SCORE";
	/**
	 * The WALL_ and WALL_COMMENTS_ groups reuse the same plain strings. Both CREATED_AT fields
	 * hold CREATED_AT, both LIKES fields hold LIKES, both event fields hold EVENT_UUID, and both
	 * attendee fields hold ATTENDEE_UUID, the same as ATTENDEE_UUID above.
	 */
	public static final String WALL_COMMENTS_ATTENDEE_UUID = "ATTENDEE_UUID";
	public static final String WALL_EVENT_UUID = "EVENT_UUID";
	public static final String WALL_CREATED_AT = "CREATED_AT";
	public static final String WALL_LIKES = "LIKES";
	public static final String WALL_ATTENDEE_UUID = "ATTENDEE_UUID";
	public static final String WALL_CONTENT = "CONTENT";
	public static final String WALL_IMAGE_URL = "IMAGE_URL";
	public static final String WALL_TITLE = "TITLE";
	public static final String WALL_RELATED_ATTENDEES = "RELATED_ATTENDEES";
	public static final String WALL_COMMENTS_CREATED_AT = "CREATED_AT";
	public static final String WALL_COMMENTS_EVENT_UUID = "EVENT_UUID";
	public static final String WALL_COMMENTS_LIKES = "LIKES";
	public static final String WALL_COMMENTS_PARENT = "PARENT";
	public static final String WALL_COMMENTS_TEXT = "TEXT";
	public static final String WALL_COMMENTS_WALLPOST_UUID = "WALLPOST_UUID";
	public static final String DETAILS_FETCHED = "DETAILS_FETCHED";
	public static final String ITEMS_FETCHED = "ITEMS_FETCHED";
	public static final String ITEMS_COUNT = "ITEMS_COUNT";
	public static final String ENTITY_UUID = "ENTITY_UUID";
	public static final String PERMISSIONS_ETAG = "PERMISSIONS_ETAG";
	public static final String UUID = "UUID";
	public static final String READ = "READ";
	/**
	 * This is the same string as FAVORITES_TABLE and NOTES_TABLE near the top, so all three
	 * compare equal.
	 */
	public static final String RATING_TABLE = "RATING_TABLE";
	public static final String TITLE = "TITLE";
	public static final String SUBMITTED = "SUBMITTED";
	/**
	 * MEETING_ values drop the prefix: MEETING_UUID is UUID, MEETING_TITLE is TITLE and
	 * MEETING_FULL_NAME is FULL_NAME. Each equals the general constant of that name.
	 */
	public static final String MEETING_UUID = "UUID";
	public static final String MEETING_TITLE = "TITLE";
	public static final String MEETING_STATUS = "STATUS";
	public static final String MEETING_START_DATE = "START_DATE";
	public static final String MEETING_END_DATE = "END_DATE";
	public static final String MEETING_READ = "READ";
	public static final String MEETING_LOCATION = "LOCATION";
	public static final String MEETING_REMOTE_ATTENDEE_UUID = "REMOTE_ATTENDEE_UUID";
	public static final String MEETING_FULL_NAME = "FULL_NAME";
	public static final String MEETING_PRIORITY = "PRIORITY";
	public static final String MEETING_INITIATED_BY_REMOTE_ATTENDEE = "INITIATED_BY_REMOTE_ATTENDEE";
	public static final String ATTENDEE_SECTIONS = "ATTENDEE_SECTIONS";
	public static final String TYPE = "TYPE";
	public static final String ATTENDEE_DINNER = "ATTENDEE_DINNER";
	public static final String ATTENDEE_EVENTS = "ATTENDEE_EVENTS";
	public static final String ATTENDEE_SECTION_UUID = "ATTENDEE_SECTION_UUID";
	public static final String ATTENDEE_SECTION_URL = "URL";
	/**
	 * The value uses the singular ATTENDEE_SECTION_ATTENDEES while the identifier says SECTIONS.
	 * Literal matches must use the value's spelling.
	 */
	public static final String ATTENDEE_SECTIONS_ATTENDEES = "ATTENDEE_SECTION_ATTENDEES";
	public static final String MEG_TABLE_COMPANY_LOGO_FULL_URL = "MEG_TABLE_COMPANY_LOGO_FULL_URL";
	public static final String ABOUT_ME = "ABOUT_ME";
	public static final String IMAGE_URL = "IMAGE_URL";
	public static final String ABOUT_MY_COMPANY = "ABOUT_MY_COMPANY";
	public static final String DETAIL_IMAGE_URL = "DETAIL_IMAGE_URL";
	/**
	 * SURVEY is lowercase survey, while SURVEY_ANSWERS_JSON_PAYLOAD beside it keeps its uppercase
	 * identifier as its value.
	 */
	public static final String SURVEY = "survey";
	public static final String SURVEY_ANSWERS_JSON_PAYLOAD = "SURVEY_ANSWERS_JSON_PAYLOAD";

    /**
     * Every result enum starts with Undefined, RequestFailed and Succeeded, so ordinals 0, 1 and 2
     * mean the same in each. Later entries differ by operation. Reordering entries changes
     * ordinal() and the order of values(), which matters to any code that stores or passes
     * ordinals.
     */
    public enum EmailAndPasswordResult
    {
        /**
         * EmailTaken and Invalid are failure states distinct from RequestFailed, giving this enum
         * five states.
         */
        Undefined, RequestFailed, Succeeded, EmailTaken, Invalid
    }

    /**
     * PasswordResendResult and AccessCodeResendResult below declare the same four names but are
     * separate types. A value of one cannot be assigned to the other, so mapping between them goes
     * through name() and valueOf or a switch.
     */
    public enum PasswordResendResult
    {
        Undefined, RequestFailed, Succeeded, EmailNotFound
    }

    public enum AccessCodeResendResult
    {
        Undefined, RequestFailed, Succeeded, EmailNotFound
    }

    /**
     * AlreadyActivated is separate from Failed, so a switch on this result can handle an
     * already-activated code apart from a rejected one.
     */
    public enum AccessCodeAuthenticationResult
    {
        Undefined, RequestFailed, Succeeded, AlreadyActivated, Failed
    }

    /**
     * This enum and every one after it, nine in all, share the names Undefined, RequestFailed,
     * Succeeded and Invalid, yet each is its own type.
     */
    public enum AttendeeAvailableMeetingTimesUpdateResult
    {
        Undefined, RequestFailed, Succeeded, Invalid
    }

    public enum WallPostUpdateResult
    {
        Undefined, RequestFailed, Succeeded, Invalid
    }

    public enum AttendeeDetailsUpdateResult
    {
        Undefined, RequestFailed, Succeeded, Invalid
    }

    public enum FacebookAccessTokenResult
    {
        Undefined, RequestFailed, Succeeded, Invalid
    }

    public enum LinkedinAccessTokenResult
    {
        Undefined, RequestFailed, Succeeded, Invalid
    }

    public enum XingAccessTokenResult
    {
        Undefined, RequestFailed, Succeeded, Invalid
    }

	public enum FavoritesTokenResult
	{
		Undefined, RequestFailed, Succeeded, Invalid
	}

    /**
     * The survey download and page update results hold equal constant names but are different
     * types. A switch written with case labels for one does not compile when given a value of the
     * other.
     */
    public enum SurveyDownloadResult
    {
        Undefined, RequestFailed, Succeeded, Invalid
    }

    public enum SurveyPageUpdateResult
    {
        Undefined, RequestFailed, Succeeded, Invalid
    }
}
