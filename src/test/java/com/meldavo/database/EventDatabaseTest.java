/*
 * Checks, on the extracted sample event's database, how ListQueryProvider settings become SQL
 * through DBQueriesProvider and come back as cursors: searches, track filters, favourites filters,
 * joined detail sections, raw statements sent through the content resolver, and meglink
 * resolution. Each test reads through the content provider, so @Before opens the sample event
 * before any query runs. The column helper drains one column of a cursor into a list and closes
 * it, so a cursor is read only once. The expected counts, names and orders are those of the
 * bundled sample data.
 */
package com.meldavo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.meldavo.SampleEvent;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.listview.ListQueryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The queries of lists and detail screens, answered by MultiEventContentProvider (registered by
 * MultiEventsApplication) on the sample event's database, bundled in the assets and extracted at
 * the first launch.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDatabaseTest {

    /**
     * Uuids of sample rows that the assertions expect: two keynote sessions and the track both
     * belong to.
     */
    private static final String KEYNOTE = "5e550001-0000-4000-8000-000000000001";
    private static final String DAY_TWO_KEYNOTE = "5e550001-0000-4000-8000-000000000008";
    private static final String TECHNOLOGY = "7a0c0001-0000-4000-8000-000000000001";

    private Context context;

    @Before
    public void openSampleEvent() {
        context = RuntimeEnvironment.getApplication();
        // Runs before every test, since every query below needs the provider to have the sample
        // database open.
        SampleEvent.open(context);
    }

    private static List<String> column(Cursor cursor, String column) {
        List<String> values = new ArrayList<>();
        // Rewinds to before the first row, so all rows are read even when the caller has already
        // moved the cursor, as the tests do with moveToFirst.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow throws when the projection lacks the column, so a wrong column
            // name fails the test instead of reading index -1.
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        // The cursor is closed here, so callers must not use it after this helper returns.
        cursor.close();
        return values;
    }

    /** The session list as AdapterFactory sets it up: sessions joined to their track. */
    private static ListQueryProvider sessionList() {
        ListQueryProvider provider = new ListQueryProvider();
        provider.entity = DatabaseEntityAliases.SESSION;
        // The aliases put the track's short title and color on each session row; the left join
        // keeps sessions without a track, and grouping by SESSION.uuid keeps one row per session
        // even if the join matches more than once.
        provider.projection = new String[]{"SESSION.*", "TRACK.short_title as trackName", "TRACK.color as trackColor"};
        provider.join = "left join TRACK on TRACK.uuid = SESSION.track_uuid";
        provider.groupBy = "SESSION.uuid";
        provider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.SESSION);
        return provider;
    }

    @Test
    public void aListWithASearchAndATrackFilterShowsTheMatchingRowsInOrder() {
        // Two LIKE suffixes, one lower case and one upper case, handed to the query builder as
        // they are; the sample data yields exactly the two keynotes, the first on the track titled
        // TECH.
        String[] search = {" like '%keynote%'", " like '%KEYNOTE%'"};
        Cursor found = DBQueriesProvider.getQueryForListQueryProvider(context, sessionList(), search, null).toCursor(context);
        assertEquals(2, found.getCount());
        found.moveToFirst();
        assertEquals("TECH", found.getString(found.getColumnIndexOrThrow("trackName")));
        assertEquals(List.of(KEYNOTE, DAY_TWO_KEYNOTE), column(found, EntityColumns.UUID));

        // The filter is a plain SQL condition on the session's track uuid; it returns the same two
        // sessions in the sort order that getSortOrder gives for SESSION.
        String trackFilter = "SESSION." + EntityColumns.TRACK_UUID + "='" + TECHNOLOGY + "'";
        Cursor all = DBQueriesProvider.getQueryForListQueryProvider(context, sessionList(), null, trackFilter).toCursor(context);
        assertEquals(List.of(KEYNOTE, DAY_TWO_KEYNOTE), column(all, EntityColumns.UUID));
        assertTrue(DatabaseUtils.isTracksForEntityEnabled(context, null, DatabaseEntityAliases.SESSION));
    }

    @Test
    public void aDetailSectionListsASessionsPeopleBySection() {
        ListQueryProvider people = new ListQueryProvider();
        people.entity = DatabaseEntityAliases.RELATED_MODERATORS;
        // The inner join keeps only people with a MODERATOR row, and the query narrows those rows
        // to the keynote; MODERATOR.category is projected so the section name can be checked.
        people.join = " join MODERATOR on PERSON.uuid=MODERATOR." + EntityColumns.MODERATOR.PERSON;
        people.projection = new String[]{"PERSON.position", "PERSON._id", "PERSON.uuid", "PERSON.full_name as row_top", "MODERATOR.category"};
        people.query = "MODERATOR.sessionuuid = '" + KEYNOTE + "'";
        people.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.RELATED_MODERATORS);

        Cursor cursor = DBQueriesProvider.getQueryForListQueryProvider(context, people, null, null).toCursor(context);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("moderators", cursor.getString(cursor.getColumnIndexOrThrow(EntityColumns.CATEGORY)));
        // The two names are not in alphabetical order, so their order comes from the sort order
        // for RELATED_MODERATORS rather than from full_name.
        assertEquals(List.of("Farid Haddad", "Anna Berger"), column(cursor, EntityColumns.ROW_TOP));

        // Contact details of one sample booth: two email addresses, and its second phone entry is
        // typed fax.
        ContactDetail contact = ContactDetail.getContactDetailsForEntity(context, "b0070001-0000-4000-8000-000000000001", DatabaseEntityAliases.BOOTH);
        assertEquals(2, contact.getEmail().size());
        assertEquals("fax", contact.getPhones().get(1).getType());
    }

    @Test
    public void theFavouritesFilterKeepsTheFavouriteRowsOfTheEntityOnly() {
        HashMap<String, FavoriteEntity> favorites = new HashMap<>();
        // Favourites keyed by uuid with the categories "sessions", "SESSION" and "partners"; the
        // filtered session list holds both sessions, so both spellings count for SESSION, and the
        // booth marked under "partners" does not appear.
        String[][] items = {{KEYNOTE, "sessions"}, {DAY_TWO_KEYNOTE, "SESSION"}, {"b0070001-0000-4000-8000-000000000001", "partners"}};
        for (String[] item : items) {
            FavoriteEntity favorite = new FavoriteEntity();
            favorite.f_key = item[0];
            favorite.category = item[1];
            favorites.put(item[0], favorite);
        }
        ListQueryProvider list = sessionList();
        list.query = DBQueriesProvider.getFavoriteUuidsQueryForEntity(DatabaseEntityAliases.SESSION, favorites);
        Cursor cursor = DBQueriesProvider.getQueryForListQueryProvider(context, list, null, null).toCursor(context);
        assertEquals(List.of(KEYNOTE, DAY_TWO_KEYNOTE), column(cursor, EntityColumns.UUID));

        // With no favourites the built condition matches no row, so the list is empty rather than
        // showing every session.
        list.query = DBQueriesProvider.getFavoriteUuidsQueryForEntity(DatabaseEntityAliases.SESSION, new HashMap<>());
        assertEquals(0, DBQueriesProvider.getQueryForListQueryProvider(context, list, null, null).toCursor(context).getCount());
    }

    @Test
    public void aSortOrderEndingInRawRunsTheSelectionAsOneStatement() {
        // A whole SELECT passed as the selection, with one ? bound to a location uuid from the
        // selection arguments.
        String sql = "SELECT BOOTH.title, BOOTH_LOCATION.booth_number FROM BOOTH JOIN BOOTH_LOCATION ON BOOTH_LOCATION.booth = BOOTH.uuid"
                + " WHERE BOOTH_LOCATION.location = ?";
        Cursor sorted = context.getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.BOOTH), null, sql,
                new String[]{"10ca0001-0000-4000-8000-000000000002"}, "booth_number DESC raw");
        // Rows come back as B20, B20, B12, B05, so the text before "raw" in the sort order is
        // applied as the ORDER BY of the statement.
        assertEquals(List.of("B20", "B20", "B12", "B05"), column(sorted, EntityColumns.BOOTH_NUMBER));

        // A sort order of just "raw" runs the statement with no ordering; the count query gives
        // one row with six booths.
        Cursor unsorted = context.getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.BOOTH), null,
                "SELECT count(*) AS n FROM BOOTH", null, "raw");
        assertEquals(List.of("6"), column(unsorted, "n"));
    }

    @Test
    public void meglinksResolveToTheirEntityAndTable() {
        // Collection paths, table names and plural aliases such as "booths" and "delegates" all
        // resolve to an entity, while a home-screen meglink resolves to null; speakers live in the
        // PERSON table.
        assertEquals(DatabaseEntityAliases.SESSION, DatabaseEntityHelper.resolveToDatabaseEntity("meglink://events/sample_expo/sessions/collection"));
        assertEquals(DatabaseEntityAliases.SESSION, DatabaseEntityHelper.resolveToDatabaseEntity("meglink://SESSION/" + KEYNOTE));
        assertEquals(DatabaseEntityAliases.BOOTH, DatabaseEntityHelper.resolveToDatabaseEntity("booths"));
        assertEquals(DatabaseEntityAliases.ATTENDEES, DatabaseEntityHelper.resolveToDatabaseEntity("delegates"));
        assertEquals(DatabaseEntityAliases.TOP_SPONSOR, DatabaseEntityHelper.resolveToDatabaseEntity("TOP_SPONSOR"));
        assertNull(DatabaseEntityHelper.resolveToDatabaseEntity("meglink://home_screen/collection"));
        assertEquals("PERSON", DatabaseEntityHelper.getTableName(DatabaseEntityAliases.SPEAKER));

        // A meglink counts as accessible when it names an existing row, a list or a collection; a
        // booth uuid not in the database is not.
        assertTrue(DatabaseUtils.isMeglinkAccessible(context, "meglink://SESSION/" + KEYNOTE));
        assertTrue(DatabaseUtils.isMeglinkAccessible(context, "meglink://events/sample_expo/lists/11570001-0000-4000-8000-000000000001"));
        assertFalse(DatabaseUtils.isMeglinkAccessible(context, "meglink://booths/no-such-booth"));
        assertTrue(DatabaseUtils.isMeglinkAccessible(context, "meglink://sessions/collection"));
    }
}
