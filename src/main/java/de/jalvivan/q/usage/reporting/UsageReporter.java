package de.jalvivan.q.usage.reporting;

import de.jalvivan.q.usage.model.Company;

import quabedex.base.RessourceAccess;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.JsonMapper;
import quabedex.html.server.AdminActionHandler;
import usageserver.UsageServer;

/**
 * Reports the company's usage to the usage server once an hour, and a last time when interrupted
 * (server shutdown). Usage that could not be reported is kept for the next report. Started by
 * AdminActionHandler only for a licensed server.
 */
public class UsageReporter extends Thread {

	private static final long REPORT_INTERVAL_MS = 60L * 60L * 1000L;

	private final Company company;
	private final RessourceAccess ressourceAccess;

	public UsageReporter(AdminActionHandler p_server, Company p_company, RessourceAccess p_ressourceAccess) {
		super("UsageReporter");
		// Daemon, so this thread never keeps the JVM from exiting.
		setDaemon(true);
		company = p_company;
		ressourceAccess = p_ressourceAccess;
	}

	@Override
	public void run() {
		boolean running = true;
		while (running) {
			try {
				Thread.sleep(REPORT_INTERVAL_MS);
			} catch (InterruptedException e) {
				// An interrupt ends the loop but still falls through to one last report.
				running = false;
			}
			report();
		}
	}

	private void report() {
		Company usage = company.takeUsage();
		if (usage == null) {
			return;
		}
		if (!UsageServer.report(JsonMapper.toJson(usage))) {
			// Put back so the failed cases go out with the next report.
			company.restoreUsage(usage);
			ressourceAccess.log(LOGLEVEL.ERROR, "Usage report failed.");
		}
	}
}
