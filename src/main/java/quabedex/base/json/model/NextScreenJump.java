package quabedex.base.json.model;

/** A jump set by setnext: after screenName the interview continues with nextScreen. */
public class NextScreenJump
{
	private String screenName;
	private String nextScreen;

	/**
	 * Both names are kept as given and are not checked against the script.
	 */
	public NextScreenJump(String p_screenName, String p_nextScreen) {
		this.screenName = p_screenName;
		this.nextScreen = p_nextScreen;
	}

	public final String getScreenName() {
		return screenName;
	}

	public final String getNextScreen() {
		return nextScreen;
	}
}
