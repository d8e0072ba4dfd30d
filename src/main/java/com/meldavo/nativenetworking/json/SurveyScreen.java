package com.meldavo.nativenetworking.json;

/**
 * What one pager screen shows: a question, and for a matrix question the one row it asks about.
 * rowIx is that row's index in the question's rows (answer slots are columns * rowIx + column),
 * 0 without a row.
 */
public class SurveyScreen {

	public SurveyQuestion question;
	public SurveyRow row;
	public int rowIx;

	public SurveyScreen(SurveyQuestion question, SurveyRow row) {
		this.question = question;
		this.row = row;
		this.rowIx = row == null ? 0 : Math.max(0, question.getRowIx(row.getValue()));
	}
}
