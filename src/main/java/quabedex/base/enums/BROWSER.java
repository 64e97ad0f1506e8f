package quabedex.base.enums;

/** Browser family read from a user agent; the value is stored in the system variable _browser. */
public enum BROWSER {
	/**
	 * The numbers are what _browser stores, so a constant must keep its number.
	 */
	unknown(0), edge(1), opera(2), chrome(3), safari(4), firefox(5), ie(6);

	private final int value;

	private BROWSER(int p_value) {
		value = p_value;
	}

	public int getValue() {
		return value;
	}

	public static BROWSER getInstance(String p_userAgent) {
		// A missing user agent gives unknown.
		if (p_userAgent == null)
			return unknown;
		// Edge and Opera agents also name Chrome and Safari, Chrome agents name Safari: test the narrower first
		if (p_userAgent.contains("Edg/") || p_userAgent.contains("Edge/"))
			return edge;
		if (p_userAgent.contains("OPR/") || p_userAgent.contains("Opera"))
			return opera;
		// CriOS and FxiOS are Chrome and Firefox on iOS. Their agents also name Safari, so Safari
		// is tested last of these.
		if (p_userAgent.contains("Chrome/") || p_userAgent.contains("CriOS/"))
			return chrome;
		if (p_userAgent.contains("Firefox/") || p_userAgent.contains("FxiOS/"))
			return firefox;
		if (p_userAgent.contains("Safari/"))
			return safari;
		// Internet Explorer 11 agents carry "Trident/" without "MSIE".
		if (p_userAgent.contains("MSIE ") || p_userAgent.contains("Trident/"))
			return ie;
		return unknown;
	}
}
