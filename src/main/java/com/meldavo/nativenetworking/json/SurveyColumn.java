package com.meldavo.nativenetworking.json;

import com.google.gson.annotations.Expose;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A matrix column. A plain matrix column is {"value", "text"}; a matrixdropdown column is
 * {"name", "title", "cellType", "choices"}, where choices are plain values or {"value", "text"}
 * items that Gson leaves as maps.
 */
public class SurveyColumn {

	@Expose
	private String name;

	@Expose
	private String title;

	@Expose
	private String value;

	@Expose
	private String text;

	@Expose
	private String cellType;

	@Expose
	private List<Object> choices;

	public String getName() {
		return name;
	}

	/**
	 * The title, else the text of a plain matrix column, else the name.
	 */
	public String getTitle() {
		return title != null ? title : text != null ? text : name;
	}

	public String getValue() {
		return value;
	}

	public String getCellType() {
		return cellType;
	}

	public void setCellType(String cellType) {
		this.cellType = cellType;
	}

	public List<Object> getChoices() {
		return choices;
	}

	public void setChoices(List<Object> choices) {
		this.choices = choices;
	}

	public List<String> getChoicesValues() {
		return choiceEntries(SurveyRow.VALUE);
	}

	public List<String> getChoicesTexts() {
		return choiceEntries(SurveyRow.TEXT);
	}

	/**
	 * The given entry of each map choice (its value when the text is missing), or the plain choice
	 * itself.
	 */
	private List<String> choiceEntries(String key) {
		List<String> result = new ArrayList<>();
		if (choices != null) {
			for (Object choice : choices) {
				if (choice instanceof LinkedTreeMap) {
					Object entry = ((LinkedTreeMap) choice).get(key);
					result.add(String.valueOf(entry != null ? entry : ((LinkedTreeMap) choice).get(SurveyRow.VALUE)));
				} else {
					result.add(String.valueOf(choice));
				}
			}
		}
		return result;
	}
}
