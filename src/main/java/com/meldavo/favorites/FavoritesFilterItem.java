package com.meldavo.favorites;

/**
 * An entry of the favourites list's sort spinner: its label, its place in the spinner and how it
 * sorts. The spinner's array adapter shows toString(), the label.
 */
public class FavoritesFilterItem {

	/** How a favourites list is put into sections (DatabaseEntityHelper maps each to a column). */
	public enum FavoritesFilterType {
		ALPHABETICALLY, BY_DATE, BY_LOCATION, BY_TRACK, BY_CATEGORY
	}

	private final String title;
	private final int position;
	private final FavoritesFilterType filterType;

	public FavoritesFilterItem(String title, int position, FavoritesFilterType filterType) {
		this.title = title;
		this.position = position;
		this.filterType = filterType;
	}

	public String getTitle() {
		return title;
	}

	public int getPosition() {
		return position;
	}

	public FavoritesFilterType getFilterType() {
		return filterType;
	}

	@Override
	public String toString() {
		return title;
	}
}
