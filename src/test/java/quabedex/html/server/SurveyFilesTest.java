/*
 * Tests the survey file actions of SurveyServlet against a fresh TestServer per test. These are
 * the file menu links, reading, saving and deleting a file, script check, expansion and printing,
 * preload upload and a one-time download. The second test checks that paths outside the survey are
 * refused and that a script error is reported.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** an admin works with the files of a survey: menu, view, edit, save, delete, check, expand, print, downloads. */
class SurveyFilesTest {

	@Test
	void viewEditCheckAndDownloadSurveyFiles() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			String script = Files.readString(s.app.resolve("surveys/demo/text/demo.q"));
			String menu = s.get("action=filemenu&survey=demo").body();
			assertTrue(menu.contains("action=getfile&filename=demo.q") && menu.contains("action=openfile&filename=demo.q"), menu);
			var file = s.get("action=getfile&survey=demo&filename=demo.q");
			// Both sides are stripped, so only the line ends around the script may differ.
			assertEquals(script.strip(), file.body().strip());
			assertTrue(file.headers().firstValue("content-disposition").orElse("").contains("demo.q"));
			assertTrue(s.get("action=openfile&survey=demo&location=text&filename=demo.q").body()
					.contains("No application is set up on the server for this file type."));

			// Saving needs the save field and deleting needs both delete and confirm; each answers
			// with the file menu.
			menu = s.post("action", "savefile", "survey", "demo", "filename", "notes.txt", "filecontent", "remember me", "save", "x").body();
			assertTrue(menu.contains("filename=notes.txt"), menu);
			assertEquals("remember me", s.get("action=getfile&survey=demo&filename=notes.txt").body().strip());
			menu = s.post("action", "savefile", "survey", "demo", "filename", "notes.txt", "delete", "x", "confirm", "x").body();
			assertFalse(menu.contains("notes.txt") || Files.exists(s.app.resolve("surveys/demo/text/notes.txt")), menu);

			// The expansion must drop the comment line but keep block main, and the check counts
			// two screens and no errors.
			Files.writeString(s.app.resolve("surveys/demo/text/demo.q"),
					"// a comment\nopenq o\ntext = \"Hello\"\nscreen s1 = o\nscreen s2 = o\nblock main = (s1 s2)\n");
			String check = s.get("action=checkskript2&survey=demo").body();
			assertTrue(check.contains("Errors: 0") && check.contains("Screens: 2"), check);
			String expanded = s.get("action=expandskript&survey=demo").body();
			assertTrue(expanded.contains("block main = (s1 s2)") && !expanded.contains("a comment"), expanded);
			// append=x=1 reaches the servlet as the value x=1, which the print page must add to
			// its expandskript link.
			String print = s.get("action=printquestionnaire&survey=demo&append=x=1").body();
			assertTrue(print.contains("Questionnaire demo") && print.contains("action=expandskript&survey=demo&x=1"), print);
			assertTrue(s.get("action=getsurveyversion&survey=demo").body().matches("\\d+"));

			// The stored preload keeps only the ID and age columns: ID;T;age with r1;s;33 becomes
			// ID;age with r1;33.
			String page = s.postMultipart("file-0", "pre.csv", "ID;T;age\nr1;s;33\n".getBytes(StandardCharsets.UTF_8), "action",
					"uploadpreloads", "survey", "demo").body();
			assertFalse(page.contains("error_msg"), page);
			assertEquals("ID;age\nr1;33", Files.readString(s.app.resolve("surveys/demo/preload.csv")).strip());

			// a one-shot download: sent once without login, then gone
			Path dir = Files.createDirectories(s.app.resolve("data/root/tmp_download"));
			Files.writeString(dir.resolve("result.txt"), "42");
			s.get("action=logout");
			// The first request after logout gives 42 and the second 404, so the file is served
			// once.
			assertEquals("42", s.get("action=downloadfile&filename=result.txt").body());
			assertEquals(404, s.get("action=downloadfile&filename=result.txt").statusCode());
		}
	}

	@Test
	void refusesPathsOutsideTheSurveyAndReportsScriptErrors() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			String users = Files.readString(s.app.resolve("users.json"));
			// Three ../ steps from the text folder, where notes.txt was saved, would reach
			// users.json; the file must keep its content, and an encoded ../ in downloadfile gives
			// 404.
			s.post("action", "savefile", "survey", "demo", "filename", "../../../users.json", "filecontent", "[]", "save", "x");
			assertEquals(users, Files.readString(s.app.resolve("users.json")));
			assertEquals(404, s.get("action=downloadfile&filename=..%2Fusers.json").statusCode());

			// screen s1 names nosuch, which the script never defines, so the error count must not
			// be 0.
			Files.writeString(s.app.resolve("surveys/demo/text/demo.q"), "singleq q1\ntext = \"?\"\nscreen s1 = q1 nosuch\n");
			String check = s.get("action=checkskript2&survey=demo").body();
			assertFalse(check.contains("Errors: 0"), check);
			assertTrue(s.post("action", "uploadpreloads", "survey", "demo").body().contains("Nothing selected."));
		}
	}
}
