package quabedex.base;

/**
 * Switches for how pages are put out. The install kind comes from RuntimeFlags; the output
 * switches are system properties (quabedex.jsonMode, quabedex.htmlResponse, quabedex.timing,
 * quabedex.rescueMode, quabedex.unknownIds, quabedex.editor), read again by initialize().
 */
public final class RenderOptions {

	/**
	 * volatile, so a refresh on one thread is seen by the request threads.
	 */
	private static volatile boolean jsonMode;
	private static volatile boolean htmlResponse;
	private static volatile boolean timing;
	private static volatile boolean rescueMode;
	private static volatile boolean unknownIds;
	private static volatile boolean editor;
	// set while a script uses the deprecated finishedscreen setting
	private static volatile boolean finishedScreen;

	static {
		// Reads the switches once when the class loads.
		initialize();
	}

	private RenderOptions() {
	}

	public static void initialize() {
		// Boolean.getBoolean is true only for a property value of "true" (ignoring case); an
		// absent property gives false.
		jsonMode = Boolean.getBoolean("quabedex.jsonMode");
		htmlResponse = Boolean.getBoolean("quabedex.htmlResponse");
		timing = Boolean.getBoolean("quabedex.timing");
		rescueMode = Boolean.getBoolean("quabedex.rescueMode");
		unknownIds = Boolean.getBoolean("quabedex.unknownIds");
		// Unlike the others, the editor is on unless the property is set to something other than
		// "true".
		editor = Boolean.parseBoolean(System.getProperty("quabedex.editor", "true"));
	}

	/**
	 * Before a new script is read or answers are taken over: no finished screen is in use yet.
	 */
	public static void reset() {
		finishedScreen = false;
	}

	public static void useFinishedScreen() {
		finishedScreen = true;
	}

	public static boolean isServer() {
		// The inverse of CAPI, so a standalone install also counts as a server.
		return !RuntimeFlags.isCapi();
	}

	/**
	 * The capi* actions are handed on only on a CAPI install (laptop or tablet).
	 */
	public static boolean isDelegationEnabled() {
		return RuntimeFlags.isCapi();
	}

	/**
	 * Interview screens are sent as JSON; their CSS and JavaScript then go out raw.
	 */
	public static boolean isJsonMode() {
		return jsonMode;
	}

	public static boolean isRawOutput() {
		// Raw output always follows jsonMode.
		return jsonMode;
	}

	/**
	 * WebCATI answers are wrapped into a small HTML page instead of being sent as plain JSON.
	 */
	public static boolean isHtmlResponse() {
		return htmlResponse;
	}

	public static boolean isTimingEnabled() {
		return timing;
	}

	public static boolean isRescueMode() {
		return rescueMode;
	}

	public static boolean allowsUnknownIds() {
		return unknownIds;
	}

	public static boolean isEditorEnabled() {
		return editor;
	}

	/**
	 * The server runs on the user's own machine: a standalone or CAPI install.
	 */
	public static boolean isLocal() {
		// Either flag is enough.
		return RuntimeFlags.isStandalone() || RuntimeFlags.isCapi();
	}

	/**
	 * Reads the output switches again.
	 */
	public static void refresh() {
		// finishedScreen is not touched here; only reset clears it.
		initialize();
	}

	/**
	 * Surveys get the install id of this licensed installation; on as long as the licence check is.
	 */
	public static boolean isInstallCheckEnabled() {
		return RuntimeFlags.isLicenseCheckEnabled();
	}
}
