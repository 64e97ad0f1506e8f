package de.jalvivan.q.webcati.enums;

/** Values the CATI system passes in the header when it opens an interview, by their variable name. */
public enum CATIHEADER {
	customerid(true), studyid(true), queueid(true), aqmid(true), sessionid(true), sessiongop(true), domaingop(true),
	userlogin(true);

	private final boolean active;

	private CATIHEADER(boolean p_active) {
		active = p_active;
	}

	/** false for a header that is still passed but whose variable should no longer be used */
	public boolean isActive() {
		return active;
	}

	/** the header of the variable name, or null if the name is no header */
	public static CATIHEADER fromName(String p_name) {
		// A null name gives null rather than an exception.
		if (p_name == null)
			return null;
		for (CATIHEADER header : values()) {
			// Case-insensitive, so "CustomerID" finds customerid.
			if (header.name().equalsIgnoreCase(p_name))
				return header;
		}
		return null;
	}
}
