package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J15 (print part): pages captured as PNG and cases printed as PDF with headless chromium. */
class PrintTest {
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G' };
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		server.login();
		CasesTest.activateDemo(server);
		uploadCase(server, "7", "\"gender\":\"2\",\"age\":\"30\",\"remarks\":\"fine\"");
	}

	/** a completed case of the demo survey as the server saves it (all its members), uploaded as a tablet sends it */
	static void uploadCase(TestServer server, String lfd, String variables) throws Exception {
		server.postMultipart("file", "upload.zip", caseZip(lfd, variables), "filetransfertype", "LOAD_DATA_FILE", "surveyname", "demo", "lfd", lfd);
	}

	/** the upload of a case: variables is the JSON inside its "variables" object */
	static byte[] caseZip(String lfd, String variables) throws Exception {
		String json = "{\"survey\":\"demo\",\"caseId\":\"r" + lfd + "\",\"respondentKey\":\"" + lfd + "\",\"completed\":true,"
				+ "\"currentPage\":\"s4\",\"parameterList\":\"\",\"language\":\"\",\"lastSaved\":" + System.currentTimeMillis()
				+ ",\"variables\":{" + variables + "},\"blockStates\":{},\"questionStates\":{},\"languages\":[],\"questionCounts\":{},"
				+ "\"answeredQuestions\":[],\"screenCounts\":{},\"visitedScreens\":[],\"nextScreenJumps\":[],\"exportedNames\":[]}";
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("database/cases/" + lfd + ".json"));
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		return zip.toByteArray();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void printInterviewCapturesPageAsPng() throws Exception {
		String url = URLEncoder.encode(server.url() + "?action=ping", StandardCharsets.UTF_8);
		HttpResponse<byte[]> png = server.getBytes("action=printinterview&survey=demo&delay=100&width=800&url=" + url);
		assertArrayEquals(PNG, Arrays.copyOf(png.body(), 4), new String(png.body(), StandardCharsets.UTF_8));
		assertTrue(png.headers().firstValue("Content-Disposition").orElse("").contains(".png"), png.headers().toString());
		assertEquals(800, ByteBuffer.wrap(png.body(), 16, 4).getInt()); // IHDR width
	}

	@Test
	void printCaseAsPngAndPdf() throws Exception {
		HttpResponse<byte[]> png = server.getBytes("action=printcase&survey=demo&lfd=7");
		assertArrayEquals(PNG, Arrays.copyOf(png.body(), 4), new String(png.body(), StandardCharsets.UTF_8));
		assertEquals(1280, ByteBuffer.wrap(png.body(), 16, 4).getInt());
		HttpResponse<byte[]> pdf = server.getBytes("action=printcasepdf&survey=demo&lfd=7");
		assertTrue(new String(pdf.body(), StandardCharsets.ISO_8859_1).startsWith("%PDF-"), new String(pdf.body(), StandardCharsets.UTF_8));
	}

	@Test
	void badRequestsAndUnknownCases() throws Exception {
		assertEquals("Invalid request: Missing url or survey parameter.", server.get("action=printinterview&survey=demo").body());
		assertEquals("Invalid request: Bad parameter survey, lfd or url.", server.get("action=printcase&survey=demo").body());
		assertEquals("Invalid request: invalid lfd.", server.get("action=printcase&survey=demo&lfd=424242").body());
		assertEquals("Invalid request: Bad parameter survey or lfd.", server.get("action=printcasepdf&lfd=1").body());
		assertEquals("Case not existing or in use.", server.get("action=printcasepdf&survey=demo&lfd=424242").body());
	}
}
