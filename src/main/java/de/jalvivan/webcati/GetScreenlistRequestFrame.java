package de.jalvivan.webcati;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Body of getscreenlist: the survey and case, and whether only post-edit or only pre-edit screens
 * are listed.
 */
public class GetScreenlistRequestFrame extends RequestFrame {

	private String caseId;
	/**
	 * Both flags are false when left out, so no restriction applies.
	 */
	private boolean postEditOnly;
	private boolean preEditOnly;

	public final String getCaseId() {
		return caseId;
	}

	public final boolean isPostEditOnly() {
		return postEditOnly;
	}

	public final boolean isPreEditOnly() {
		return preEditOnly;
	}
}
