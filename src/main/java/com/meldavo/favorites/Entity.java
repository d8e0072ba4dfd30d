/*
 * Describes one favoritable entity type for a list: its alias, display title and item count. It
 * picks an icon and a localized title per alias and caps the shown count at "99+". When sorted,
 * instances are ordered by count, largest first.
 */
package com.meldavo.favorites;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;

class Entity implements Comparable<Entity> {

    private DatabaseEntityAliases databaseEntityAlias;
    private String name;
    private int entityCount;


    public Entity(DatabaseEntityAliases databaseEntityAlias, String name, int count) {
        this.databaseEntityAlias = databaseEntityAlias;
        this.name = name;
        this.entityCount = count;
    }

    /**
     * Aliases outside the seven listed cases fall through to 0, meaning no drawable; PERSON and
     * ATTENDEES share one icon.
     */
    public int getIconId() {
        switch (databaseEntityAlias) {
            case SESSION:
                return R.drawable.km_favorites_list_session_icon;

            case DOCUMENT:
                return R.drawable.menu_icons_documents_normal;

            case BOOTH:
                return R.drawable.km_favorites_list_exhibitor_icon;

            case PRODUCT:
                return R.drawable.km_favorites_list_product_icon;

            case PERSON:
                return R.drawable.menu_icons_person_normal;

            case ATTENDEES:
                return R.drawable.menu_icons_person_normal;

            case BRAND:
                return R.drawable.km_favorites_list_brand_icon;
        }

        return 0;
    }

    public String getName() {
        return name;
    }

    public DatabaseEntityAliases getDatabaseEntityAlias() {
        return databaseEntityAlias;
    }


    /**
     * Counts above 99 are shown as "99+": 100 gives "99+", 99 gives "99".
     */
    public String getEntityCountAsString() {
        return (entityCount > 99) ? "99+" : String.valueOf(entityCount);
    }

    public int getEntityCount() {
        return entityCount;
    }


    @Override
    public int compareTo(Entity entity) {
        // Subtracts this count from the other's to sort in descending order: this at 3 and the
        // other at 7 gives 4, so this sorts after.
        return entity.entityCount - this.entityCount;
    }

    /**
     * Maps an alias to its display title by looking up one fixed localization key per alias
     * through LocalizationManager.
     */
    public static String databaseEntityToTitle(
            DatabaseEntityAliases databaseEntityAlias
    ) {

        // Starts empty so any alias without a case, such as a filter alias, returns an empty title
        // instead of null.
        String result = "";
        switch (databaseEntityAlias) {
            case PERSON:
                result = LocalizationManager.getString("menu_section_meg_persons");
                break;
            case SESSION:
                result = LocalizationManager.getString("menu_section_your_event_sessions");
                break;
            case DOCUMENT:
                result = LocalizationManager.getString("menu_section_your_event_documents");
                break;
            case BOOTH:
                result = LocalizationManager.getString("menu_section_your_event_exhibitors");
                break;
            case BRAND:
                result = LocalizationManager.getString("menu_section_your_event_brands");
                break;
            case PRODUCT:
                result = LocalizationManager.getString("menu_section_your_event_products");
                break;
            case ATTENDEES:
                result = LocalizationManager.getString("menu_section_networking_attendees");
                break;
            default:
                break;
        }

        return result;
    }
}
