/*
 * Uploads quota lists to the demo survey, uploads cases that count into them, and reads the counts
 * back from the returned HTML through the quota helper. The first test takes one quota list
 * through counting, editing, download, re-upload, reset and delete; each step relies on the state
 * the step before left. The second test sends malformed or incomplete requests and checks that the
 * list stays as it was and that no survey gets created.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** the quotas of the demo survey and the interviews that count into them. */
class QuotaTest {

	/** name: current / target, as the quota section shows them */
	private static String quota(String page, String name) {
		// The pattern expects the name cell, one text cell, a current cell whose class suffix
		// varies, and then the target cell. If it finds no match it returns "none", which the
		// delete check relies on as the sign that a quota is gone.
		Matcher m = Pattern.compile("quota_id\">" + name + "</td>\\s*<td[^>]*>[^<]*</td>\\s*<td class=\"quota_[a-z]+\">(\\d+)</td>\\s*"
				+ "<td class=\"quota_target\">(\\d+)</td>").matcher(page);
		return m.find() ? m.group(1) + "/" + m.group(2) : "none";
	}

	@Test
	void quotasAreAddedCountedEditedResetAndDownloaded() throws Exception {
		try (TestServer server = new TestServer()) {
			server.login();
			assertTrue(server.get("action=addquota&survey=demo").body().contains("value=\"uploadquota\""));
			// One quota per line: name, target and an optional quoted description; male has none.
			String page = server.post("action", "uploadquota", "survey", "demo", "filecontent", "female 5 \"Women\"\nmale 3").body();
			assertEquals("0/5", quota(page, "female"), page);

			// the interviews that came in: completed ones count, a broken-off one doesn't
			CasesTest.uploadCase(server, "1", "a", true, "gender", "1", "female", "1", "male", "0");
			CasesTest.uploadCase(server, "2", "b", true, "gender", "2", "female", "0", "male", "1");
			CasesTest.uploadCase(server, "3", "c", false, "gender", "1", "female", "1", "male", "0");
			page = server.post("action", "countquota", "survey", "demo").body();
			// Only completed cases count. Case a gives female 1, case b gives male 1, and the
			// broken-off case c adds nothing, so the result is 1/5 and 1/3.
			assertEquals("1/5 1/3", quota(page, "female") + " " + quota(page, "male"), page);

			page = server.post("action", "editquota", "survey", "demo", "num", "2", "var1", "female", "edit", "1").body();
			assertTrue(page.contains("name=\"female\" value=\"5\""), page);
			// Sets the female target to 6 and the description to Frauen in one post; the page must
			// then show 3/6.
			page = server.post("action", "changequota", "survey", "demo", "female", "6", "female_qd_desc", "Frauen", "female_qd_current", "2").body();
			assertEquals("3/6", quota(page, "female"), page);
			// The download writes each quota as name, target and quoted description, with empty
			// quotes where there was none. Carriage returns are stripped so line endings do not
			// matter.
			assertEquals("female 6 \"Frauen\"\nmale 3 \"\"\n", server.get("action=downloadquota&survey=demo").body().replace("\r", ""));
			// a quota with users: its download goes up again as it is
			server.post("action", "uploadquota", "survey", "demo", "filecontent", "qz 3 \"Zed\" \"u1 u2\"");
			String download = server.get("action=downloadquota&survey=demo").body();
			assertTrue(download.contains("\nqz 3 \"Zed\" \"u1 u2\""), download);
			assertFalse(server.post("action", "uploadquota", "survey", "demo", "filecontent", download).body().contains("Syntax error"), download);

			page = server.post("action", "resetquota", "survey", "demo").body();
			// Reset sets every current count back to 0 and keeps the targets.
			assertEquals("0/6 0/3", quota(page, "female") + " " + quota(page, "male"), page);
			// Delete with confirm=yes removes male, while female stays on the show page at 0/6.
			page = server.post("action", "editquota", "survey", "demo", "num", "2", "var2", "male", "delete", "1", "confirm", "yes").body();
			assertTrue(quota(page, "male").equals("none") && quota(server.get("action=showquota&survey=demo").body(), "female").equals("0/6"));
		}
	}

	@Test
	void wrongQuotaInputIsRefused() throws Exception {
		try (TestServer server = new TestServer()) {
			server.login();
			server.post("action", "uploadquota", "survey", "demo", "filecontent", "female 5");
			assertTrue(server.post("action", "uploadquota", "survey", "demo", "filecontent", "a b c d e").body()
					.contains("Syntax error in the quota list."));
			// Without confirm, delete removes nothing, so female is still shown at 0/5.
			assertEquals("0/5", quota(server.post("action", "editquota", "survey", "demo", "num", "1", "var1", "female", "delete", "1").body(),
					"female"));
			// edit with no var field selects no quota.
			assertTrue(server.post("action", "editquota", "survey", "demo", "num", "1", "edit", "1").body().contains("Nothing selected."));
			// Neither the refused upload nor the unconfirmed delete changed the stored list.
			assertEquals("female 5 \"\"\n", server.get("action=downloadquota&survey=demo").body().replace("\r", ""));
			// quotas of a survey that doesn't exist make no survey
			server.post("action", "uploadquota", "survey", "nosuch", "filecontent", "q 1");
			String admin = server.get("action=admin").body();
			assertTrue(admin.contains("demo") && !admin.contains("nosuch"), admin);
		}
	}
}
