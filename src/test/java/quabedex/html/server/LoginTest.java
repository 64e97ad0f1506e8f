/*
 * Checks the ways an admin can log in to the server: the login form, a JSON body, an API key
 * stored in users.json, and login fields in the query. Each test starts its own TestServer, which
 * has a demo company whose admin user logs in with the password admin. After a logout or a failed
 * login, admin pages answer with the EXPIRED text. A translator-like check of access is left to
 * other classes; here only whether the login holds is checked.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** admin login */
class LoginTest {
	private static final String EXPIRED = "Your session has expired. Please log in again.";

	@Test
	void adminLogsInByFormUsesTheMenuAndLogsOut() throws Exception {
		try (TestServer s = new TestServer()) {
			String form = s.get("action=login").body();
			assertTrue(form.contains("value=\"initiallogin\"") && form.contains("name=\"password\"") && form.contains("Not logged in")
					&& !form.contains("@logout"), form);
			// A valid login answers at once with the menu page, and the session keeps the login
			// for the requests after it.
			String menu = s.post("action", "initiallogin", "company", "demo", "name", "admin", "password", "admin").body();
			assertTrue(menu.contains("Logged in (admin/demo)") && menu.contains("<option value=\"demo\""), menu);
			// the buttons of the menu, with the login kept in the session
			for (String button : new String[] { "showInFrame('qmenu', 'start')", "showInFrame('qmenu', 'status')",
					"showInFrame('qmenu', 'userconfig')", "showInFrame('qmenu', 'new')" })
				assertTrue(s.get("action=admin&survey=demo").body().contains(button), button);
			// Each flag passed to adminmenu selects one part of the menu.
			assertTrue(s.get("action=adminmenu&survey=demo&start=1").body().contains("action=startsurvey&amp;survey=demo"));
			assertTrue(s.get("action=adminmenu&survey=demo&status=1").body().contains("<h1>Server status</h1>"));
			assertTrue(s.get("action=adminmenu&survey=demo&userconfig=1").body().contains("<label for=\"admin\">demo</label>"));
			assertTrue(s.get("action=adminmenu&survey=demo&new=1").body().contains("name=\"newsurvey\""));
			String out = s.get("action=logout").body();
			assertTrue(out.contains("value=\"initiallogin\"") && out.contains("Not logged in"), out);
			// After logout, both the admin page and each menu part ask for a new login.
			assertTrue(s.get("action=admin").body().contains(EXPIRED));
			assertTrue(s.get("action=adminmenu&survey=demo&status=1").body().contains(EXPIRED));
		}
	}

	@Test
	void programsLogInByJsonBodyAndApiKey() throws Exception {
		try (TestServer s = new TestServer()) {
			String json = "{\"company\":\"demo\",\"name\":\"admin\",\"password\":\"%s\"}";
			// A JSON body with a wrong password is treated as no login at all.
			assertTrue(s.postBody("action=admin", String.format(json, "wrong")).body().contains(EXPIRED));
			String menu = s.postBody("action=admin", String.format(json, "admin")).body();
			assertTrue(menu.contains("Logged in (admin/demo)"), menu);
			s.get("action=logout");
			Path users = s.app.resolve("users.json");
			// Adds an apiKey field before each uid key by plain text replacement; the requests
			// after it show that the key takes effect without a restart.
			Files.writeString(users, Files.readString(users).replace("\"uid\"", "\"apiKey\": \"k3y\", \"uid\""));
			assertTrue(s.get("action=admin&apiAccessKey=wrong").body().contains(EXPIRED));
			// An empty key does not match.
			assertTrue(s.get("action=admin&apiAccessKey=").body().contains(EXPIRED));
			menu = s.get("action=admin&apiAccessKey=k3y").body();
			assertTrue(menu.contains("Logged in (admin/demo)"), menu);
		}
	}

	@Test
	void wrongLoginsAreRefused() throws Exception {
		try (TestServer s = new TestServer()) {
			// A wrong password, an unknown user, an unknown company and an empty password each
			// give the same message and a link back to the form.
			for (String[] login : new String[][] { { "demo", "admin", "wrong" }, { "demo", "nobody", "admin" },
					{ "other", "admin", "admin" }, { "demo", "admin", "" } }) {
				String page = s.post("action", "initiallogin", "company", login[0], "name", login[1], "password", login[2]).body();
				assertTrue(page.contains("Invalid login.") && page.contains("action=login\">Back</a>"), page);
			}
			// a field left out
			assertTrue(s.post("action", "initiallogin", "company", "demo", "name", "admin").body().contains("Invalid login."));
			// the login fields of a link are checked on every request
			assertTrue(s.get("action=admin&lcompany=demo&lname=admin&lpass=wrong").body().contains(EXPIRED));
			// With the right values, the same query fields log in.
			assertTrue(s.get("action=admin&lcompany=demo&lname=admin&lpass=admin").body().contains("Logged in (admin/demo)"));
		}
	}
}
