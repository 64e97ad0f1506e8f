/*
 * Runs SurveyServlet in an embedded Jetty on a free port over a temporary copy of the app folder.
 * Tests get an HTTP client that keeps the session cookie between requests. The constructor copies
 * the folder, rewrites relative paths in qonline.cfg and then starts the server. Every request
 * method sends to the one servlet URL, login goes through post, and close stops Jetty before
 * deleting the copy. Two instances can run side by side, one sending to the other's url().
 */
package quabedex.html.server;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** SurveyServlet in Jetty on a free port, over a temporary copy of the app folder; a browser-like client. */
public final class TestServer implements AutoCloseable {
	/**
	 * Root of the temp copy; tests write files here to set up a case and read them to check the
	 * servlet.
	 */
	public final Path app;
	private final Server server;
	private final String url;
	/**
	 * The cookie manager keeps the session cookie, so one login lasts for later requests;
	 * redirects are followed except from HTTPS to HTTP.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	/** cfgLines: settings appended to the copy's qonline.cfg (they override the shipped ones) */
	public TestServer(String... cfgLines) throws Exception {
		app = Files.createTempDirectory("qonline-app");
		// Relative to the working directory, so tests must run where app and stubs lie. Files.walk
		// yields each folder before its contents, so folders exist before files land in them; the
		// root maps onto app itself.
		try (Stream<Path> files = Files.walk(Paths.get("app"))) {
			for (Path from : (Iterable<Path>) files::iterator) {
				Path to = app.resolve(Paths.get("app").relativize(from).toString());
				if (Files.isDirectory(from))
					Files.createDirectories(to);
				else
					Files.copy(from, to);
			}
		}
		// the folders of qonline.cfg point into the copy, the outside programs at the stand-ins
		Path cfg = app.resolve("qonline.cfg");
		// Added lines get the same rewriting, e.g. adbApp = app/bin/adbApp becomes adbApp =
		// <copy>/bin/adbApp; only values written as = app/ or = stubs/ with one space change.
		Files.writeString(cfg, (Files.readString(cfg) + "\n" + String.join("\n", cfgLines) + "\n").replace("= app/", "= " + app + "/")
				.replace("= stubs/", "= " + Paths.get("stubs").toAbsolutePath() + "/"));
		// Port 0 lets the system choose a free port, read back by getURI.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder servlet = new ServletHolder(new SurveyServlet());
		servlet.setInitParameter(SurveyServlet.APP_PATH, app.toString());
		// Jetty parses multipart requests only for a servlet with a multipart config; parts
		// written to disk go into the copy's data folder.
		servlet.getRegistration().setMultipartConfig(new MultipartConfigElement(app.resolve("data").toString()));
		context.addServlet(servlet, "/SurveyServlet");
		server.setHandler(context);
		server.start();
		url = server.getURI().toString().replaceAll("/$", "") + "/SurveyServlet";
	}

	/** GET ?query */
	public HttpResponse<String> get(String query) throws IOException, InterruptedException {
		// The query goes out as given, so callers encode it; a space makes URI.create throw.
		return client.send(HttpRequest.newBuilder(URI.create(url + "?" + query)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** POST of a form: name, value, name, value, ... */
	public HttpResponse<String> post(String... fields) throws IOException, InterruptedException {
		StringBuilder body = new StringBuilder();
		// Fields come in pairs, and an odd count throws ArrayIndexOutOfBoundsException; URLEncoder
		// writes a space as +.
		for (int i = 0; i < fields.length; i += 2)
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** logs in as the admin of the app folder */
	public HttpResponse<String> login() throws IOException, InterruptedException {
		return post("action", "login", "lcompany", "demo", "lname", "admin", "lpass", "admin");
	}

	@Override
	public void close() throws Exception {
		server.stop();
		try (Stream<Path> files = Files.walk(app)) {
			// Reverse order puts each file before its folder, so folders are empty when deleted.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** POST of a raw body (JSON) to ?query */
	public HttpResponse<String> postBody(String query, String body) throws IOException, InterruptedException {
		return client.send(HttpRequest.newBuilder(URI.create(url + "?" + query)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** POST of a multipart form: the file part fileField (fileName, content), then name, value, ... */
	public HttpResponse<String> postMultipart(String fileField, String fileName, byte[] content, String... fields)
			throws IOException, InterruptedException {
		String boundary = "----testboundary" + System.nanoTime();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		// Text fields go first and the file part last; names and values are written unescaped.
		for (int i = 0; i < fields.length; i += 2)
			body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
					+ fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(content);
		// The CRLF before the closing boundary ends the file part and is not part of its content.
		body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** GET ?query as bytes (a download) */
	public HttpResponse<byte[]> getBytes(String query) throws IOException, InterruptedException {
		return client.send(HttpRequest.newBuilder(URI.create(url + "?" + query)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** the servlet's URL (the target of a request from another server) */
	public String url() {
		return url;
	}
}
