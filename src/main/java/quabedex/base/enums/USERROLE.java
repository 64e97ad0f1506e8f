package quabedex.base.enums;

public enum USERROLE {
	full("full access"), translator("translation only");

	private final String description;

	private USERROLE(String p_description) {
		description = p_description;
	}

	/** the text that names the role in the user form */
	public String getDescription() {
		return description;
	}
}
