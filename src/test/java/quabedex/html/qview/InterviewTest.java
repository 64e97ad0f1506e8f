/*
 * Runs the demo survey through a test server the way a browser does. Each step posts the current
 * page's hidden form fields plus the answers, then checks the text of the next page. The tests
 * cover changing the language, a required multi-choice question, going back, a range check, a
 * filter, a quota filling up, an html block in the script, respondent-id rules, a case resumed
 * from another client, and the read-only and recovery views without a licence. demoServer logs in
 * and sets the demo survey's status before each test.
 */
package quabedex.html.qview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import quabedex.html.server.TestServer;

/** A respondent answers the demo survey in the browser. */
class InterviewTest {
	/**
	 * Only hidden inputs written with exactly this attribute order and quoting are matched; a
	 * field written any other way is not carried over.
	 */
	private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">");

	/** the hidden fields of the page's form (unless an answer sets them) and the answers, as the browser posts them */
	static String[] form(String page, String... answers) {
		List<String> fields = new ArrayList<>();
		Matcher m = HIDDEN.matcher(page);
		while (m.find()) {
			// An answer that names a hidden field replaces it. contains looks at answer names and
			// values alike, so a hidden field whose name equals some answer value is dropped as
			// well.
			if (!List.of(answers).contains(m.group(1))) {
				fields.add(m.group(1));
				fields.add(m.group(2));
			}
		}
		// The answers go last, in the order given: form(page, "qback", "1") posts the hidden
		// fields, then qback=1.
		fields.addAll(List.of(answers));
		return fields.toArray(new String[0]);
	}

	static TestServer demoServer() throws Exception {
		TestServer s = new TestServer();
		s.login();
		s.post("action", "setsurveysettings", "survey", "demo", "setsettings", "1", "status", "1");
		return s;
	}

	@Test
	void interviewWithLanguageBackCheckFilterAndQuota() throws Exception {
		try (TestServer s = demoServer()) {
			// The female line allows one case. After the first woman completes, the line reads
			// female\t1\t1 and the next woman is screened out, while a man goes on.
			Files.writeString(s.app.resolve("surveys/demo/quotas.lst"), "female\t0\t1\tfemale\t\nmale\t0\t5\tmale\t\n");
			// The start link is taken from the admin menu, and its &amp; entities are turned back
			// into & before it is requested.
			Matcher link = Pattern.compile("href=\"SurveyServlet\\?(action=startsurvey[^\"]*)\"").matcher(s.get("action=adminmenu&survey=demo&start=1").body());
			assertTrue(link.find(), "the start page links the interview");
			String page = s.get(link.group(1).replace("&amp;", "&")).body();
			assertTrue(page.contains("Are you ...?") && page.contains("Which hobbies do you have?"), page);
			String german = s.post(form(page, "action", "changelang", "file", "de.lrs")).body();
			assertTrue(german.contains("Sind Sie ...?") && german.contains("männlich"), german);

			// This post uses the English page's hidden fields, yet the answer comes back in
			// German, so the language choice stays with the case on the server.
			page = s.post(form(page, "gender", "1", "qcontinue", "1")).body();
			assertTrue(page.contains("Bitte beantworten Sie die Frage."), "a multi-choice question left empty is refused");
			page = s.post(form(page, "gender", "1", "hobbies.2", "1", "qcontinue", "1")).body();
			assertTrue(page.contains("Wie alt sind Sie?"), "the chosen language stays");
			String back = s.post(form(page, "qback", "1")).body();
			// Going back shows the earlier answers checked: gender 1 and hobbies.2.
			assertTrue(back.contains("value=\"1\" checked") && back.contains("id=\"hobbies.2\" value=\"1\" checked"), back);
			page = s.post(form(back, "gender", "1", "hobbies.2", "1", "qcontinue", "1")).body();

			page = s.post(form(page, "age", "150", "qcontinue", "1")).body();
			// A refused value is sent back in its field together with the message.
			assertTrue(page.contains("Please enter an age below 120.") && page.contains("value=\"150\""), page);
			page = s.post(form(page, "age", "15", "qcontinue", "1")).body();
			// Age 15 skips the open question. Age 30 in the last step shows it, so the filter
			// depends on the age given.
			assertTrue(page.contains("How do you rate ...?") && !page.contains("Anything else"), "the filter skips the open question");
			page = s.post(form(page, "rating.1", "1", "rating.2", "2", "qcontinue", "1")).body();
			assertTrue(page.contains("Vielen Dank"), page);
			assertTrue(Files.readString(s.app.resolve("surveys/demo/quotas.lst")).startsWith("female\t1\t1"), "the completed case counts");

			// the female quota is full: the next woman is screened out after the first screen, a man goes on
			page = s.get("action=startsurvey&survey=demo&idmode=t").body();
			page = s.post(form(page, "gender", "1", "hobbies.1", "1", "qcontinue", "1")).body();
			assertTrue(page.contains("Vielen Dank") && !page.contains("How old"), page);
			page = s.get("action=startsurvey&survey=demo&idmode=t").body();
			page = s.post(form(page, "gender", "2", "hobbies.3", "1", "qcontinue", "1")).body();
			assertTrue(page.contains("How old are you?"), page);
			page = s.post(form(page, "age", "30", "qcontinue", "1")).body();
			assertTrue(page.contains("Anything else you would like to tell us?"), "an adult sees the open question");
		}
	}

	@Test
	void htmlScriptWithBareGridBgColorsStillApplied() throws Exception {
		try (TestServer s = demoServer()) {
			Path script = s.app.resolve("surveys/demo/text/demo.q");
			Files.writeString(script, "html {\n  gridbgcolors\n  continuebuttontext = \"Onward\"\n}\n" + Files.readString(script));
			String page = s.get("action=startsurvey&survey=demo&idmode=t").body();
			assertTrue(page.contains("Are you ...?") && page.contains("value=\"Onward\""), page);
		}
	}

	@Test
	void respondentIdsResumeAndReadOnlyView() throws Exception {
		try (TestServer s = demoServer()) {
			Files.writeString(s.app.resolve("surveys/demo/respm.lst"), "anna\n");
			String invalid = "Invalid respondent ID.";
			// Without idmode, with an id not in respm.lst, or with a dash in the id, the start is
			// refused with the same message.
			assertTrue(s.get("action=startsurvey&survey=demo").body().contains(invalid), "a link without id mode");
			assertTrue(s.get("action=startsurvey&survey=demo&idmode=s&respid=bob").body().contains(invalid), "an unlisted id");
			assertTrue(s.get("action=startsurvey&survey=demo&idmode=s&respid=a-b").body().contains(invalid), "an id with a dash");
			assertTrue(s.get("action=startsurvey&survey=nosuch&idmode=t").body().contains("The survey does not exist."));
			// A next post without lfd is refused even with a listed respondent id.
			assertTrue(s.post("action", "next", "survey", "demo", "respid", "anna", "qname", "s1").body().contains(invalid), "no case number");

			String page = s.get("action=startsurvey&survey=demo&idmode=s&respid=anna").body();
			assertTrue(page.contains("Are you ...?") && page.contains("value=\"anna\""), page);
			page = s.post(form(page, "gender", "2", "hobbies.1", "1", "qcontinue", "1")).body();
			assertTrue(page.contains("How old are you?"), page);

			// another browser resumes the case: without a licence no session is saved, so it can't be restored
			HttpClient other = HttpClient.newHttpClient();
			// The second HttpClient shares no cookies with the test server client, so it posts the
			// same fields as a stranger would.
			String[] f = form(page, "age", "40", "qcontinue", "1");
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < f.length; i += 2)
				body.append(i == 0 ? "" : "&").append(f[i]).append('=').append(f[i + 1]);
			String resumed = other.send(HttpRequest.newBuilder(URI.create(s.url())).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()).body();
			assertTrue(resumed.contains(invalid) && !resumed.contains("Anything else"), resumed);

			// the first browser goes on
			page = s.post(f).body();
			assertTrue(page.contains("Anything else you would like to tell us?"), page);
			page = s.post(form(page, "remarks", "fine", "qcontinue", "1")).body();
			page = s.post(form(page, "rating.1", "2", "rating.2", "2", "qcontinue", "1")).body();
			assertTrue(page.contains("Vielen Dank"), page);

			// A non-numeric lfd and a missing lfd each give their own error text.
			assertEquals("Invalid request: invalid lfd.", s.get("action=startreadonly&survey=demo&lfd=x").body());
			assertEquals("Invalid request: Bad parameter survey or lfd.", s.get("action=startreadonly&survey=demo").body());
			// without a licence the finished case was not saved, so the read-only view stays empty
			assertEquals("", s.get("action=startreadonly&survey=demo&lfd=1").body());
			assertTrue(s.get("action=recovercase&survey=demo&lfd=1").body().contains("The case does not exist."));
			// No database folder was ever created, which matches the empty read-only view and the
			// missing case.
			assertFalse(Files.exists(s.app.resolve("surveys/demo/database")));
		}
	}
}
