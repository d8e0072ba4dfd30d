package com.meldavo.listview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.ApplicationManager;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.map.MapUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

public class ListViewItemClickListenerImpl implements ListViewItemClickListener {
    /**
     * Prefix for map navigation node links; when it is null, booth-location taps show the booth on
     * the map instead.
     */
    private String navigationMeglink = null;

    public ListViewItemClickListenerImpl() {

    }

    public ListViewItemClickListenerImpl(String navigationMeglink) {
        this.navigationMeglink = navigationMeglink;
    }

    @Override
    public void onItemClick(FragmentActivity activity, AdapterView<?> parent, View view, int position, String[] params) {
        // Without an activity the parent's context is cast, so that context must be a
        // FragmentActivity.
        FragmentActivity context = activity == null ? (FragmentActivity) parent.getContext() : activity;
        BaseFragment fragment = null;
        String meglink;
        String title = null;

        MEGAdapter megAdapter = ((MEGAdapter) parent.getAdapter());

        // The owning adapter is looked up before position is overwritten, because both calls
        // expect the index in the combined adapter.
        MEGAdapter adapter = megAdapter.getAdapterWithItemIndex(position);
        position = megAdapter.decodeAdapterIndex(position);

        // Taps on rows from adapters that are not cursor-backed do nothing.
        if (adapter instanceof CustomSimpleCursorAdapter) {
            CustomSimpleCursorAdapter customSimpleCursorAdapter = ((CustomSimpleCursorAdapter) adapter);
            ListQueryProvider provider = customSimpleCursorAdapter.getQueryProvider();

            // Any failure while handling the row, such as a missing column, is printed and
            // swallowed, and nothing opens.
            try {
                Cursor item = (Cursor) adapter.getItem(position);
                DatabaseEntityAliases type = provider.entity;
                String uuid = item.getString(item.getColumnIndex(EntityColumns.UUID));
                String name = item.getString(item.getColumnIndex(EntityColumns.TITLE));
                // Default link, replaced by almost every case below.
                meglink = "meglink://session/collection";
                ContentValues values;
                switch (type) {
                    case EVENT_NEWS:
                        meglink = "meglink://news/collection";
                        values = new ContentValues();
                        // The whole row is copied so its columns can be read by name.
                        DatabaseUtils.copyCursorToContentValues(item, values);
                        String meg_url = values.getAsString(EntityColumns.EVENT_NEWS.LINK);
                        String description = values.getAsString(EntityColumns.EVENT_NEWS.DESCRIPTION);
                        String eventNewsItemUuid = values.getAsString(EntityColumns.EVENT_NEWS.UUID);
                        // The news item is marked read by setting READ to 1 on the row with its
                        // uuid, before the article opens.
                        ContentValues vl = new ContentValues();
                        vl.put(EntityColumns.EVENT_NEWS.READ, 1);
                        String where = EntityColumns.UUID + "=?";
                        context.getContentResolver().update(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS), vl, where,
                                new String[]{String.valueOf(eventNewsItemUuid)});

                        // A news item with a link opens that URL; otherwise its description is
                        // wrapped as styled HTML and shown under its title.
                        if (!TextUtils.isEmpty(meg_url)) {
                            fragment = WebviewFragment.newInstance(null, meg_url, null);
                        } else {
                            // Add some css styles for the text part
                            description = getRssNewsDescriptionInHtml(context, description);
                            fragment = WebviewFragment.newInstance(values.getAsString(EntityColumns.EVENT_NEWS.TITLE), null, description);
                        }

                        break;
                    case LISTS:
                        meglink = "meglink://" + type.name().toLowerCase() + "/" + uuid;
                        FragmentLauncher.handleMeglink(context, name, meglink, 0, null);
                        break;

                    case SESSION:
                        meglink = "meglink://" + type.name() + "/" + uuid;
                        fragment = DetailViewWithSectionsFragment.getInstance(meglink);
                        break;
                    case LOCATION:
                    case SESSION_LOCATION:
                        // If the location's first row names an annotation, the map opens focused
                        // on it and no fragment is pushed. Without an annotation, or without a
                        // row, the detail view opens.
                        values = DBQueriesProvider.getSessionLocationFirstRowQuery(context, uuid).toContentValues(context);
                        if (null != values) {
                            // the LOCATION and ANNOTATION column classes are obscured by same-named fields, so they are reached through a typed cast
                            String annotationUuid = values.getAsString(((EntityColumns.LOCATION) null).ANNOTATION);
                            if (!TextUtils.isEmpty(annotationUuid)) {
                                values = DBQueriesProvider.getAnnotationQuery(context, annotationUuid, EntityColumns.UUID, false).toContentValues(context);
                                if (values != null) {
                                    String location = values.getAsString(((EntityColumns.ANNOTATION) null).MAP_LOCATION);
                                    MapParentViewFragment.openMapAndFocusAnnotation(context, annotationUuid, location);
                                }
                                // The link is cleared even when the annotation row is not found,
                                // so in that case nothing opens.
                                meglink = null;
                            } else {
                                meglink = "meglink://" + type.name() + "/" + uuid;
                                fragment = DetailViewWithSectionsFragment.getInstance(meglink);
                            }
                        } else {
                            meglink = "meglink://" + type.name() + "/" + uuid;
                            fragment = DetailViewWithSectionsFragment.getInstance(meglink);
                        }
                        break;
                    case SPEAKER:
                    case TOP_SPONSOR:
                        // a speaker is a PERSON row, a top sponsor a BOOTH row: each opens as that
                        // table's detail
                        type = DatabaseEntityAliases.valueOf(DatabaseEntityHelper.getTableName(type));
                    // SPEAKER and TOP_SPONSOR reach this group without a break, carrying the
                    // replaced type into the link.
                    case BOOTH:
                    case EVENT:
                    case MAP:
                    case MODERATOR:
                    case MORE_TAB:
                    case PRODUCT_SPECIAL:
                    case PRODUCT:
                    case SOCIAL_MEDIA:
                    case PERSON:
                    case RELATED_MODERATORS:
                        meglink = "meglink://" + type.name() + "/" + uuid;
                        fragment = DetailViewWithSectionsFragment.getInstance(meglink);
                        break;
                    case PRODUCT_CATEGORY:
                        meglink = "meglink://categories/collection";
                        // The category list is filtered by a query built from the provider's query
                        // and the caller's params. It also receives the category uuid and the
                        // row's BOOTHS column.
                        String filterQuery = DBQueriesProvider.getOnClickProductCategoryQuery(DatabaseEntityAliases.PRODUCT_CATEGORY, provider.query, params);
                        title = item.getString(item.getColumnIndex(EntityColumns.TITLE));
                        fragment = CategoriesListViewFragment.newInstance(
                                "meglink://categories/collection", filterQuery, uuid,
                                item.getString(item.getColumnIndex(EntityColumns.BOOTHS)));
                        fragment.setTitle(title);
                        break;
                    case TRACK:
                        boolean tracksExists = false;
                        // Only the _ID column of sessions with a non-null track uuid is fetched,
                        // just to learn whether any such session exists.
                        Cursor cursor = DBQueriesProvider.getSessionQuery(context, new String[]{EntityColumns._ID},
                                null, EntityColumns.SESSION.TRACK_UUID + " NOT NULL").toCursor(context);
                        // moveToFirst is false on an empty result, so the flag stays false.
                        if (cursor != null && cursor.moveToFirst()
                                && cursor.getCount() > 0) {
                            tracksExists = true;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (tracksExists) {
                            // The selection matches the session track column to the quoted uuid;
                            // an empty uuid gives no filter. The cast in the other branch requires
                            // the factory to return a SessionsListViewFragment for SESSION.
                            fragment = ListViewFragmentFactory.getListViewFragment(context, DatabaseEntityAliases.SESSION, !TextUtils.isEmpty(uuid) ? EntityColumns.SESSION.TRACK_UUID + "=" + "'" + uuid + "'" : null,
                                    true, "meglink://types/collection");
                            meglink = "meglink://" + DatabaseEntityAliases.SESSION.toString().toLowerCase() + "/" + uuid;
                        } else {
                            fragment = ListViewFragmentFactory.getListViewFragment(context, DatabaseEntityAliases.SESSION, null,
                                    true, "meglink://session/collection");
                            ((SessionsListViewFragment) fragment).setTracksQuery(uuid);
                        }
                        break;
                    case DOCUMENT:
                        String documentName = item.getString(item.getColumnIndex(EntityColumns.TITLE));

                        // The document tap is logged to both analytics sinks, then the download
                        // starts; no fragment is pushed.
                        LoggingUtils.logEventInGA("List view", "Show document", "(" + type + "):" + uuid);
                        LoggingUtils.logInAnalytics("show_document|meglink://" + type + "/" + uuid);

                        FragmentUtils.downloadDocumentFromUuid(context, uuid);
                        meglink = null;
                        break;

                    case BOOTH_LOCATION:
                        ContentValues contentValues = new ContentValues();
                        DatabaseUtils.copyCursorToContentValues(item, contentValues);

                        // The node uuid is appended straight to navigationMeglink with no
                        // separator, so any separator must already end the prefix.
                        if (navigationMeglink == null) {
                            LoggingUtils.logInAnalytics("tapped_detail_view_locate_in_map_button|");
                            LoggingUtils.logEventInGA("List view", "Show in map", "(" + type + "):" + uuid);
                            MapUtils.showInMap(context, contentValues, null);
                        } else {
                            String annotation_uuid = item.getString(item.getColumnIndex(EntityColumns.ANNOTATION));

                            String nodeMeglink = navigationMeglink + DatabaseUtils.getNodeForAnnotation(context, annotation_uuid).getUuid();

                            FragmentLauncher.handleMeglink(context, null, nodeMeglink, 0, null);
                        }
                        meglink = null;
                        break;
                    default:
                        // no meglink defined
                        meglink = null;
                }
                // Only paths that created a fragment push it, together with the meglink they set.
                if (null != fragment) {
                    BaseFragment.pushDetailsFragmentToBackStack(context.getSupportFragmentManager(), fragment, meglink, context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a full HTML page around the description, using the bundled font asset. The font size
     * in points comes from the integer resource named "xsmall" plus the app's font style. The
     * description is inserted unchanged into the body.
     */
    public static String getRssNewsDescriptionInHtml(Context context, String aDescription) {
        int resId = Utils.getResourcesInteger("xsmall".concat(ApplicationManager.getInstance(context).getFontStyle()));
        return "<!doctype html><html><head><meta charset='utf-8'>"
                + "<style>@font-face { font-family: MEG-FONT; src: url(\"file:///android_asset/meg_font.ttf\") }"
                + "body{font-size:" + context.getResources().getInteger(resId) + "pt;"
                + "font-family: \"MEG-FONT\", \"Verdana\", Helvetica, Arial, sans-serif;}" +
                "div#meg_content {width: 95%;}div#meg_content body " +
                "{word-wrap: break-word;}div#meg_content table {zoom: 0.8;}" + "</style></head><body> "
                + aDescription + " </body></html>";
    }
}
