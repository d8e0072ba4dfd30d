package com.meldavo.favorites;

import android.content.Context;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;

/**
 * One page of the My Event pager: its tab title, its type ("MyDay" or an entity alias name, which
 * FavoritesFragmentFactory turns into the page) and, for favourites lists, the meglink and alias.
 */
public class MyEventPagerItem {

	private final String name;
	private final String type;
	private final String meglink;
	private final DatabaseEntityAliases alias;

	public MyEventPagerItem(Context context, String name, String type) {
		this(context, name, type, null, null);
	}

	public MyEventPagerItem(Context context, String name, String type, String meglink, DatabaseEntityAliases alias) {
		this.name = name;
		this.type = type;
		this.meglink = meglink;
		this.alias = alias;
	}

	public CharSequence getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getMeglink() {
		return meglink;
	}

	public DatabaseEntityAliases getAlias() {
		return alias;
	}

	/** The tab title. */
	@Override
	public String toString() {
		return name;
	}
}
