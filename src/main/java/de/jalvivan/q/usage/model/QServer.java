/*
 * Groups one server's interview cases by survey. addCase looks up the stored Survey that is equal
 * by name to the one given, or stores the given one, and then appends the case to it.
 */
package de.jalvivan.q.usage.model;

import java.util.LinkedList;
import java.util.List;

/**
 * A server (host name) on which interviews ran, with its surveys. Equal by name.
 */
public class QServer {

	private final String name;
	private final List<Survey> surveys = new LinkedList<>();

	public QServer(String p_name) {
		name = p_name;
	}

	final String getName() {
		return name;
	}

	final List<Survey> getSurveys() {
		return surveys;
	}

	final void addCase(Survey p_survey, QCase p_case) {
		// Only the first Survey object stored under a name is kept; a later object with the same
		// name only leads its case to that first one.
		int index = surveys.indexOf(p_survey);
		Survey survey = index < 0 ? p_survey : surveys.get(index);
		if (index < 0) {
			surveys.add(survey);
		}
		survey.addCase(p_case);
	}

	@Override
	public boolean equals(Object p_other) {
		return p_other instanceof QServer && name.equals(((QServer) p_other).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
