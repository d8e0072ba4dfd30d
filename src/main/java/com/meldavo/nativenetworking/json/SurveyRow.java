package com.meldavo.nativenetworking.json;

import com.google.gson.annotations.Expose;

/**
 * A SurveyJS item of the form {"value": ..., "text": ...}: a matrix row or a choice. VALUE and
 * TEXT are also the keys of such an item when Gson leaves it as a map.
 */
public class SurveyRow {

	public static final String VALUE = "value";
	public static final String TEXT = "text";

	@Expose
	private String value;

	@Expose
	private String text;

	public String getValue() {
		return value;
	}

	/**
	 * The value stands in for a missing text, as SurveyJS shows it.
	 */
	public String getText() {
		return text != null ? text : value;
	}
}
