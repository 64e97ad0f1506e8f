package de.jalvivan.webcati;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Body of connectprojects: the CATI settings that link a survey to a CATI project.
 */
public class ConnectProjectsRequestFrame extends RequestFrame {

	private String userName;
	private String finishcode;
	private String acceptedFinishcodes;
	private String unassignOverflow;
	/**
	 * Boxed types, so values left out stay null and differ from 0 or false.
	 */
	private Long timeToUnassignment;
	private Long lockinTimeout;
	private Boolean simulation;
	/** replace CATI settings the survey already has */
	private boolean overwrite;

	public final String getUserName() {
		return userName;
	}

	public final String getFinishcode() {
		return finishcode;
	}

	public final String getAcceptedFinishcodes() {
		return acceptedFinishcodes;
	}

	public final String getUnassignOverflow() {
		return unassignOverflow;
	}

	public final Long getTimeToUnassignment() {
		return timeToUnassignment;
	}

	public final Long getLockinTimeout() {
		return lockinTimeout;
	}

	public final Boolean getSimulation() {
		return simulation;
	}

	public final boolean isOverwrite() {
		return overwrite;
	}
}
