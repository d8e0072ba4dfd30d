/*
 * Holds one answer's values for JSON output. The values array is what gets serialized, while
 * valueList is a working copy that getValues, addValue and removeValue fill from the array when
 * the list is empty, then copy back into the array after each change. getAnswerJSONArray writes
 * the values as a JSON fragment, prefixed by name when the name is not empty.
 */
package com.meldavo.nativenetworking.json;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SurveyAnswer {

	@Expose
	private String[] values;

	private List<String> valueList = new ArrayList<>();

	@Expose
	private String name = "";

	@Expose
	private String rowName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRowName(String rowName) {
		this.rowName = rowName;
	}

	public String getRowName() {
		return rowName;
	}

	public boolean hasValues() {
		return values != null && values.length > 0;
	}
	
	public boolean hasValidValues() {
		// Unlike hasValues, an answer whose first value is "" counts as unanswered, which is the
		// state setValue("") leaves.
		return values != null && values.length > 0 && values[0].length() > 0;
	}

	public List<String> getValues() {
		syncValueList();
		return valueList;
	}

	private void syncValueList() {
		// Copying only into an empty list keeps edits already made through the list instead of
		// overwriting them from the array.
		if (valueList.isEmpty() && values != null && values.length > 0) {
			valueList = new ArrayList<>(Arrays.asList(values));
		}
	}
	
	public String getValue() {
		if (hasValues()) {
			return values[0];
		}
		return "";
	}

	public void setValue(String value) {
		valueList = new ArrayList<>();
		valueList.add(value);
		values = valueList.toArray(new String[0]);
	}
	
	public void addValue(String value) {
		syncValueList();
		valueList.add(value);
		values = valueList.toArray(new String[0]);
	}
	
	public void removeValue(String value) {
		syncValueList();
		valueList.remove(value);
		values = valueList.toArray(new String[0]);
	}

	public String getAnswerJSONArray() {
		return getAnswerJSONArray(false);
	}
	
	// With isMatrix set, the name prefixes the whole array instead of each single value
	public String getAnswerJSONArray(boolean isMatrix) {
		String result = "";
		
		if (hasValues()) {
			String resultValue = "";
			// Example: name "c1" with values ["a","b"] gives "c1":["a","b"] with isMatrix and
			// ["c1":"a","c1":"b"] without. A single value "a" gives "c1":"a" either way.
			if (isMatrix && name != null && !name.equals("") && values.length > 1) {
				resultValue = "\"" + name + "\":";
			}
			if (values.length > 1) {
				resultValue = resultValue + "[";
			}
			int ix = 0;
			for (String value : values) {
				if (ix > 0) {
					resultValue = resultValue + ",";	
				}
				if ((isMatrix  && values.length == 1) || 
					(!isMatrix) ) {
					if (name != null && !name.equals("")) {
						resultValue = resultValue + "\"" + name + "\":";
					}
				}
				resultValue = resultValue + "\"" + escape(value) + "\"";
				
				ix++;
			}
			
			if (values.length > 1) {
				resultValue = resultValue + "]";
			}
			result = resultValue;	
		}
		return result;
	}

	// Escapes characters that would break the JSON string literal
	private static String escape(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslashes added by the later replacements
		// are not doubled again.
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}
}
