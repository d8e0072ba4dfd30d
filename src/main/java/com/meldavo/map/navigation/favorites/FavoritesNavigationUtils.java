/*
 * Builds the favorites list used by map navigation, saves computed shortest paths through the
 * content resolver, and drives the "My Plan" indicator on attendee rows. The list fragment takes
 * its row order from the booth-location list kept by MapFavoritesNavigationManager. In
 * favorites-only mode that list becomes a SQL CASE sort, so rows follow it; otherwise rows sort by
 * title. The indicator methods read favorite state from FavoritesManager, tint the icon, and store
 * the item uuid and entity as view tags. The click listener reads those tags back, toggles the
 * favorite, broadcasts the change and reconfigures the same indicator.
 */
package com.meldavo.map.navigation.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.adapters.MapFavoriteNavigationAdapter;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.MapFavoritesNavigationListViewFragment;
import com.meldavo.map.Vertex;
import com.meldavo.map.navigation.ShortestPath;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.utils.FragmentUtils;

import java.util.ArrayList;

public class FavoritesNavigationUtils {

	/**
	 * The sort order built in getSortOrderForMapFavorites writes the literal boothLocationUuid,
	 * which only works while it matches this alias.
	 */
	public static String BOOTH_LOCATION_UUID_COLUMN = "boothLocationUuid";
	public static String LOCATION_UUID_COLUMN = "locationUuid";
	public static String ANNOTATION_UUID_COLUMN = "annotationUuid";
	
	/**
	 * When showFavoritesExhibitorsOnly is true, the manager's booth-location order drives sorting;
	 * when false, null is passed, rows fall back to title order, and the fragment gets true as its
	 * second argument.
	 */
	public static ListViewFragment getMapNavigationFavoritesListFragment(Context context, boolean showFavoritesExhibitorsOnly, boolean enabled, boolean showPosition) {
		ArrayList<String> favoritesBoothLocationsList =  MapFavoritesNavigationManager.getInstance(context).getFavoritesBoothLocationUuidList();

		// Precondition: context must be a FragmentActivity, or the cast throws ClassCastException.
		MapFavoriteNavigationAdapter adapter = getMapNavigationFavoriteExhibitorsAdapter((FragmentActivity)context, showFavoritesExhibitorsOnly ? favoritesBoothLocationsList : null);
		adapter.setEnabled(enabled);
		adapter.showPosition(showPosition);
		
		ListViewFragment listFragment = MapFavoritesNavigationListViewFragment.newInstance(null, !showFavoritesExhibitorsOnly);
		// The one adapter is registered both as the fragment's query provider and as its list
		// adapter.
		listFragment.addListQueryProvider(adapter);
		listFragment.addAdapter(adapter);
		
		return listFragment;
	}

	/**
	 * A null path is skipped without any insert.
	 */
	public static void saveShortestPathInDB(Context context, ShortestPath shortestPath) {
		if (shortestPath != null) {
			// Create the model
			ContentValues shortestPathContentValues = getContentValuesForShortestPathItem(shortestPath);
	
			//Save it
			insertShortestPathInDatabase(context, shortestPathContentValues);
		}
	}

	/**
	 * Builds the key source uuid, "|", destination uuid, so direction matters: vertices "A" and
	 * "B" give "A|B", and the reverse call gives "B|A".
	 */
	public static String getShortestPathUuidForVertexes(Vertex source, Vertex destination) {
		String edgeUuid = source.getUuid();
		edgeUuid = edgeUuid.concat("|").concat(destination.getUuid());

		return edgeUuid;
	}
	
//	==========================
//	Private methods
//	==========================
	private static MapFavoriteNavigationAdapter getMapNavigationFavoriteExhibitorsAdapter(FragmentActivity activity, ArrayList<String> favoritesList) {
		// Get favoriting params
		String uuids = FavoritesManager.getInstance(activity).getFavoriteUuidsQueryForEntity(DatabaseEntityAliases.BOOTH, 
				EventsManager.getInstance().getLoggedAttendeeUuid());

		// Both modes use the same selection, the logged attendee's favorite booth uuids; only the
		// sort order differs between them.
		ListQueryProvider query = new ListQueryProvider();
		query.entity = DatabaseEntityAliases.BOOTH;
		query.query = uuids;
		// Aliases give each row its booth-location uuid, booth number, location uuid and
		// annotation uuid, followed by all booth columns.
		query.projection = new String[]{
				DatabaseEntityAliases.BOOTH_LOCATION + "."+EntityColumns.BOOTH_LOCATION.UUID + " as " + BOOTH_LOCATION_UUID_COLUMN,
				DatabaseEntityAliases.BOOTH_LOCATION + "."+EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER,
				DatabaseEntityAliases.BOOTH_LOCATION + "."+EntityColumns.BOOTH_LOCATION.LOCATION + " as " + LOCATION_UUID_COLUMN,
				"annot." + EntityColumns.UUID + " as " + ANNOTATION_UUID_COLUMN,
				EntityColumns.BOOTH + ".*"};
		// These are inner joins, so a booth with no booth location, annotation or location yields
		// no row, and a booth with several locations yields one row per location.
		query.join = "  JOIN " + DatabaseEntityAliases.BOOTH_LOCATION + 
				" ON " + DatabaseEntityAliases.BOOTH_LOCATION + "."+ EntityColumns.BOOTH + "=" + DatabaseEntityAliases.BOOTH + "." + EntityColumns.UUID +

				"  JOIN " + DatabaseEntityAliases.ANNOTATION + " annot" + 
				" ON " + "annot."+ EntityColumns.UUID + "=" + DatabaseEntityAliases.BOOTH_LOCATION + "." + EntityColumns.ANNOTATION +

				"  JOIN " + DatabaseEntityAliases.LOCATION + 
				" ON " + "annot." + EntityColumns.MAP_LOCATION + "="+EntityColumns.LOCATION+"." + EntityColumns.UUID;
		
		// An empty list would produce a CASE with no WHEN branch, so title order is used instead.
		if (favoritesList != null && favoritesList.size() > 0) {
			query.sortOrder = getSortOrderForMapFavorites(favoritesList);
		}
		else {
			query.sortOrder = EntityColumns.TITLE + " ASC";
		}

		MapFavoriteNavigationAdapter adapter = new MapFavoriteNavigationAdapter(activity,
				R.layout.map_favorite_navigation_list_item,
				null,
				new String[] {},
				new int[] {});

		adapter.setQueryProvider(query);
		adapter.setDisplaySection(false, null);
		adapter.setHideFirstSectionTopShadow(false);
		
		return adapter;
	}

	/**
	 * Calls getSource() and getDestination() directly, so both must be non-null; edges are stored
	 * as one comma-separated string and ACCESS is always 1.
	 */
	private static ContentValues getContentValuesForShortestPathItem(ShortestPath shortestPath) {
		ContentValues contentValues = new ContentValues();
		
		// Key
		contentValues.put(EntityColumns.SHORTEST_PATH.UUID, shortestPath.getUuid());
		
		contentValues.put(EntityColumns.SHORTEST_PATH.SOURCE, shortestPath.getSource().getUuid());
		contentValues.put(EntityColumns.SHORTEST_PATH.DESTINATION, shortestPath.getDestination().getUuid());
		contentValues.put(EntityColumns.SHORTEST_PATH.WEIGHT, shortestPath.getWeight());
		
		contentValues.put(EntityColumns.SHORTEST_PATH.EDGES, shortestPath.getCommaSeparatedListString());
		contentValues.put(EntityColumns.SHORTEST_PATH.ACCESS, 1);
		
		return contentValues;
	}
	
	private static void insertShortestPathInDatabase(Context context, ContentValues contentValues) {
		//Save the shortest path to DB
		context.getContentResolver().insert(
				DatabaseUtils.getContentUri(DatabaseEntityAliases.SHORTEST_PATH),
				contentValues);
	}
	
	/**
	 * Example: ["x","y"] gives " CASE boothLocationUuid  when 'x' then 0 when 'y' then 1 END ", so
	 * rows sort by list position. A uuid missing from the list matches no branch and evaluates to
	 * NULL.
	 */
	private static String getSortOrderForMapFavorites(ArrayList<String> favoritesList) {
		StringBuilder stringBuilder = new StringBuilder();
		
		stringBuilder.append(" CASE boothLocationUuid ");
		
		for (int i = 0; i < favoritesList.size(); i++) {
			String locationUuid = favoritesList.get(i);

			stringBuilder.append(" when ");
			stringBuilder.append("'"+locationUuid+"'");
			stringBuilder.append(" then ");
			stringBuilder.append(i);
		}
		
		stringBuilder.append(" END ");
		
		return stringBuilder.toString();
	}

	// My Plan methods
	public static void configureMyPlanForItem(View layout, String itemUuid, OnClickListener listener) {
		// findViewById returns null when the layout has no indicator; the overload below treats
		// that as a no-op.
		ImageView myPlanIndicator = (ImageView) layout.findViewById(R.id.my_favorit_indicator);

		configureMyPlanForItem(myPlanIndicator, itemUuid, listener);
	}

	/**
	 * A null indicator changes nothing. Favorite state is looked up under ATTENDEES for the logged
	 * attendee. The tags set here are what getFavoritesOnClickListener reads, so this must run
	 * before any click.
	 */
	public static void configureMyPlanForItem(ImageView myPlanIndicator, String itemUuid, OnClickListener listener) {
		// Check if attendee is added to My Plan
		if (myPlanIndicator != null) {
			myPlanIndicator.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
			setMyPlanIcon(myPlanIndicator, FavoritesManager.getInstance(myPlanIndicator.getContext()).itemIsInFavorites(DatabaseEntityAliases.ATTENDEES, 
					itemUuid, 
					EventsManager.getInstance().getLoggedAttendeeUuid()));

			myPlanIndicator.setOnClickListener(listener);
			myPlanIndicator.setTag(R.id.myPlanTagUuid, itemUuid);
			myPlanIndicator.setTag(R.id.myPlanTagEntity, DatabaseEntityAliases.ATTENDEES);
			// Set VISIBLE on every call, so a view hidden on an earlier call for the logged
			// attendee shows again when reused for another item.
			myPlanIndicator.setVisibility(View.VISIBLE);
			
			// Hide favorite button for "me" user
			if (NativeNetworkingManager.getInstance(myPlanIndicator.getContext()).isLoggedAttendee(itemUuid)) {
				myPlanIndicator.setVisibility(View.GONE);
			}
		}
	}

	private static void setMyPlanIcon(ImageView myPlanIndicator, boolean isInMyPlan) {
		Drawable drawable = myPlanIndicator.getDrawable();
		if (drawable != null) {
			//Update colorFilter
			drawable = drawable.mutate();
			// The primary color marks an item in My Plan; darker gray marks one that is not.
			drawable.setColorFilter(isInMyPlan ? CurrentEventConfigurationProvider.getEventPrimaryColor() : myPlanIndicator.getContext().getResources().getColor(android.R.color.darker_gray), Mode.SRC_IN);
		}
		
		// Reassigns the possibly mutated drawable so the view shows it; a null drawable leaves the
		// view with no image.
		myPlanIndicator.setImageDrawable(drawable);
	}

	/**
	 * The listener handles two view ids: the indicator itself, and R.id.image, whose grandparent
	 * is expected to be a RelativeLayout holding the indicator. Clicks on any other id do nothing.
	 */
	public static OnClickListener getFavoritesOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Context context = view.getContext();
				
				if (view.getId() == R.id.my_favorit_indicator) {
					// Toggle My Plan
					String objectUUID = (String)view.getTag(R.id.myPlanTagUuid);
					
					if (!FavoritesManager.getInstance(context).itemIsInFavorites(DatabaseEntityAliases.ATTENDEES, 
							objectUUID, 
							EventsManager.getInstance().getLoggedAttendeeUuid())) {

						// New favorite: current event, logged attendee, category "delegates", the
						// clicked uuid as f_key, and the entity name as f_value.
						FavoriteEntity favorite = new FavoriteEntity();
						favorite.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
						favorite.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
						
						favorite.category = "delegates";
						favorite.f_key = objectUUID;
						favorite.f_value = DatabaseEntityAliases.ATTENDEES.name();
						
						FavoritesManager.getInstance(context).addItemToFavorites(DatabaseEntityAliases.ATTENDEES, favorite);
					}
					else {
						FavoritesManager.getInstance(context).removeItemFromFavorites(DatabaseEntityAliases.ATTENDEES, 
								objectUUID, 
								EventsManager.getInstance().getLoggedAttendeeUuid());
					}

					// Broadcasts first, then refreshes the icon. Passing this keeps the same
					// listener attached.
					FragmentUtils.sendFavoritesBroadcast(context);
					// The clicked view is the indicator itself, and View.findViewById returns the
					// view when its own id matches, so the View overload finds it.
					FavoritesNavigationUtils.configureMyPlanForItem(view, objectUUID, this);
					
				}
				else if (view.getId() == R.id.image) {
					// getParent() is called twice, so the layout is two levels above the image;
					// the cast fails when that layout is not a RelativeLayout.
					RelativeLayout parent = (RelativeLayout) view.getParent().getParent();
					if (parent != null) {
						// Toggle My Plan
						ImageView favIcon = (ImageView) parent.findViewById(R.id.my_favorit_indicator);
						if (favIcon != null) {
							String objectUUID = (String) favIcon.getTag(R.id.myPlanTagUuid);
							
							if (!FavoritesManager.getInstance(context).itemIsInFavorites(DatabaseEntityAliases.ATTENDEES, 
									objectUUID, 
									EventsManager.getInstance().getLoggedAttendeeUuid())) {

								FavoriteEntity favorite = new FavoriteEntity();
								favorite.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
								favorite.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
								
								favorite.category = "delegates";
								favorite.f_key = objectUUID;
								favorite.f_value = DatabaseEntityAliases.ATTENDEES.name();
								
								FavoritesManager.getInstance(context).addItemToFavorites(DatabaseEntityAliases.ATTENDEES, favorite);
							}
							else {
								FavoritesManager.getInstance(context).removeItemFromFavorites(DatabaseEntityAliases.ATTENDEES, 
										objectUUID, 
										EventsManager.getInstance().getLoggedAttendeeUuid());
							}

							FragmentUtils.sendFavoritesBroadcast(context);
							// Passes the row layout so the View overload looks the indicator up
							// again.
							FavoritesNavigationUtils.configureMyPlanForItem(parent, objectUUID, this);
						}
					}
				}
			}
		};
	}

}
