package quabedex.base.json.model;

import quabedex.base.enums.IDSTATE;

/**
 * A server-side paging request of the id table (DataTables) and the counts sent back with it.
 */
public class DataTablesRequest
{
	private String search;
	private IDSTATE stateFilter;
	/**
	 * A new request includes both assigned and unassigned ids and has no state filter.
	 */
	private boolean includeAssigned = true;
	private boolean includeUnassigned = true;
	private int start;
	private int length = -1;
	private int recordsTotal;
	private int recordsFiltered;

	public String getSearch()
	{
		return search;
	}

	public IDSTATE getStateFilter()
	{
		return stateFilter;
	}

	public boolean isIncludeAssigned()
	{
		return includeAssigned;
	}

	public boolean isIncludeUnassigned()
	{
		return includeUnassigned;
	}

	public int getStart()
	{
		return start;
	}

	/**
	 * The page size; all entries when the request sends a negative length.
	 */
	public int getLength()
	{
		// The default of -1 gives Integer.MAX_VALUE, which means no page limit.
		return length < 0 ? Integer.MAX_VALUE : length;
	}

	public void setRecordsTotal(int recordsTotal)
	{
		this.recordsTotal = recordsTotal;
	}

	public void setRecordsFiltered(int recordsFiltered)
	{
		this.recordsFiltered = recordsFiltered;
	}
}
