package quabedex.base;

/** How often a question appears on the screens of the main block (check mode). */
public class QuestionCount
{
	private final String name;
	/**
	 * Starts at 0; increment adds one per appearance.
	 */
	private int count;

	public QuestionCount(String p_name) {
		this.name = p_name;
	}

	public final String getName() {
		return name;
	}

	public final int getCount() {
		return count;
	}

	public final void increment() {
		count++;
	}
}
