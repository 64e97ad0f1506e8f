package de.jalvivan.webcati;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Body of getscreen: the survey, the case and the screen to render.
 */
public class GetScreenRequestFrame extends RequestFrame {

	private String caseId;
	private String screen;

	/**
	 * Leaves survey, case and screen unset; the other constructor passes the survey name to
	 * RequestFrame.
	 */
	public GetScreenRequestFrame() {}

	public GetScreenRequestFrame(String p_surveyName) {
		super(p_surveyName);
	}

	public final String getCaseId() {
		return caseId;
	}

	public final void setCaseId(String p_caseId) {
		caseId = p_caseId;
	}

	public final String getScreen() {
		return screen;
	}

	public final void setScreen(String p_screen) {
		screen = p_screen;
	}
}
