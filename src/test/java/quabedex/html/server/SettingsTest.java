/*
 * Logs in as the admin, posts the survey settings, language switch and reporting forms, and checks
 * the returned pages and the app folder's files for the saved values. Reporting can only be saved
 * for users assigned to the survey. A reset needs the sure flag, ends running interviews, keeps
 * the case files unless backup is set, and leaves the active state in place. Requests for a survey
 * that does not exist must not create it, and after logout nothing is saved.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** an admin changes survey settings, language switches and the reporting configuration. */
class SettingsTest {

	@Test
	void changeSettingsLanguagesAndReporting() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			// Status 1 activates the survey; usecookies is sent the way a ticked checkbox sends
			// it.
			String page = s.post("action", "setsurveysettings", "survey", "demo", "setsettings", "1", "status", "1", "title",
					"My demo", "version", "7", "usecookies", "on", "tags", "panel", "capisyncapikey", "k3y").body();
			assertTrue(page.contains("The state was saved.") && page.contains("value=\"My demo\"") && page.contains("value=\"7\""), page);
			// A leftover TXT_ prefix would show a text key printed raw instead of its text from
			// the language file.
			assertTrue(page.contains(">Print questionnaire</a>") && !page.contains("TXT_"), "no raw text keys: " + page);
			assertTrue(page.contains("name=\"tags\" value=\"panel\"") && page.contains("name=\"capisyncapikey\" value=\"k3y\""), page);
			// The saved values are shown again: the checkbox is checked and an option with value 1
			// is selected.
			assertTrue(page.contains("name=\"usecookies\" checked") && page.contains("<option value=\"1\" selected>"), page);
			assertTrue(s.get("action=startsurvey&survey=demo&idmode=t").body().contains("Are you ...?"));
			s.post("action", "setsurveysettings", "survey", "demo", "setsettings", "1", "status", "0");
			assertTrue(s.get("action=startsurvey&survey=demo&idmode=t").body().contains("The survey is currently inactive."));

			// Values are trimmed before they are saved, so " English " is stored as English.
			page = s.post("action", "setlanguageswitches", "survey", "demo", "save", "1", "lang_en", " English ", "lang_de", "Deutsch").body();
			assertTrue(page.contains("The state was saved.") && page.contains("name=\"lang_en\" value=\"English\""), page);
			assertTrue(s.get("action=setlanguageswitches&survey=demo").body().contains("name=\"lang_de\" value=\"Deutsch\""));

			page = s.post("action", "savereporting", "survey", "demo", "user", "admin", "filterA", "gender eq 1", "fileName", "b.tab",
					"quotas", "female male").body();
			assertTrue(page.contains("The state was saved."), page);
			assertTrue(s.get("action=admin&survey=demo").body().contains("'surveystats'"));
			// Visibility is saved separately, and only showOverview is on, so the other reporting
			// views are off.
			s.post("action", "savereportingvisibility", "survey", "demo", "user", "admin", "showOverview", "on");
			page = s.get("action=editreporting&survey=demo").body();
			assertTrue(page.contains("name=\"filterA\" value=\"gender eq 1\"") && page.contains("name=\"quotas\" value=\"female male\""), page);
			assertTrue(page.contains("name=\"showOverview\" checked") && page.contains("name=\"showQuota\">"), page);
			// Saving the visibility must keep the filters and the file name from the earlier
			// reporting save.
			assertTrue(page.contains("name=\"fileName\" value=\"b.tab\""), "the visibility keeps the filters: " + page);
			// the admin's reporting menu shows only the overview now
			page = s.get("action=admin&survey=demo").body();
			assertTrue(page.contains("'surveyoverview'") && !page.contains("'surveystats'") && !page.contains("'summary'"), page);
		}
	}

	@Test
	void reportingIsForTheUsersOfTheSurvey() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			// Creates tom in company demo; he is then known as demo_tom, but is not yet assigned
			// to the survey.
			s.post("action", "saveuser", "ucompany", "demo", "uname", "tom", "upassword", "pw", "uid", "", "uaccess", "translator",
					"uapikey", "");
			// An unassigned user is not offered on the reporting page, and a save for him is
			// refused.
			assertFalse(s.get("action=editreporting&survey=demo").body().contains("demo_tom"), "tom is not a user of the survey");
			String page = s.post("action", "savereporting", "survey", "demo", "user", "demo_tom", "filterA", "age gt 17").body();
			assertFalse(page.contains("The state was saved.") || page.contains("age gt 17"), page);

			// After the assignment the same save goes through and shows the filter.
			s.post("action", "saveuserassign", "survey", "demo", "access", "demo_tom");
			page = s.post("action", "savereporting", "survey", "demo", "user", "demo_tom", "filterA", "age gt 17").body();
			assertTrue(page.contains("The state was saved.") && page.contains("name=\"filterA\" value=\"age gt 17\""), page);
		}
	}

	@Test
	void resetNeedsConfirmationAndKeepsDataUnlessAsked() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			CasesTest.uploadCase(s, "1", "r1", true, "gender", "2");
			// Without sure, reset only shows a confirmation form with a backup checkbox.
			String page = s.post("action", "setsurveysettings", "survey", "demo", "reset", "1").body();
			assertFalse(page.contains("The survey was reset."), page);
			assertTrue(page.contains("<input type=\"submit\" value=\"Reset\">") && page.contains("name=\"backup\">"), page);

			String lfd = OverviewTest.startInterview(s);
			// The reset ends the interview just started. The case file stays, and the survey stays
			// active as startInterview set it.
			page = s.post("action", "setsurveysettings", "survey", "demo", "reset", "1", "sure", "on").body();
			assertTrue(page.contains("The survey was reset."), page);
			assertTrue(s.get("action=getobserverdata&survey=demo&lfd=" + lfd).body().contains("DOESN'T EXIST"), "running interviews end");
			assertTrue(Files.exists(s.app.resolve("surveys/demo/database/cases/1.json")), "the data stays");
			assertTrue(Files.readString(s.app.resolve("surveys/demo/config.json")).contains("\"active\":true"), "the state is restored");

			// With backup on, the case file no longer exists after the reset.
			s.post("action", "setsurveysettings", "survey", "demo", "reset", "1", "sure", "on", "backup", "on");
			assertFalse(Files.exists(s.app.resolve("surveys/demo/database/cases/1.json")), "the data is deleted");

			for (String action : new String[] { "setsurveysettings", "setlanguageswitches" }) {
				// Both actions get the fields of both forms, so each one has its own save trigger.
				page = s.post("action", action, "survey", "nosuch", "setsettings", "1", "save", "1", "status", "1", "lang_en", "E").body();
				assertTrue(page.contains("The survey does not exist.") && !page.contains("saved"), page);
			}
			assertFalse(Files.exists(s.app.resolve("surveys/nosuch")));

			s.get("action=logout");
			// After logout the settings save is refused.
			assertFalse(s.post("action", "setsurveysettings", "survey", "demo", "setsettings", "1", "status", "1").body()
					.contains("The state was saved."));
		}
	}
}
