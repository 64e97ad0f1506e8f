package de.jalvivan.q.exceptions;

import quabedex.base.SurveyScript;

/**
 * 
 * Exception für Fehler beim Request eines Fragens in Cati-Mode,
 * enthält das Interview-Objekt
 *
 */
public class CatiRequestFailedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private SurveyScript interview;

	public CatiRequestFailedException(SurveyScript p_interview, String p_description) {
		super(p_description);
		interview = p_interview;
	}

	/**
	 * @return the interview
	 */
	public final SurveyScript getInterview() {
		return interview;
	}
	
	public final String getErrorHtml() {
		// getMessage() is appended unescaped into the HTML.
		StringBuilder html = new StringBuilder();
		html.append("<h1>GESS Cati communication error</h1>");
		html.append(getMessage());
		return html.toString();
	}
}
