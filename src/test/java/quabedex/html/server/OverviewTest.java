/*
 * Drives the demo survey through admin HTTP actions. Static helpers activate the survey, start a
 * test interview and post the screen answers in order from s1 to s4; the tests then read the
 * server status, the observer data, the overview and statistics pages, and freeze the running
 * interview. Each test builds its own TestServer in try-with-resources and logs in first, because
 * the helpers post admin actions on that session. SettingsTest reuses startInterview.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** survey overview, statistics, server status, the live screen of a running interview, progress, freezing interviews. */
class OverviewTest {

	/** activates the demo survey (as the logged-in admin) and starts a test interview; returns its case id */
	static String startInterview(TestServer s) throws Exception {
		// Status 1 activates the survey. Without it, startsurvey would answer that the survey is
		// inactive instead of showing the first screen.
		s.post("action", "setsurveysettings", "survey", "demo", "setsettings", "1", "status", "1", "title", "Demo");
		String page = s.get("action=startsurvey&survey=demo&idmode=t").body();
		// The case id is read from the hidden lfd field of the first screen, because every later
		// post must send it back.
		Matcher lfd = Pattern.compile("name=\"lfd\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(page.contains("Are you ...?") && lfd.find(), page);
		return lfd.group(1);
	}

	/** answers screen s1 of the started interview; the interview then stands on s2 */
	static String answerFirstScreen(TestServer s, String lfd) throws Exception {
		// qname names the screen being answered and qcontinue the button pressed; the other pairs
		// are the answers, keyed by field name.
		return s.post("action", "next", "survey", "demo", "lfd", lfd, "qname", "s1", "gender", "2", "hobbies.2", "1",
				"qcontinue", "weiter").body();
	}

	/** answers the remaining screens s2 to s4 */
	static String finishInterview(TestServer s, String lfd) throws Exception {
		// The screens are posted in order, each with the qname of the screen the interview
		// currently stands on.
		s.post("action", "next", "survey", "demo", "lfd", lfd, "qname", "s2", "age", "30", "qcontinue", "weiter");
		s.post("action", "next", "survey", "demo", "lfd", lfd, "qname", "s3", "remarks", "fine", "qcontinue", "weiter");
		return s.post("action", "next", "survey", "demo", "lfd", lfd, "qname", "s4", "rating.1", "1", "rating.2", "2",
				"qcontinue", "weiter").body();
	}

	@Test
	void watchAndFreezeRunningInterview() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			String lfd = startInterview(s);
			assertTrue(answerFirstScreen(s, lfd).contains("How old are you?"));

			String status = s.get("action=serverstatusdata").body();
			// The status JSON counts one running interview in total and one for demo.
			assertTrue(status.contains("\"currentInterviews\":1") && status.contains("\"demo\":1"), status);
			// the observer sees the respondent's current screen (by case number or respondent id), with last=1 the one before
			assertTrue(s.get("action=getobserverdata&survey=demo&lfd=" + lfd).body().contains("How old are you?"));
			assertTrue(s.get("action=getobserverdata&survey=demo&respid=test").body().contains("How old are you?"));
			// last=1 returns the screen before the current one. With pre=1 the body is just "0".
			assertTrue(s.get("action=getobserverdata&survey=demo&lfd=" + lfd + "&last=1").body().contains("Are you ...?"));
			assertEquals("0", s.get("action=getobserverdata&survey=demo&lfd=" + lfd + "&pre=1").body());
			assertTrue(s.get("action=surveyoverview&survey=demo&stepsize=2&steps=3").body().contains("Survey overview (demo)"));
			assertTrue(s.get("action=surveystats&survey=demo").body().contains("Statistics (demo)"));
			// The survey name from the request is HTML-escaped in the page title, so the encoded
			// <b> comes back as &lt;b&gt;.
			assertTrue(s.get("action=surveystats&survey=%3Cb%3Edemo").body().contains("Statistics (&lt;b&gt;demo)"));
			// A progress id that is not known gives the JSON literal null.
			assertEquals("null", s.get("action=progress&id=nothing").body());

			// the status page offers the running interview to freeze
			assertTrue(s.get("action=adminmenu&status=1").body().contains("name=\"cb_interviews\" value=\"demo " + lfd + "\""));
			// The checkbox value has the form "survey lfd", and freezeinterviews takes it back
			// unchanged.
			String frozen = s.post("action", "freezeinterviews", "cb_interviews", "demo " + lfd).body();
			assertTrue(frozen.contains("1 interviews completed"), frozen);
			// The result must be a finished page, with no template markers such as @header or
			// @login left in it.
			assertFalse(frozen.contains("@header") || frozen.contains("@login"), frozen);
			// Once frozen, the case is no longer running: the observer reports it missing and the
			// running count drops to zero.
			assertEquals("CASE DOESN'T EXIST", s.get("action=getobserverdata&survey=demo&lfd=" + lfd).body());
			assertTrue(s.get("action=serverstatusdata").body().contains("\"currentInterviews\":0"));
		}
	}

	@Test
	void overviewAndStatisticsCountSavedInterviews() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			// One completed case (true) and one broken-off case (false) are uploaded, so the
			// statistics get one of each.
			CasesTest.uploadCase(s, "1", "r1", true, "gender", "2");
			CasesTest.uploadCase(s, "2", "r2", false, "gender", "1");
			String stats = s.get("action=surveystats&survey=demo").body();
			assertTrue(stats.contains("Cancelled after question") && stats.contains("Completed after question"), stats);
			// Each pie lists the screen where interviews ended, with its count: the broken-off
			// case stopped at s2 and the completed one at s4.
			assertTrue(stats.contains("wi_printStatsPie(\"cancelPieChart\", [[['s2',1]]]);"), stats);
			assertTrue(stats.contains("wi_printStatsPie(\"cmplPieChart\", [[['s4',1]]]);"), stats);
			String overview = s.get("action=surveyoverview&survey=demo&stepsize=1&steps=2").body();
			assertTrue(overview.contains("Survey overview (demo)") && !overview.contains("deactivated"), overview);
			// The completed row must hold two value cells, 0 and then 1, each after an empty bar
			// div; (?s) lets .* span line breaks.
			assertTrue(overview.matches("(?s).*<tr><td>completed</td><td[^>]*><div[^>]*></div>0</td><td[^>]*><div[^>]*></div>1</td></tr>.*"),
					overview);
		}
	}

	@Test
	void observerWithoutOrWithUnknownCase() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			// Without lfd or respid the observer answers with an error text rather than a page.
			assertEquals("ERROR NO CASEID", s.get("action=getobserverdata&survey=demo").body());
			assertEquals("CASE DOESN'T EXIST", s.get("action=getobserverdata&survey=demo&respid=nobody").body());
			// With pre=1, even an unknown case answers "0", unlike the plain observer request
			// above.
			assertEquals("0", s.get("action=getobserverdata&survey=demo&lfd=9&pre=1").body());
			// an unknown checkbox value freezes nothing and fails nothing
			assertTrue(s.post("action", "freezeinterviews", "cb_interviews", "demo 9").body().contains("1 interviews completed </div>"));
		}
	}
}
