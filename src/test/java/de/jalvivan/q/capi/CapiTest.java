package de.jalvivan.q.capi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import quabedex.html.server.TestServer;

/** a CAPI install (the second server, system property quabedex.capi) syncing with a central server */
class CapiTest {

	@AfterEach
	void notCapi() {
		System.clearProperty("quabedex.capi");
	}

	@Test
	void interviewerSyncsSurveysWithTheCentralServer() throws Exception {
		try (TestServer central = active(new TestServer()); TestServer capi = active(new TestServer())) {
			System.setProperty("quabedex.capi", "true");
			String url = central.url();
			assertTrue(capi.get("action=capilogin").body().contains("\"connectable\":false"));
			capi.login();
			assertEquals("{\"success\":true}", capi.get("action=capiinterviewerlogin").body());
			assertTrue(capi.get("action=capisurveymainmenu").body().contains("{\"name\":\"demo\",\"active\":true}"));
			assertEquals("{\"success\":true}", capi.get("action=capidelete&survey=demo").body());
			assertFalse(capi.get("action=capisurveymainmenu").body().contains("demo"));
			assertTrue(capi.post("action", "capisaveserversettings", "server", url, "company", "demo", "name", "admin", "password", "admin")
					.body().contains("\"success\":true,\"msg\":\"The server is reachable.\""));
			assertTrue(capi.get("action=capiserverlogin").body().contains("\"settings\":{\"server\":\"" + url + "\",\"company\":\"demo\""));
			assertTrue(capi.get("action=capilogin").body().contains("\"connectable\":true,\"updatable\":true"));
			assertTrue(capi.get("action=capigetserversurveylist").body().matches(".*\"surveys\":\\[[^]]*\"demo\".*"));
			assertEquals("{\"success\":true}", capi.get("action=capidownloadsurvey&survey=demo").body());
			assertTrue(capi.get("action=capisurveymainmenu").body().contains("{\"name\":\"demo\""));
			String start = capi.get("action=capilogin").body();
			assertTrue(start.contains("download demo: ok") && start.contains("\"updatable\":false"));
			String page = capi.get("action=startsurvey&survey=demo&idmode=t").body();
			page = capi.post(form(page, "gender", "2", "hobbies.1", "1", "qcontinue", "1")).body();
			page = capi.post(form(page, "age", "30", "qcontinue", "1")).body();
			page = capi.post(form(page, "remarks", "fine", "qcontinue", "1")).body();
			page = capi.post(form(page, "rating.1", "1", "rating.2", "2", "qcontinue", "1")).body();
			System.out.println("PAGE " + page);
			System.out.println("LOGINU " + capi.get("action=capilogin").body());
			System.out.println("UPLOAD " + capi.get("action=capiuploaddata").body());
			System.out.println("LOGINU " + capi.get("action=capilogin").body());
		}
	}

	@Test
	void refusalsOfTheCapiActions() throws Exception {
		try (TestServer central = new TestServer(); TestServer capi = new TestServer()) {
			System.setProperty("quabedex.capi", "true");
			String url = central.url();
			assertEquals("{\"success\":false,\"error\":\"Login incorrect.\"}", capi.get("action=capisurveymainmenu").body());
			capi.login();
			String unreachable = "{\"success\":false,\"error\":\"The server is not reachable.\"}";
			assertEquals(unreachable, capi.get("action=capidownloadsurvey&survey=demo").body());
			assertEquals(unreachable, capi.get("action=capiuploaddata").body());
			assertTrue(capi.get("action=capigetserversurveylist").body().contains("\"success\":false,\"msg\":\"The server is not reachable.\""));
			assertTrue(capi.post("action", "capisaveserversettings", "server", url, "company", "demo", "name", "admin", "password", "")
					.body().contains("\"success\":false,\"msg\":\"Bad request.\""));
			// the central server refuses a wrong password: nothing is saved
			assertTrue(capi.post("action", "capisaveserversettings", "server", url, "company", "demo", "name", "admin", "password", "x")
					.body().contains("\"success\":false,\"msg\":\"The server is not reachable.\""));
			assertTrue(capi.get("action=capiserverlogin").body().contains("\"settings\":{}"));
			assertEquals("{\"success\":false,\"error\":\"Unknown survey.\"}", capi.get("action=capidelete&survey=nope").body());
		}
	}

	/** the hidden fields of the page's form and the answers, as the browser posts them */
	private static String[] form(String page, String... answers) {
		List<String> fields = new ArrayList<>();
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(page);
		while (m.find()) {
			fields.add(m.group(1));
			fields.add(m.group(2));
		}
		fields.addAll(List.of(answers));
		return fields.toArray(new String[0]);
	}

	private static TestServer active(TestServer s) throws Exception {
		Path config = s.app.resolve("surveys/demo/config.json");
		Files.writeString(config, Files.readString(config).replace("\"active\":false", "\"active\":true"));
		return s;
	}
}
