/*
 * Drives a TestServer over HTTP to check media uploads inside an interview and the feedback flow.
 * uploadAndRemoveAFile writes a survey with one upload question into the app folder, activates it
 * and starts an interview. It then uploads, checks the stored bytes and the page's list of
 * uploads, and deletes. feedbackWithScreenshot posts feedback before any login, then logs in to
 * list, fetch, print and delete it. The helpers upload, concat and value build the multipart
 * parameter lists and read hidden fields from the returned HTML, and each test opens its own
 * server in try-with-resources.
 */
package quabedex.html.qview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import quabedex.html.server.TestServer;

/** A respondent uploads and removes a file; a tester sends feedback that an admin views, prints and deletes. */
class UploadFeedbackTest {
	/**
	 * Fixed file content for every upload in this class; the tests compare stored and returned
	 * bytes against it, so nothing may change its elements.
	 */
	private static final byte[] PNG = Base64.getDecoder()
			.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8/5+hHgAHggJ/PchI7wAAAABJRU5ErkJggg==");

	@Test
	void uploadAndRemoveAFile() throws Exception {
		try (TestServer s = new TestServer()) {
			// The survey text is written before login and the settings post, so the server finds
			// it when the interview starts; it declares the upload question photo that accepts jpg
			// and png.
			Path text = Files.createDirectories(s.app.resolve("surveys/upload/text"));
			Files.writeString(text.resolve("upload.q"), "datawritecondition = 1 eq 1\nuploadq photo\ntext = \"Please upload a photo of your room.\"\n"
					+ "extensions = \"jpg png\"\nmaxfilesize = 256\nscreen s1 = photo\nblock main = (s1)\n");
			s.login();
			s.post("action", "setsurveysettings", "survey", "upload", "setsettings", "1", "status", "1");
			String page = s.get("action=startsurvey&survey=upload&idmode=t").body();
			// The accept attribute comes from the extensions line: "jpg png" becomes ".jpg,.png".
			assertTrue(page.contains("Please upload a photo of your room.") && page.contains("accept=\".jpg,.png\""), page);
			// Name/value pairs taken from the hidden lfd and respid fields of the started page;
			// they tie each upload and delete to this interview and to the photo question.
			String[] ids = { "survey", "upload", "lfd", value(page, "lfd"), "respid", value(page, "respid"), "openq", "photo" };

			// txt is not in the question's extensions, so the server answers with the plain body
			// false.
			assertEquals("false", upload(s, "notes.txt", ids).body(), "an extension the question does not accept");
			// The file goes in part other, not file-0, and no survey ids are sent.
			assertEquals("false", s.postMultipart("other", "room.jpg", PNG, "action", "capturemediaupload").body(), "no file part");
			// a name that is stored as my_room.jpg, uploaded again
			assertEquals("true", upload(s, "my room.jpg", ids).body());
			// A second upload under the same name is also accepted.
			assertEquals("true", upload(s, "my room.jpg", ids).body());
			Path stored;
			// The stream from Files.walk is closed by the try because it holds directory handles;
			// orElseThrow fails the test if no stored file matches.
			try (var files = Files.walk(s.app.resolve("data/media/upload"))) {
				stored = files.filter(p -> p.endsWith("my_room.jpg")).findFirst().orElseThrow();
			}
			assertArrayEquals(PNG, Files.readAllBytes(stored));
			// Posting the page's form with qback set to 1 returns a page that lists the stored
			// uploads.
			page = s.post(InterviewTest.form(page, "qback", "1")).body();
			assertTrue(page.contains("<li>my_room.jpg</li>"), page);

			// The delete sends the same ids as the uploads, after the action pair.
			assertEquals("true", s.post(concat(new String[] { "action", "deletemediaupload" }, ids)).body());
			assertTrue(Files.notExists(stored));
			page = s.post(InterviewTest.form(page, "qback", "1")).body();
			// After the delete the list is still rendered, but with no items.
			assertTrue(page.contains("<ul class=\"quploads\">\n</ul>"), page);
			// With an empty lfd and no respid the delete is refused.
			assertEquals("false", s.post("action", "deletemediaupload", "survey", "upload", "lfd", "", "openq", "photo").body());
		}
	}

	@Test
	void feedbackWithScreenshot() throws Exception {
		try (TestServer s = new TestServer()) {
			// Feedback is accepted without a login; the screenshot goes in part file-0, next to
			// the screen, resolution and message fields.
			HttpResponse<String> sent = s.postMultipart("file-0", "shot.png", PNG, "action", "feedback", "survey", "demo", "lfd", "test1",
					"screen", "s2", "resolution", "1280x800", "msg", "The age field is too small");
			assertTrue(sent.body().contains("\"success\":true"), sent.body());
			assertTrue(s.postMultipart("file-0", "shot.png", PNG, "action", "feedback", "survey", "demo", "lfd", "test1", "screen", "s2",
					"msg", "").body().contains("\"success\":false"), "a feedback without message");
			// A plain form post carries no file part at all and is refused too.
			assertTrue(s.post("action", "feedback", "survey", "demo").body().contains("\"success\":false"), "a feedback without screenshot");
			// Before login, the admin feedback list answers with a prompt to log in.
			assertTrue(s.get("action=editfeedback&survey=demo").body().contains("Please log in again."));

			s.login();
			String list = s.get("action=editfeedback&survey=demo").body();
			assertTrue(list.contains("The age field is too small") && list.contains("<td>s2</td>"), list);
			// The screenshot's stored name is read from a link in the list; the pattern allows
			// only word characters and dots.
			Matcher shot = Pattern.compile("filename=([\\w.]+)\"").matcher(list);
			assertTrue(shot.find(), list);
			HttpResponse<byte[]> image = s.getBytes("action=getfeedbackscreenshot&survey=demo&filename=" + shot.group(1));
			assertEquals(200, image.statusCode());
			assertArrayEquals(PNG, image.body());
			// An unknown file name gives status 500 rather than an empty 200 reply.
			assertEquals(500, s.getBytes("action=getfeedbackscreenshot&survey=demo&filename=none.png").statusCode());
			String print = s.get("action=printfeedback&survey=demo").body();
			assertTrue(print.contains("<title>Feedback demo</title>") && print.contains("action=editfeedback&survey=demo"), print);

			// Each feedback row holds an fb field with a numeric value; posting that value back
			// with editfeedback deletes the entry, and the reply counts the deletions.
			Matcher time = Pattern.compile("name=\"fb\" value=\"(\\d+)\"").matcher(list);
			assertTrue(time.find());
			String after = s.post("action", "editfeedback", "survey", "demo", "fb", time.group(1)).body();
			assertTrue(after.contains("1 The feedback was deleted.") && !after.contains("The age field is too small"), after);
		}
	}

	/**
	 * Sends PNG in part file-0 under the given name, repeats the name in the filename field and
	 * appends the id pairs.
	 */
	private static HttpResponse<String> upload(TestServer s, String name, String... ids) throws Exception {
		return s.postMultipart("file-0", name, PNG, concat(new String[] { "action", "capturemediaupload", "filename", name }, ids));
	}

	/**
	 * Returns a new array holding a's elements followed by b's, leaving both inputs as they are;
	 * used to put the interview ids after action pairs.
	 */
	private static String[] concat(String[] a, String[] b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * Reads the value attribute of the first element whose name attribute equals hidden, or
	 * returns "" when there is none; hidden goes into the pattern as it is, so only plain field
	 * names are passed.
	 */
	private static String value(String page, String hidden) {
		Matcher m = Pattern.compile("name=\"" + hidden + "\" value=\"([^\"]*)\"").matcher(page);
		return m.find() ? m.group(1) : "";
	}
}
