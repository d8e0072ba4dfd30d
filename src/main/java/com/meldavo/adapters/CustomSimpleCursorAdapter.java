/*
 * Binds the rows of a database Cursor to list item views for several kinds of entity, such as
 * sessions, booths, brands, persons, products and documents. The superclass inflates or recycles
 * each row. getView then runs a fixed chain of configure steps on it, each reading the row through
 * getItem(position) and the entity kind through getQueryProvider(). Column indexes are cached by
 * setDisplaySection, which changeCursor calls again after every cursor swap. The field view holds
 * the row being built, and helpers that read it only work during getView. Tapping a favorite
 * indicator toggles the item's favorite state through the managers and then rebinds the list.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.ImageLoader;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DBQuery;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.NotesManager;
import com.meldavo.favorites.SeatManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.imagesmanager.ImageServiceActivityComponent;
import com.meldavo.imagesmanager.ImageServiceAdapterComponent;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.ngn.services.SyncMyplanService;
import com.meldavo.service.LoadImageManager;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.CustomCursorAdapterUtils;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.KMShortcutsManager;
import com.meldavo.utils.StylesAndThemesUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.HtmlToTextViewTagHandler;
import com.meldavo.widget.TextRotated;
import com.meldavo.widget.URLImageParser;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * The adapter is its own click listener for favorite indicators. Each clickable view carries its
 * row position as its tag, and onClick uses that tag to find the cursor row.
 */
public class CustomSimpleCursorAdapter extends MegCursorAdapter implements View.OnClickListener, MEGAdapter {

    /**
     * Called as the last step of getView, so an implementation can override anything the adapter
     * set on the row.
     */
    public interface OnViewListener {
        void onGetView(int position, View view);
    }

    /**
     * Thumbnail cache keyed by image URL. It is used only when no adapterComponent exists, and
     * entries are only ever added to it here.
     */
    private Hashtable<String, BitmapDrawable> bitmapdrawableTable;
    private ImageServiceActivityComponent activityComponent;
    private FragmentActivity fragmentActivity;
    /**
     * Cached column indexes, where -1 means the column is absent. They are recomputed by
     * setDisplaySection for the current cursor.
     */
    private int thumbImageColumnIndex = -1;
    private int sectionColumnIndex = -1;
    private int documentsColumnIndex = -1;
    private boolean displaySection;
    private boolean cellSwipeEnabled;
    private boolean isDocument;
    private boolean isLocationListItem;
    private boolean isStarInListEnabled;
    private boolean isFavoritesAdapter;
    private boolean hideFirstSectionTopShadow = true;
    /**
     * Image column used for every entity except EVENT_NEWS. A change only takes effect at the next
     * setDisplaySection or changeCursor.
     */
    private String imageUrlColumn = EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
    private boolean displayRowBottom = false;
    private boolean isInDetailView = false;
    private ImageLoader imageLoader;
    private String sectionName;
    private String sectionColumnName;
    private String sectionValue;
    /**
     * Reference time that the current-time indicator in configureSessionTitleForItem compares each
     * session's section against.
     */
    private long scrollSectionInMillis;
    private ImageServiceAdapterComponent adapterComponent;
    private OnViewListener onViewListener;
    /**
     * Bound to the main looper in the constructor and passed to LoadImageManager.loadImage.
     */
    protected Handler mHandler;
    /**
     * Row currently being built by getView. configureSessionTitleForItem and
     * addMarginsInTextCellLayout read it instead of taking a parameter.
     */
    private View view;

    /**
     * The track column indexes are tested with > 0 in configureTrack, so a column at index 0 is
     * treated as absent there.
     */
    private int trackColorColumnIndex;
    private int trackNameColumnIndex;
    /**
     * Drawable ids resolved once from the theme's list style attributes and used by setMyPlanIcon.
     */
    private int myplanOnDrawableResource;
    private int myplanOffDrawableResource;

    /**
     * Flags of 0 go to the superclass. The Handler built on the main looper runs the work posted
     * to it on the UI thread.
     */
    public CustomSimpleCursorAdapter(FragmentActivity context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
        fragmentActivity = context;
        bitmapdrawableTable = new Hashtable<>();
        mHandler = new Handler(fragmentActivity.getMainLooper());
        myplanOnDrawableResource = StylesAndThemesUtils.getAppListResourceId(fragmentActivity, R.styleable.MEGAppList_listMyplanIconOn);
        myplanOffDrawableResource = StylesAndThemesUtils.getAppListResourceId(fragmentActivity, R.styleable.MEGAppList_listMyplanIconOff);
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of letting the superclass read an invalidated or closed cursor.
        // mDataValid and mCursor are inherited state. Otherwise the superclass returns the cursor
        // moved to the position.
        if (mDataValid && mCursor != null && !mCursor.isClosed()) {
            return super.getItem(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Any exception from the superclass is printed and turned into id 0.
        long value = 0;

        try {
            value = super.getItemId(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // The row must be stored in the field first, because later steps reach it through
            // this.view.
            view = super.getView(position, convertView, parent);

            setAlternatingGrayBackground(view, position);

            // Has to run before configureTitleForItem, because it updates sectionValue, which the
            // session current-time check reads.
            configureSectionForItem(view, position);

            configureTitleForItem(view, position);

            configureMyPlanForItem(view, position);

            // Documents get file-type icons only when the event configuration enables them. Every
            // other list goes through the thumbnail path.
            if (getIsDocument() && CurrentEventConfigurationProvider.isDocumentListIconsEnabled()) {
                configureIconImageForDocument(view, position);
            } else {
                configureIconImageForItem(view, position);
            }

            if (getIsLocationListItem()) {
                configureLocationListIconForItem(view);
            }

            configureTrackListBackgroundForItem(view);

            // Runs after the track background step. configureTrack sets the per-row color and text
            // of the track strip.
            configureTrack(view, position);

            configureRowBottom(view, position);

            configureNote(view, position);
            configureAttachments(view, position);

            // Runs last, so the listener sees the fully configured row.
            if (getOnViewListener() != null) {
                getOnViewListener().onGetView(position, view);
            }

            return view;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(fragmentActivity, "Exception occurred when loading SimpleCursorAdaptor Row", Toast.LENGTH_SHORT).show();

            return new View(fragmentActivity);
        }
    }

    @Override
    public void setImageServiceComponents(AdapterView<?> adapterView, ImageServiceActivityComponent activityComponent, int currentPosition) {
        this.activityComponent = activityComponent;

        if (activityComponent != null) {
            if (adapterComponent == null) {
                adapterComponent = new ImageServiceAdapterComponent(activityComponent, adapterView, R.id.icon, currentPosition);
            } else {
                adapterComponent.setTopViews(currentPosition, adapterView);
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Rows map one-to-one onto cursor positions. Index decoding is therefore the identity, and
     * getAdapterWithItemIndex always answers with this adapter.
     */
    @Override
    public int decodeAdapterIndex(int i) {
        return i;
    }

    @Override
    public MEGAdapter getAdapterWithItemIndex(int index) {
        return this;
    }

    /**
     * No state is read from the given values; the method is empty.
     */
    @Override
    public void initFrom(ContentValues contentValues, Hashtable<String, Object> hashtable) {
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        setDisplaySection(displaySection, sectionColumnName);
    }

    @Override
    public void onClick(View view) {
        // The row container and the star itself share this handler. Their tag is the row position
        // set in configureMyPlanForItem. The list icon is also wired to this listener, but its id
        // falls outside this check, so its clicks do nothing here.
        if (view.getId() == R.id.my_favorit_indicator | view.getId() == R.id.favoriteLayout) {
            Integer positionFavorite = (Integer) view.getTag();
            if (getQueryProvider() != null && getQueryProvider().entity != null && positionFavorite != null) {
                // getItem moves the adapter cursor to the tagged position. It returns null when
                // the data is invalid, and that case is skipped.
                Cursor cursor = (Cursor) getItem(positionFavorite);
                if (cursor != null && cursor.getCount() > 0) {

                    try {
                        String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
                        // The favorite state is read once before any change. It then drives the
                        // analytics wording, the choice between adding and removing, and the map
                        // recalculation.
                        boolean itemIsInfavoritesBeforeChange = FavoritesManager.getInstance(fragmentActivity).itemIsInFavorites(getQueryProvider().entity, uuid, EventsManager.getInstance().getLoggedAttendeeUuid());
                        boolean addToFavorites = !itemIsInfavoritesBeforeChange;

                        // The star is looked up in the clicked view's parent and flipped at once,
                        // before the database write, so the tap gets immediate feedback.
                        ImageView iconView = ((ImageView) ((ViewGroup) view.getParent()).findViewById(R.id.my_favorit_indicator));
                        setMyPlanIcon(iconView, addToFavorites);

                        // The analytics label uses only the last path segment of the entity's
                        // content URI, followed by the row uuid.
                        String entityName = DatabaseUtils.getContentUri(getQueryProvider().entity).toString();
                        String[] entityNameArray = entityName.split("/");
                        if (addToFavorites) {
                            LoggingUtils.logInAnalytics("added_to_favorites|meglink://" + entityNameArray[entityNameArray.length - 1] + "/" + uuid);
                        } else {
                            LoggingUtils.logInAnalytics("removed_from_favorites|meglink://" + entityNameArray[entityNameArray.length - 1] + "/" + uuid);
                        }

                        if (addToFavorites) {
                            LoggingUtils.logEventInGA("List view", "Add to favorites", "(" + getQueryProvider().entity + "):" + uuid);
                        } else {
                            LoggingUtils.logEventInGA("List view", "Remove from favorites", "(" + getQueryProvider().entity + "):" + uuid);
                        }


                        // Starts equal to the prior state. The assignment in the removal branch
                        // sets the same value again.
                        boolean itemRemovesFromFavorites = itemIsInfavoritesBeforeChange;
                        if (!itemIsInfavoritesBeforeChange) {

                            // A new favorite records the current event, the logged attendee and
                            // the uuid as f_key. For SESSION the category is the fixed "sessions";
                            // for other entities it is the lower-cased alias name, so BOOTH gives
                            // "booth" with f_value "BOOTH".
                            FavoriteEntity favorite = new FavoriteEntity();
                            favorite.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
                            favorite.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
                            if (getQueryProvider().entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.toString())) {
                                favorite.category = "sessions";
                            } else {
                                favorite.category = getQueryProvider().entity.name().toLowerCase();
                            }
                            favorite.f_key = uuid;
                            favorite.f_value = getQueryProvider().entity.name();
                            FavoritesManager.getInstance(fragmentActivity).addItemToFavorites(getQueryProvider().entity, favorite);

                            boolean isRemindersEnabled = SessionReminderManager.getInstance(fragmentActivity).isSessionRemindersEnabled();
                            // This test uses contains on the alias strings rather than equality,
                            // so any alias whose string contains SESSION's string also gets
                            // reminders. Reminders are created only when the reminder feature is
                            // enabled.
                            if (getQueryProvider().entity.toString().contains(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.toString()) && isRemindersEnabled) {
                                SessionReminderManager.getInstance(fragmentActivity).createSessionReminders(uuid);
                            }

                        }

                        // The removal path deletes the favorite for the logged attendee. For
                        // session entities with reminders enabled, it also deletes the reminder.
                        if (itemIsInfavoritesBeforeChange) {
                            FavoritesManager.getInstance(fragmentActivity).removeItemFromFavorites(getQueryProvider().entity, uuid, EventsManager.getInstance().getLoggedAttendeeUuid());
                            boolean isRemindersEnabled = SessionReminderManager.getInstance(fragmentActivity).isSessionRemindersEnabled();
                            if (getQueryProvider().entity.toString().contains(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.toString()) && isRemindersEnabled) {
                                SessionReminderManager.getInstance(fragmentActivity).deleteSessionReminder(uuid);
                            }
                            itemRemovesFromFavorites = true;
                        }

                        // Map shortest paths are recomputed only for entities the navigation
                        // manager supports, and it is told whether the item left the favorites.
                        if (MapFavoritesNavigationManager.getInstance(fragmentActivity).canCalculateShortestPaths(getQueryProvider().entity)) {
                            MapFavoritesNavigationManager.getInstance(fragmentActivity).calculateMapFavoritesNavigationShortestPathsTask(itemRemovesFromFavorites, uuid);
                        }
                        SyncMyplanService.executePostMyPlanIfLoggedIn(fragmentActivity);

                        KMShortcutsManager.getInstance(fragmentActivity).refreshKMShortcutsBarFavoritesItem();

                        // Rebinding redraws every star from the stored state. The broadcast tells
                        // other screens that the favorites changed.
                        notifyDataSetChanged();
                        FragmentUtils.sendFavoritesBroadcast(fragmentActivity);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure the list is still rebound, so the star flipped early is
                        // redrawn from the stored state.
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Only session lists alternate backgrounds, white on even positions and light gray on odd
     * ones. Because every session row sets its color, recycled rows never keep a stale one.
     */
    private void setAlternatingGrayBackground(View view, int position) {
        if (getQueryProvider() != null) {
            switch (getQueryProvider().entity) {
                case SESSION:
                    view.setBackgroundColor(ContextCompat.getColor(view.getContext(), position % 2 == 0 ? R.color.white : R.color.light_gray));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs only when enabled through setDisplayRowBottom. Entities without a case leave the bottom
     * views as the layout and superclass left them.
     */
    private void configureRowBottom(View view, int position) {
        if (displayRowBottom) {
            Cursor cursor = (Cursor) getItem(position);
            DatabaseEntityHelper.DatabaseEntityAliases entityName = getQueryProvider().entity;
            switch (entityName) {
                case BOOTH:
                    configureRowBottomForBooth(view, cursor);
                    break;
                case PERSON:
                case RELATED_MODERATORS:
                    configureRowBottomForPerson(view, cursor);
                    break;
                case PRODUCT:
                    configureRowBottomForProduct(view, cursor);
                    break;
                case BRAND:
                    configureRowBottomForBrand(view, cursor);
                    break;
                case SESSION:
                    configureRowBottomForSession(view, cursor);
                    break;
            }
        }
    }

    /**
     * Brand rows show the exhibitor title and the first booth location found among the brand's
     * booths. Everything is hidden first, so a recycled row never shows a previous brand's data.
     */
    private void configureRowBottomForBrand(View view, final Cursor cursor) {

        int resourceId = R.id.rowBottomLocation;
        View locationsLayout = view.findViewById(R.id.km_list_location);
        TextView locationText = (TextView) view.findViewById(resourceId);
        TextView moreLocationsText = (TextView) view.findViewById(R.id.rowBottomLocationSubtext);

        View exhibitorsLayout = view.findViewById(R.id.km_list_exhibitor);
        ImageView exhibitorImg = (ImageView) view.findViewById(R.id.exhibitor_icon);
        TextView exhibitorText = (TextView) view.findViewById(R.id.rowBottomExhibitor);

        if (moreLocationsText != null) {
            moreLocationsText.setText(LocalizationManager.getString("more_locations"));
            moreLocationsText.setVisibility(View.GONE);
        }

        if (locationsLayout != null) {
            locationsLayout.setVisibility(View.GONE);
        }

        if (exhibitorsLayout != null) {
            exhibitorsLayout.setVisibility(View.GONE);
        }

        if (exhibitorImg != null) {
            // Tints the exhibitor icon drawable with the exhibitor color.
            exhibitorImg.getDrawable().setColorFilter(fragmentActivity.getResources().getColor(R.color.km_list_exhibitor_color), PorterDuff.Mode.SRC_IN);
        }

        if (locationText != null) {
            locationText.setVisibility(View.GONE);

            // UUID of current brand
            String categoryUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
            // Get all booths for current brand
            DBQuery boothsForCategoryQuery = DBQueriesProvider.getBoothsForBrandQuery(fragmentActivity, categoryUuid);
            // The query is built by DBQueriesProvider for the brand uuid; each result row is one
            // booth of the brand.
            Cursor bothsCursor = boothsForCategoryQuery.toCursor(fragmentActivity);

            // If booths found, show the location of the first one and count all locations
            if (bothsCursor != null && bothsCursor.moveToFirst()) {

                int boothsCount = 0;
                int locationsCount = 0;

                try {
                    // moveToFirst was only used to test for rows. Rewinding to -1 lets the while
                    // loop visit every booth, starting with the first.
                    bothsCursor.moveToPosition(-1);
                    while (bothsCursor.moveToNext()) {

                        ContentValues boothsCV = new ContentValues();
                        DatabaseUtils.copyCursorToContentValues(bothsCursor, boothsCV);

                        String boothUuid = boothsCV.getAsString(EntityColumns.UUID);
                        String title = boothsCV.getAsString(EntityColumns.TITLE);

                        // Each booth with a non-empty title overwrites the exhibitor text, so the
                        // last titled booth wins. Booths titled "A", "" and "B" show "B".
                        if (exhibitorText != null && exhibitorsLayout != null && !TextUtils.isEmpty(title)) {

                            exhibitorsLayout.setVisibility(View.VISIBLE);
                            exhibitorText.setText(title);
                        }

                        // Get booth's location
                        String[] columns = {EntityColumns._ID, EntityColumns.BOOTH_NUMBER, EntityColumns.LOCATION};
                        // Each booth needs its own query to find its booth number and location
                        // reference.
                        DBQuery boothQuery = DBQueriesProvider.getBoothLocationQuery(fragmentActivity, boothUuid, EntityColumns.BOOTH, columns);
                        Cursor boothCursor = boothQuery.toCursor(fragmentActivity);

                        if (boothCursor != null && boothCursor.moveToFirst()) {

                            // boothsCount sums location rows over all booths, while locationsCount
                            // counts booths with at least one row. Booths with 1 and 2 rows give
                            // boothsCount 3 and locationsCount 2.
                            boothsCount += boothCursor.getCount();

                            // Only the first booth that has a location fills the text; later
                            // booths only add to the counts.
                            if (locationsCount == 0) { // Display text for first booth
                                configureLocationRowBottomText(boothQuery.fromCursorToContentValues(boothCursor), locationText, locationsLayout, cursor);
                            }

                            locationsCount++;
                        }

                        if (boothCursor != null) {
                            boothCursor.close();
                        }
                    }

                } finally {
                    // Closing in finally releases the booth list cursor even if a per-booth query
                    // throws.
                    if (bothsCursor != null) {
                        bothsCursor.close();
                    }
                }

                // Shows "more locations" when more than one location row was found in total across
                // the brand's booths.
                if (moreLocationsText != null && boothsCount > 1) {

                    moreLocationsText.setVisibility(View.VISIBLE);
                }

                bothsCursor.close();
            }
        }
    }

    /**
     * Fills the location text from one booth's values. It also tags the text view with the entity
     * alias, the booth values and the list row's uuid under the R.id.end, R.id.booth_type and
     * R.id.title keys.
     */
    private void configureLocationRowBottomText(final ContentValues values, TextView locationText, View locationsLayout, final Cursor cursor) {
        if (values != null) {
            String boothNumber = values.getAsString(EntityColumns.BOOTH_NUMBER);
            String locationUuid = values.getAsString(EntityColumns.LOCATION);
            // Get booth's location
            ContentValues locationContentValues = DBQueriesProvider.getLocationFirstRowQuery(fragmentActivity, locationUuid, EntityColumns.UUID, false).toContentValues(fragmentActivity);

            if (locationContentValues != null) {

                String firstRow = locationContentValues.getAsString(EntityColumns.ROW_TOP);
                String locationValue = getLocationString(firstRow, boothNumber);

                // An empty combined string leaves the text and layout hidden from the caller's
                // earlier reset.
                if (locationValue.length() > 0) {
                    locationText.setText(locationValue);
                    locationText.setVisibility(View.VISIBLE);
                    if (locationsLayout != null) {
                        locationsLayout.setVisibility(View.VISIBLE);
                    }

                    locationText.setTag(R.id.end, getQueryProvider().entity);
                    locationText.setTag(R.id.booth_type, values);
                    locationText.setTag(R.id.title, cursor.getString(cursor.getColumnIndex(EntityColumns.UUID)));
                }
            }
        }
    }

    /**
     * Joins the location's top row and the booth number with " / ", dropping whichever part is
     * null or empty. ("Hall 2", "B12") gives "Hall 2 / B12", (null, "B12") gives "B12", and both
     * empty give "".
     */
    public String getLocationString(String firstRow, String boothNumber) {
        StringBuilder valueBuilder = new StringBuilder();
        if (firstRow != null && !TextUtils.isEmpty(firstRow)) {
            valueBuilder.append(firstRow);
        }
        if (boothNumber != null && !TextUtils.isEmpty(boothNumber)) {
            if (!TextUtils.isEmpty(firstRow)) {
                valueBuilder.append(" / ");
                valueBuilder.append(boothNumber);
            } else {
                valueBuilder.append(boothNumber);
            }
        }
        return valueBuilder.toString();
    }

    /**
     * Session rows run in one of two modes. With speakers in lists enabled, rowBottom shows the
     * session TITLE column and rowBottom2 shows the moderator titles. Otherwise only rowBottom2 is
     * filled, from the ROW_BOTTOM column.
     */
    private void configureRowBottomForSession(View view, Cursor cursor) {
        String speaker = null;
        String secondSpeakers = null;

        if (cursor != null && !cursor.isClosed()) {
            if (CurrentEventConfigurationProvider.isShowSpeakersInListEnabled()) {
                speaker = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.TITLE));
                secondSpeakers = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.MODERATOR_TITLES));
            } else {
                int bottomRowColumnIndex = cursor.getColumnIndex(EntityColumns.SESSION.ROW_BOTTOM);
                secondSpeakers = cursor.getString(bottomRowColumnIndex);
            }
        }

        TextView speakerTextView = (TextView) view.findViewById(R.id.rowBottom);
        if (speakerTextView != null) {
            if (speaker != null) {
                speakerTextView.setVisibility(View.VISIBLE);
                speakerTextView.setText(speaker);
            } else {
                // INVISIBLE rather than GONE keeps the line's height, so rows with and without
                // speakers stay the same size.
                speakerTextView.setVisibility(View.INVISIBLE);
            }
        }

        TextView secondSpeakerTextView = (TextView) view.findViewById(R.id.rowBottom2);
        if (secondSpeakerTextView != null) {
            // rowBottom2 always takes the event's primary color, even when it is hidden.
            secondSpeakerTextView.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

            if (secondSpeakers != null) {
                secondSpeakerTextView.setVisibility(View.VISIBLE);
                // The text is parsed as HTML, so tags in the column render as formatting.
                secondSpeakerTextView.setText(Html.fromHtml(secondSpeakers));
            } else {
                secondSpeakerTextView.setVisibility(View.INVISIBLE);
            }
        }

        TextView setReminderTextView = (TextView) view.findViewById(R.id.saveYourSeat);
        if (setReminderTextView != null && cursor != null) {
            // Seats are saved for sessions; the other lists of the shared row layout don't show it.
            setReminderTextView.setVisibility(getQueryProvider() != null && getQueryProvider().entity == DatabaseEntityHelper.DatabaseEntityAliases.SESSION ? View.VISIBLE : View.GONE);
            // The session's own uuid is the key for its saved seat, looked up for the logged
            // attendee.
            final String seatUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
            String attendeeUuid = EventsManager.getInstance().getLoggedAttendeeUuid();
            boolean existsSeatReminder = SeatManager.getInstance(fragmentActivity, attendeeUuid).hasSavedSeat(seatUuid);

            // A saved seat shows a light gray button with a check icon and the "seat_saved" text.
            // Otherwise the button uses the event color with a ticket icon and the
            // "save_your_seat" text.
            if (existsSeatReminder) {
                setReminderTextView.setBackgroundColor(Color.LTGRAY);
                setReminderTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(fragmentActivity, R.drawable.we_check), null, null, null);
                setReminderTextView.setText(LocalizationManager.getString("seat_saved"));
            } else {
                setReminderTextView.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                setReminderTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(fragmentActivity, R.drawable.we_ticket), null, null, null);
                setReminderTextView.setText(LocalizationManager.getString("save_your_seat"));
            }


            // The listener is replaced on every bind, so a recycled button always toggles the
            // session it now shows. The list is then rebound and other screens are notified.
            setReminderTextView.setOnClickListener(v -> {
                String loggedAttendeeUuid = EventsManager.getInstance().getLoggedAttendeeUuid();
                SeatManager.getInstance(fragmentActivity, loggedAttendeeUuid).toggleSavedSeat(seatUuid);
                notifyDataSetChanged();
                FragmentUtils.sendFavoritesBroadcast(fragmentActivity);
            });
        }
    }

    private String getBottomRowText(String categoryUuids) {
        if (categoryUuids == null) {
            return "";
        }
        StringBuilder names = new StringBuilder();
        categoryUuids = categoryUuids.replaceAll(",", ";");
        String[] uuids = categoryUuids.split(";");
        for (String uuid : uuids) {
            if (Utils.isUUIDFormat(uuid)) {
                DBQuery contactDetails = DBQueriesProvider.getSessionOrganizerContactDetailsQuery(uuid);
                Cursor cursor = contactDetails.toCursor(view.getContext());
                if (cursor != null && cursor.moveToFirst()) {
                    names.append(cursor.getColumnIndex(EntityColumns.FULL_NAME));
                    names.append(", <b>");
                    names.append(cursor.getColumnIndex(EntityColumns.COMPANY));
                    names.append("</b>; ");
                }
            }
        }
        return names.toString();
    }

    /**
     * Product rows show the description as plain text on up to two lines. The row-bottom layout is
     * pushed down 6 dp. An empty description leaves rowBottom untouched.
     */
    private void configureRowBottomForProduct(View view, Cursor cursor) {
        String description = null;
        TextView rowBottom = (TextView) view.findViewById(R.id.rowBottom);
        if (cursor != null && !cursor.isClosed()) {
            int descriptionIdx = cursor.getColumnIndex(EntityColumns.DESCRIPTION);
            description = cursor.getString(descriptionIdx);

            if (description != null) {
                description = Utils.getDescriptionToSupportedHtmlFormat(fragmentActivity, description);
                description = Utils.removeStyleFromDescription(description);
                // The HTML is first adapted by Utils, then parsed with an image parser tied to
                // rowBottom and a custom tag handler.
                Spanned htmlSpan = Html.fromHtml(description, new URLImageParser(fragmentActivity, rowBottom), new HtmlToTextViewTagHandler());
                SpannableStringBuilder cleanedHtmlSpan = new SpannableStringBuilder(htmlSpan);
                // toString drops every span, so only the text survives and all formatting is lost
                // before it reaches the view.
                description = cleanedHtmlSpan.toString().trim();
            }
        }

        if (rowBottom != null && !TextUtils.isEmpty(description)) {
            if (!TextUtils.isEmpty(description)) {
                rowBottom.setVisibility(View.VISIBLE);
                rowBottom.setText(description);
                rowBottom.setSingleLine(false);
                rowBottom.setMaxLines(2);

                addTopMarginInRowBottomLayout(view);
            }
        }
    }

    /**
     * Person rows put the position on the first bottom line and the company on the second. Each
     * line is made visible only when its value is non-empty; nothing here hides it.
     */
    private void configureRowBottomForPerson(View view, Cursor cursor) {
        String position = "";
        String company = "";

        if (cursor != null && !cursor.isClosed()) {
            int positionIdx = cursor.getColumnIndex(EntityColumns.POSITION);
            int companyIdx = cursor.getColumnIndex(EntityColumns.COMPANY);
            position = cursor.getString(positionIdx);
            company = cursor.getString(companyIdx);
        }

        TextView rowBottom = (TextView) view.findViewById(R.id.rowBottom);
        if (rowBottom != null && !TextUtils.isEmpty(position)) {
            rowBottom.setVisibility(View.VISIBLE);
            rowBottom.setText(position);
        }
        TextView rowBottom2 = (TextView) view.findViewById(R.id.rowBottom2);
        if (rowBottom2 != null && !TextUtils.isEmpty(company)) {
            rowBottom2.setVisibility(View.VISIBLE);
            rowBottom2.setText(company);
        }
    }

    /**
     * Booth rows show the booth's location in rowBottom and "more locations" when the booth has
     * several location rows. Both views are hidden first to clear recycled state.
     */
    private void configureRowBottomForBooth(View view, Cursor cursor) {

        int resourceId = R.id.rowBottom;
        View locationsLayout = view.findViewById(R.id.km_list_location);
        TextView rowBottom = (TextView) view.findViewById(resourceId);
        TextView moreLocationsText = (TextView) view.findViewById(R.id.rowBottomLocationSubtext);

        if (moreLocationsText != null) {
            moreLocationsText.setText(LocalizationManager.getString("more_locations"));
            moreLocationsText.setVisibility(View.GONE);
        }

        if (locationsLayout != null) {
            locationsLayout.setVisibility(View.GONE);
        }

        if (rowBottom != null) {
            rowBottom.setVisibility(View.GONE);

            // UUID of current booth
            String categoryUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
            // Get booth's location
            String[] colums = {EntityColumns._ID, EntityColumns.BOOTH_NUMBER, EntityColumns.LOCATION};
            DBQuery query = DBQueriesProvider.getBoothLocationQuery(fragmentActivity, categoryUuid, EntityColumns.BOOTH, colums);
            Cursor boothsCursor = query.toCursor(fragmentActivity);

            boolean moreLocations = false;
            if (boothsCursor != null && boothsCursor.moveToFirst()) {
                // A count above 1 means the booth has more than one location row, so the "more
                // locations" subtext is shown.
                if (boothsCursor.getCount() > 1) {
                    moreLocations = true;
                }

                if (moreLocations && moreLocationsText != null) {
                    moreLocationsText.setVisibility(View.VISIBLE);
                }
            }

            // Converted before the close below, since reading values needs the cursor still open.
            ContentValues values = query.fromCursorToContentValues(boothsCursor);

            if (boothsCursor != null) {
                boothsCursor.close();
            }

            if (values != null) {
                String boothNumber = values.getAsString(EntityColumns.BOOTH_NUMBER);
                String locationUuid = values.getAsString(EntityColumns.LOCATION);
                // Get booth's location
                ContentValues locationContentValues = DBQueriesProvider.getLocationFirstRowQuery(fragmentActivity, locationUuid, EntityColumns.UUID, false).toContentValues(fragmentActivity);

                if (locationContentValues != null) {

                    String firstRow = locationContentValues.getAsString(EntityColumns.ROW_TOP);
                    // Builds the same text as getLocationString: top row, " / ", booth number,
                    // with any empty part dropped.
                    StringBuilder valueBuilder = new StringBuilder();
                    if (firstRow != null && !TextUtils.isEmpty(firstRow)) {
                        valueBuilder.append(firstRow);
                    }
                    if (boothNumber != null && !TextUtils.isEmpty(boothNumber)) {
                        if (!TextUtils.isEmpty(firstRow)) {
                            valueBuilder.append(" / ");
                            valueBuilder.append(boothNumber);
                        } else {
                            valueBuilder.append(boothNumber);
                        }
                    }
                    if (valueBuilder.length() > 0) {
                        rowBottom.setText(valueBuilder.toString());
                        rowBottom.setVisibility(View.VISIBLE);
                        if (locationsLayout != null) {
                            locationsLayout.setVisibility(View.VISIBLE);
                        }

                        // Tags the text view with the entity alias, the booth values and the row's
                        // uuid under the same keys used for brand rows.
                        rowBottom.setTag(R.id.end, getQueryProvider().entity);
                        rowBottom.setTag(R.id.booth_type, values);
                        rowBottom.setTag(R.id.title, cursor.getString(cursor.getColumnIndex(EntityColumns.UUID)));
                    }
                }
            }
        }
    }

    /**
     * Tints the location icon with the event's primary color when the layout has one.
     */
    private void configureLocationListIconForItem(View view) {
        ImageView locationImageView = view.findViewById(R.id.location_image);
        if (locationImageView != null) {
            locationImageView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }

    /**
     * Fills the track list item background with the event's primary color when the layout has one.
     */
    private void configureTrackListBackgroundForItem(View view) {
        View trackItemView = view.findViewById(R.id.track_list_item);

        if (trackItemView != null) {
            trackItemView.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }

    /**
     * The paperclip shows only when the cursor has a DOCUMENTS column and this row's value in it
     * is non-empty; otherwise it is hidden.
     */
    private void configureAttachments(View view, int position) {
        ImageView attachmentIndicator = (ImageView) view.findViewById(R.id.attachment_indicator);

        if (attachmentIndicator != null) {
            attachmentIndicator.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());

            if (documentsColumnIndex >= 0) {
                String documents = ((Cursor) getItem(position)).getString(documentsColumnIndex);
                if (!TextUtils.isEmpty(documents)) {
                    attachmentIndicator.setVisibility(View.VISIBLE);
                } else {
                    attachmentIndicator.setVisibility(View.GONE);
                }
            } else {
                attachmentIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The note icon shows when NotesManager reports a note for this entity and uuid. With no
     * entity alias, its visibility is left as it was.
     */
    private void configureNote(View view, int position) {
        ImageView noteIndicator = (ImageView) view.findViewById(R.id.note_indicator);

        if (noteIndicator != null) {
            noteIndicator.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
            Cursor cursor = (Cursor) getItem(position);
            String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
            DatabaseEntityHelper.DatabaseEntityAliases entityName = getQueryProvider().entity;
            if (entityName != null) {
                boolean objectHasNote = NotesManager.getInstance(fragmentActivity).objectHasNote(entityName, uuid);

                if (objectHasNote) {
                    noteIndicator.setVisibility(View.VISIBLE);
                } else {
                    noteIndicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Colors and labels the track strip from the trackColor and trackName columns. The color
     * string goes through Integer.parseInt, so it must be a decimal ARGB integer; opaque blue,
     * 0xFF0000FF, is stored as "-16776961".
     */
    private void configureTrack(View view, int position) {
        View trackView = view.findViewById(R.id.trackColor);
        if (trackView != null) {
            Cursor cursor = (Cursor) getItem(position);
            String color = null;

            // An empty color hides the strip. A non-numeric color throws, and getView's catch
            // replaces the row.
            if (trackColorColumnIndex > 0) {
                color = cursor.getString(trackColorColumnIndex);
                if (!TextUtils.isEmpty(color)) {
                    trackView.setVisibility(View.VISIBLE);
                    trackView.setBackgroundColor(Integer.parseInt(color));
                } else {
                    configureTrackHiddenState(trackView);
                }

            }

            if (trackNameColumnIndex > 0) {
                String trackName = cursor.getString(trackNameColumnIndex);
                if (TextUtils.isEmpty(trackName)) {
                    trackName = "";
                }
                // The strip view is cast to AppCompatTextView for truncation, so the layout's
                // trackColor view must be one.
                trackName = Utils.getTruncatedString((AppCompatTextView) trackView, trackName);
                // A rotated label gets text only when a color was read, drawn in a foreground
                // color that contrasts with that background.
                if (trackView instanceof TextRotated) {
                    if (color != null) {
                        int contrastColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(color);
                        ((TextRotated) trackView).setText(trackName, contrastColor);
                    }
                } else if (trackView instanceof TextView) {
                    ((TextView) trackView).setText(trackName);
                }
            }

            // The strip is hidden whenever either column is missing, even if the other one was
            // just applied. A cursor with trackColor but no trackName gets its color set and then
            // hidden.
            if (trackNameColumnIndex <= 0 || trackColorColumnIndex <= 0) {
                configureTrackHiddenState(trackView);
            }
        }
    }

    private void configureRecurringSessionState(Cursor cursor, final View view) {
        if (FragmentUtils.entityHasRecurringSessions(getQueryProvider().entity, cursor)) {
            view.setVisibility(View.VISIBLE);
            view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
            ((TextRotated) view).setText(LocalizationManager.getString("recurring_session"), fragmentActivity.getResources().getColor(android.R.color.white));
        } else {
            configureTrackHiddenState(view);
        }
    }

    /**
     * Every entity, SESSION included, gets INVISIBLE, so the hidden strip keeps its width in the
     * row.
     */
    private void configureTrackHiddenState(View view) {
        DatabaseEntityHelper.DatabaseEntityAliases entityName = getQueryProvider().entity;
        switch (entityName) {
            case SESSION: {
                view.setVisibility(View.INVISIBLE);
                break;
            }
            default: {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Maps the row's FILETYPE to an icon tinted with the event color. The column index comes from
     * getCursor(), the same cursor that getItem positions.
     */
    private void configureIconImageForDocument(View view, int position) {
        ImageView iconView = (ImageView) (view.findViewById(R.id.icon));
        if (iconView != null) {
            Cursor cursor = (Cursor) getItem(position);
            int iconResourceId = 0;
            String type = cursor.getString(getCursor().getColumnIndex(EntityColumns.FILETYPE));

            if (type != null) {
                int resId = -1;
                // The first switch turns the type string into a code; any other string keeps -1.
                // The second switch turns the code into a drawable. An unknown type leaves
                // iconResourceId at 0.
                switch (type) {
                    case "pdf":
                        resId = 0;
                        break;
                    case "video":
                        resId = 1;
                        break;
                    case "image":
                        resId = 2;
                        break;
                    case "audio":
                        resId = 3;
                        break;
                }

                switch (resId) {
                    case 0: {
                        // PDF file
                        iconResourceId = R.drawable.menu_icons_pdf;
                        break;
                    }
                    case 1: {
                        // Video file
                        iconResourceId = R.drawable.menu_icons_video;
                        break;
                    }
                    case 2: {
                        // Image file
                        iconResourceId = R.drawable.menu_icons_image;
                        break;
                    }
                    case 3: {
                        // Music file
                        iconResourceId = R.drawable.menu_icons_audio;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                if (iconResourceId != 0) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
                    iconView.setImageResource(iconResourceId);
                } else {
                    // Unknown and null file types both fall back to a placeholder built from the
                    // row's initials.
                    Utils.setupItemImagePlaceHolder(iconView, getInitials(cursor), 24, true);
                }
            } else {
                Utils.setupItemImagePlaceHolder(iconView, getInitials(cursor), 24, true);
            }
        }
    }

    /**
     * Shows a thumbnail for the row, or the configured hidden state when the cursor has no image
     * column. The icon starts hidden each time, so recycled rows never show a previous row's
     * image.
     */
    private void configureIconImageForItem(View view, int position) {

        ImageView iconView = (ImageView) (view.findViewById(R.id.icon));
        ImageView iconCircularMask = (ImageView) (view.findViewById(R.id.icon_circular_mask));
        View iconLayout = view.findViewById(R.id.icon_layout);

        if (iconView != null) {
            iconView.setVisibility(View.GONE);
            if (iconLayout != null) {
                iconLayout.setVisibility(View.INVISIBLE);
            }
            DatabaseEntityHelper.DatabaseEntityAliases entityType = getQueryProvider().entity;

            if (thumbImageColumnIndex >= 0) {
                Cursor cursor = (Cursor) getItem(position);
                String thumbImageUrl = cursor.getString(thumbImageColumnIndex);
                // With adapterComponent set, Utils draws the image or an initials placeholder for
                // every entity except SESSION. Session icons stay hidden on this path.
                if (adapterComponent != null) {
                    if (getQueryProvider().entity != DatabaseEntityHelper.DatabaseEntityAliases.SESSION) {
                        if (thumbImageUrl == null) {
                            Utils.setupItemImagePlaceHolder(iconView, getInitials(cursor), 24, true);
                        } else {
                            Utils.setupItemImageWithPlaceholder(iconView, getInitials(cursor), 24, thumbImageUrl);
                        }
                    }
                } else {
                    // Without adapterComponent, a drawable is looked up in the URL cache. On a
                    // miss it is loaded through LoadImageManager with the main-thread handler and
                    // cached under its URL.
                    BitmapDrawable bdrawable = null;

                    if (!TextUtils.isEmpty(thumbImageUrl)) {
                        bdrawable = bitmapdrawableTable.get(thumbImageUrl);
                    }

                    if (bdrawable == null) {
                        Bitmap bitmap = LoadImageManager.loadImage(fragmentActivity, thumbImageUrl, mHandler, 0, true);
                        if (bitmap != null) {
                            bdrawable = new BitmapDrawable(bitmap);
                            bitmapdrawableTable.put(thumbImageUrl, bdrawable);
                        }
                    }

                    // The icon and its layout become visible only when a drawable was actually
                    // obtained.
                    if (bdrawable != null) {
                        iconView.setVisibility(View.VISIBLE);
                        if (iconLayout != null) {
                            iconLayout.setVisibility(View.VISIBLE);
                        }
                        iconView.setImageDrawable(bdrawable);
                    }
                }
            } else {
                // Hide icon view or entire iconLayout based on configuration
                CustomCursorAdapterUtils.configureListIconHiddenState(iconView, iconLayout, entityType);
            }
        }
    }

    /**
     * Applies the text-cell margins, then the entity's title treatment: sessions get a time range
     * and a location line, and every other entity gets black title text.
     */
    private void configureTitleForItem(View view, int position) {
        TextView titleTextView = (TextView) (view.findViewById(R.id.rowTitle));
        if (titleTextView != null) {
            DatabaseEntityHelper.DatabaseEntityAliases entityName = getQueryProvider().entity;
            configureTextCellLayout(entityName);

            switch (entityName) {
                case SESSION: {
                    configureSessionTitleForItem(position, titleTextView);
                    TextView locationTextView = (TextView) (view.findViewById(R.id.rowLocation));
                    configureSessionLocationForItem(position, locationTextView);
                    break;
                }
                default:
                    titleTextView.setTextColor(fragmentActivity.getResources().getColor(android.R.color.black));
                    break;
            }
        }
    }

    /**
     * Formats start and end with the session time pattern, giving for example "09:00 - 10:30" for
     * an hour-and-minute pattern. If either time is empty, the title is set to null and shows no
     * text.
     */
    private void configureSessionTitleForItem(int position, TextView titleTextView) {
        Cursor cursor = (Cursor) getItem(position);
        int startTimeIndex = cursor.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH);
        int endTimeIndex = cursor.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH);
        Calendar calendarStart = null;
        Calendar calendarEnd = null;
        String start = cursor.getString(startTimeIndex);
        String end = cursor.getString(endTimeIndex);
        String time = null;

        if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
            calendarStart = DateTimeUtils.parseDatabaseTimeToCalendar(start);
            calendarEnd = DateTimeUtils.parseDatabaseTimeToCalendar(end);

            CharSequence timeStart = android.text.format.DateFormat.format(DateTimeUtils.getSessionTimePattern(fragmentActivity), calendarStart);
            CharSequence timeEnd = android.text.format.DateFormat.format(DateTimeUtils.getSessionTimePattern(fragmentActivity), calendarEnd);

            time = timeStart + " - " + timeEnd;
        }

        if (titleTextView != null) {
            titleTextView.setText(time);
        }

        // The current-time indicator depends on parsing several values. Any exception, including
        // the deliberate throw below, skips the indicator silently.
        try {
            long currentTimeInMillis = System.currentTimeMillis();
            String currentDate = DateTimeUtils.getFormattedDate(fragmentActivity, currentTimeInMillis);

            if (calendarStart != null) {

                long eventTimeInMillis = calendarStart.getTimeInMillis();
                String eventDate = DateTimeUtils.getFormattedDate(fragmentActivity, eventTimeInMillis);
                // A missing section value ends the check through the catch, which leaves the
                // indicator as it was.
                if (getSectionValue() == null) throw new Exception();

                // The row's section value and the scroll reference time are formatted with the
                // same section pattern, so they compare as equal strings when they fall in the
                // same section.
                CharSequence sectionFormattedTime = android.text.format.DateFormat.format(
                        DateTimeUtils.getSessionSectionTimePattern(fragmentActivity),
                        DateTimeUtils.parseDatabaseTimeToCalendar(getSectionValue())
                );

                CharSequence currentTime = android.text.format.DateFormat.format(
                        DateTimeUtils.getSessionSectionTimePattern(fragmentActivity),
                        DateTimeUtils.parseDatabaseTimeToCalendar(Long.toString(getScrollSectionInMillis()))
                );

                View currentTimeIndicator = this.view.findViewById(R.id.currentTimeIndicator);
                if (currentTimeIndicator != null) {
                    // Hidden first to clear recycled state; it is shown only for the first match.
                    currentTimeIndicator.setVisibility(View.GONE);
                    // It needs a session that is still in the future, on today's date, and in the
                    // same section as the scroll time. At 10:05, a session at 10:30 today
                    // qualifies when its section formats like the one from
                    // setScrollSectionInMillis.
                    if (currentTimeInMillis < eventTimeInMillis && currentDate.equals(eventDate) && sectionFormattedTime.equals(currentTime)) {
                        currentTimeIndicator.setVisibility(View.VISIBLE);
                        currentTimeIndicator.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Puts the session's location title into the row's location line when the layout has one.
     */
    private void configureSessionLocationForItem(int position, TextView locationTextView) {
        Cursor cursor = (Cursor) getItem(position);
        int locationTitleIndex = cursor.getColumnIndex(EntityColumns.SESSION.LOCATION_TITLE);

        String locationTitle = cursor.getString(locationTitleIndex);

        if (locationTextView != null) {
            locationTextView.setText(locationTitle);
        }
    }

    /**
     * Text margins of 18, 20, 18 and 20 dp apply to every row when the star is off. When it is on,
     * only EVENT_NEWS and PRODUCT_CATEGORY get them, and other entities keep the layout's own
     * margins.
     */
    private void configureTextCellLayout(DatabaseEntityHelper.DatabaseEntityAliases entityName) {
        if (!isStarInListEnabled()) {
            addMarginsInTextCellLayout(18, 20, 18, 20);
        } else {
            switch (entityName) {
                case EVENT_NEWS:
                case PRODUCT_CATEGORY:
                    addMarginsInTextCellLayout(18, 20, 18, 20);
                    break;
            }
        }
    }

    /**
     * Adds a 6 dp top margin. Its layout params are cast to LinearLayout.LayoutParams, so
     * row_bottom_item must sit inside a LinearLayout.
     */
    public void addTopMarginInRowBottomLayout(View view) {
        int margin = 6;
        View rowBottomLayout = view.findViewById(R.id.row_bottom_item);
        if (rowBottomLayout != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rowBottomLayout.getLayoutParams();
            layoutParams.setMargins(0, Utils.dpToPx(margin, fragmentActivity), 0, 0);
            rowBottomLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Converts each dp value to pixels. The cast needs cell_text_layout to be a child of a
     * RelativeLayout.
     */
    private void addMarginsInTextCellLayout(int leftMarginDp, int topMarginDp, int rightMarginDp, int bottomMarginDp) {
        View textLayout = this.view.findViewById(R.id.cell_text_layout);
        if (textLayout != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textLayout.getLayoutParams();

            int leftMargin = Utils.dpToPx(leftMarginDp, fragmentActivity);
            int topMargin = Utils.dpToPx(topMarginDp, fragmentActivity);
            int rightMargin = Utils.dpToPx(rightMarginDp, fragmentActivity);
            int bottomMargin = Utils.dpToPx(bottomMarginDp, fragmentActivity);

            layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            textLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * The favorite area is wired with its position tag before any entity check, so onClick can
     * always find its row. With no query provider or entity, the method returns before the star is
     * touched.
     */
    private void configureMyPlanForItem(View view, final int position) {
        View favoriteLayoutRect = view.findViewById(R.id.favoriteLayout);
        if (favoriteLayoutRect != null) {
            favoriteLayoutRect.setOnClickListener(this);
            favoriteLayoutRect.setTag(position);
        }

        final ImageView iconView = view.findViewById(R.id.my_favorit_indicator);
        final ImageView iconBackground = view.findViewById(R.id.myplanIndicatorBackground);
        final ImageView listIcon = view.findViewById(R.id.icon);

        if (getQueryProvider() == null || getQueryProvider().entity == null)
            return;

        boolean entityCanBeAddedToFavorites = FavoritesManager.getInstance(fragmentActivity).entityCanBeAddedToFavorites(getQueryProvider().entity);

        if (iconView != null) {
            // The star shows only when the entity supports favorites and the star is enabled for
            // this list. It is drawn from the stored favorite state.
            if (entityCanBeAddedToFavorites && isStarInListEnabled()) {
                Cursor cursor = (Cursor) getItem(position);
                String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
                iconView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
                boolean itemIsInFavorites = FavoritesManager.getInstance(fragmentActivity).itemIsInFavorites(getQueryProvider().entity, uuid, EventsManager.getInstance().getLoggedAttendeeUuid());
                iconView.setVisibility(View.VISIBLE);
                setMyPlanIcon(iconView, itemIsInFavorites);

                listIcon.setOnClickListener(this);
                listIcon.setTag(position);

                iconView.setOnClickListener(this);
                iconView.setTag(position);

                // Hides the star on the row that NativeNetworkingManager reports as the logged
                // attendee.
                if (NativeNetworkingManager.getInstance(view.getContext()).isLoggedAttendee(uuid)) {
                    iconView.setVisibility(View.GONE);
                }
            } else {
                // Hides the star and the whole tappable area, so the row offers no favorite
                // action.
                iconView.setVisibility(View.GONE);
                if (favoriteLayoutRect != null) {
                    favoriteLayoutRect.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Decides whether this row opens a section header and sets the divider. It also stores the
     * row's start time, or its section value, in sectionValue for the title step.
     */
    private void configureSectionForItem(View view, int position) {
        View sectionView = view.findViewById(R.id.list_category_item);
        View divider = view.findViewById(R.id.km_list_divider);

        Cursor cursor = (Cursor) getItem(position);
        if (cursor != null) {
            int sessionsDateIndex = cursor.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH);
            // The start-time column counts only at an index above 0.
            if (sessionsDateIndex > 0) {
                String sessionsDateValue = cursor.getString(sessionsDateIndex);
                setSectionValue(sessionsDateValue);
            }
        }

        String sectionTitle = null;

        if (sectionView != null) {
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }

            sectionView.setBackgroundColor(ContextCompat.getColor(sectionView.getContext(), R.color.gray));

            // With sections off, the header is hidden and the divider set visible just above stays
            // visible.
            if (!displaySection) {
                sectionView.setVisibility(View.GONE);
            }

            // Headers need sections enabled, a column name, and that column found in the current
            // cursor.
            if (displaySection && !TextUtils.isEmpty(sectionColumnName) && sectionColumnIndex >= 0) {

                // For the RECOMMENDED column only row 0 gets a title. The text for product lists
                // differs from that of other entities.
                if (EntityColumns.SESSION.RECOMMENDED.equals(sectionColumnName)) {
                    if (position == 0) { // Add title for first section only
                        if (getQueryProvider().entity == DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT) {
                            sectionTitle = LocalizationManager.getString("recommendation_products");
                        } else {
                            sectionTitle = LocalizationManager.getString("recommendation");
                        }
                    }

                } else {

                    // Other columns start a header where the converted value differs, ignoring
                    // case, from the previous row's. Row 0 compares against "". Values "Monday",
                    // "monday" and "Tuesday" give headers at rows 0 and 2 only.
                    String value = cursor.getString(sectionColumnIndex);
                    if (!TextUtils.isEmpty(value)) {
                        setSectionValue(value);
                        value = convertSectionValue(value);
                        String prevValue = "";
                        if (position > 0) {
                            Cursor prevCursor = (Cursor) getItem(position - 1);
                            prevValue = prevCursor.getString(sectionColumnIndex);
                            if (!TextUtils.isEmpty(prevValue)) {
                                prevValue = convertSectionValue(prevValue);
                            }
                        }

                        if (!value.equalsIgnoreCase(prevValue)) {
                            sectionTitle = value;
                        }
                    } else {
                        // An empty value leaves sectionTitle empty, so the row takes the branch
                        // without a title below.
                        sectionTitle = value;
                    }
                }

                if (TextUtils.isEmpty(sectionTitle)) {

                    // With no title, row 0 still shows a header carrying sectionName, which
                    // setDisplaySection sets to the column name and which is passed through
                    // convertSectionValue.
                    if (!TextUtils.isEmpty(sectionName) && position == 0) {
                        sectionView.setVisibility(View.VISIBLE);
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        TextView sectionTextView = (TextView) sectionView.findViewById(android.R.id.text1);
                        sectionTextView.setText(convertSectionValue(sectionName));
                        setSectionTextColor(sectionView);
                    } else {
                        sectionView.setVisibility(View.GONE);
                        if (divider != null) {

                            // Rows without a header show the divider, except row 0 in a detail
                            // view.
                            if (getIsInDetailView() && position == 0) {
                                divider.setVisibility(View.GONE);
                            } else {
                                divider.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // A shown header replaces the divider, so the divider is hidden.
                    sectionView.setVisibility(View.VISIBLE);
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    TextView sectionTextView = (TextView) sectionView.findViewById(android.R.id.text1);
                    sectionTextView.setText(sectionTitle);
                    setSectionTextColor(sectionView);
                }
            }
        }
    }

    /**
     * Colors the header text with the event's font color.
     */
    private void setSectionTextColor(View convertView) {
        TextView sectionTextView = (TextView) convertView.findViewById(android.R.id.text1);
        sectionTextView.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
    }

    /**
     * A favorite shows the "on" drawable tinted with the event color; otherwise the "off" drawable
     * is tinted dark gray.
     */
    private void setMyPlanIcon(ImageView iconView, boolean isFavorite) {
        if (isFavorite) {
            iconView.setImageResource(myplanOnDrawableResource);
            iconView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        } else {
            iconView.setImageResource(myplanOffDrawableResource);
            iconView.setColorFilter(fragmentActivity.getResources().getColor(android.R.color.darker_gray));
        }
    }

    /**
     * Stores the section settings, with sectionName equal to the column name, and recomputes every
     * cached column index from the current cursor. getColumnIndex gives -1 for a missing column.
     * sectionColumnIndex is only refreshed when sections are on, and otherwise keeps its previous
     * value.
     */
    public void setDisplaySection(boolean displaySection, String sectionColumnName) {
        this.displaySection = displaySection;
        this.sectionColumnName = sectionColumnName;
        this.sectionName = sectionColumnName;

        if (getCursor() != null) {
            if (displaySection && !TextUtils.isEmpty(sectionColumnName)) {
                sectionColumnIndex = getCursor().getColumnIndex(sectionColumnName);
            }

            if (getQueryProvider() != null) {

                // EVENT_NEWS reads thumbnails from IMAGE_URL; all other entities use
                // imageUrlColumn.
                if (getQueryProvider().entity.toString().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS.toString())) {
                    thumbImageColumnIndex = getCursor().getColumnIndex(EntityColumns.IMAGE_URL);
                } else {
                    thumbImageColumnIndex = getCursor().getColumnIndex(imageUrlColumn);
                }
            } else {
                thumbImageColumnIndex = getCursor().getColumnIndex(imageUrlColumn);
            }

            documentsColumnIndex = getCursor().getColumnIndex(EntityColumns.DOCUMENTS);

            // The track columns are looked up by these literal names, and the query must produce
            // them under exactly these names.
            trackColorColumnIndex = getCursor().getColumnIndex("trackColor");
            trackNameColumnIndex = getCursor().getColumnIndex("trackName");
        } else {
            // Without a cursor, every cached index is reset to -1 so no step reads a column.
            sectionColumnIndex = -1;
            thumbImageColumnIndex = -1;
            documentsColumnIndex = -1;

            trackColorColumnIndex = -1;
            trackNameColumnIndex = -1;
        }
    }

    public void setIsDocument(boolean isDocument) {
        this.isDocument = isDocument;
    }

    private boolean getIsDocument() {
        return isDocument;
    }

    public void setIsLocationListItem(boolean isLocationListItem) {
        this.isLocationListItem = isLocationListItem;
    }

    private boolean getIsLocationListItem() {
        return isLocationListItem;
    }

    public void setCellSwipeEnabled(boolean cellSwipeEnabled) {
        this.cellSwipeEnabled = cellSwipeEnabled;
    }

    public boolean isCellSwipeEnabled() {
        return cellSwipeEnabled;
    }

    /**
     * configureSectionForItem also writes this value on every bind, so an external value lasts
     * only until the next row is built.
     */
    public void setSectionValue(String sectionValue) {
        this.sectionValue = sectionValue;
    }

    public String getSectionValue() {
        return sectionValue;
    }

    /**
     * Reference time for the current-time indicator. It only matters for session rows drawn after
     * it is set.
     */
    public void setScrollSectionInMillis(long scrollSectionInMillis) {
        this.scrollSectionInMillis = scrollSectionInMillis;
    }

    private long getScrollSectionInMillis() {
        return scrollSectionInMillis;
    }

    public void setOnViewListener(OnViewListener listener) {
        this.onViewListener = listener;
    }

    public OnViewListener getOnViewListener() {
        return onViewListener;
    }

    /**
     * Enables configureRowBottom; without it no entity-specific bottom line is filled.
     */
    void setDisplayRowBottom(boolean displayRowBottom) {
        this.displayRowBottom = displayRowBottom;
    }

    public ImageServiceActivityComponent getActivityComponent() {
        return activityComponent;
    }

    /**
     * Takes effect at the next setDisplaySection or changeCursor, when thumbImageColumnIndex is
     * recomputed.
     */
    void setImageUrlColumn(String imageUrlColumn) {
        this.imageUrlColumn = imageUrlColumn;
    }

    /**
     * Controls both the star's visibility and which entities get the fixed text-cell margins.
     */
    public void setStarInListEnabled(boolean starInListEnabled) {
        this.isStarInListEnabled = starInListEnabled;
    }

    private boolean isStarInListEnabled() {
        return isStarInListEnabled;
    }

    public void setIsFavoritesAdapter(boolean isFavoritesAdapter) {
        this.isFavoritesAdapter = isFavoritesAdapter;
    }

    boolean isFavoritesAdapter() {
        return isFavoritesAdapter;
    }

    public void setHideFirstSectionTopShadow(boolean hideFirstSectionTopShadow) {
        this.hideFirstSectionTopShadow = hideFirstSectionTopShadow;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * In a detail view, row 0 drops its divider when it has no header.
     */
    public void setIsInDetailView(boolean isInDetailView) {
        this.isInDetailView = isInDetailView;
    }

    boolean getIsInDetailView() {
        return isInDetailView;
    }

    /**
     * Hides the row's divider, if its layout has one.
     */
    void hideDivider(View view) {
        View divider = view.findViewById(R.id.km_list_divider);
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the row's divider, if its layout has one.
     */
    void showDivider(View view) {
        View divider = view.findViewById(R.id.km_list_divider);
        if (divider != null) {
            divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the first letters of the first and last names when both columns exist, so "Ada" and
     * "Lovelace" give "AL". Otherwise it uses the first two characters of the title, so "Keynote"
     * gives "Ke". Any failure, such as a null name or a one-letter title, gives "". With none of
     * the columns present it returns null.
     */
    private String getInitials(Cursor cursor) {
        int titlePosition = cursor.getColumnIndex(EntityColumns.TITLE);
        int first_namePosition = cursor.getColumnIndex(EntityColumns.FIRST_NAME);
        int last_namePosition = cursor.getColumnIndex(EntityColumns.LAST_NAME);
        String initials = null;

        try {
            String first = (first_namePosition > -1) ? cursor.getString(first_namePosition).substring(0, 1) : null;
            String last = (last_namePosition > -1) ? cursor.getString(last_namePosition).substring(0, 1) : null;
            if (first != null && last != null) {
                initials = first.concat(last);
            } else if (titlePosition > -1) {
                initials = cursor.getString(titlePosition).substring(0, 2);
            }

        } catch (Exception e) {
            initials = "";
            e.printStackTrace();
        }

        return initials;
    }

    /**
     * Returns the value unchanged. It is public and not final, so a subclass can override it, and
     * the result feeds both the grouping comparison and the header text.
     */
    public String convertSectionValue(String sectionValue) {
        return sectionValue;
    }

}
