package com.meldavo.nativenetworking.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the value of one key of an answers object and tells its kind: an array (stringValue is
 * its JSON text), an object (objectValue, stringValue its JSON text) or a single value (isString,
 * stringValue its text; numbers and booleans included). A missing or null key leaves everything
 * unset.
 */
public class JSONValueParser {

	public boolean isArray;
	public boolean isString;
	public String stringValue;
	public JSONArray arrayValue;
	public JSONObject objectValue;

	public JSONValueParser(JSONObject jsonObject, String key) {
		Object value = jsonObject == null || jsonObject.isNull(key) ? null : jsonObject.opt(key);
		if (value instanceof JSONArray) {
			isArray = true;
			arrayValue = (JSONArray) value;
			stringValue = arrayValue.toString();
		} else if (value instanceof JSONObject) {
			objectValue = (JSONObject) value;
			stringValue = objectValue.toString();
		} else if (value != null) {
			isString = true;
			stringValue = String.valueOf(value);
		}
	}
}
