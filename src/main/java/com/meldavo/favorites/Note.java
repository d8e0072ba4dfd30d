package com.meldavo.favorites;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A note on an item: a title and a body. NotesManager keeps one per item uuid and
 * JsonStorageUtils writes them to the notes file as {"title": ..., "body": ...}.
 */
public class Note {

	private final String title;
	private final String body;

	public Note(String title, String body) {
		this.title = title;
		this.body = body;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public JSONObject toJSONObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("title", title);
			object.put("body", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}
