/*
 * Shares one logged-in TestServer that holds an uploaded completed case 72, and requests the print
 * actions as raw bytes. Each output format is checked by its leading bytes rather than by
 * rendering it, and image widths are read from the PNG header. Requests with missing or bad
 * parameters must come back as plain error texts.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** pages captured as PNG and cases printed as PDF with headless chromium. */
class PrintTest {
	/**
	 * Compared with the first four bytes of each image response. On a mismatch the body is printed
	 * as text, so that a server error message becomes visible.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G' };
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		server.login();
		CasesTest.uploadCase(server, "72", "r72", true, "gender", "2", "age", "30", "remarks", "fine");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void printInterviewCapturesPageAsPng() throws Exception {
		// The page to capture is the server's own ping URL, encoded so that its query survives as
		// a single parameter value.
		String url = URLEncoder.encode(server.url() + "?action=ping", StandardCharsets.UTF_8);
		HttpResponse<byte[]> png = server.getBytes("action=printinterview&survey=demo&delay=100&width=800&url=" + url);
		assertArrayEquals(PNG, Arrays.copyOf(png.body(), 4), new String(png.body(), StandardCharsets.UTF_8));
		assertTrue(png.headers().firstValue("Content-Disposition").orElse("").contains(".png"), png.headers().toString());
		// The PNG signature takes 8 bytes and the IHDR chunk's length and type take 4 each, so the
		// big-endian width starts at offset 16; it must equal the width of 800 that was asked for.
		assertEquals(800, ByteBuffer.wrap(png.body(), 16, 4).getInt()); // IHDR width
	}

	@Test
	void printCaseAsPngAndPdf() throws Exception {
		HttpResponse<byte[]> png = server.getBytes("action=printcase&survey=demo&lfd=72");
		assertArrayEquals(PNG, Arrays.copyOf(png.body(), 4), new String(png.body(), StandardCharsets.UTF_8));
		// This request passes no width, and the image comes out 1280 wide.
		assertEquals(1280, ByteBuffer.wrap(png.body(), 16, 4).getInt());
		HttpResponse<byte[]> pdf = server.getBytes("action=printcasepdf&survey=demo&lfd=72");
		// ISO-8859-1 maps each byte to exactly one char, so the "%PDF-" check sees the raw header
		// bytes.
		assertTrue(new String(pdf.body(), StandardCharsets.ISO_8859_1).startsWith("%PDF-"), new String(pdf.body(), StandardCharsets.UTF_8));
	}

	@Test
	void badRequestsAndUnknownCases() throws Exception {
		assertEquals("Invalid request: Missing url or survey parameter.", server.get("action=printinterview&survey=demo").body());
		assertEquals("Invalid request: Bad parameter survey, lfd or url.", server.get("action=printcase&survey=demo").body());
		assertEquals("Invalid request: invalid lfd.", server.get("action=printcase&survey=demo&lfd=x1").body());
		assertEquals("Invalid request: Bad parameter survey or lfd.", server.get("action=printcasepdf&lfd=1").body());
		// A numeric lfd that is not known passes the parameter checks and is refused only at the
		// case lookup.
		assertEquals("Case not existing or in use.", server.get("action=printcasepdf&survey=demo&lfd=424242").body());
	}
}
