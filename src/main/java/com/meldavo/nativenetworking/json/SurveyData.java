/*
 * Indexes a survey's pages into numbered screens. extrapolatePages walks each page's questions and
 * gives every matrix row, or every other question, the next screen id from 0 upward. It also fills
 * the lookup maps that the other methods read. Those maps stay null until it runs, so getPageCount
 * and every lookup depend on it being called first. A screen id or UUID resolves to a question,
 * and for a matrix row also to that row.
 */
package com.meldavo.nativenetworking.json;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SurveyData {

	@Expose
	private String title;
	
	@Expose
	private List<SurveyPage> pages;
	
	private HashMap<Integer, String> pageIdToUUID;
	private HashMap<String, SurveyQuestion> questionUUIDToQuestion;
	private HashMap<String, String> rowUUIDToQuestionUUID;
	private HashMap<String, List<Integer>> uUIDToPageIds;
	
	public SurveyData() {
	}
	
	public SurveyData(String title, List<SurveyPage> pages) {
		this.title = title;
		this.pages = pages;
	}	
	
	public String getTitle() {
		return title;
	}
	
	public int getPageCount() {
		return pageIdToUUID.size();
	}
	
	public String getQuestionOrRowUUIDFromPageId(int pageId) {
		String result = "";		
		result = pageIdToUUID.get(pageId);
		return result;
	}
	
	// The page UUID is either a question UUID or the UUID of a matrix row
	public SurveyQuestion getQuestionOfScreenPageId(int pageId) {
		SurveyQuestion question = null;
		// Returns null when the UUID is found in neither map.
		String uUID = pageIdToUUID.get(pageId);
		if (questionUUIDToQuestion.containsKey(uUID)) {
			return questionUUIDToQuestion.get(uUID);
		}
		else if (rowUUIDToQuestionUUID.containsKey(uUID)) {
			return questionUUIDToQuestion.get(rowUUIDToQuestionUUID.get(uUID));
		}
		return question;
	}
	
	public SurveyScreen getScreenForUUID(String uUID) {
		SurveyScreen screen = null;
		if (questionUUIDToQuestion.containsKey(uUID)) {
			// A plain question gets a screen with no row. A UUID found in neither map gives null.
			return new SurveyScreen(questionUUIDToQuestion.get(uUID), null);
		}
		else if (rowUUIDToQuestionUUID.containsKey(uUID)) {
			SurveyQuestion question = questionUUIDToQuestion.get(rowUUIDToQuestionUUID.get(uUID));
			SurveyRow row = question.getRowByUUID(uUID);
			screen = new SurveyScreen(question, row);
		}
		return screen;
	}
	
	public SurveyQuestion getQuestionByUUID(String uUID) {
		SurveyQuestion question = null;
		question = questionUUIDToQuestion.get(uUID);
		return question;
	}
	
	public void extrapolatePages() {
		
		pageIdToUUID = new HashMap<Integer, String>();
		questionUUIDToQuestion = new HashMap<String, SurveyQuestion>();
		rowUUIDToQuestionUUID = new HashMap<String, String>();
		uUIDToPageIds = new HashMap<String, List<Integer>>();
		// Example: a text question q1 followed by a matrix q2 with rows r1 and r2 gives ids 0 to
		// q1, 1 to r1 and 2 to r2, and uUIDToPageIds maps q2 to [1, 2].
		int id = 0;
		for (SurveyPage page : pages) {
			if (page.getElements() != null) {
				for (SurveyQuestion question : page.getElements()) {
					List<Integer> pageIdList = new ArrayList<Integer>();
					// A later question with the same name replaces the earlier entry here and in
					// questionUUIDToQuestion, while its old screen ids stay in pageIdToUUID.
					uUIDToPageIds.put(question.getName(), pageIdList);
					// indexRows must run here before getScreenForUUID can call getRowByUUID on
					// this question.
					question.indexRows();
					if (question.isMatrix()) {
						for (SurveyRow row : question.getRows()) {
							pageIdToUUID.put(id, row.getValue());
							rowUUIDToQuestionUUID.put(row.getValue(), question.getName());
							pageIdList.add(id);
							id++;
						}
					}
					else {
						pageIdToUUID.put(id, question.getName());
						pageIdList.add(id);
						id++;
					}
					questionUUIDToQuestion.put(question.getName(), question);
				}
			}
		}				
	}

	public List<SurveyPage> getPages() {
		return pages;
	}
	
	public List<Integer> getPagesOfQuestion(String uUID) {
		return uUIDToPageIds.get(uUID);
	}

	public HashMap<String, SurveyQuestion> getQuestionUUIDToQuestion() {
		return questionUUIDToQuestion;
	}

	public int getPageIdForQuestionOrRowUUID(String uUID) {
		if (uUID == null) {
			return -1;
		}
		int result = -1;
		// Linear scan with a case-insensitive match. If several ids share the UUID, the one seen
		// first in the map's iteration order wins, and -1 means none.
		for (Iterator<Map.Entry<Integer, String>> iterator = pageIdToUUID.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Integer, String> entry = iterator.next();
			if (uUID.equalsIgnoreCase(entry.getValue())) {
				return entry.getKey();
			}
		}
		return result;
	}
	
	public HashMap<Integer, String> getPageIdToUUID() {
		return pageIdToUUID;
	}
}
