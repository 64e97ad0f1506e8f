package quabedex.base;

import java.util.HashSet;
import java.util.Set;

/**
 * exportblacklist = "name1 name2, name3": variables that get no column in the data export.
 * Names are compared without regard to case.
 */
public class ExportBlacklist
{
	private final Set<String> names = new HashSet<String>();

	public ExportBlacklist(String p_names) {
		for (String name : p_names.split("[\\s,;]+")) {
			// A leading separator yields an empty first part: " a,b" gives "", "a", "b".
			if (!name.isEmpty()) {
				names.add(name.toLowerCase());
			}
		}
	}

	public final boolean contains(String p_name) {
		// A null name never matches.
		return p_name != null && names.contains(p_name.toLowerCase());
	}
}
