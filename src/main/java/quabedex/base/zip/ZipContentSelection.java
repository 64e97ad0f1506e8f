/*
 * Holds an immutable choice of what to pack for one survey: the survey id and seven independent
 * part flags, set once in the constructor and read back through the getters.
 */
package quabedex.base.zip;

/**
 * The parts of a survey that go into a survey package (RessourceAccess.createZip).
 */
public final class ZipContentSelection
{
	private final String survey;
	/**
	 * The survey id is not one of the parts, so isEmpty looks only at these seven flags; a
	 * selection that names a survey but has every flag false still counts as empty.
	 */
	private final boolean text, gtc, data, quota, ids, configs, counter;

	public ZipContentSelection(String survey, boolean text, boolean gtc, boolean data, boolean quota, boolean ids, boolean configs,
			boolean counter)
	{
		this.survey = survey;
		this.text = text;
		this.gtc = gtc;
		this.data = data;
		this.quota = quota;
		this.ids = ids;
		this.configs = configs;
		this.counter = counter;
	}

	/** true when no part is selected */
	public boolean isEmpty()
	{
		return !(text || gtc || data || quota || ids || configs || counter);
	}

	public String getSurvey()
	{
		return survey;
	}

	public boolean isText()
	{
		return text;
	}

	public boolean isGtc()
	{
		return gtc;
	}

	public boolean isData()
	{
		return data;
	}

	public boolean isQuota()
	{
		return quota;
	}

	public boolean isIds()
	{
		return ids;
	}

	public boolean isConfigs()
	{
		return configs;
	}

	public boolean isCounter()
	{
		return counter;
	}
}
