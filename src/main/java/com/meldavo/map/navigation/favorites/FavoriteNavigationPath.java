/*
 * Resolves one consecutive pair of booth locations from an ordered tour list into the uuids of the
 * navigation graph vertices placed on them, looked up through NavigationUtils.
 */
package com.meldavo.map.navigation.favorites;

import android.content.Context;

import com.meldavo.map.Vertex;
import com.meldavo.map.navigation.NavigationUtils;

import java.util.ArrayList;

/**
 * One leg of the favourites tour: from the booth location at position to the next one.
 */
public class FavoriteNavigationPath {

	private String startBoothLocationUuid;
	private String endBoothLocationUuid;
	private String startNodeUuid;
	private String endNodeUuid;

	public FavoriteNavigationPath(Context context, ArrayList<String> boothLocationUuids, int position) {
		// Position must leave a following entry: with 3 locations, positions 0 and 1 give the legs
		// 0 to 1 and 1 to 2, while 2, a negative position or a null list leaves all four fields
		// null.
		if (boothLocationUuids != null && position >= 0 && position + 1 < boothLocationUuids.size()) {
			startBoothLocationUuid = boothLocationUuids.get(position);
			endBoothLocationUuid = boothLocationUuids.get(position + 1);
			startNodeUuid = getNodeUuid(context, startBoothLocationUuid);
			endNodeUuid = getNodeUuid(context, endBoothLocationUuid);
		}
	}

	/**
	 * Null when the booth location has no annotation or no vertex sits on it, so a leg can have
	 * booth uuids but no node uuids.
	 */
	private static String getNodeUuid(Context context, String boothLocationUuid) {
		Vertex vertex = NavigationUtils.getVertexFromBoothLocationUuid(context, boothLocationUuid);
		return vertex != null ? vertex.getUuid() : null;
	}

	public String getStartNodeUuid() {
		return startNodeUuid;
	}

	public String getEndNodeUuid() {
		return endNodeUuid;
	}

	public String getStartBoothLocationUuid() {
		return startBoothLocationUuid;
	}

	public String getEndBoothLocationUuid() {
		return endBoothLocationUuid;
	}
}
