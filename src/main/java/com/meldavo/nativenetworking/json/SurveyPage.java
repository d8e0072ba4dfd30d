package com.meldavo.nativenetworking.json;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * One SurveyJS page. Its questions come under "elements" or, in the older form, "questions".
 */
public class SurveyPage {

	@Expose
	private List<SurveyQuestion> elements;

	@Expose
	private List<SurveyQuestion> questions;

	/**
	 * The page's questions under either key; null when the page has none.
	 */
	public List<SurveyQuestion> getElements() {
		return elements != null ? elements : questions;
	}

	/**
	 * The same questions, as an empty list when the page has none.
	 */
	public List<SurveyQuestion> getQuestions() {
		return getElements() != null ? getElements() : new ArrayList<SurveyQuestion>();
	}
}
