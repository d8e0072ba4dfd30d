/*
 * Defines the column names used in SQL text, cursor lookups and ContentValues keys as compile-time
 * String constants, so that a misspelled constant fails to compile instead of failing when a query
 * runs. Many strings appear more than once: "uuid", for example, is UUID, BOOTH.UUID, SESSION.UUID
 * and others, and any of them produces the same SQL. No value holds a table name. Callers that
 * need a qualified name add the table themselves, as DetailViewSectionQueryFactory does, producing
 * text such as "<table>.uuid". Editing a value renames the column for every table that shares that
 * string.
 */
package com.meldavo.database.generated;

/**
 * Column names of the event database (schema: src/main/data/event_database.sql). The flat
 * constants are the names shared by several tables; each nested class holds the columns of one
 * table. Values are the lower-case SQL names, as cursors and ContentValues report them.
 * <p>
 * BOOTH, LOCATION and ANNOTATION are both a column and a table here. In an expression
 * {@code EntityColumns.LOCATION} is the column, so the table's columns are reached with a cast,
 * {@code ((EntityColumns.LOCATION) null).UUID}, or by an import of the nested class.
 */
public final class EntityColumns {

    /**
     * The private constructor means the class is never instantiated; its members are all static.
     */
    private EntityColumns() {
    }

    public static final String ANNOTATION = "annotation";
    public static final String BOOTH = "booth";
    /**
     * DetailViewSectionQueryFactory runs a LIKE '%<booth uuid>%' match on this column of the brand
     * table. It therefore stores booth uuids as text, and a brand whose column reads "b1,b7"
     * matches booth "b7".
     */
    public static final String BOOTHS = "booths";
    public static final String BOOTH_NUMBER = "booth_number";
    public static final String BOUNDING_BOX_NORMALIZED = "bounding_box_normalized";
    public static final String CATEGORY = "category";
    public static final String CENTROID_NORMALIZED = "centroid_normalized";
    public static final String COMPANY = "company";
    public static final String CONTACT_PERSON = "contact_person";
    public static final String DESCRIPTION = "description";
    public static final String DISPLAY_AS_MAP = "display_as_map";
    public static final String DOCUMENTS = "documents";
    public static final String END_TIME_EPOCH = "end_time_epoch";
    public static final String EXTERNAL_ID = "external_id";
    public static final String FILETYPE = "filetype";
    public static final String FIRST_NAME = "first_name";
    public static final String FIRST_PAGE_BUTTON_TEXT = "first_page_button_text";
    public static final String FIRST_PAGE_HTML = "first_page_html";
    public static final String FIRST_PRODUCT_CATEGORY = "first_product_category";
    public static final String FLOOR_LABEL = "floor_label";
    public static final String FULL_NAME = "full_name";
    public static final String IMAGE_URL = "image_url";
    public static final String KM_ART = "km_art";
    public static final String KM_DOZENT = "km_dozent";
    public static final String KM_THEMENSCHWERPUNKT = "km_themenschwerpunkt";
    public static final String LABEL = "label";
    public static final String LAST_NAME = "last_name";
    public static final String LAST_PAGE_BUTTON_TARGET = "last_page_button_target";
    public static final String LAST_PAGE_BUTTON_TEXT = "last_page_button_text";
    public static final String LAST_PAGE_HTML = "last_page_html";
    public static final String LOCATION = "location";
    public static final String LOCATION_TITLE = "location_title";
    public static final String LOCATION_UUID = "location_uuid";
    public static final String MAPFLOOR = "mapfloor";
    public static final String MAP_LOCATION = "map_location";
    public static final String MEG_BASIC_DETAIL_IMAGE_FULL_URL = "meg_basic_detail_image_full_url";
    public static final String MEG_DETAIL_IMAGE_FULL_URL = "meg_detail_image_full_url";
    public static final String MEG_FULL_IMAGE_FULL_URL = "meg_full_image_full_url";
    public static final String MEG_TABLE_IMAGE_FULL_URL = "meg_table_image_full_url";
    public static final String MY_PLAN = "my_plan";
    public static final String NAME = "name";
    public static final String PARENT_UUID = "parent_uuid";
    /**
     * PERSON.POSITION has the same string, so either constant names this column.
     */
    public static final String POSITION = "position";
    public static final String QUESTION_LINK = "question_link";
    public static final String RECURRING_SESSION = "recurring_session";
    public static final String ROW_BOTTOM = "row_bottom";
    public static final String ROW_TOP = "row_top";
    /**
     * Unlike TRACK_UUID and LOCATION_UUID, this name has no underscore. Any query or cursor lookup
     * must use it exactly as spelled.
     */
    public static final String SESSIONUUID = "sessionuuid";
    public static final String SHORT_NAME = "short_name";
    public static final String SPONSORED_BY = "sponsored_by";
    public static final String START_TIME_EPOCH = "start_time_epoch";
    public static final String SURVEY_DATA = "survey_data";
    public static final String SURVEY_LINK = "survey_link";
    public static final String SVG_PATH_NORMALIZED = "svg_path_normalized";
    public static final String TIMESTAMP = "timestamp";
    public static final String TITLE = "title";
    public static final String TOP_SPONSOR = "top_sponsor";
    public static final String TRACK_TITLE = "track_title";
    public static final String TRACK_UUID = "track_uuid";
    public static final String TYPE = "type";
    /**
     * DetailViewSectionQueryFactory selects an item's own row with "<table>.uuid = '<uuid>'". It
     * also uses this column to match document rows against the uuids parsed from DOCUMENTS.
     */
    public static final String UUID = "uuid";
    public static final String VOTING_LINK = "voting_link";
    /**
     * The value equals Android's BaseColumns._ID, the row-id column name used by the platform's
     * cursor-based classes.
     */
    public static final String _ID = "_id";

    /** The entities that have a configurable detail screen. */
    public enum Entities {
        /**
         * Declaration order fixes values() and each constant's ordinal(). Appending new constants
         * at the end leaves the ordinals of the existing ones unchanged.
         */
        BOOTH, PERSON, PRODUCT, SESSION, LOCATION, MORE_TAB, ATTENDEES, EVENT_NEWS
    }

    /**
     * MAP_LOCATION has the same string as the top-level MAP_LOCATION.
     */
    public static final class ANNOTATION {
        public static final String MAP_LOCATION = "map_location";
    }

    /**
     * A booth's uuid is what PRODUCT.BOOTH and BOOTH_LOCATION.BOOTH are compared against when a
     * booth's products and locations are loaded.
     */
    public static final class BOOTH {
        public static final String LOCATION_TITLE = "location_title";
        public static final String PORTRAIT_IMAGE_FULL_URL = "portrait_image_full_url";
        public static final String PORTRAIT_SUMMARY = "portrait_summary";
        public static final String PORTRAIT_TEXT = "portrait_text";
        public static final String TRACK_UUID = "track_uuid";
        public static final String UUID = "uuid";
    }

    /**
     * Each row links a booth to a location. DetailViewSectionQueryFactory matches its BOOTH column
     * against a booth uuid directly, or, for a product, against the booth returned by a subselect
     * on the product table. The ANNOTATION, BOOTH and LOCATION values are the same strings as the
     * top-level constants of those names.
     */
    public static final class BOOTH_LOCATION {
        public static final String ANNOTATION = "annotation";
        public static final String BOOTH = "booth";
        public static final String BOOTH_NUMBER = "booth_number";
        public static final String LOCATION = "location";
        public static final String UUID = "uuid";
    }

    /**
     * The brand table's booths column is reached through the top-level BOOTHS constant, since this
     * class lists only TITLE.
     */
    public static final class BRAND {
        public static final String TITLE = "title";
    }

    public static final class CONTACT_DETAIL {
        public static final String ADDRESS = "address";
        public static final String CITY = "city";
        public static final String COUNTRY = "country";
        public static final String EMAIL = "email";
        public static final String ENTITY_UUID = "entity_uuid";
        public static final String FAX = "fax";
        public static final String PHONE = "phone";
        public static final String WEBSITE = "website";
        public static final String ZIP = "zip";
    }

    /**
     * DOCUMENT lists no uuid column. Document rows are filtered on the top-level UUID.
     */
    public static final class DOCUMENT {
        public static final String FILE_FULL_URL = "file_full_url";
        public static final String ROW_TOP = "row_top";
    }

    /**
     * Only the two node columns are listed here. Any other edge column has to come from the
     * top-level constants.
     */
    public static final class EDGE {
        public static final String NODE_A = "node_a";
        public static final String NODE_B = "node_b";
    }

    public static final class EVENT {
        public static final String KM_JAHR = "km_jahr";
        public static final String KM_VERANSTALTUNGSNUMMER = "km_veranstaltungsnummer";
    }

    public static final class EVENT_NEWS {
        public static final String DESCRIPTION = "description";
        public static final String IMAGE_URL = "image_url";
        public static final String LINK = "link";
        public static final String PUB_DATE = "pub_date";
        public static final String READ = "read";
        public static final String SUMMARY = "summary";
        public static final String TITLE = "title";
        public static final String UUID = "uuid";
    }

    public static final class EVENT_NEWS_ENCLOSURES {
        public static final String FILE_TYPE = "file_type";
        public static final String FILE_URL = "file_url";
        public static final String NEWS_UUID = "news_uuid";
    }

    /**
     * ENTITY_TYPE, HIGHLIGHT_ON_MAPS and ITEMS appear only in this nested class, not among the
     * top-level names.
     */
    public static final class LISTS {
        public static final String ENTITY_TYPE = "entity_type";
        public static final String HIGHLIGHT_ON_MAPS = "highlight_on_maps";
        public static final String ITEMS = "items";
    }

    /**
     * DetailViewSectionQueryFactory adds ROW_TOP, qualified with the location table, to the
     * projection of a booth's or a product's location rows. It sits beside every column of the
     * booth-location table.
     */
    public static final class LOCATION {
        public static final String ANNOTATION = "annotation";
        public static final String DETAIL_TITLE = "detail_title";
        public static final String ROW_TOP = "row_top";
        public static final String UUID = "uuid";
    }

    public static final class MODERATOR {
        public static final String PERSON = "person";
    }

    /**
     * DESCRIPTION, TYPE and UUID share their strings with top-level constants. VALUE appears only
     * here.
     */
    public static final class MORE_TAB {
        public static final String DESCRIPTION = "description";
        public static final String EMAIL = "email";
        public static final String PHONE = "phone";
        public static final String TYPE = "type";
        public static final String UUID = "uuid";
        public static final String VALUE = "value";
        public static final String WEBSITE = "website";
    }

    /**
     * ANNOTATION, LABEL, LOCATION and UUID share their strings with top-level constants.
     */
    public static final class NODE {
        public static final String ANNOTATION = "annotation";
        public static final String LABEL = "label";
        public static final String LOCATION = "location";
        public static final String NODE_TYPE = "node_type";
        public static final String UUID = "uuid";
        public static final String X_NORMALIZED = "x_normalized";
        public static final String Y_NORMALIZED = "y_normalized";
    }

    /**
     * Every value except MEG_TABLE_COMPANY_LOGO_FULL_URL also exists as a top-level constant.
     */
    public static final class PERSON {
        public static final String COMPANY = "company";
        public static final String FULL_NAME = "full_name";
        public static final String MEG_BASIC_DETAIL_IMAGE_FULL_URL = "meg_basic_detail_image_full_url";
        public static final String MEG_TABLE_COMPANY_LOGO_FULL_URL = "meg_table_company_logo_full_url";
        public static final String POSITION = "position";
    }

    /**
     * BOOTH holds the uuid of the product's booth. Related products are found with "<product
     * table>.booth = '<booth uuid>'", and a product's locations use a subselect of this column
     * keyed on UUID.
     */
    public static final class PRODUCT {
        public static final String BOOTH = "booth";
        public static final String UUID = "uuid";
    }

    /**
     * BOOTHS here is the same string as the top-level BOOTHS that the brand table is searched
     * with.
     */
    public static final class PRODUCT_CATEGORY {
        public static final String BOOTHS = "booths";
        public static final String ROW_TOP = "row_top";
    }

    /**
     * The locations section of any item that is neither a booth nor a product filters on this
     * table's UUID, qualified with the session table name.
     */
    public static final class SESSION {
        public static final String DESCRIPTION = "description";
        public static final String END_TIME_EPOCH = "end_time_epoch";
        public static final String LOCATION = "location";
        public static final String LOCATION_TITLE = "location_title";
        public static final String MEG_BASIC_DETAIL_IMAGE_FULL_URL = "meg_basic_detail_image_full_url";
        public static final String MODERATOR = "moderator";
        public static final String MODERATOR_TITLES = "moderator_titles";
        public static final String PARENT = "parent";
        public static final String RECOMMENDED = "recommended";
        public static final String ROW_BOTTOM = "row_bottom";
        public static final String ROW_TOP = "row_top";
        public static final String SPONSORED_BY = "sponsored_by";
        public static final String START_TIME_EPOCH = "start_time_epoch";
        public static final String TITLE = "title";
        public static final String TRACK_UUID = "track_uuid";
        public static final String UUID = "uuid";
    }

    /**
     * ACCESS, DESTINATION, EDGES, SOURCE and WEIGHT appear only in this nested class.
     */
    public static final class SHORTEST_PATH {
        public static final String ACCESS = "access";
        public static final String DESTINATION = "destination";
        public static final String EDGES = "edges";
        public static final String SOURCE = "source";
        public static final String UUID = "uuid";
        public static final String WEIGHT = "weight";
    }

    /**
     * TITLE and UUID share their strings with top-level constants. COLOR and SHORT_TITLE appear
     * only here.
     */
    public static final class TRACK {
        public static final String COLOR = "color";
        public static final String SHORT_TITLE = "short_title";
        public static final String TITLE = "title";
        public static final String UUID = "uuid";
    }
}
