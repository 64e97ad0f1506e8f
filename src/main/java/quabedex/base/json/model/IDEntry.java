package quabedex.base.json.model;

import quabedex.base.enums.IDSTATE;

/**
 * One line of an id list (respo.lst, respm.lst): "&lt;id&gt; &lt;state&gt; &lt;lfd&gt;"; a bare id is
 * fresh.
 */
public class IDEntry
{
	public String id;
	public IDSTATE state = IDSTATE.fresh;
	public long lfd;
	private boolean multi;

	public IDEntry()
	{
	}

	/**
	 * Parses a line; a blank line gives the id "".
	 */
	public IDEntry(String line)
	{
		// Whitespace runs separate the fields, so "A17  fresh 4" gives id A17, state fresh and lfd
		// 4. A blank line splits to [""].
		String[] parts = line == null ? new String[0] : line.trim().split("\\s+");
		id = parts.length > 0 ? parts[0] : "";
		if (parts.length > 1)
		{
			try
			{
				state = IDSTATE.valueOf(parts[1]);
			}
			catch (IllegalArgumentException e)
			{
				// An unknown state name becomes undef instead of rejecting the line.
				state = IDSTATE.undef;
			}
		}
		if (parts.length > 2)
		{
			try
			{
				lfd = Long.parseLong(parts[2]);
			}
			catch (NumberFormatException e)
			{
				// A counter that does not parse is read as 0.
				lfd = 0;
			}
		}
	}

	/**
	 * An id that an interview has been started with.
	 */
	public boolean isAssigned()
	{
		// undef counts as unassigned, the same as fresh.
		return state != IDSTATE.fresh && state != IDSTATE.undef;
	}

	public void setMulti(boolean multi)
	{
		this.multi = multi;
	}

	public String toLine()
	{
		// A fresh entry with lfd 0 is written as the bare id, so it reads back the same; any other
		// entry is written with all three fields.
		return state == IDSTATE.fresh && lfd == 0 ? id : id + " " + state.name() + " " + lfd;
	}
}
