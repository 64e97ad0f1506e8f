/*
 * Checks the column map and varinc files of the demo survey through their rebuild, download,
 * upload and edit actions, followed by a rebuild of the data. A map can be uploaded as a
 * filecontent form field or as a multipart file, and each upload replaces the whole map, as the
 * downloads after them show. The second test checks that an upload with no content leaves the map
 * unchanged, and that actions on an unknown survey answer with a message in a status 200 page.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** the column map and the varinc file of the demo survey, and the rebuild of its data. */
class ColmapTest {

	@Test
	void colmapAndVarincAreRebuiltEditedAndDownloaded() throws Exception {
		try (TestServer server = new TestServer()) {
			server.login();
			assertTrue(server.get("action=rebuildcolmap&survey=demo").body().contains("The column map was rebuilt."));
			HttpResponse<String> download = server.get("action=downloadcolmap&survey=demo");
			assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("demo_colmap.txt"));
			// Each map line gives a variable, its start column and its width: gender starts at
			// 1039 with width 1, and remarks starts at 1058 with width 255.
			assertTrue(download.body().contains("gender 1039 1\n") && download.body().contains("remarks 1058 255\n"), download.body());

			assertTrue(server.post("action", "uploadcolmap", "survey", "demo", "filecontent", "gender 1 1\nage 2 3").body()
					.contains("The state was saved."));
			// Carriage returns are stripped so either line ending passes; the download ends each
			// line, the last one included, with a newline.
			assertEquals("gender 1 1\nage 2 3\n", server.get("action=downloadcolmap&survey=demo").body().replace("\r", ""));
			// This multipart upload replaces the whole map written just before.
			server.postMultipart("file-0", "colmap.txt", "hobbies.2 1 1\nrating.1 2 1\nremarks 5 40\n".getBytes(StandardCharsets.UTF_8), "action",
					"uploadcolmap", "survey", "demo");
			assertTrue(server.get("action=editcolmap&survey=demo").body().contains("remarks 5 40</textarea>"));

			assertTrue(server.get("action=editvarinc&survey=demo").body().contains("name=\"writecomments\""));
			assertTrue(server.post("action", "rebuildvarinc", "survey", "demo", "deletehtml", "on").body().contains("The varinc file was rebuilt."));
			String varinc = server.get("action=downloadvarinc&survey=demo").body();
			// The map line remarks 5 40 becomes columns 5-44 in varinc, since 5 + 40 - 1 = 44.
			assertTrue(varinc.contains("remarks 5-44 text") && !varinc.contains("// Survey: demo"), varinc);
			// the questions of the multi and grid variables in the map
			assertTrue(varinc.contains("\nhobbies \"Which hobbies do you have?\"") && varinc.contains("\nrating \"How do you rate ...?\""), varinc);

			assertTrue(server.get("action=rebuilddata&survey=demo").body().contains("The data was rebuilt."));
		}
	}

	@Test
	void emptyUploadAndUnknownSurveyAreRefused() throws Exception {
		try (TestServer server = new TestServer()) {
			server.login();
			// A map is saved first, so the failed upload below can be shown not to overwrite it.
			server.post("action", "uploadcolmap", "survey", "demo", "filecontent", "gender 1 1");
			String page = server.post("action", "uploadcolmap", "survey", "demo").body();
			assertTrue(page.contains("error_msg"), page);
			assertEquals("gender 1 1\n", server.get("action=downloadcolmap&survey=demo").body().replace("\r", ""));
			// For each action, an unknown survey gives a normal 200 page carrying the message, not
			// an error status.
			for (String action : new String[] { "rebuildcolmap", "downloadvarinc", "rebuildvarinc", "rebuilddata" }) {
				HttpResponse<String> none = server.get("action=" + action + "&survey=nosuch");
				assertTrue(none.statusCode() == 200 && none.body().contains("The survey does not exist."), action + ": " + none.body());
			}
			assertFalse(server.get("action=rebuilddata&survey=nosuch").body().contains("The data was rebuilt."));
		}
	}
}
