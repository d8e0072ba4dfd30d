/*
 * Plain data holder for one favorite record, with every field a string marked with Gson's Expose
 * annotation so Gson includes it when set to honor that annotation.
 */
package com.meldavo.favorites;

import com.google.gson.annotations.Expose;

public class FavoriteEntity {
	@Expose public String id;
	@Expose public String f_key;
	@Expose public String f_value;
	@Expose public String category;
	@Expose public String attendee_uuid;
	@Expose public String event_uuid;
	@Expose public String created_at;
	@Expose public String updated_at;
}
