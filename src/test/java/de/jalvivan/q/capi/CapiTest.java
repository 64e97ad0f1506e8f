/*
 * Runs two TestServer instances in one JVM, a central one and a CAPI install, and checks the JSON
 * answers of the capi actions once the system property quabedex.capi is set. The first test goes
 * through the whole sync: the CAPI side deletes its local demo survey, saves settings that point
 * at the central server, lists and downloads demo again and uploads its data. The second test
 * calls the same actions without saved settings or with bad input and expects refusals. Each test
 * sets the property itself, and it is cleared after every test.
 */
package de.jalvivan.q.capi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import quabedex.html.server.TestServer;

/** a CAPI install (the second server, system property quabedex.capi) syncing with a central server */
class CapiTest {

	@AfterEach
	void notCapi() {
		// System properties are shared by the whole JVM, so this runs after every test, passed or
		// failed, and keeps the CAPI mode from reaching the other test classes.
		System.clearProperty("quabedex.capi");
	}

	@Test
	void interviewerSyncsSurveysWithTheCentralServer() throws Exception {
		// The demo survey of both servers is made active first, and try-with-resources closes both
		// servers even when an assertion fails.
		try (TestServer central = active(new TestServer()); TestServer capi = active(new TestServer())) {
			System.setProperty("quabedex.capi", "true");
			String url = central.url();
			// No server settings have been saved yet, so the CAPI start page reports that it can't
			// connect.
			assertTrue(capi.get("action=capilogin").body().contains("\"connectable\":false"));
			capi.login();
			assertEquals("{\"success\":true}", capi.get("action=capiinterviewerlogin").body());
			assertTrue(capi.get("action=capisurveymainmenu").body().contains("{\"name\":\"demo\",\"active\":true}"));
			// The local copy of demo is removed so that the later download is what brings it back.
			assertEquals("{\"success\":true}", capi.get("action=capidelete&survey=demo").body());
			assertFalse(capi.get("action=capisurveymainmenu").body().contains("demo"));
			// The central server accepts admin/admin, so the settings are stored and the reply
			// confirms that the server is reachable.
			assertTrue(capi.post("action", "capisaveserversettings", "server", url, "company", "demo", "name", "admin", "password", "admin")
					.body().contains("\"success\":true,\"msg\":\"The server is reachable.\""));
			assertTrue(capi.get("action=capiserverlogin").body().contains("\"settings\":{\"server\":\"" + url + "\",\"company\":\"demo\""));
			assertTrue(capi.get("action=capilogin").body().contains("\"connectable\":true,\"updatable\":true"));
			// [^]]* keeps the match inside the surveys array, so "demo" must appear before the
			// array's first closing bracket.
			assertTrue(capi.get("action=capigetserversurveylist").body().matches(".*\"surveys\":\\[[^]]*\"demo\".*"));
			assertEquals("{\"success\":true}", capi.get("action=capidownloadsurvey&survey=demo").body());
			assertTrue(capi.get("action=capisurveymainmenu").body().contains("{\"name\":\"demo\""));
			// The download writes the questionnaire text into the CAPI app folder.
			assertTrue(Files.readString(capi.app.resolve("surveys/demo/text/demo.q")).contains("singleq gender"));
			String start = capi.get("action=capilogin").body();
			// After the download the start page logs it, and demo no longer counts as updatable.
			assertTrue(start.contains("download demo: ok") && start.contains("\"updatable\":false"));
			// No interviews were taken on the CAPI side, so the upload sends nothing and the count
			// is 0.
			assertEquals("{\"success\":true,\"count\":0}", capi.get("action=capiuploaddata").body());
		}
	}

	@Test
	void refusalsOfTheCapiActions() throws Exception {
		// These servers are not passed through active(), so their demo config is used as it
		// stands.
		try (TestServer central = new TestServer(); TestServer capi = new TestServer()) {
			System.setProperty("quabedex.capi", "true");
			String url = central.url();
			// Before login every capi action answers with the login error.
			assertEquals("{\"success\":false,\"error\":\"Login incorrect.\"}", capi.get("action=capisurveymainmenu").body());
			capi.login();
			String unreachable = "{\"success\":false,\"error\":\"The server is not reachable.\"}";
			// No server settings exist yet, so download and upload both report the server as
			// unreachable.
			assertEquals(unreachable, capi.get("action=capidownloadsurvey&survey=demo").body());
			assertEquals(unreachable, capi.get("action=capiuploaddata").body());
			assertTrue(capi.get("action=capigetserversurveylist").body().contains("\"success\":false,\"msg\":\"The server is not reachable.\""));
			// An empty password is refused as a bad request.
			assertTrue(capi.post("action", "capisaveserversettings", "server", url, "company", "demo", "name", "admin", "password", "")
					.body().contains("\"success\":false,\"msg\":\"Bad request.\""));
			// the central server refuses a wrong password: nothing is saved
			assertTrue(capi.post("action", "capisaveserversettings", "server", url, "company", "demo", "name", "admin", "password", "x")
					.body().contains("\"success\":false,\"msg\":\"The server is not reachable.\""));
			// Both saves failed, so the stored settings stay empty.
			assertTrue(capi.get("action=capiserverlogin").body().contains("\"settings\":{}"));
			assertEquals("{\"success\":false,\"error\":\"Unknown survey.\"}", capi.get("action=capidelete&survey=nope").body());
		}
	}

	/**
	 * Rewrites the demo config with "active":false turned into "active":true; if that text is
	 * absent, the file is written back unchanged.
	 */
	private static TestServer active(TestServer s) throws Exception {
		Path config = s.app.resolve("surveys/demo/config.json");
		Files.writeString(config, Files.readString(config).replace("\"active\":false", "\"active\":true"));
		return s;
	}
}
