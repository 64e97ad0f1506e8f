/*
 * Holds one survey's cases in the order they were added. QServer relies on equals and hashCode to
 * merge surveys that have the same name.
 */
package de.jalvivan.q.usage.model;

import java.util.LinkedList;
import java.util.List;

/**
 * A survey with the interviews that ran on it. Equal by name.
 */
public class Survey {

	private final String name;
	private final List<QCase> cases = new LinkedList<>();

	public Survey(String p_name) {
		name = p_name;
	}

	final String getName() {
		return name;
	}

	final List<QCase> getCases() {
		return cases;
	}

	/**
	 * There is no duplicate check, so adding the same case twice lists it twice.
	 */
	final void addCase(QCase p_case) {
		cases.add(p_case);
	}

	@Override
	public boolean equals(Object p_other) {
		return p_other instanceof Survey && name.equals(((Survey) p_other).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
