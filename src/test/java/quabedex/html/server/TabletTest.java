/*
 * Tests the tablet actions of SurveyServlet through the adb program named in the config, with the
 * folder tablet in the app copy as the device's storage. One server and its tablet folder are set
 * up once and used by every test, so files left by one test stay for the others. noTabletAttached
 * is the exception: it starts its own server without that folder. Each test checks page messages
 * and then the files found under tablet.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** the tablet over adb (the stand-in adbApp keeps the tablet in the folder tablet/ of the temp app copy). */
class TabletTest {
	private static TestServer server;
	private static Path tablet, surveys;

	@BeforeAll
	static void start() throws Exception {
		// TestServer turns app/bin/adbApp into a path inside the copy, where the next lines put
		// the program.
		server = new TestServer("adbApp = app/bin/adbApp");
		Files.createDirectories(server.app.resolve("bin"));
		Files.copy(Paths.get("stubs/bin/adbApp"), server.app.resolve("bin/adbApp"));
		// Files.copy without COPY_ATTRIBUTES need not keep the execute bit, so it is set again.
		server.app.resolve("bin/adbApp").toFile().setExecutable(true);
		tablet = server.app.resolve("tablet");
		surveys = tablet.resolve("sdcard/qonline/surveys");
		Files.createDirectories(surveys);
		server.login();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	private static String get(String query) throws Exception {
		return server.get(query).body();
	}

	@Test
	void sendSurveyToTablet() throws Exception {
		// After the readiness checks the POST must leave demo.zip, holding the script, in
		// sdcard/qonline/surveys; a demo folder there then makes the survey count as present.
		assertTrue(get("action=sendsurvey&survey=demo").contains("Standin_Tablet"));
		assertTrue(get("action=sendsurvey&survey=demo&toAndroid").contains("The target server is ready."));
		String sent = server.post("action", "sendsurvey", "survey", "demo", "toAndroid", "", "mode", "upload").body();
		assertTrue(sent.contains("The survey was sent."), sent);
		try (ZipFile zip = new ZipFile(surveys.resolve("demo.zip").toFile())) {
			assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("demo.q")));
		}
		Files.createDirectories(surveys.resolve("demo"));
		assertTrue(get("action=sendsurvey&survey=demo&toAndroid").contains("The survey exists on the target server already."));
	}

	@Test
	void importInterviewsFromTablet() throws Exception {
		Path completed = Files.createDirectories(surveys.resolve("demo/data/completed"));
		// A completed interview archive named 9.zip with age 57; after the import the case editor
		// for lfd 9 must show 57.
		Files.write(completed.resolve("9.zip"), CasesTest.caseZip("9", "r9", true, "age", "57"));
		String page = get("action=androidadbimport&survey=demo&type=completed");
		assertTrue(page.contains("1/1 completed files imported"), page);
		assertTrue(get("action=editcase&survey=demo&lfd=9").contains("value=\"57\""));
		// An empty cancelled folder gives 0/0, any other type an error, and an unknown survey a
		// request to pick one.
		assertTrue(get("action=androidadbimport&survey=demo&type=cancelled").contains("0/0 cancelled files imported"));
		assertTrue(get("action=androidadbimport&survey=demo&type=other").contains("ERROR admin_androidadbimport()"));
		assertTrue(get("action=androidadbimport&survey=nosuch&type=completed").contains("Please select the survey to import into."));
	}

	@Test
	void resetDeleteAndLicense() throws Exception {
		Files.createDirectories(tablet.resolve("data/data/quabedex.capi"));
		// Reset must remove the app's data folder; deleting gone works once and fails when the
		// folder no longer exists.
		assertTrue(get("action=androidappreset").contains("The app on the tablet was reset."));
		assertFalse(Files.exists(tablet.resolve("data/data/quabedex.capi")));
		Files.createDirectories(surveys.resolve("gone"));
		assertTrue(get("action=androiddeletesurvey&survey=gone").contains("The survey was deleted on the tablet."));
		assertFalse(Files.exists(surveys.resolve("gone")));
		assertTrue(get("action=androiddeletesurvey&survey=gone").contains("The survey could not be deleted on the tablet."));
		// the tablet app has no licence server to ask: the key is refused
		assertTrue(get("action=androidlicensing&key=ABCD-1234").contains("The app could not be licensed."));
		// An empty key gets its own message, apart from a refused one.
		assertTrue(get("action=androidlicensing&key=").contains("Invalid key."));
	}

	@Test
	void blocksAndDeviceOwner() throws Exception {
		for (String action : new String[] { "startappblock", "stopappblock", "startnetblock", "stopnetblock", "autostartappblockon",
				"autostartappblockoff", "autostartnetblockon", "autostartnetblockoff", "makeowner" })
			assertTrue(get("action=" + action).contains("The command was carried out on the tablet."), action);
		String broadcasts = Files.readString(tablet.resolve("broadcasts"));
		assertTrue(broadcasts.contains("-a quabedex.capi.APPBLOCK --ez on true"), broadcasts);
		assertTrue(broadcasts.contains("-a quabedex.capi.NETBLOCK_AUTOSTART --ez on false"), broadcasts);
		// Each of the eight block toggles leaves a line containing BLOCK, e.g. startappblock gives
		// APPBLOCK with on true; makeowner instead leaves device_owner.
		assertEquals(8, broadcasts.lines().filter(l -> l.contains("BLOCK")).count());
		assertTrue(Files.exists(tablet.resolve("device_owner")));
		assertTrue(get("action=clearowner").contains("The command was carried out on the tablet."));
		// The same clearowner request succeeds once and then fails.
		assertTrue(get("action=clearowner").contains("The command failed on the tablet."));
	}

	@Test
	void noTabletAttached() throws Exception {
		try (TestServer bare = new TestServer("adbApp = app/bin/adbApp")) {
			Files.createDirectories(bare.app.resolve("bin"));
			Files.copy(Paths.get("stubs/bin/adbApp"), bare.app.resolve("bin/adbApp"));
			bare.login();
			assertTrue(bare.get("action=sendsurvey&survey=demo").body().contains("No tablet connected."));
			String page = bare.get("action=startappblock").body();
			assertTrue(page.contains("The command failed on the tablet.") && page.contains("No tablet connected."), page);
			assertTrue(bare.get("action=sendsurvey&survey=demo&toAndroid").body().contains("The server could not be reached."));
		}
	}
}
