package de.jalvivan.q.usage.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Usage of a licensed company: the interviews (cases) per server and survey since the last report.
 */
public class Company {

	private final String key;
	private List<QServer> servers = new LinkedList<>();

	public Company(String p_key) {
		key = p_key;
	}

	public final synchronized void addCase(QServer p_server, Survey p_survey, QCase p_case) {
		// The list itself moves to the result and this company gets a fresh one, so later cases
		// never reach the taken usage.
		int index = servers.indexOf(p_server);
		QServer server = index < 0 ? p_server : servers.get(index);
		if (index < 0) {
			servers.add(server);
		}
		server.addCase(p_survey, p_case);
	}

	/**
	 * @return the usage gathered so far, or null if there is none; this company starts again
	 *         empty
	 */
	public final synchronized Company takeUsage() {
		if (servers.isEmpty()) {
			return null;
		}
		Company usage = new Company(key);
		usage.servers = servers;
		servers = new LinkedList<>();
		return usage;
	}

	/**
	 * Puts back usage that could not be reported.
	 */
	public final synchronized void restoreUsage(Company p_usage) {
		for (QServer server : p_usage.servers) {
			for (Survey survey : server.getSurveys()) {
				for (QCase qCase : survey.getCases()) {
					// Fresh, empty objects: storing the old ones, cases included, would list every
					// case twice.
					addCase(new QServer(server.getName()), new Survey(survey.getName()), qCase);
				}
			}
		}
	}
}
