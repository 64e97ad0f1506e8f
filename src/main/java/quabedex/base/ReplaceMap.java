package quabedex.base;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The values of a request (answers, ext1..ext30, defines, ...) by name; a name may hold several
 * values, get() returns the first.
 */
public class ReplaceMap
{
	/**
	 * Names keep their insertion order.
	 */
	private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

	public ReplaceMap()
	{
	}

	/**
	 * Takes all parameters of the respondent's request.
	 */
	public ReplaceMap(RespondentInfo info)
	{
		if (info != null)
		{
			for (Map.Entry<String, String[]> e : info.getParameters().entrySet())
			{
				for (String value : e.getValue())
				{
					// Every value of a repeated parameter is kept, in request order.
					addValue(e.getKey(), value);
				}
			}
		}
	}

	public String get(String name)
	{
		List<String> list = values.get(name);
		// An absent name or an empty list both give null.
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/**
	 * All values of the name, in the order added; empty if none.
	 */
	public ExportWriter getList(String name)
	{
		// Returns a new writer on each call.
		ExportWriter out = new ExportWriter();
		List<String> list = values.get(name);
		if (list != null)
			out.addLines(list);
		return out;
	}

	/**
	 * Sets the only value of the name.
	 */
	public void put(String name, String value)
	{
		// Discards every earlier value of the name.
		List<String> list = new LinkedList<String>();
		list.add(value);
		values.put(name, list);
	}

	/**
	 * Adds a further value to the name.
	 */
	public void addValue(String name, String value)
	{
		List<String> list = values.get(name);
		if (list == null)
		{
			list = new LinkedList<String>();
			values.put(name, list);
		}
		list.add(value);
	}

	/**
	 * Makes the values sent under the URL name "from" available under "to" (urlreplace.lst).
	 */
	public void addReplacement(String from, String to)
	{
		List<String> list = values.get(from);
		if (list != null)
		{
			// Appended after any values "to" already has; "from" keeps its own values.
			for (String value : list)
			{
				addValue(to, value);
			}
		}
	}
}
