package de.jalvivan.q.webcati.model;

import quabedex.base.json.model.CatiSettings;

/**
 * A survey in the survey lists of the WebCATI and mail dispatcher clients; values not set are left
 * out of the JSON.
 */
public class Survey {

	private String name;
	private String displayName;
	private String description;
	/**
	 * Boolean, not boolean, so a flag never set stays null and is left out of the JSON.
	 */
	private Boolean available;
	private Boolean active;
	private CatiSettings catiSettings;

	/**
	 * Only the name is given at creation; everything else stays unset.
	 */
	public Survey(String p_name) {
		name = p_name;
	}

	public final void setDisplayName(String p_displayName) {
		displayName = p_displayName;
	}

	public final void setDescription(String p_description) {
		description = p_description;
	}

	public final void setAvailable(boolean p_available) {
		available = p_available;
	}

	public final void setActive(boolean p_active) {
		active = p_active;
	}

	public final void setCatiSettings(CatiSettings p_catiSettings) {
		catiSettings = p_catiSettings;
	}
}
