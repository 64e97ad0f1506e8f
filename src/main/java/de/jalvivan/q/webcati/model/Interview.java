package de.jalvivan.q.webcati.model;

import quabedex.html.qview.HtmlSurveyPage;

/**
 * A running interview in the list of current interviews.
 */
public class Interview {

	private String survey;
	private String caseId;
	private String respondentKey;
	private String currentPage;
	/** time of the last request, in ms since 1970 */
	private long lastActivity;

	/**
	 * Copies the page's values once; later changes on the page do not show here.
	 */
	public Interview(HtmlSurveyPage p_page) {
		survey = p_page.getSurveyId();
		caseId = p_page.getCaseId();
		respondentKey = p_page.getRespondentKey();
		currentPage = p_page.getCurrentPage();
		lastActivity = p_page.getLastActivityTime();
	}
}
