/*
 * Starts TestServers with extra configuration lines and checks the server around the interviews:
 * the monitor answers, demo mode without a licence, the client's upload check, the background
 * threads, the idle timeout and the commands read from a file in the app folder. One test builds
 * AdminActionHandler directly on a folder with a badly encoded configuration to see the start
 * fail.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** start, licence, client requests, background */
class ServerStartTest {
	/**
	 * Captures the running-interview count from the getstatus line.
	 */
	private static final Pattern CURRENT = Pattern.compile("interviews_current=(\\d+)");

	@Test
	void startsInDemoModeAndAnswersTheMonitor() throws Exception {
		// The string is an extra qonline.cfg line; URLName becomes the login form's target, as
		// checked below.
		try (TestServer s = new TestServer("URLName = CfgServlet")) {
			assertEquals("success", s.get("action=ping").body());
			String status = s.get("action=getstatus").body();
			// The status line keeps a fixed field order, with memory given in megabytes to two
			// decimals and the response time in milliseconds.
			assertTrue(status.matches("OK  release=2634 \\| interviews_total=0 interviews_current=0 mem_total=\\d+\\.\\d\\dM"
					+ " mem_free=\\d+\\.\\d\\dM mem_used=\\d+\\.\\d\\dM response_millis=\\d+\\s*"), status);
			// the texts come from the language file, the form's target from qonline.cfg
			String form = s.get("action=login").body();
			assertTrue(form.contains("<h1>Login</h1>") && form.contains("<form action=\"CfgServlet\""), form);
			// no licence: demo mode
			s.login();
			String menu = s.get("action=admin").body();
			assertTrue(menu.contains("GUI.showLicensedIcon(true, false, \"Demo version\""), menu);
			// Each named background thread must be running in this JVM once the server has
			// started, which is checked through the thread names.
			for (String worker : new String[] { "TimeoutChecker", "Datalists", "ResponseDelegate" })
				assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(worker)), worker);
		}
	}

	@Test
	void configurationThatCanNotBeReadStopsTheStart() throws Exception {
		// a file saved in another encoding than UTF-8
		Path app = Files.createTempDirectory("qonline-app");
		// The ü written as ISO-8859-1 is a byte that is not valid UTF-8, so reading the
		// configuration fails and the constructor throws an IllegalStateException that names the
		// file.
		Files.write(app.resolve("qonline.cfg"), "serverName = M\u00fcnchen\n".getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(assertThrows(IllegalStateException.class, () -> new AdminActionHandler(app.toString())).getMessage().contains("qonline.cfg"));
	}

	@Test
	void licenceKeyIsRefusedAndServerStaysInDemoMode() throws Exception {
		try (TestServer s = new TestServer()) {
			// without a login the licence form is not reached
			assertTrue(s.post("action", "dolicense", "key", "ABCD-EFGH").body().contains("Your session has expired"));
			s.login();
			String page = s.post("action", "dolicense", "key", "ABCD-EFGH").body();
			// A refused key shows an error and leaves the server in demo mode.
			assertTrue(page.contains("<div class=\"error_msg\">Invalid key.</div>") && page.contains("<p>Demo version</p>"), page);
			// an empty key asks again without a verdict
			page = s.post("action", "dolicense", "key", "").body();
			assertTrue(page.contains("name=\"key\"") && !page.contains("Invalid key."), page);
			assertTrue(s.get("action=admin").body().contains("GUI.showLicensedIcon(true, false,"));
		}
	}

	@Test
	void clientProgramAsksWhetherItMayUploadASurvey() throws Exception {
		try (TestServer s = new TestServer()) {
			String login = "&company=demo&clientname=admin&clientpass=";
			// A wrong client password gives NO_ACCESS before any check of the survey.
			assertEquals("NO_ACCESS", s.get("action=clientrequest&request=checkupload&survey=demo" + login + "wrong").body());
			// the client's login holds for the session, in which an admin switches the survey on and off
			assertEquals("ACK", s.get("action=clientrequest&request=checkupload&survey=newone" + login + "admin").body());
			s.post("action", "setsurveysettings", "survey", "demo", "setsettings", "1", "status", "1");
			assertEquals("SURVEY_ACTIVE", s.get("action=clientrequest&request=checkupload&survey=demo" + login + "admin").body());
			s.post("action", "setsurveysettings", "survey", "demo", "setsettings", "1", "status", "0");
			assertEquals("SURVEY_EXISTS", s.get("action=clientrequest&request=checkupload&survey=demo" + login + "admin").body());
			// An unknown request type, or an empty survey name, gives NACK.
			assertEquals("NACK", s.get("action=clientrequest&request=other&survey=demo" + login + "admin").body());
			assertEquals("NACK", s.get("action=clientrequest&request=checkupload&survey=" + login + "admin").body());
		}
	}

	@Test
	void idleInterviewsAreClosedAndQueuedCommandsRun() throws Exception {
		// Interviews idle for 2 seconds are closed, and the check runs every second.
		try (TestServer s = new TestServer("maxIdleSeconds = 2", "timeOutCheckInterval = 1")) {
			s.login();
			s.post("action", "setsurveysettings", "survey", "demo", "setsettings", "1", "status", "1");
			String page = s.get("action=startsurvey&survey=demo&idmode=t").body();
			assertTrue(page.contains("Are you ...?"), page);
			// an interview answered every half second outlives the sweeps
			for (int i = 0; i < 8; i++) {
				Thread.sleep(500);
				page = s.post("action", "next", "survey", "demo", "lfd", "test1", "qname", "s1").body();
				assertTrue(page.contains("Are you ...?"), page);
			}
			assertEquals("1", current(s));
			// Once the posts stop, the loop waits up to 10 seconds (100 × 100 ms) for a sweep to
			// close the interview.
			for (int i = 0; i < 100 && !current(s).equals("0"); i++)
				Thread.sleep(100);
			assertEquals("0", current(s));
			// an operator queues commands in the app folder
			Files.writeString(s.app.resolve("commands.txt"), "maintenance on\n");
			// Polls for up to 5 seconds until ping stops answering "success", which shows the
			// server has read the command file.
			for (int i = 0; i < 50 && s.get("action=ping").body().equals("success"); i++)
				Thread.sleep(100);
			page = s.get("action=ping").body();
			assertTrue(page.contains("<h1>Maintenance</h1>"), page);
			// without the page the message of the language file answers
			Files.delete(s.app.resolve("maintenance.html"));
			// Even an admin login is turned away during maintenance.
			page = s.post("action", "initiallogin", "company", "demo", "name", "admin", "password", "admin").body();
			assertTrue(page.contains("The server is under maintenance.") && !page.contains("Logged in"), page);
			Files.writeString(s.app.resolve("commands.txt"), "maintenance off\n");
			for (int i = 0; i < 50 && !s.get("action=ping").body().equals("success"); i++)
				Thread.sleep(100);
			assertEquals("success", s.get("action=ping").body());
			// The server deletes commands.txt after it has run the commands.
			assertTrue(!Files.exists(s.app.resolve("commands.txt")));
		}
	}

	private static String current(TestServer s) throws Exception {
		Matcher m = CURRENT.matcher(s.get("action=getstatus").body());
		// "?" never equals "0", so a missing match keeps the waiting loop going.
		return m.find() ? m.group(1) : "?";
	}
}
