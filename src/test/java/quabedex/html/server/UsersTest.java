/*
 * Tests the user administration of SurveyServlet with a fresh TestServer per test. One test adds a
 * user, edits it, logs in as it, assigns it to a survey and deletes it. The other checks refusals
 * and the escaping of stored names. Results are read from the pages and from users.json and the
 * survey's config.json.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** an admin lists, adds, edits and deletes users and assigns users to a survey. */
class UsersTest {

	@Test
	void addEditDeleteAndAssignUser() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			assertTrue(s.get("action=edituserconfig").body().contains("<label for=\"admin\">admin</label>"));
			assertTrue(s.get("action=edituserconfig&add=x").body().contains("name=\"edituser\""));

			// With an empty uid the id is built from company and name: demo and anna give
			// demo_anna; the role translator is listed as translation only.
			String list = s.post("action", "saveuser", "ucompany", "demo", "uname", "anna", "upassword", "secret",
					"uid", "", "uaccess", "translator", "uapikey", "").body();
			assertTrue(list.contains("value=\"demo_anna\""), list);
			assertTrue(list.contains("translation only"), list);
			assertFalse(Files.readString(s.app.resolve("users.json")).contains("secret"), "the password is stored hashed");

			String form = s.get("action=edituserconfig&edit=x&selectuser=demo_anna").body();
			assertTrue(form.contains("value=\"anna\""), form);
			// uidtoedit picks the user to change and the API key becomes key42; the later login
			// with secret shows the old password held.
			list = s.post("action", "saveuser", "uidtoedit", "demo_anna", "ucompany", "demo", "uname", "anna", "upassword",
					"*****", "uid", "demo_anna", "uaccess", "translator", "uapikey", "key42").body();
			assertTrue(list.contains("value=\"demo_anna\"") && list.contains("key42"), list);
			// "*****" keeps the password
			s.get("action=logout");
			String login = s.post("action", "login", "lcompany", "demo", "lname", "anna", "lpass", "secret").body();
			// A successful login shows user and company as (anna/demo).
			assertTrue(login.contains("(anna/demo)"), login);
			s.get("action=logout");
			s.login();

			// a translator sees only the surveys assigned to it (full users see all and are not kept in the list)
			String assign = s.get("action=userassign&survey=demo").body();
			assertTrue(assign.contains("value=\"demo_anna\""), assign);
			// The access field names the user to assign, and the choice lands in
			// surveys/demo/config.json.
			assertTrue(s.post("action", "saveuserassign", "survey", "demo", "access", "demo_anna").body().contains("were saved"));
			assertTrue(Files.readString(s.app.resolve("surveys/demo/config.json")).contains("demo_anna"));
			assertTrue(s.get("action=userassign&survey=demo").body().contains("checked"), "the assigned user is ticked");

			list = s.post("action", "edituserconfig", "delete", "x", "selectuser", "demo_anna").body();
			assertFalse(list.contains("demo_anna"), list);
			assertFalse(Files.readString(s.app.resolve("users.json")).contains("anna"));
		}
	}

	@Test
	void refusesIncompleteOrBadUserAndMissingSelection() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			// A missing password shows the form again and a name with spaces is echoed in
			// parentheses; neither reaches users.json.
			String page = s.post("action", "saveuser", "ucompany", "demo", "uname", "bob", "upassword", "").body();
			assertTrue(page.contains("name=\"edituser\"") && page.contains("are required"), page);
			page = s.post("action", "saveuser", "ucompany", "demo", "uname", "b o b", "upassword", "pw").body();
			assertTrue(page.contains("(b o b)"), page);
			assertTrue(s.get("action=edituserconfig&edit=x").body().contains("Nothing selected"));
			assertTrue(s.get("action=edituserconfig&edit=x&selectuser=nobody").body().contains("Unknown user"));
			assertFalse(Files.readString(s.app.resolve("users.json")).contains("bob"));
			// a change that can't be saved (the id is taken) keeps the user as it was
			s.post("action", "saveuser", "ucompany", "demo", "uname", "carl", "upassword", "pw", "uid", "", "uaccess", "translator");
			// demo_carl tries to take the id admin, which exists, so the form comes back with
			// demo_carl.
			page = s.post("action", "saveuser", "uidtoedit", "demo_carl", "ucompany", "demo", "uname", "carl", "upassword", "*****",
					"uid", "admin", "uaccess", "translator").body();
			assertTrue(page.contains("A user with this name exists already.") && page.contains("value=\"demo_carl\""), page);
			// a stored name with quotes and markup is shown as text
			Files.writeString(s.app.resolve("users.json"), Files.readString(s.app.resolve("users.json")).replaceFirst("\\[",
					"[{\"company\": \"A&B\", \"name\": \"<i>x\\\\\"y</i>\", \"password\": \"pw\", \"uid\": \"ab\", \"role\": \"translator\"},"));
			page = s.get("action=edituserconfig&edit=x&selectuser=ab").body();
			assertTrue(page.contains("value=\"A&amp;B\"") && page.contains("value=\"&lt;i&gt;x&quot;y&lt;/i&gt;\""), page);
			assertTrue(s.get("action=edituserconfig").body().contains(">&lt;i&gt;x&quot;y&lt;/i&gt;</label>"));
		}
	}
}
