/*
 * Models one survey question as parsed from JSON and records the user's answers to it as a list of
 * SurveyAnswer objects. Plain questions keep their answer in slot 0, which resetAnswers creates.
 * Matrix questions lay answers out row by row in slot columns.size() * rowIx + columnIx, and the
 * list is padded with empty answers as needed. Choices arrive either as plain values
 * (matrixdropdown) or as maps with text and value keys, and the choice helpers read both forms.
 * getAnswerJSON folds the answers into one "name": fragment, grouping matrix cells by row name.
 */
package com.meldavo.nativenetworking.json;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.Expose;
import com.google.gson.internal.LinkedTreeMap;
import com.meldavo.LocalizationManager;
import com.meldavo.database.MySurveyState;
import com.meldavo.logging.LoggingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SurveyQuestion {

	public static final String TYPE_MATRIX = "matrix";
	public static final String TYPE_MATRIX_DROPDOWN = "matrixdropdown";
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_COMMENT = "comment";
	public static final String TYPE_RADIOGROUP = "radiogroup";
	public static final String TYPE_MULTIPLE_TEXT = "multipletext";
	public static final String TYPE_CHECKBOX = "checkbox";
	public static final String TYPE_RATING = "rating";
	public static final String TYPE_DROPDOWN = "dropdown";

	@Expose
	private String type;
	@Expose
	private String name;
	@Expose
	private String title;
	@Expose
	private String titleName;
	@Expose
	private String placeHolder;
	@Expose
	private List<Object> choices;
	@Expose
	private boolean isRequired;
	@Expose
	private String inputType;
	@Expose
	private List<SurveyColumn> columns;
	@Expose
	private List<SurveyColumn> items;
	@Expose
	private List<SurveyRow> rows;

	/**
	 * Maps row value to row. It is built by indexRows and stays null until indexRows runs, so
	 * getRowByUUID needs it to run first.
	 */
	private HashMap<String, SurveyRow> rowUUIDToRow;

	@Expose
	private String mininumRateDescription;
	@Expose
	private String maximumRateDescription;

	@Expose
	private int colCount;

	private List<SurveyAnswer> answers;
	/**
	 * Cached submittal status. The undefined marker makes getSubmittalStatus read it from
	 * SharedPreferences.
	 */
	private int submittalStatus = MySurveyState.SUBMITTAL_STATUS_UNDEFINED;

	private static final String _PROFILE = "_profile";
	private static final String _MATCHING = "_matching";
	private static final String _SURVEY = "_survey";

	public SurveyQuestion() {
		// Gives the no-argument constructor the empty slot 0 that getAnswer and the plain setters
		// use.
		resetAnswers();
	}

	public SurveyQuestion(String type, List<Object> choices) {
		this.type = type;
		this.choices = choices;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		if (title != null) {
			if (title.contains("]")) {
				int indx = title.indexOf("]");
				// Strips everything up to and including the first ']' and writes the result back
				// to title, so later calls and the localized title lookups see the shortened text;
				// for example, "[3] Age" becomes "Age".
				title = title.substring(indx + 1);
				title = title.trim();
			}
		}
		return title;
	}
	
	public String getProfileTitle() {
		String localizedProfileTitle = LocalizationManager.getString(title + _PROFILE);
		// A result equal to the lookup key is taken as having no localized entry, so the plain
		// title is returned.
		if (!localizedProfileTitle.equals(title + _PROFILE)) {
			return localizedProfileTitle;
		}
		else {
			return title;
		}
	}

	public String getMatchingTitle() {
		String localizedMatchingTitle = LocalizationManager.getString(title + _MATCHING);
		if (!localizedMatchingTitle.equals(title + _MATCHING)) {
			return localizedMatchingTitle;
		}
		else {
			return title;
		}
	}

	public String getTitleName() {
		return titleName;
	}

	public String getPlaceHolder() {
		return placeHolder;
	}

	public String getMininumRateDescription() {
		return mininumRateDescription;
	}

	public String getMaximumRateDescription() {
		return maximumRateDescription;
	}

	public List<SurveyAnswer> getAnswers() {
		return answers;
	}

	public SurveyAnswer getAnswer() {
		return answers.get(0);
	}

	public List<Object> getChoices() {
		return choices;
	}

	public List<String> getChoicesTexts() {
		List<String> stringChoices = new ArrayList<String>();
		for (Iterator<Object> iterator = choices.iterator(); iterator
				.hasNext();) {
			Object objectChoice = iterator.next();

			// matrixdropdown choices are used as plain values. Other types are cast to
			// LinkedTreeMap and read by the text key. A choice that is not a map, such as a bare
			// string, falls back to its string form.
			if (type.equals(TYPE_MATRIX_DROPDOWN)) {
				stringChoices.add(String.valueOf(objectChoice));
			} else {
				LinkedTreeMap<String, String> choice = null;
				try {
					choice = (LinkedTreeMap<String, String>) objectChoice;
					stringChoices.add(String.valueOf(choice
							.get(SurveyRow.TEXT)));
				} catch (Exception e) {
					stringChoices.add(String.valueOf(objectChoice));
				}
			}
		}
		return stringChoices;
	}

	public List<String> getChoicesValues() {
		List<String> stringChoices = new ArrayList<String>();
		for (Iterator<Object> iterator = choices.iterator(); iterator
				.hasNext();) {
			Object objectChoice = iterator.next();
			if (type.equals(TYPE_MATRIX_DROPDOWN)) {
				stringChoices.add(String.valueOf(objectChoice));
			} else {
				LinkedTreeMap<String, String> choice = null;
				try {
					choice = (LinkedTreeMap<String, String>) objectChoice;
					stringChoices.add(String.valueOf(choice
							.get(SurveyRow.VALUE)));
				} catch (Exception e) {
					stringChoices.add(String.valueOf(objectChoice));
				}
			}
		}
		return stringChoices;
	}

	public Map<String, String> getChoicesMap() {
		// Sorted by choice text. Unlike the two lists above, this has no fallback, so a non-map
		// choice on a non-matrixdropdown question throws ClassCastException. Two choices with the
		// same text keep the later value.
		Map<String, String> stringChoices = new TreeMap<String, String>();
		for (Iterator<Object> iterator = choices.iterator(); iterator
				.hasNext();) {
			Object objectChoice = iterator.next();
			if (type.equals(TYPE_MATRIX_DROPDOWN)) {
				stringChoices.put(String.valueOf(objectChoice),
						String.valueOf(objectChoice));
			} else {
				LinkedTreeMap<String, String> choice = (LinkedTreeMap<String, String>) objectChoice;
				stringChoices.put(String.valueOf(choice.get(SurveyRow.TEXT)),
						String.valueOf(choice.get(SurveyRow.VALUE)));
			}
		}
		return stringChoices;
	}

	public int getChoiceIx(String choice) {
		return getChoicesValues().indexOf(choice);
	}

	public int getChoiceIx(int columnIx, String choice) {
		// Looks the choice up among the given column's own choice values, not the question's.
		return columns.get(columnIx).getChoicesValues().indexOf(choice);
	}

	public boolean getIsRequired() {
		return isRequired;
	}

	public String getInputType() {
		return inputType;
	}

	public List<SurveyColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<SurveyColumn> columns) {
		this.columns = columns;
	}

	public void setRows(List<SurveyRow> rows) {
		this.rows = rows;
	}

	public List<SurveyRow> getRows() {
		return rows;
	}

	public List<SurveyColumn> getItems() {
		return items;
	}

	public void indexRows() {
		rowUUIDToRow = new HashMap<String, SurveyRow>();
		if (isMatrix()) {
			for (SurveyRow row : rows) {
				rowUUIDToRow.put(row.getValue(), row);
			}
		}
	}

	public SurveyRow getRowByUUID(String uUID) {
		SurveyRow row = null;
		row = rowUUIDToRow.get(uUID);
		return row;
	}

	// simple types
	public void setAnswerValue(String answer) {
		answers.get(0).setValue(answer);
	}

	public void setAnswerIndex(int ix) {

		// Replaces the values in slot 0 with the chosen value. An out-of-range ix still throws,
		// from the second choices.get in the catch block.
		if (type.equals(TYPE_MATRIX_DROPDOWN)) {
			answers.get(0).setValue(
					String.valueOf(choices.get(ix)));
		} else {
			LinkedTreeMap<String, String> choice = null;
			try {
				choice = (LinkedTreeMap<String, String>) choices.get(ix);
				answers.get(0).setValue(
						String.valueOf(choice.get(SurveyRow.VALUE)));
			} catch (Exception e) {
				answers.get(0).setValue(String.valueOf(choices.get(ix)));
			}
		}
	}

	// matrix radio
	public void setAnswerIndex(int columnIx, int rowIx) {

		// Example: with 3 columns, column 1 of row 2 is slot 7, and the list grows to 8 entries.
		// The slot is named by the row value and holds the column value with no row name, so
		// getAnswerJSON writes it as "r":"c" inside the outer braces.
		int ix = columns.size() * rowIx + columnIx;

		while (answers.size() <= ix) {
			answers.add(new SurveyAnswer());
		}

		answers.get(ix).setName(rows.get(rowIx).getValue());
		answers.get(ix).setValue(String.valueOf(columns.get(columnIx).getValue()));
	}

	// matrix + combined dropdowns
	public void setAnswerIndex(int columnIx, int rowIx, int ix) {

		int iix = columns.size() * rowIx + columnIx;
		
		while (answers.size() <= iix) {
			answers.add(new SurveyAnswer());
		}

		// Names the slot by column and tags it with the row value, which getAnswerJSON uses to
		// group cells into one object per row. The column's choice ix must be a map with a value
		// key.
		answers.get(iix).setName(columns.get(columnIx).getName());
		answers.get(iix).setRowName(rows.get(rowIx).getValue());

		String value = String.valueOf(((LinkedTreeMap<String, String>) columns.get(columnIx).getChoices().get(ix)).get(SurveyRow.VALUE));

		answers.get(iix).setValue(value);
	}
	
	// matrix + text inputs
	public void setAnswerValue(int columnIx, int rowIx, String choice) {
		int ix = columns.size() * rowIx + columnIx;
		
		while (answers.size() <= ix) {
			answers.add(new SurveyAnswer());
		}

		answers.get(ix).setName(columns.get(columnIx).getName());
		answers.get(ix).setRowName(rows.get(rowIx).getValue());
		
		answers.get(ix).setValue(choice);
	}
	
	public void setAnswerValue(int columnIx, String choice) {

		// Uses columnIx directly as the slot with no row, so it shares slots 0 to columns.size() -
		// 1 with row 0 of the matrix layout.
		while (answers.size() <= columnIx) {
			answers.add(new SurveyAnswer());
		}

		answers.get(columnIx).setName(columns.get(columnIx).getName());
		answers.get(columnIx).setValue(choice);
	}

	public String getAnswerValue(int ix) {
		return ix <= answers.size() - 1 ? answers.get(ix).getValue() : "";
	}
	
	public String getAnswerValueForRowUUID(String uUID) {
		String result = null;
		if (uUID == null) {
			return result;
		}
		
		StringBuilder checkBoxAnswers = new StringBuilder();
		// Adds a title line for each checkbox or radiogroup column that has a slot at this row,
		// whatever that slot holds, so a slot cleared by resetAnswersForQuestionAtRow still
		// appears. No matches give "".
		for (SurveyAnswer surveyAnswer: answers) {
			if (uUID.equals(surveyAnswer.getRowName())) {
				SurveyColumn surveyColumn = getColumnWithName(surveyAnswer.getName());
				if (surveyColumn != null && surveyColumn.getCellType() != null && 
					(surveyColumn.getCellType().equals(TYPE_CHECKBOX) || 
					 surveyColumn.getCellType().equals(TYPE_RADIOGROUP))) {
					
					checkBoxAnswers.append(surveyColumn.getTitle());
					checkBoxAnswers.append("\n");
				}
			}
		}
		return checkBoxAnswers.toString();
	}
	
	public String getPriorityValueForRowUUID(String uUID) {
		String result = null;
		if (uUID == null) {
			return result;
		}
		
		// Returns the first value of the first text-cell answer at this row, or null if there is
		// none.
		for (SurveyAnswer surveyAnswer: answers) {
			if (uUID.equals(surveyAnswer.getRowName())) {
				SurveyColumn surveyColumn = getColumnWithName(surveyAnswer.getName());
				if (surveyColumn != null && surveyColumn.getCellType() != null && 
					(surveyColumn.getCellType().equals(TYPE_TEXT))) {
					
					return surveyAnswer.getValue();
				}
			}
		}
		return null;
	}

	public boolean hasAnswerForColumnUUID(String uUID, String rowUUID) {
		if (uUID == null) {
			return false;
		}
		for (SurveyAnswer surveyAnswer: answers) {
			// rowUUID must be non-null once an answer's name matches. hasValues counts the [""]
			// left by resetAnswersForQuestionAtRow as an answer, unlike hasAtLeastOneAnswer.
			if (uUID.equals(surveyAnswer.getName()) && rowUUID.equals(surveyAnswer.getRowName())) {
				if (surveyAnswer.hasValues()){
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean hasAtLeastOneAnswer() {
		for (SurveyAnswer surveyAnswer: answers) {
			// Null slots are skipped, and an answer whose first value is empty does not count.
			if (surveyAnswer != null && surveyAnswer.hasValidValues())
				return true;
		}
		return false;
	}
	
	public List<String> getAnswerValueForColumnUUID(String uUID, String rowUUID) {
		List<String> result = null;
		if (uUID == null) {
			return result;
		}
		for (SurveyAnswer surveyAnswer: answers) {
			if (uUID.equals(surveyAnswer.getName()) && rowUUID.equals(surveyAnswer.getRowName())) {

				if (surveyAnswer.hasValues()){
					// Returns the answer's live working list, not a copy. Edits to it reach the
					// serialized array only on that answer's next addValue or removeValue.
					return surveyAnswer.getValues();
				}
			}
		}
		return null;
	}
	
	public SurveyColumn getColumnWithName(String name) {
		for (SurveyColumn surveyColumn: columns) {
			// Every column name must be non-null, since equals is called on it. No match gives
			// null.
			if (surveyColumn.getName().equals(name)) {
				return surveyColumn;
			}
		}
		return null;
	}

	public String getAnswerValue(int columnIx, int rowIx) {
		int ix = rowIx * columns.size() + columnIx;
		return ix <= answers.size() - 1 ? answers.get(ix).getValue() : "";
	}

	public List<String> getAnswerValues(int columnIx, int rowIx) {
		List<String> result = new ArrayList<String>();
		int ix = rowIx * columns.size() + columnIx;
		// Uses the same slot layout as setAnswerIndex. A slot past the end of the list yields a
		// new empty list.
		return ix <= answers.size() - 1 ? answers.get(ix).getValues() : result;
	}

	public int getRowIx(String rowName) {
		int ix = -1;
		for (SurveyRow row : rows) {
			if (row.getValue().equals(rowName)) {
				return rows.indexOf(row);
			}
		}
		return ix;
	}

	public int getColumnIx(String choice) {
		int ix = -1;
		for (SurveyColumn col : columns) {
			if (col.getValue().equals(choice)) {
				return columns.indexOf(col);
			}
		}
		return ix;
	}

	// add one answer
	public void addAnswer(int choiceValueIx) {

		// Appends to slot 0 without checking for duplicates, so adding the same choice twice
		// stores it twice. Non-matrixdropdown choices must be maps here.
		if (type.equals(TYPE_MATRIX_DROPDOWN)) {
			answers.get(0).addValue(
					String.valueOf(choices.get(choiceValueIx)));
		} else {
			LinkedTreeMap<String, String> choice = (LinkedTreeMap<String, String>) choices
					.get(choiceValueIx);

			answers.get(0).addValue(
					String.valueOf(choice.get(SurveyRow.VALUE)));
		}
	}

	public void addAnswer(int columnIx, int rowIx, int choiceValueIx) {
		LoggingUtils.logd("adding answer col " + columnIx + " row " + rowIx + " answer " + choiceValueIx);
		int ix = columns.size() * rowIx + columnIx;
		while (answers.size() <= ix) {
			answers.add(new SurveyAnswer());
		}

		answers.get(ix).setName(columns.get(columnIx).getName());
		answers.get(ix).setRowName(rows.get(rowIx).getValue());

		// The choice index refers to the column's own choice values.
		String choiceValue = columns.get(columnIx).getChoicesValues().get(choiceValueIx);
		 
		answers.get(ix).addValue(choiceValue);
	}
	
	public void addAnswerValue(int columnIx, int rowIx, String value) {
		int ix = columns.size() * rowIx + columnIx;
		while (answers.size() <= ix) {
			answers.add(new SurveyAnswer());
		}

		answers.get(ix).setName(columns.get(columnIx).getName());
		answers.get(ix).setRowName(rows.get(rowIx).getValue());

		answers.get(ix).addValue(value);
	}

	public void addAnswer(String choiceValue) {
		answers.get(0).addValue(choiceValue);
	}

	// remove one answer
	public void removeAnswer(int choiceValueIx) {

		// Removes the first stored copy of the choice's value, if there is one.
		if (type.equals(TYPE_MATRIX_DROPDOWN)) {
			answers.get(0).removeValue(
					String.valueOf(choices.get(choiceValueIx)));
		} else {
			LinkedTreeMap<String, String> choice = (LinkedTreeMap<String, String>) choices
					.get(choiceValueIx);

			answers.get(0).removeValue(
					String.valueOf(choice.get(SurveyRow.VALUE)));
		}
	}

	public void removeAnswer(int columnIx, int rowIx, int choiceValueIx) {
		int ix = rowIx * columns.size() + columnIx;

		// Only the slot lookup is inside the try. A bad choiceValueIx throws before the try, and a
		// slot past the end of the list is only logged, since nothing was ever added there.
		String choiceValue = columns.get(columnIx).getChoicesValues().get(choiceValueIx);			
		 
		LoggingUtils.logd("remove choice value " + choiceValue + " answer id " + choiceValueIx + " ix " + ix);
		try {
			answers.get(ix).removeValue(choiceValue);	
		} catch (IndexOutOfBoundsException e) {
			LoggingUtils.logd("IndexOutOfBounds exception");
		}
	}

	public void resetAnswersForQuestionAtRow(String rowName) {
		for (SurveyAnswer answer : answers) {
			// Matches the row name case-insensitively. Cleared slots keep one empty value, so
			// hasValues still reports values but hasValidValues does not.
			if (answer.getRowName() != null && answer.getRowName().equalsIgnoreCase(rowName)) {
				answer.setValue("");
			}
		}
	}
	
	public void resetAnswers() {
		// Discards all answers, matrix slots included, and leaves one empty slot 0.
		answers = new ArrayList<SurveyAnswer>();
		answers.add(new SurveyAnswer());
	}

	public String getAnswerJSON() {
		String result = "\"" + name + "\":";

		int nonEmptyCounter = 0;
		
		// The outer braces appear for a plain matrix and for matrixdropdown, however many answer
		// slots exist. The matching closing brace is added after the row groups.
		if (type.equals(TYPE_MATRIX_DROPDOWN) || type.equals(TYPE_MATRIX)) {
			result = result + "{";
		}
		boolean isEmpty = true;
		
		// only rows
		HashMap<String, String> rowNameToRowValue = new HashMap<String, String>();

		// Answers with no values, such as padding slots and the initial empty slot, are skipped
		// entirely.
		for (SurveyAnswer answer : answers) {
			if (answer.hasValues()) {

				if (answer.getRowName() != null
						&& !answer.getRowName().equals("")) {
					
					// Row answers are gathered under their quoted row name. The order of rows in
					// the output follows the HashMap, not the answer list.
					String key = "\"" + answer.getRowName() + "\"";
					
					// further answers of an already started row are separated by a comma
					String rowValue = ",";
					if (!rowNameToRowValue.containsKey(key)) {
						if (type.equals(TYPE_MATRIX_DROPDOWN)) {
							rowNameToRowValue.put(key, key + ":{");	
						}
						else {
							rowNameToRowValue.put(key, key + ":");
						}
						rowValue = "";
					}
					
					// Example for matrixdropdown: cells c1 = "x" and c2 = ["a","b"] in row r1
					// build "r1":{"c1":"x","c2":["a","b"]. The loop below closes it, giving
					// "q":{"r1":{"c1":"x","c2":["a","b"]}}.
					rowValue = rowValue + answer.getAnswerJSONArray(type.equals(TYPE_MATRIX_DROPDOWN));
					rowNameToRowValue.put(key, rowNameToRowValue.get(key) + rowValue);
				} else {
					if (nonEmptyCounter > 0) {
						result = result + ",";
					}
					// Answers without a row name, such as plain answers or matrix radio answers
					// named by row, go straight into the result, separated by commas. A plain
					// answer has an empty name, so only its value or array follows the colon.
					result = result + answer.getAnswerJSONArray();
				}
				
				nonEmptyCounter++;
				isEmpty = false;
			}
		}
		
		if (rowNameToRowValue.size() > 0) {
			
			int ix = 0;
			Iterator<Map.Entry<String, String>> it = rowNameToRowValue.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pair = it.next();
				if (ix > 0) {
					result = result + ",";
				}
				result = result + pair.getValue();
				if (type.equals(TYPE_MATRIX_DROPDOWN)) {
					result = result + "}";
				}
				it.remove();
				ix++;
			}	
		}		
		
		if (type.equals(TYPE_MATRIX_DROPDOWN) || type.equals(TYPE_MATRIX)) {
			result = result + "}";
		}

		
		// An unanswered checkbox question gets "q":[] as its output.
		if (isEmpty && type.equals(TYPE_CHECKBOX)) {
			result = result + "[]";
		}

		return result;
	}
	
	public boolean isMatrix() {
		return (type.equals(TYPE_MATRIX) || type.equals(TYPE_MATRIX_DROPDOWN)); 
	}

	public int getSubmittalStatus(Context context) {
		if (submittalStatus == MySurveyState.SUBMITTAL_STATUS_UNDEFINED) {
			// Read lazily from the survey preferences under a key that ends in "_" plus the
			// question name, defaulting to 0. If the stored value equals the undefined marker,
			// every call reads the preferences again.
			SharedPreferences sharedPrefs = context.getSharedPreferences(MySurveyState.SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
			submittalStatus = sharedPrefs.getInt(MySurveyState.PREFERENCE_PAGE_SUMBITTAL_STATUS + "_" + name, 0);
		}
		return submittalStatus;
	}
	
	public void setSubmittalStatus(int status) {
		// Updates only the in-memory value; nothing here writes it to SharedPreferences.
		submittalStatus = status;
	}
}
