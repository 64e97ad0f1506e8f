/*
 * The constructor parses the key=value source once into counts, and the getters read from it with
 * 0 for absent keys. load tallies interview lines into three label-keyed maps and two counters. A
 * second load call adds to the earlier totals.
 */
package quabedex.base;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Interview statistics of a survey. The source (surveystats.cfg, "key=value" lines) gives the
 * counts completed, open, breaks, abandoned and total; load() reads the interview list
 * ("state;last screen" per interview) into the overview and the screens after which interviews
 * were cancelled or completed.
 */
public class SurveyStats
{
	private final Map<String, Long> counts = new LinkedHashMap<String, Long>();
	private final Map<String, StatEntry> overview = new LinkedHashMap<String, StatEntry>();
	private final Map<String, StatEntry> cancelled = new LinkedHashMap<String, StatEntry>();
	private final Map<String, StatEntry> completed = new LinkedHashMap<String, StatEntry>();
	private int cancelledCount;
	private int completedCount;

	public SurveyStats(ExportWriter source)
	{
		// With a null source, counts stays empty, so every getter returns 0.
		if (source == null)
			return;
		for (String line : source.getLines())
		{
			// A limit of 2 keeps any later '=' inside the value; lines whose value is not a number
			// are skipped, and a repeated key overwrites the earlier one.
			String[] kv = line.split("=", 2);
			if (kv.length == 2)
			{
				try
				{
					counts.put(kv[0].trim(), Long.valueOf(kv[1].trim()));
				}
				catch (NumberFormatException e)
				{
					// not a count
				}
			}
		}
	}

	private long count(String key)
	{
		Long value = counts.get(key);
		return value != null ? value.longValue() : 0;
	}

	public long getCompleted()
	{
		return count("completed");
	}

	public long getOpen()
	{
		return count("open");
	}

	public long getBreaks()
	{
		return count("breaks");
	}

	public long getAbandoned()
	{
		return count("abandoned");
	}

	public long getTotal()
	{
		return count("total");
	}

	public void load(ExportWriter interviews)
	{
		for (String line : interviews.getLines())
		{
			// A line without ';' gets an empty screen; for example, "completed;end" gives the
			// state "completed" and the screen "end".
			String[] parts = line.split(";", 2);
			String state = parts[0];
			String screen = parts.length > 1 ? parts[1] : "";
			// The overview is keyed by the text looked up for "STAT_" plus the upper-cased state,
			// so states whose lookups give the same text share one entry.
			add(overview, Ressources.texts.get("STAT_" + state.toUpperCase()));
			// The match is case-sensitive, and every other state, including "Completed", counts as
			// cancelled.
			if (state.equals("completed"))
			{
				completedCount++;
				add(completed, screen);
			}
			else
			{
				cancelledCount++;
				add(cancelled, screen);
			}
		}
	}

	/**
	 * Entries are created at 0 and then incremented; the LinkedHashMap keeps first-seen order for
	 * the iterators.
	 */
	private static void add(Map<String, StatEntry> map, String label)
	{
		StatEntry entry = map.get(label);
		if (entry == null)
		{
			entry = new StatEntry(label, 0);
			map.put(label, entry);
		}
		entry.increment();
	}

	public int getOverviewCount()
	{
		return cancelledCount + completedCount;
	}

	public Iterator<StatEntry> overviewIterator()
	{
		return overview.values().iterator();
	}

	public int getCancelledCount()
	{
		return cancelledCount;
	}

	public Iterator<StatEntry> cancelledIterator()
	{
		return cancelled.values().iterator();
	}

	public int getCompletedCount()
	{
		return completedCount;
	}

	public Iterator<StatEntry> completedIterator()
	{
		return completed.values().iterator();
	}
}
