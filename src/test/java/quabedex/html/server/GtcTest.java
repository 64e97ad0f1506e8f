/*
 * Checks the frequency tables made by the program configured as gtcApp, in HTML, Excel and PDF
 * form, as well as the upload of a table specification and the messages shown when the program or
 * table type is missing. One server is started in start with three uploaded cases and closed in
 * stop. All tests share that server, so whatever one test saves is seen by tests that run after
 * it. unknownTableTypeAndMissingProgram also builds its own server whose gtcApp points to a path
 * with no program.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** frequency tables of a survey's data through the table program (stand-in stubs/bin/gtcApp). */
class GtcTest {
	/**
	 * Shared by all tests in the class; set in start and closed in stop.
	 */
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		server.login();
		// Three cases: gender 1 once and 2 twice, age 30 twice and 41 once.
		CasesTest.uploadCase(server, "1", "r1", true, "gender", "1", "age", "30");
		CasesTest.uploadCase(server, "2", "r2", true, "gender", "2", "age", "30");
		CasesTest.uploadCase(server, "3", "r3", true, "gender", "2", "age", "41");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void tablesAsHtmlExcelAndPdf() throws Exception {
		assertTrue(server.get("action=gtctables&survey=demo").body().contains("<option>printfilepdf</option>"));
		String html = server.get("action=showgtctable&survey=demo&tabletype=html").body();
		assertTrue(html.startsWith("<html>") && html.contains("<th colspan=\"3\">gender (n=3)</th>")
				&& html.contains("<tr><td>2</td><td>2</td><td>66.7</td></tr>"), html);
		HttpResponse<String> excel = server.get("action=showgtctable&survey=demo&tabletype=exceloutashtml");
		assertTrue(excel.headers().firstValue("Content-Disposition").orElse("").contains("demo_table.xls"), excel.headers().toString());
		assertTrue(excel.body().contains("<table border=\"1\">"));
		HttpResponse<byte[]> pdf = server.getBytes("action=showgtctable&survey=demo&tabletype=printfilepdf");
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
		// The PDF is read as ISO-8859-1 so that each byte becomes one char; in PDF text,
		// parentheses are escaped with a backslash, hence "age \(n=3\)".
		assertTrue(new String(pdf.body(), StandardCharsets.ISO_8859_1).startsWith("%PDF-") && new String(pdf.body(), StandardCharsets.ISO_8859_1).contains("(age \\(n=3\\)) Tj"));
	}

	@Test
	void unknownTableTypeAndMissingProgram() throws Exception {
		assertTrue(server.get("action=showgtctable&survey=demo&tabletype=docx").body().contains("Unknown table type."));
		// A missing tabletype gets the same reply as an unknown one.
		assertTrue(server.get("action=showgtctable&survey=demo").body().contains("Unknown table type."));
		try (TestServer bare = new TestServer("gtcApp = app/bin/nogtc")) {
			bare.login();
			assertTrue(bare.get("action=gtctables&survey=demo").body().contains("The table program is not available."));
			assertTrue(bare.get("action=showgtctable&survey=demo&tabletype=html").body().contains("The table program is not available."));
		}
	}

	@Test
	void uploadTableSpecification() throws Exception {
		// The upload is saved under surveys/demo/gtc with its own name, and its content is
		// unchanged, as the read below checks.
		String page = server.postMultipart("file-0", "tables.gtc", "table gender".getBytes(), "action", "gtcfileupload", "survey", "demo").body();
		assertTrue(page.contains("The state was saved."), page);
		assertEquals("table gender", Files.readString(server.app.resolve("surveys/demo/gtc/tables.gtc")));
		// Without a file part the upload answers "Nothing selected."
		assertTrue(server.post("action", "gtcfileupload", "survey", "demo").body().contains("Nothing selected."));
	}
}
