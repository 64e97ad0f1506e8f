package quabedex.base.json.model;

import java.util.LinkedHashMap;
import java.util.Map;

import quabedex.base.Ressources;

/**
 * The reporting setup of a survey (reporting.json): one filter per user, the case counts and the
 * finish codes with their labels.
 */
public class ReportingConfig
{
	/**
	 * The maps stay null until they are asked for; the getters then create them and keep them.
	 */
	private Map<String, ReportingUserFilter> userFilters;
	private long completed;
	private long open;
	private long breaks;
	private long abandoned;
	private long total;
	private Map<String, String> finishcodes;

	/**
	 * The label of a finish code entry: the text that the language files give the entry, or the
	 * entry itself.
	 */
	public static String getLabel(String entry)
	{
		return Ressources.texts.get(entry);
	}

	public Map<String, ReportingUserFilter> getUserFilters()
	{
		if (userFilters == null)
			userFilters = new LinkedHashMap<String, ReportingUserFilter>();
		return userFilters;
	}

	public void setCompleted(long completed)
	{
		this.completed = completed;
	}

	public void setOpen(long open)
	{
		this.open = open;
	}

	public void setBreaks(long breaks)
	{
		this.breaks = breaks;
	}

	public void setAbandoned(long abandoned)
	{
		this.abandoned = abandoned;
	}

	public void setTotal(long total)
	{
		this.total = total;
	}

	public Map<String, String> getFinishcodes()
	{
		if (finishcodes == null)
			finishcodes = new LinkedHashMap<String, String>();
		return finishcodes;
	}
}
