package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * How an interview ended when a script finishes it: the exit code, and the entries that led to it.
 * The exit code applies only when there is at least one entry.
 */
public class FinishResult {

	public final List<ResultEntry> entries = new LinkedList<ResultEntry>();
	public int exitCode;

	public FinishResult(int exitCode) {
		this.exitCode = exitCode;
	}

	/**
	 * The entries of the given type; a name other than null keeps only the entries of that name.
	 */
	public final List<ResultEntry> getResults(int type, String name) {
		// A new list on each call; changing it leaves entries untouched.
		List<ResultEntry> result = new LinkedList<ResultEntry>();
		for (ResultEntry entry : entries)
			if (entry.type == type && (name == null || name.equals(entry.name)))
				result.add(entry);
		return result;
	}
}
