package quabedex.base.enums;

/** Operating system read from a user agent; the value is stored in the system variable _os. */
public enum OS {
	/**
	 * The numbers are what _os stores, so a constant must keep its number.
	 */
	unknown(0), windows(1), macos(2), ios(3), android(4), linux(5);

	private final int value;

	private OS(int p_value) {
		value = p_value;
	}

	public int getValue() {
		return value;
	}

	public static OS getInstance(String p_userAgent) {
		if (p_userAgent == null)
			return unknown;
		// Android agents also name Linux, iOS agents name "Mac OS X": test the narrower first
		if (p_userAgent.contains("Android"))
			return android;
		if (p_userAgent.contains("iPhone") || p_userAgent.contains("iPad") || p_userAgent.contains("iPod"))
			return ios;
		if (p_userAgent.contains("Windows"))
			return windows;
		// iPads that send a desktop agent name Macintosh and come out as macos.
		if (p_userAgent.contains("Mac OS") || p_userAgent.contains("Macintosh"))
			return macos;
		// X11 puts other Unix desktops under linux.
		if (p_userAgent.contains("Linux") || p_userAgent.contains("X11"))
			return linux;
		return unknown;
	}
}
