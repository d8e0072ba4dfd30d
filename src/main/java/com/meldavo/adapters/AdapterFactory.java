/*
 * Builds the list adapters that display database rows for each kind of entity, plus a few adapters
 * for filter titles and detail-view dialogs. The central factory method chooses, per entity alias,
 * a layout, a column-to-view mapping and the query settings held in a ListQueryProvider (join,
 * projection, grouping, sort, filter, section column). Where plain column binding is not enough,
 * it builds an anonymous CustomSimpleCursorAdapter subclass that fixes up each row in getView or
 * rewrites section headers. Every path then receives the same flag setters and the query provider.
 * The remaining helpers either wrap that method or build small adapters of their own, themed with
 * the event's configured colours.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.news.NewsRSSUtils;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.StylesAndThemesUtils;
import com.meldavo.utils.Utils;

import java.util.Calendar;

/**
 * Holds only static factory methods and no state, so each call returns a new, independent adapter.
 */
public class AdapterFactory {

    /**
     * Fills listQueryProvider and the local flags from the entity in the switch. Cases that need
     * custom rows construct their adapter inside the switch and must pass an already resolved
     * layout id. All other cases leave a styleable index in layoutResId and let the fallback after
     * the switch resolve it through the theme and build a plain adapter. Aliases that match no
     * case reach the fallback with layoutResId 0 and null mappings.
     */
    public static CustomSimpleCursorAdapter adapterForId(final FragmentActivity context, final DatabaseEntityHelper.DatabaseEntityAliases entity) {
        ListQueryProvider listQueryProvider = new ListQueryProvider();
        listQueryProvider.entity = entity;
        // For switch cases that build no adapter this holds a MEGAppList styleable index, not a
        // layout. For cases that build their own adapter it must already be a real layout id,
        // because the fallback resolution below is skipped for them.
        int layoutResId = 0;
        String[] fromColumns = null;
        int[] toViews = null;
        // Stays true for every entity except SESSION, which reads it from the event configuration.
        boolean showStarInList = true;
        boolean isDocument = false;
        boolean isLocationListItem = false;
        boolean isDisplayRowBottom = false;

        CustomSimpleCursorAdapter customSimpleCursorAdapter = null;

        switch (entity) {
            case PRODUCT_CATEGORY:
                // A styleable index; it becomes a usable layout only when the fallback below
                // resolves it, since this case creates no adapter of its own.
                layoutResId = R.styleable.MEGAppList_CategoryListLayout;
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);
                fromColumns = new String[]{EntityColumns.PRODUCT_CATEGORY.ROW_TOP};
                toViews = new int[]{R.id.rowTitle};
                break;
            case PRODUCT:
                layoutResId = R.styleable.MEGAppList_ProductListLayout;
                fromColumns = new String[]{EntityColumns.TITLE};
                toViews = new int[]{R.id.rowTitle};
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
                break;
            case PRODUCT_SPECIAL:
                layoutResId = R.styleable.MEGAppList_ProductSpecialListLayout;
                fromColumns = new String[]{EntityColumns.TITLE};
                toViews = new int[]{R.id.rowTitle};
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_SPECIAL);
                break;

            case BRAND:
                layoutResId = R.styleable.MEGAppList_BrandListLayout;
                fromColumns = new String[]{EntityColumns.BRAND.TITLE};
                toViews = new int[]{R.id.rowTitle};
                break;
            case TOP_SPONSOR:
            // TOP_SPONSOR falls through to BOOTH and gets the same layout and booth/track query.
            // Its provider keeps the TOP_SPONSOR alias as entity.
            case BOOTH:
                layoutResId = R.styleable.MEGAppList_BoothListLayout;
                fromColumns = new String[]{EntityColumns.ROW_TOP};
                toViews = new int[]{R.id.rowTitle};
                String boothTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
                String trackTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);

                // Takes every booth column plus the track's short title and colour under the
                // aliases trackName and trackColor, so row code can read them by those fixed
                // names.
                String[] projection = {
                        boothTable + ".*",
                        trackTable + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName",
                        trackTable + "." + EntityColumns.TRACK.COLOR + " as trackColor"
                };
                // A left join keeps booths that have no matching track. For such a booth,
                // trackName and trackColor come back null instead of the row being dropped.
                String join = "left join " + trackTable +
                        " on " +
                        trackTable + ".uuid" +
                        " = " + boothTable + ".track_uuid";
                listQueryProvider.join = join;
                // Grouping on the booth uuid keeps one row per booth even if the join would match
                // more than one track row.
                listQueryProvider.groupBy = boothTable + "." + EntityColumns.UUID;
                listQueryProvider.projection = projection;
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
                isDisplayRowBottom = true;
                break;
            case SESSION:
                // Resolved through the theme here rather than in the fallback, because this case
                // constructs its adapter inside the switch.
                layoutResId = StylesAndThemesUtils.getAppListResourceId(context, R.styleable.MEGAppList_SessionListLayout);
                fromColumns = new String[]{EntityColumns.SESSION.ROW_TOP};
                toViews = new int[]{R.id.rowTitle};
                String sessionTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
                // Same track-join shape as the booth case, applied to sessions: all session
                // columns plus the track's short title and colour under fixed aliases.
                String SessiontrackTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);

                String[] SessionProjection = {
                        sessionTable + ".*",
                        SessiontrackTable + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName",
                        SessiontrackTable + "." + EntityColumns.TRACK.COLOR + " as trackColor"
                };
                // Joins on track uuid equal to the session's TRACK_UUID. Being a left join,
                // sessions without a track are still listed.
                String Sessionjoin = "left join " + SessiontrackTable +
                        " on " +
                        SessiontrackTable + "." + EntityColumns.UUID +
                        " = " + sessionTable + "." + EntityColumns.TRACK_UUID;
                listQueryProvider.join = Sessionjoin;
                listQueryProvider.groupBy = sessionTable + "." + EntityColumns.UUID;
                listQueryProvider.projection = SessionProjection;
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
                // Section headers are keyed on the session start time. The raw value of this
                // column is what convertSectionValue below receives.
                listQueryProvider.sectionColumnName = EntityColumns.SESSION.START_TIME_EPOCH;
                showStarInList = CurrentEventConfigurationProvider.isShowStarInListEnabled();
                isDisplayRowBottom = true;


                //Table joined and projections created

                customSimpleCursorAdapter = new CustomSimpleCursorAdapter(context, layoutResId, null, fromColumns, toViews) {
                    // Stores whatever setSectionValue last received, and getSectionValue returns
                    // it unchanged. The raw value is kept here alongside the formatted header
                    // text.
                    private String sectionValueMillis;

                    @Override
                    public String convertSectionValue(String value) {
                        // Chooses the input format for the section value. With the date selector
                        // on and outside the favourites list, the value is parsed as database time
                        // and formatted with the session section pattern. Otherwise it is treated
                        // as a number and passed to getFormattedDate.
                        if (CurrentEventConfigurationProvider.isShowDateSelectorEnabled() && !isFavoritesAdapter()) {
                            Calendar calendar = DateTimeUtils.parseDatabaseTimeToCalendar(value);
                            // If parsing yields no calendar, the raw database string is returned
                            // as the header unchanged.
                            if (calendar != null) {
                                value = (String) DateFormat.format(DateTimeUtils.getSessionSectionTimePattern(context), calendar);
                            }

                        } else {
                            // A value that is not a valid long, for example "abc", throws inside
                            // the try. The exception is swallowed, so the raw text becomes the
                            // header instead of the list failing.
                            try {
                                long timeInLong = Long.parseLong(value);
                                value = DateTimeUtils.getFormattedDate(context, timeInLong);
                            } catch (Exception e) {

                            }
                        }
                        return value;
                    }

                    @Override
                    public void setSectionValue(String sectionValue) {
                        sectionValueMillis = sectionValue;
                    }

                    @Override
                    public String getSectionValue() {
                        return sectionValueMillis;
                    }

                    @Override
                    public void notifyDataSetChanged() {
                        super.notifyDataSetChanged();
                    }
                };
                // Turns on section headers for this adapter, using the column stored on the query
                // provider. It must run after construction because it is a call on the adapter
                // instance.
                customSimpleCursorAdapter.setDisplaySection(true, listQueryProvider.sectionColumnName);

                break;

            case SESSION_LOCATION:
                // Uses the detail-view location item layout from the MEGAppDetail styleable,
                // resolved here because the adapter is built in this case.
                layoutResId = StylesAndThemesUtils.getStyleableResourceId(context, R.styleable.MEGAppDetail, R.styleable.MEGAppDetail_detailViewLocationSectionItemLayout);
                // The cast of null to EntityColumns.LOCATION only picks which type's constant is
                // read. This works because ROW_TOP and UUID are read as static constants, so the
                // null reference is never dereferenced.
                fromColumns = new String[]{((EntityColumns.LOCATION) null).ROW_TOP};
                toViews = new int[]{R.id.rowTitle};

                // sessionLocationTable holds the LOCATION table name and locationTable holds the
                // SESSION table name. Keep this in mind when reading the join below.
                String sessionLocationTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);
                String locationTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);

                // An inner join matching each session's LOCATION column to the location's UUID.
                // Only locations referenced by at least one session row are returned.
                String ListLocationjoin = " join " + locationTable + " on " + locationTable + "." + EntityColumns.SESSION.LOCATION
                                                                        + "=" + sessionLocationTable + "." + ((EntityColumns.LOCATION) null).UUID;
                listQueryProvider.join=ListLocationjoin;
                listQueryProvider.entity = entity;
                customSimpleCursorAdapter= new CustomSimpleCursorAdapter(context,layoutResId,null,fromColumns,toViews){
                     @Override
                     public View getView (int position, View convertView, ViewGroup parent){
                         // The binder fills rowTitle first, then visibility is adjusted. The title
                         // is hidden when ROW_TOP is empty and shown otherwise, so a recycled row
                         // hidden for an empty value is made visible again.
                         View v = super.getView(position, convertView, parent);
                         View locationHolder = v.findViewById(R.id.location_holder);
                         Cursor cursor = (Cursor) getItem(position);
                         // Layouts without a location_holder are returned exactly as the binder
                         // left them.
                         if (locationHolder != null) {
                             if (cursor != null && !cursor.isClosed() &&
                                     TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(EntityColumns.ROW_TOP)))) {
                                 View locationTitle = locationHolder.findViewById(R.id.rowTitle);
                                 locationTitle.setVisibility(View.GONE);
                             } else {
                                 locationHolder.findViewById(R.id.rowTitle).setVisibility(View.VISIBLE);
                             }
                             View locationBottom = locationHolder.findViewById(R.id.rowBottom);
                             // The bottom line is always hidden here, since this case maps only
                             // the title column.
                             locationBottom.setVisibility(View.GONE);
                         }
                         return v;
                     }
                };
                break;

            case BOOTH_LOCATION:
                layoutResId = StylesAndThemesUtils.getStyleableResourceId(context, R.styleable.MEGAppDetail, R.styleable.MEGAppDetail_detailViewLocationSectionItemLayout);
                // Maps two columns: the location title to rowTitle and the booth number to
                // rowBottom.
                fromColumns = new String[]{((EntityColumns.LOCATION) null).ROW_TOP, EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER};
                toViews = new int[]{R.id.rowTitle, R.id.rowBottom};

                String LocationTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);
                String boothLocationTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);

                // Links each booth-location row to its location through BOOTH_LOCATION.LOCATION
                // equal to the location UUID. Only pairs with a matching location are kept.
                String listLocationJoin = " join " + LocationTable + " on " + boothLocationTable + "." + EntityColumns.BOOTH_LOCATION.LOCATION
                        + "=" + LocationTable + "." + ((EntityColumns.LOCATION) null).UUID;
                listQueryProvider.entity = entity;
                listQueryProvider.join = listLocationJoin;
                customSimpleCursorAdapter = new CustomSimpleCursorAdapter(context,layoutResId,null,fromColumns,toViews){
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                       // Unlike the session-location case, this code reads location_holder without
                       // a null check. The item layout must therefore contain that view, along
                       // with rowTitle and rowBottom inside it.
                       View v = super.getView(position,convertView,parent);
                        View locationHolder = v.findViewById(R.id.location_holder);
                        Cursor cursor = (Cursor) getItem(position);
                        if (cursor != null && !cursor.isClosed()) {
                            View locationBottomView = locationHolder.findViewById(R.id.rowBottom);
                            TextView locationTopText = (TextView) locationHolder.findViewById(R.id.rowTitle);
                            // Each line is set to GONE or VISIBLE on every bind, not only hidden.
                            // A recycled view that hid an empty booth number must show the next
                            // row's number again.
                            if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(EntityColumns.ROW_TOP)))) {
                               locationTopText.setVisibility(View.GONE);
                            } else {
                                locationTopText.setVisibility(View.VISIBLE);
                            }
                            if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(EntityColumns.BOOTH_NUMBER)))) {
                                locationBottomView.setVisibility(View.GONE);
                            } else {
                                locationBottomView.setVisibility(View.VISIBLE);
                            }
                        }
                        return v;
                    }
                };
              break;
            case LOCATION:
                layoutResId = R.styleable.MEGAppList_LocationListLayout;
                fromColumns = new String[]{EntityColumns.ROW_TOP};
                toViews = new int[]{R.id.rowTitle};
                break;
            case MAP:
                layoutResId = R.styleable.MEGAppList_LocationListLayout;
                fromColumns = new String[]{EntityColumns.ROW_TOP};
                toViews = new int[]{R.id.rowTitle};
                // Restricts the location list to rows whose DISPLAY_AS_MAP column equals 1.
                listQueryProvider.query = EntityColumns.DISPLAY_AS_MAP + "=1";
                break;

            case LISTS:
                // LISTS reuses the booth list layout but binds only the TITLE column.
                layoutResId = R.styleable.MEGAppList_BoothListLayout;
                fromColumns = new String[]{EntityColumns.TITLE};
                toViews = new int[]{R.id.rowTitle};
                break;

            case PEOPLE:
            case PERSON:
            case SPEAKER:
                layoutResId = R.styleable.MEGAppList_LocationListLayout;
                fromColumns = new String[]{EntityColumns.ROW_TOP, EntityColumns.POSITION};
                toViews = new int[]{R.id.rowTitle, R.id.rowBottom};
                // All three person-like aliases share the PERSON sort order, the name in the title
                // and the position in the bottom line.
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
                isDisplayRowBottom=true;
                break;
            case RELATED_MODERATORS:
                isDisplayRowBottom=true;
                layoutResId = StylesAndThemesUtils.getAppListResourceId(context, R.styleable.MEGAppList_PersonListLayout);
                fromColumns = new String[]{EntityColumns.ROW_TOP, EntityColumns.POSITION};
                toViews = new int[]{R.id.rowTitle, R.id.rowBottom};

                String JoinModeratorTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR);
                String JoinPerssonModeratorTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);

                // An inner join that keeps only persons referenced by a moderator row, matching
                // the person UUID to MODERATOR.PERSON.
                String ListModeratorsJoin = " join " + JoinModeratorTable + " on " + JoinPerssonModeratorTable +
                        "." + EntityColumns.UUID + "=" + JoinModeratorTable + "." + EntityColumns.MODERATOR.PERSON;
                listQueryProvider.join=ListModeratorsJoin;
                // Because the columns are listed explicitly, only these reach the row. The full
                // name is renamed to ROW_TOP so the ROW_TOP to rowTitle mapping shows it. The
                // moderator's CATEGORY is included because it drives the section headers.
                listQueryProvider.projection = new String[]{
                        JoinPerssonModeratorTable +"."+EntityColumns.POSITION,
                        JoinPerssonModeratorTable +"."+EntityColumns.COMPANY,
                        JoinPerssonModeratorTable +"."+EntityColumns._ID,
                        JoinPerssonModeratorTable+"."+EntityColumns.UUID,
                        JoinPerssonModeratorTable +"."+EntityColumns.MEG_TABLE_IMAGE_FULL_URL,
                        JoinPerssonModeratorTable+"."+EntityColumns.FULL_NAME + " as " + EntityColumns.ROW_TOP,
                        JoinModeratorTable +"."+EntityColumns.CATEGORY
                };

                listQueryProvider.sectionColumnName = EntityColumns.CATEGORY;
                customSimpleCursorAdapter = new CustomSimpleCursorAdapter(context, layoutResId, null, fromColumns, toViews){
                    @Override
                    public String convertSectionValue(String section){
                        // Maps singular or plural role names, ignoring case, to localized header
                        // strings. For example, "Speaker" gives getString("speakers"), while both
                        // "chair" and "chairs" use the key "chair". Any other category falls back
                        // to the superclass conversion. section must be non-null, since
                        // equalsIgnoreCase is called on it.
                        if (section.equalsIgnoreCase("moderators") || section.equalsIgnoreCase("moderator")){
                            return LocalizationManager.getString("moderators");
                        } else if (section.equalsIgnoreCase("speakers") || section.equalsIgnoreCase("speaker")) {
                            return LocalizationManager.getString("speakers");
                        }else if (section.equalsIgnoreCase("chairs") || section.equalsIgnoreCase("chair")) {
                            return LocalizationManager.getString("chair");
                        }else if (section.equalsIgnoreCase("author") || section.equalsIgnoreCase("authors")) {
                            return LocalizationManager.getString("authors");
                        }else{
                            return super.convertSectionValue(section);
                        }
                    }
                };

                break;

            case TRACK:
                // Resolved through the theme here, as this adapter is built inside the switch.
                layoutResId = StylesAndThemesUtils.getAppListResourceId(context, R.styleable.MEGAppList_TracksListLayout);
                fromColumns = new String[]{EntityColumns.TRACK.TITLE};
                toViews = new int[]{R.id.rowTitle};
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);
                // Despite its name, locationTableName is the TRACK table, because the provider's
                // entity is TRACK at this point. The projection therefore selects every track
                // column.
                String locationTableName = DatabaseEntityHelper.getTableName(listQueryProvider.entity);
                listQueryProvider.projection = new String[]{locationTableName + ".*"};

                //Table joined and projections created

                customSimpleCursorAdapter = new CustomSimpleCursorAdapter(context, layoutResId, null, fromColumns, toViews) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        // The color view is optional; layouts without R.id.color skip the
                        // colouring.
                        View colorView = view.findViewById(R.id.color);

                        Cursor cursor = (Cursor) getItem(position);
                        if (cursor != null && !cursor.isClosed() && colorView != null) {
                            // The stored COLOR value is read with getInt and passed directly to
                            // setBackgroundColor as a packed ARGB colour. The column must hold
                            // that integer form for the swatch to show the intended colour.
                            colorView.setBackgroundColor(cursor.getInt(cursor.getColumnIndex(EntityColumns.TRACK.COLOR)));
                        }
                        return view;
                    }
                };

                break;

            case NODE:
                layoutResId = R.styleable.MEGAppList_LocationItemListLayout;
                fromColumns = new String[]{EntityColumns.NODE.LABEL};
                toViews = new int[]{R.id.rowTitle};
                // Entrance nodes only: the query keeps rows whose NODE_TYPE is 'entrance', sorted
                // by LABEL ascending. The same LABEL column is named as the filter column.
                listQueryProvider.entity = DatabaseEntityHelper.DatabaseEntityAliases.NODE;
                listQueryProvider.query = EntityColumns.NODE.NODE_TYPE + "='entrance'";
                listQueryProvider.sortOrder = EntityColumns.LABEL + " ASC";
                listQueryProvider.filterColumn = EntityColumns.LABEL;
                // Marks the rows as location list items; this flag is applied to the adapter after
                // the switch.
                isLocationListItem = true;
                break;

            case DOCUMENT:
                layoutResId = R.styleable.MEGAppList_DocumentListLayout;
                fromColumns = new String[]{EntityColumns.DOCUMENT.ROW_TOP};
                toViews = new int[]{R.id.rowTitle};
                listQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
                // Documents get the plain fallback adapter with the document flag set afterwards.
                isDocument = true;
                break;

            case EVENT_NEWS:
                layoutResId = StylesAndThemesUtils.getAppListResourceId(context, R.styleable.MEGAppList_EventNewsListLayout);
                fromColumns = new String[]{EntityColumns.EVENT_NEWS.TITLE, EntityColumns.EVENT_NEWS.PUB_DATE};
                // The title goes to rowTitle and the raw publication date to rowTop. getView below
                // may replace that date text.
                toViews = new int[]{R.id.rowTitle, R.id.rowTop};
                // PUB_DATE is named as the section column, but convertSectionValue below returns
                // an empty string, so no header text is shown for it.
                listQueryProvider.sectionColumnName = EntityColumns.EVENT_NEWS.PUB_DATE;
                customSimpleCursorAdapter = new CustomSimpleCursorAdapter(context, layoutResId, null, fromColumns, toViews) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        //Setting the background color for read and unread feeds
		   	  			View cellHolder=view.findViewById(R.id.cell_holder);
                        Cursor cursor = (Cursor) getItem(position);
                        boolean isRead = false;
                        String date = "";
                        String description = "";
                        if (cursor != null && !cursor.isClosed()) {
                            // READ equal to 1 marks an item as read; any other value, or a closed
                            // or null cursor, is treated as unread.
                            if(cursor.getInt(cursor.getColumnIndex(EntityColumns.EVENT_NEWS.READ)) == 1) {
                                isRead = true;
                            }
                            date = cursor.getString(cursor.getColumnIndex(EntityColumns.EVENT_NEWS.PUB_DATE));
                            // Converts the stored publication date into display text through
                            // NewsRSSUtils. If the result is empty, rowTop keeps the raw value
                            // bound from the column.
                            date = NewsRSSUtils.getRssNewsDisplayDate(context, date);
                            description = cursor.getString(cursor.getColumnIndex(EntityColumns.EVENT_NEWS.DESCRIPTION));
                            if (description != null) {
                                description = description.replaceAll(System.getProperty("line.separator"), "").trim();
                            }
                        }
                        TextView tvTitle = (TextView) view.findViewById(R.id.rowTitle);
                        if (tvTitle != null && cellHolder != null) {
                            // Both branches set background and text colour. A recycled view from a
                            // read item must be repainted when it shows an unread one: grey
                            // background and dark grey text for read items, the selector drawable
                            // and black text otherwise.
                            if (isRead && cellHolder != null && tvTitle != null) {
                                cellHolder.setBackgroundColor(Color.parseColor("#D2D2D2"));
                                tvTitle.setTextColor(Color.parseColor("#4c4c4c"));
                            } else {
                                cellHolder.setBackgroundResource(R.drawable.standard_list_item_selector);
                                tvTitle.setTextColor(Color.parseColor("#000000"));
                            }
                        }
                        TextView tvTop = (TextView) view.findViewById(R.id.rowTop);
                        if (tvTop != null && !TextUtils.isEmpty(date)) {
                            tvTop.setText(date);
                        }
                        return view;
                    }

                    @Override
                    public String convertSectionValue(String section) {
                        return "";
                    }
                };
                // Row icons come from the IMAGE_URL column only when news list icons are enabled
                // in the event configuration. Otherwise the image column is cleared to null.
                if (CurrentEventConfigurationProvider.isNewsListIconsEnabled()) {
                    customSimpleCursorAdapter.setImageUrlColumn(EntityColumns.EVENT_NEWS.IMAGE_URL);
                } else {
                    customSimpleCursorAdapter.setImageUrlColumn(null);
                }
                break;
            case EVENT_NEWS_ENCLOSURES:
                layoutResId = R.layout.detail_view_document_list_item;
                // Empty mappings mean the binder fills nothing. All text and icons for an
                // enclosure row are set by hand in getView.
                fromColumns = new String[0];
                toViews = new int[0];
                customSimpleCursorAdapter = new CustomSimpleCursorAdapter(context, R.layout.detail_view_document_list_item, null, fromColumns, toViews) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        Cursor cursor = (Cursor) getItem(position);
                        // The cursor is read without a null or closed check, so this adapter
                        // assumes a valid cursor with FILE_URL and FILE_TYPE columns for every
                        // position.
                        String fileTitle = cursor.getString(cursor.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_URL));
                        // The displayed name is what Utils.splitAndGetLast returns for FILE_URL
                        // split on "/".
                        fileTitle = Utils.splitAndGetLast(fileTitle, "/");
                        TextView fileTitleView = (TextView) view.findViewById(R.id.value);
                        fileTitleView.setText(fileTitle);

                        // Download Icon
                        ImageView downloadIcon = (ImageView) view.findViewById(R.id.document_icon);
                        downloadIcon.setImageResource(R.drawable.km_detail_view_document_download_icon);
                        // Tints the download icon with the event's primary colour on every bind.
                        downloadIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
                        // Documents file type
                        String fileType = cursor.getString(cursor.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_TYPE));
                        fileType = Utils.splitAndGetLast(fileType, "/");

                        TextView fileTypeTextView = (TextView) view.findViewById(R.id.file_format);
                        fileTypeTextView.setText(fileType);
                        //hiding item divider from first item
                        if(position == 0){
                            View itemDivider = view.findViewById(R.id.item_divider);
                            itemDivider.setVisibility(View.GONE);
                        } else {
                            view.findViewById(R.id.item_divider).setVisibility(View.VISIBLE);
                        }
                        return view;
                    }
                };
                // Tells the adapter which detail section entity it serves. Only this case sets it
                // in this method.
                customSimpleCursorAdapter.setDetailSectionEntity(entity);
                break;
        }

        CustomSimpleCursorAdapter cursorAdapter;
        // A null adapter means the case only configured data. The styleable index is resolved
        // through the theme: PRODUCT, for example, turns MEGAppList_ProductListLayout into a real
        // layout id before a plain adapter is built.
        if (customSimpleCursorAdapter == null) {
            layoutResId = StylesAndThemesUtils.getAppListResourceId(context, layoutResId);
            cursorAdapter = new CustomSimpleCursorAdapter(context, layoutResId, null, fromColumns, toViews);
        } else {
            cursorAdapter = customSimpleCursorAdapter;
        }
        // These setters run for every adapter, custom or plain. They apply the per-entity flags
        // collected in the switch and always disable cell swiping.
        cursorAdapter.setIsDocument(isDocument);
        cursorAdapter.setStarInListEnabled(showStarInList);
        cursorAdapter.setIsLocationListItem(isLocationListItem);
        // Every adapter from this method is constructed with a null cursor. The attached provider
        // carries the join, projection, sort, filter and section settings built above.
        cursorAdapter.setQueryProvider(listQueryProvider);
        cursorAdapter.setCellSwipeEnabled(false);
        cursorAdapter.setDisplayRowBottom(isDisplayRowBottom);
        return cursorAdapter;
    }

    /**
     * return custom array adapter for left side filter/sort title
     */
    public static MEGArrayAdapter getArrayAdapterForFilterTitle(Context context, int textViewResId, String[] objects) {

        // Each bind paints the row in the event's primary colour and its text1 view in the event's
        // font colour. The given item layout must contain android.R.id.text1.
        MEGArrayAdapter adapter = new MEGArrayAdapter(context, textViewResId, android.R.id.text1, objects) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                v.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                TextView textView = (TextView) v.findViewById(android.R.id.text1);
                textView.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
                return v;
            }
        };
        return adapter;
    }

    /**
     * returns the adapter for the sessions filter.
     * Displays a sort by icon next to the title name
     */
    public static MEGArrayAdapter getArrayAdapterForSessionsFilterTitle(Context context, int textViewResId, String[] objects) {
        MEGArrayAdapter adapter = new MEGArrayAdapter(context, textViewResId, android.R.id.text1, objects) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Same colouring as the plain filter title. The item layout must also contain
                // spinnerColorContainer and spinnerColor, which are made visible and given the
                // sorting icon on every bind.
                View v = super.getView(position, convertView, parent);
                TextView textView = (TextView) v.findViewById(android.R.id.text1);
                textView.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
                // the font colour reads on the primary colour, as in the location filter's title
                v.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                // making sure indicator icon is visible
                v.findViewById(R.id.spinnerColorContainer).setVisibility(View.VISIBLE);
                ImageView spinnerColor = (ImageView) v.findViewById(R.id.spinnerColor);
                spinnerColor.setImageResource(R.drawable.we_sorting_filter);
                spinnerColor.setVisibility(View.VISIBLE);
                return v;
            }
        };
        return adapter;
    }

    /**
     * returns the KM documents list for the detail view.
     */
    public static CustomSimpleCursorAdapter getRelatedDocumentsKMAdapter(final FragmentActivity context) {
        // The ROW_TOP mapping is bound first, but getView then overwrites rowTitle's sibling value
        // view with the TITLE column and sets the file type by hand.
        String[] fromColumns = {EntityColumns.DOCUMENT.ROW_TOP};

        int[] toViews = {R.id.rowTitle};
        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT;
        // The document list uses the DOCUMENT sort order. Unlike adapterForId, no other flags are
        // set here, so the adapter keeps its own defaults.
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);

        CustomSimpleCursorAdapter adapter = new CustomSimpleCursorAdapter(context, R.layout.detail_view_document_list_item, null, fromColumns, toViews) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Cursor cursor = (Cursor) getItem(position);
                // The cursor is used without a null check, so every position must map to a row
                // with TITLE and FILETYPE columns.
                String fileTitle = cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE));
                TextView fileTitleView = (TextView) view.findViewById(R.id.value);
                fileTitleView.setText(fileTitle);

                // Download Icon
                ImageView downloadIcon = (ImageView) view.findViewById(R.id.document_icon);
                downloadIcon.setImageResource(R.drawable.km_detail_view_document_download_icon);
                downloadIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
                // Documents file type
                String fileType = cursor.getString(cursor.getColumnIndex(EntityColumns.FILETYPE));

                TextView fileTypeTextView = (TextView) view.findViewById(R.id.file_format);
                fileTypeTextView.setText(fileType);
                //hiding item divider from first item
                if(position == 0){
                    View itemDivider = view.findViewById(R.id.item_divider);
                    itemDivider.setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.item_divider).setVisibility(View.VISIBLE);
                }
                return view;
            }
        };

        adapter.setQueryProvider(queryProvider);
        return adapter;
    }

    /**
     * Returns the relevant adapter for the details view location popup.
     * Each row shows the title and the booth number.
     */
    public static CustomSimpleCursorAdapter getLocationDialogueAdapter(final FragmentActivity context, ListQueryProvider queryProvider) {

        // Unlike the other factories, this one runs the provider's query at once on the calling
        // thread and hands the resulting cursor to the constructor. The list has data before it is
        // attached to any view.
        Cursor cursor = DBQueriesProvider.getQueryForListQueryProvider(context, queryProvider, null, null).toCursor(context);
        String[] fromColumns = {EntityColumns.ROW_TOP};
        int[] toViews = {R.id.rowTitle};
        CustomSimpleCursorAdapter adapter = new CustomSimpleCursorAdapter(context, R.layout.list_item_common_2, cursor, fromColumns, toViews) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                hideDivider(view);
                setTitle(position, view);
                return view;
            }

            private void setTitle(int position, View view) {
                Cursor cursor = (Cursor) getItem(position);
                TextView title = (TextView) view.findViewById(R.id.rowTitle);
                // Builds the title from ROW_TOP plus the booth number when one exists. For
                // example, "Hall A" with "12" gives "Hall A / 12", and "Hall A" with an empty
                // number gives "Hall A". The result always needs a BOOTH_NUMBER column in the
                // query.
                String boothNumber = cursor.getString(cursor.getColumnIndex(EntityColumns.BOOTH_NUMBER));
                title.setText(cursor.getString(cursor.getColumnIndex(EntityColumns.ROW_TOP)) +
                        (TextUtils.isEmpty(boothNumber) ? "" : " / " + boothNumber));
                // Forces the title visible on every bind, since layout or recycled state may have
                // hidden it.
                title.setVisibility(View.VISIBLE);
            }
        };
        adapter.setQueryProvider(queryProvider);
        // Marked as a location item with stars off. The query provider is attached as well, even
        // though the cursor was already loaded above.
        adapter.setIsLocationListItem(true);
        adapter.setStarInListEnabled(false);
        return adapter;
    }

    public static CustomSimpleCursorAdapter getBoothsDialogueAdapter(Context context, ListQueryProvider queryProvider, Cursor cursor) {
        // Starts from the full BOOTH configuration, so the layout and the track-aware row setup
        // come from adapterForId. The context must be a FragmentActivity or this cast throws
        // ClassCastException.
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId((FragmentActivity) context,
                DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        // Replaces the booth query provider with the caller's, then installs the caller's cursor
        // through changeCursor, which closes any previous cursor.
        adapter.setQueryProvider(queryProvider);
        adapter.changeCursor(cursor);
        // These run after adapterForId and so override the values it set for BOOTH. The location
        // flag stays false and stars are turned off.
        adapter.setIsLocationListItem(false);
        adapter.setStarInListEnabled(false);
        return adapter;
    }

}
