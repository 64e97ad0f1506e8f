/*
 * STAND-IN: the in-process stand-in for the outside usage-report server that
 * de.jalvivan.q.usage.reporting.UsageReporter reports to. It only keeps the reports (JSON) in
 * memory. The reporter only runs on a licensed server, which this build never is.
 */
package usageserver;

import java.util.LinkedList;
import java.util.List;

public final class UsageServer {

	private static final List<String> reports = new LinkedList<>();

	private UsageServer() {}

	/**
	 * @return whether the report was accepted
	 */
	public static synchronized boolean report(String p_json) {
		reports.add(p_json);
		return true;
	}

	public static synchronized List<String> getReports() {
		return new LinkedList<>(reports);
	}
}
