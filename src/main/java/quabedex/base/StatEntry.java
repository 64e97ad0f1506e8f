package quabedex.base;

/**
 * One row of a statistics table: a label and its count.
 */
public class StatEntry
{
	private final String label;
	private int count;

	public StatEntry(String label, int count)
	{
		this.label = label;
		this.count = count;
	}

	public String getLabel()
	{
		return label;
	}

	public int getCount()
	{
		return count;
	}

	/**
	 * Package-private, so only code in quabedex.base, such as SurveyStats, can raise a count.
	 */
	void increment()
	{
		count++;
	}
}
