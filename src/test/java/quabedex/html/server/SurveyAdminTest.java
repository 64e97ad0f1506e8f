/*
 * Tests the survey administration of SurveyServlet end to end. Each test starts its own TestServer
 * over a fresh app copy and logs in as admin, so no state is shared between tests. It then sends
 * form, query or multipart requests and checks both the page text and the files under s.app. The
 * tests cover four areas: a survey's life from creation to deletion, the refusals, sending to a
 * second TestServer, and packages posted straight to the upload receiver.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/** an admin creates, imports, exports, archives, downloads, deletes and sends surveys; the upload receiver. */
class SurveyAdminTest {

	/**
	 * Lists entry names in archive order, so a test can look for a path such as text/demo.q; an
	 * archive without entries gives an empty list.
	 */
	private static List<String> entries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				names.add(e.getName());
		}
		return names;
	}

	@Test
	void createImportExportArchiveDownloadDelete() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			assertTrue(s.post("action", "createsurvey", "newsurvey", "fresh").body().contains("The survey was created."));
			assertTrue(Files.isDirectory(s.app.resolve("surveys/fresh")));

			// The second argument prints every entry name if the script is missing from the
			// export.
			var export = s.getBytes("action=exportsurvey&survey=demo");
			assertTrue(entries(export.body()).contains("text/demo.q"), entries(export.body()).toString());
			// vars picks questions by name, with + standing for the space between them: gender and
			// rating must come with their labels and items, and hobbies must not appear.
			String json = s.get("action=exportjson&survey=demo&vars=gender+rating").body();
			assertTrue(json.startsWith("{\"survey\":\"demo\",\"questions\":[{\"name\":\"gender\",\"type\":\"singleq\",\"text\":\"Are you ...?\","
					+ "\"labels\":[{\"code\":1,\"text\":\"female\"}") && json.contains("\"items\":[{\"code\":1,\"text\":\"the service\"}")
					&& !json.contains("hobbies"), json);
			// With clean=1 the JSON must carry the question text Hi, with the b tags removed from
			// the script's text.
			Files.writeString(s.app.resolve("surveys/fresh/text/fresh.q"), "openq o\ntext = \"<b>Hi</b>\"\nscreen s1 = o\nblock main = (s1)\n");
			assertTrue(s.get("action=exportjson&survey=fresh&clean=1").body().contains("\"text\":\"Hi\""));

			// Imports the demo export under the name copy, so the script must reappear as
			// text/copy.q with demo.q's content.
			String page = s.postMultipart("file-0", "demo.zip", export.body(), "action", "importsurvey", "surveyname", "copy").body();
			assertTrue(page.contains("The survey was imported."), page);
			assertEquals(Files.readString(s.app.resolve("surveys/demo/text/demo.q")),
					Files.readString(s.app.resolve("surveys/copy/text/copy.q")));
			// (?s) lets .* cross line breaks, so the whole page is replaced by the value of the
			// hidden lfd field; a page without that field stays unchanged, and the freeze check
			// below fails.
			String lfd = s.get("action=startsurvey&survey=copy&idmode=t").body().replaceAll("(?s).*name=\"lfd\" value=\"([^\"]*)\".*", "$1");

			// an interview that ends after the archiving does not bring the survey back
			assertTrue(s.get("action=archivesurvey&survey=copy").body().contains("The survey was archived."));
			// The interview is named by survey and lfd, separated by a space, and is completed
			// after archiving; the survey folder must stay gone.
			assertTrue(s.post("action", "freezeinterviews", "cb_interviews", "copy " + lfd).body().contains("1 interviews completed"));
			assertFalse(Files.exists(s.app.resolve("surveys/copy")));
			var archive = s.getBytes("action=downloadarchive&survey=copy");
			assertTrue(entries(archive.body()).contains("text/copy.q"));
			// Keeps what follows filename=, e.g. attachment; filename=copy_archive_X gives
			// copy_archive_X; a missing header gives an empty name, and startsWith fails.
			String name = archive.headers().firstValue("content-disposition").orElse("").replaceAll(".*filename=", "");
			assertTrue(name.startsWith("copy_archive_"), name);
			assertArrayEquals(archive.body(), s.getBytes("action=downloadbackup&survey=copy&filename=" + name).body());

			// Deleting asks for company, user name and password again, on top of the session
			// login.
			page = s.post("action", "deletesurvey", "survey", "fresh", "company", "demo", "name", "admin", "password", "admin").body();
			assertTrue(page.contains("The survey was deleted."), page);
			assertFalse(Files.exists(s.app.resolve("surveys/fresh")));
		}
	}

	@Test
	void refusesBadNamesMissingFilesAndWrongLogin() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			// Refusals are told apart by their messages: a name with a space, a name that exists,
			// an import without a file part and one whose file is not a zip; the failed import
			// must leave no folder x.
			assertTrue(s.post("action", "createsurvey", "newsurvey", "a b").body().contains("Only letters, digits"));
			assertTrue(s.post("action", "createsurvey", "newsurvey", "demo").body().contains("exists"));
			assertTrue(s.post("action", "importsurvey", "surveyname", "x").body().contains("Nothing selected."));
			assertTrue(s.postMultipart("file-0", "x.zip", "no zip".getBytes(), "action", "importsurvey", "surveyname", "x").body()
					.contains("The survey could not be imported."));
			assertFalse(Files.exists(s.app.resolve("surveys/x")));
			assertTrue(s.get("action=archivesurvey&survey=nosuch").body().contains("error_msg"));
			String page = s.post("action", "deletesurvey", "survey", "demo", "company", "demo", "name", "admin", "password", "wrong").body();
			assertTrue(page.contains("Login incorrect."), page);
			assertTrue(Files.exists(s.app.resolve("surveys/demo/text/demo.q")));
		}
	}

	@Test
	void sendsSurveyToAnotherServer() throws Exception {
		// Two servers with separate ports and app copies; target.url() is the address the first
		// one is told to send to.
		try (TestServer s = new TestServer(); TestServer target = new TestServer()) {
			s.login();
			s.post("action", "createsurvey", "newsurvey", "fresh");
			Files.writeString(s.app.resolve("surveys/fresh/text/fresh.q"), "openq o\ntext = \"Hello\"\nscreen s1 = o\n");
			// The GET only asks the target whether it can take the survey, and the POST with
			// mode=upload sends it. The script must arrive byte for byte, and a repeated GET
			// reports that the survey exists.
			String page = s.get("action=sendsurvey&survey=fresh&target=" + target.url()).body();
			assertTrue(page.contains("The target server is ready."), page);
			page = s.post("action", "sendsurvey", "survey", "fresh", "target", target.url(), "mode", "upload", "cb_textfolder", "on",
					"cb_configs", "on").body();
			assertTrue(page.contains("The survey was sent."), page);
			assertEquals("openq o\ntext = \"Hello\"\nscreen s1 = o\n", Files.readString(target.app.resolve("surveys/fresh/text/fresh.q")));
			page = s.get("action=sendsurvey&survey=fresh&target=" + target.url()).body();
			assertTrue(page.contains("exists on the target server"), page);
		}
	}

	@Test
	void uploadReceiverRestoresPackageAndBackup() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			byte[] zip = s.getBytes("action=exportsurvey&survey=demo").body();
			try (TestServer target = new TestServer()) {
				// The receiver's body is just valid or invalid, and trim drops the line ends
				// around the word; a file name starting with ../ is answered invalid.
				assertEquals("valid", target.postMultipart("file", "demo.zip", zip, "filetransfertype", "RESTORE_FILE",
						"surveyname", "restored", "filename", "demo.zip").body().trim());
				assertTrue(Files.exists(target.app.resolve("surveys/restored/text/restored.q")));
				assertEquals("valid", target.postMultipart("file", "demo.zip", zip, "filetransfertype", "RESTORE_FILE",
						"surveyname", "restored2", "filename", "demo.zip", "backup", "backup").body().trim());
				assertTrue(Files.exists(target.app.resolve("surveys/restored2/text/restored2.q")));
				assertEquals("invalid", target.postMultipart("file", "x.zip", zip, "filetransfertype", "RESTORE_FILE",
						"surveyname", "evil", "filename", "../x.zip").body().trim());
			}
		}
	}
}
