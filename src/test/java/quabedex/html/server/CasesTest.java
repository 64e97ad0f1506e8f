/*
 * Checks the case administration of the demo survey over HTTP. next replays a page's hidden fields
 * together with answers. caseZip builds the zip of one case, and uploadCase posts it the way a
 * tablet sends a data file; other test classes use uploadCase too. The first test runs an
 * interview, then uploads two cases and goes through viewing, editing, the history, deleting, the
 * list of deleted cases and recovering. The second test checks that missing cases, bad variable
 * names and a non-zip upload are refused, while the stored case stays as it was.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** cases of the demo survey, viewed, edited, deleted, and their history. */
class CasesTest {

	/** posts the hidden fields of the page's form with the answers, as the browser does on "next" */
	static HttpResponse<String> next(TestServer server, HttpResponse<String> page, String... answers) throws Exception {
		// Flat list of alternating names and values; the pattern needs the attributes in the order
		// type, name, value, so a hidden input written any other way is not sent.
		List<String> fields = new ArrayList<>();
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page.body());
		while (m.find()) {
			fields.add(m.group(1));
			fields.add(m.group(2));
		}
		// Answers are added after the hidden fields, so the caller must pass them as alternating
		// names and values.
		fields.addAll(List.of(answers));
		return server.post(fields.toArray(new String[0]));
	}

	/**
	 * An interview of the demo survey as a licensed server saves it (the demo-mode server under test saves none), zipped as a
	 * tablet uploads it: name=value pairs of its variables; a cancelled one stopped at s2.
	 */
	static byte[] caseZip(String lfd, String respid, boolean completed, String... variables) throws Exception {
		// variables alternates names and values; an odd count throws on the missing last value.
		// For example, ("gender","1","age","30") gives "gender":"1","age":"30".
		StringBuilder vars = new StringBuilder();
		for (int i = 0; i < variables.length; i += 2)
			vars.append(i == 0 ? "" : ",").append('"').append(variables[i]).append("\":\"").append(variables[i + 1]).append('"');
		// Values are put into the JSON without escaping, so they must hold no quotes or
		// backslashes; completed also chooses currentPage, s4 for a finished case and s2 for a
		// cancelled one.
		String json = "{\"survey\":\"demo\",\"caseId\":\"" + respid + "\",\"respondentKey\":\"" + lfd + "\",\"completed\":" + completed
				+ ",\"currentPage\":\"" + (completed ? "s4" : "s2") + "\",\"lastSaved\":" + System.currentTimeMillis() + ",\"variables\":{"
				+ vars + "}}";
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// Each case is stored under database/cases/ and named by its lfd; the try closes the
			// stream, which finishes the zip before its bytes are read.
			out.putNextEntry(new ZipEntry("database/cases/" + lfd + ".json"));
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		return zip.toByteArray();
	}

	/** a tablet's upload of one interview of the demo survey */
	static String uploadCase(TestServer server, String lfd, String respid, boolean completed, String... variables) throws Exception {
		// Returns the response body, which the tests compare with valid or invalid.
		return server.postMultipart("file", "upload.zip", caseZip(lfd, respid, completed, variables), "filetransfertype", "LOAD_DATA_FILE",
				"surveyname", "demo", "lfd", lfd).body();
	}

	@Test
	void casesAreViewedEditedDeletedAndRecovered() throws Exception {
		try (TestServer server = new TestServer()) {
			// an interview runs to its end, but the demo mode keeps no case of it (licence check)
			HttpResponse<String> page = server.get("action=startsurvey&survey=demo&idmode=t");
			page = next(server, page, "gender", "1", "hobbies.2", "1");
			page = next(server, page, "age", "30");
			page = next(server, page, "remarks", "hello");
			page = next(server, page, "rating.1", "1", "rating.2", "2");
			assertTrue(page.body().contains("qfinished"), page.body());
			server.login();
			// Nothing was saved, so the native data has no gender column.
			assertFalse(server.get("action=editnative&survey=demo").body().contains("gender"));

			// a tablet's interviews come in by upload
			assertEquals("valid", uploadCase(server, "7", "abc", true, "gender", "1", "age", "30"));
			// Case 8 is uploaded as not completed, and the history below lists it as cancelled.
			assertEquals("valid", uploadCase(server, "8", "def", false, "gender", "2", "age", "44"));
			String nativeData = server.get("action=editnative&survey=demo").body();
			// Each native row lists lfd followed by the variables in order: case 7 has gender 1
			// and age 30.
			assertTrue(nativeData.contains("<td>7</td><td>1</td><td>30</td>") && nativeData.contains("<td>8</td><td>2</td><td>44</td>"),
					nativeData);

			assertTrue(server.get("action=editcase&survey=demo&lfd=7").body().contains("name=\"value\" value=\"30\""));
			// Age of case 7 changes from 30 to 31; the list of deleted cases later shows 31, so
			// the edit is kept through the delete.
			String saved = server.post("action", "savevariable", "survey", "demo", "lfd", "7", "name", "age", "value", "31").body();
			assertTrue(saved.contains("The state was saved.") && saved.contains("name=\"value\" value=\"31\""), saved);

			String history = server.get("action=getlogfile&survey=demo").body();
			assertTrue(history.contains("7;abc;completed;") && history.contains("8;def;cancelled;"), history);

			// The deletion by GET moves case 7 to the deleted list rather than erasing it, as the
			// next checks and the recovery show.
			String deleted = server.get("action=deletecase&survey=demo&lfd=7").body();
			assertTrue(deleted.contains("1 cases deleted") && !deleted.contains("<td>7</td>"), deleted);
			assertTrue(server.get("action=editdeletednative&survey=demo").body().contains("<td>7</td><td>1</td><td>31</td>"));
			// deletecases by POST takes the case number in the lfd field.
			assertTrue(server.post("action", "deletecases", "survey", "demo", "lfd", "8").body().contains("1 cases deleted"));
			assertTrue(server.get("action=recovercase&survey=demo&lfd=7").body().contains("recovered"));
			assertTrue(server.get("action=editnative&survey=demo").body().contains("<td>7</td>"));
		}
	}

	@Test
	void missingCasesAndWrongValuesAreRefused() throws Exception {
		try (TestServer server = new TestServer()) {
			server.login();
			uploadCase(server, "7", "abc", true, "age", "30");
			assertTrue(server.get("action=editcase&survey=demo&lfd=99").body().contains("The case does not exist."));
			// An URL-encoded relative path as lfd is answered the same way as an unknown case.
			assertTrue(server.get("action=editcase&survey=demo&lfd=..%2F..%2Fconfig").body().contains("The case does not exist."));
			// Each pair is an lfd and a variable name: an unknown case, an empty name and an
			// unknown name all get the same error.
			for (String[] change : new String[][] { { "99", "age" }, { "7", "" }, { "7", "nosuchvar" } })
				assertTrue(server.post("action", "savevariable", "survey", "demo", "lfd", change[0], "name", change[1], "value", "1").body()
						.contains("<div class=\"error_msg\">Invalid value</div>"), change[1]);
			assertTrue(server.get("action=deletecase&survey=demo&lfd=99").body().contains("0 cases deleted."));
			// Case 7 was never deleted, so there is nothing to recover.
			assertTrue(server.get("action=recovercase&survey=demo&lfd=7").body().contains("The case does not exist."));
			// Bytes that are not a zip make the upload answer invalid.
			assertEquals("invalid", server.postMultipart("file", "upload.zip", "no zip".getBytes(StandardCharsets.UTF_8), "filetransfertype",
					"LOAD_DATA_FILE", "surveyname", "demo", "lfd", "9").body());
			String nativeData = server.get("action=editnative&survey=demo").body();
			// Only the uploaded variables become columns: case 7 carried age alone, so the header
			// is lfd and age.
			assertTrue(nativeData.contains("<th>lfd</th><th>age</th></tr>") && nativeData.contains("<td>7</td><td>30</td>"), nativeData);
		}
	}
}
