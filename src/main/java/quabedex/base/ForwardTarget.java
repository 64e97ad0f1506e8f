package quabedex.base;

/** Where the finished page sends the respondent: the address, after delay seconds. */
public class ForwardTarget
{
	private final String url;
	/**
	 * Seconds before the page forwards; FinishForward leaves it 0 without a delay entry.
	 */
	private final int delay;

	public ForwardTarget(String p_url, int p_delay) {
		this.url = p_url;
		this.delay = p_delay;
	}

	public final String getUrl() {
		return url;
	}

	public final int getDelay() {
		return delay;
	}
}
