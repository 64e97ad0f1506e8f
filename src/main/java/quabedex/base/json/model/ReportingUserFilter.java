package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

/**
 * What one user sees in the reporting: three filters, the table file, the quotas and which parts
 * of the reporting menu are shown.
 */
public class ReportingUserFilter
{
	private String filterA;
	private String filterB;
	private String filterC;
	private String fileName;
	private List<String> quotas;
	/**
	 * All four parts of the menu are shown unless they are turned off.
	 */
	private boolean showQuota = true;
	private boolean showStatistics = true;
	private boolean showTables = true;
	private boolean showOverview = true;

	public void setFilterA(String filterA)
	{
		this.filterA = filterA;
	}

	public void setFilterB(String filterB)
	{
		this.filterB = filterB;
	}

	public void setFilterC(String filterC)
	{
		this.filterC = filterC;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public void addQuota(String quota)
	{
		// The list is created on the first quota.
		if (quotas == null)
			quotas = new LinkedList<String>();
		quotas.add(quota);
	}

	/**
	 * The quotas shown to the user; never null.
	 */
	public List<String> getQuotas()
	{
		if (quotas == null)
			quotas = new LinkedList<String>();
		return quotas;
	}

	public boolean showQuota()
	{
		return showQuota;
	}

	public boolean showStatistics()
	{
		return showStatistics;
	}

	public boolean showTables()
	{
		return showTables;
	}

	public boolean showOverview()
	{
		return showOverview;
	}
}
