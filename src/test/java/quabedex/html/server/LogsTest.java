/*
 * Checks the log pages and downloads an admin gets. The survey log is read after one interview,
 * the server log after a survey is created, and the request log after a ping. The second test
 * checks an unknown survey, and a user with translator access who can log in but is refused every
 * log function.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** an admin views and downloads the server log, the request log and the survey log. */
class LogsTest {

	@Test
	void viewAndDownloadLogs() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			String lfd = OverviewTest.startInterview(s);
			OverviewTest.answerFirstScreen(s, lfd);
			OverviewTest.finishInterview(s, lfd);
			// a started and a completed interview, both as information
			String log = s.get("action=getsurveylog&survey=demo").body();
			// Lines end with \r\n; the start of an interview is logged as "[lfd] test", and its
			// finish adds "(1): s4".
			assertTrue(log.contains("Survey log (demo)") && log.contains("[" + lfd + "] test\r\n"), log);
			assertTrue(log.contains("[" + lfd + "] test (1): s4") && !log.contains("ERROR"), log);
			var download = s.get("action=downloadsurveylog&survey=demo");
			assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("survey.log"));
			assertTrue(download.body().contains("[" + lfd + "] test (1): s4"), download.body());

			// Creating the survey fresh writes an INFO line naming the admin to the server log.
			s.post("action", "createsurvey", "newsurvey", "fresh");
			String server = s.get("action=getserverlog").body();
			assertTrue(server.contains("Server log") && server.contains("INFO\tSurvey fresh created by admin"), server);
			download = s.get("action=downloadserverlog");
			assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("server.log"));
			assertTrue(download.body().contains("Survey fresh created by admin"), download.body());
			// The ping gives a known request to look for in the request log.
			s.get("action=ping");
			download = s.get("action=downloadrequestlog");
			assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("request.log"));
			assertTrue(download.body().contains("\"GET /SurveyServlet?action=ping\" 200"), download.body());
			// Downloads must leave no numbered copies such as 123survey.log in the survey folder.
			try (var files = Files.list(s.app.resolve("surveys/demo"))) {
				assertFalse(files.anyMatch(p -> p.getFileName().toString().matches("\\d+survey\\.log")), "the copies are removed");
			}
		}
	}

	@Test
	void unknownSurveyAndTranslatorAreRefused() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			assertTrue(s.get("action=getsurveylog&survey=nosuch").body().contains("The log is empty"));
			// Without a Content-Disposition header, no file is sent.
			assertTrue(s.get("action=downloadsurveylog&survey=nosuch").headers().firstValue("Content-Disposition").isEmpty());
			assertFalse(Files.exists(s.app.resolve("surveys/nosuch")), "no survey folder is made for the log");

			// Creates the user tom with translator access and an empty uid and API key.
			s.post("action", "saveuser", "ucompany", "demo", "uname", "tom", "upassword", "pw", "uid", "", "uaccess", "translator",
					"uapikey", "");
			s.get("action=logout");
			// Logs in by posting lcompany, lname and lpass with the login action.
			assertTrue(s.post("action", "login", "lcompany", "demo", "lname", "tom", "lpass", "pw").body().contains("(tom/demo)"));
			for (String action : new String[] { "getserverlog", "downloadrequestlog", "getsurveylog&survey=demo" })
				assertTrue(s.get("action=" + action).body().contains("This function is not available."), action);
		}
	}
}
