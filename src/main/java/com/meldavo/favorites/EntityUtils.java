/*
 * Supplies the favorites screen with per-type data. getMarkableEntitiesKM walks the four aliases
 * in entityNames and counts the items for each under the chosen filter, using FavoritesManager,
 * NotesManager and the logged-in attendee. It keeps only the types whose table holds rows.
 * getListQuery gives the favorites query used to list one type's items.
 */
package com.meldavo.favorites;

import android.content.Context;

import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.EventsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EntityUtils {

    // Entity types that can be marked as favorite or annotated with notes
    final static String[] entityNames = {
            "BOOTH",
            "SESSION",
            "PRODUCT",
            "BRAND"};

    public static String getListQuery(Context context,  DatabaseEntityAliases alias, DatabaseEntityAliases filter) {
        FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
        NotesManager.getInstance(context);

        String query = null;
        // MY_FAVORITES_ONLY, MY_NOTES_FAVORITES and MY_FAVORITES all yield the same favorites
        // query for the logged-in attendee; any other filter leaves the query null.
        switch (filter) {
            case MY_FAVORITES_ONLY:
                query = favoritesManager.getFavoriteUuidsQueryForEntity(
                        alias,
                        EventsManager.getInstance().getLoggedAttendeeUuid());

                break;

            case MY_NOTES_FAVORITES:
            case MY_FAVORITES:
                query = favoritesManager.getFavoriteUuidsQueryForEntity(
                        alias,
                        EventsManager.getInstance().getLoggedAttendeeUuid());
                break;
        }

        return query;
    }

    /**
     * this method converts the preformatted arrays containing
     * the supported favorite entity types (see above)
     * into a proper list of "Entity" objects.
     * @param context
     * @param filter
     * @return EntityList
     */
    public static List<Entity> getMarkableEntitiesKM(Context context, DatabaseEntityAliases filter) {

        FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
        NotesManager notesManager = NotesManager.getInstance(context);

        List<Entity> result = new ArrayList<Entity>();

        for (String name : entityNames) {
            DatabaseEntityAliases alias = DatabaseEntityHelper.resolveToDatabaseEntity(name);
            String title = Entity.databaseEntityToTitle(alias);
            // The count is computed for every type, but a type whose table is empty is dropped;
            // the remaining entries keep the order of entityNames and are not sorted here.
            int count = EntityUtils.getCountForEntity(favoritesManager, notesManager, alias, filter);

            if (DatabaseUtils.isTablePopulated(context, alias)) {
                result.add(new Entity(alias, title, count));
            }
        }

        return result;
    }


    // Count Calculation

    private static int getCountForEntity(FavoritesManager fm, NotesManager nm,
                                         DatabaseEntityAliases entity,
                                         DatabaseEntityAliases filter) {
        int result = 0;

        // MY_FAVORITES_ONLY counts favorites, MY_NOTES_ONLY counts notes, and any other filter
        // counts items that are favorited, annotated or both.
        if (filter == DatabaseEntityAliases.MY_FAVORITES_ONLY) {

            result = fm.getFavoritesCountForEntity(
                    entity,
                    EventsManager.getInstance().getLoggedAttendeeUuid());

        } else if (filter == DatabaseEntityAliases.MY_NOTES_ONLY) {

            result = nm.getNotesCountForEntity(entity);

        } else {
            List<String> favoritesUUIDs = csvToList(
                    fm.getFavoriteUuidsStringForEntity(entity, EventsManager.getInstance().getLoggedAttendeeUuid()));
            ArrayList<String> itemsWithNotes = nm.getUuidsWithNotesForEntity(entity);

            // A set merges the two lists so an item that is both favorited and annotated counts
            // once: favorites "a,b" and notes [b, c] give {a, b, c}, a count of 3.
            HashSet<String> listWithNoDuplicates = new HashSet<String>(favoritesUUIDs);
            listWithNoDuplicates.addAll(itemsWithNotes);

            result = listWithNoDuplicates.size();
        }

        return result;
    }

    private static List<String> csvToList(String commaSeparated) {
        // StringUtils.split drops empty tokens, so "a,,b" gives [a, b] and an empty string gives
        // an empty list; the list from Arrays.asList is fixed-size.
        return Arrays.asList(StringUtils.split(commaSeparated, ','));
    }

}
