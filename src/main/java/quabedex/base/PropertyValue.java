package quabedex.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A setting with its history: each value is stamped with the counter at which it was set, and a
 * reader gets the latest value stamped at or below its own counter.
 */
public class PropertyValue {

	private final List<Integer> stamps = new ArrayList<Integer>();
	private final List<Object> values = new ArrayList<Object>();

	public PropertyValue(Object value, int counter) {
		setValue(value, counter);
	}

	public final void setValue(Object value, int counter) {
		// Steps back past later stamps so both lists stay sorted by stamp. An equal stamp goes
		// after the existing one, so the newer value wins.
		int i = stamps.size();
		while (i > 0 && stamps.get(i - 1) > counter)
			i--;
		stamps.add(i, counter);
		values.add(i, value);
	}

	public final Object getValue(int counter) {
		for (int i = stamps.size() - 1; i >= 0; i--)
			if (stamps.get(i) <= counter)
				return values.get(i);
		// A counter below every stamp still gets the earliest value. The constructor guarantees at
		// least one entry.
		return values.get(0);
	}
}
