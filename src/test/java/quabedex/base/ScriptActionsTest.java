/*
 * Starts a mail server, a small HTTP server and a PostgreSQL table, then writes two surveys into a
 * test app whose action block calls out to each of them. In the survey "scripts" every action
 * should succeed; in "broken" each one fails. The tests post the first screen and then check the
 * next page, the received mail, the posted bodies, the table rows, a created file and the survey
 * log. A third test checks that completing a case frees its respondent id. start builds the
 * servers once and stop tears them down, so all tests share them and the table.
 */
package quabedex.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import quabedex.html.server.TestServer;

/** A survey script that sends mail, posts JSON, makes an HTTP request, writes and reads a table, runs a program, reads a data file. */
class ScriptActionsTest {
	/**
	 * The tests need PostgreSQL listening on this local port with the postgres account. sql and
	 * the assertions connect here directly, while the scripts name the database in their
	 * databaseconnection lines.
	 */
	private static final String DB = "jdbc:postgresql://127.0.0.1:5432/MiDPOI";
	private static TestServer server;
	private static GreenMail mail;
	private static HttpServer web;
	/**
	 * Each request to /json appends its Content-Type and body here. A copy-on-write list is used
	 * because the HTTP server thread writes to it while the test thread reads.
	 */
	private static final List<String> posted = new CopyOnWriteArrayList<String>();

	@BeforeAll
	static void start() throws Exception {
		int smtpPort, closedPort;
		// Both sockets are opened only to learn two free ports and are closed again. The first
		// port becomes the SMTP port. Nothing ever listens on the second, so the broken survey's
		// mailbox points at a closed port.
		try (ServerSocket free = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
			smtpPort = free.getLocalPort();
			closedPort = closed.getLocalPort();
		}
		mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/json", x -> {
			posted.add(x.getRequestHeaders().getFirst("Content-Type") + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A request without a query gets 204 and one with a query ("/json?fail") gets 500, so
			// one postjson call succeeds and the other fails. The -1 means no response body.
			x.sendResponseHeaders(x.getRequestURI().getQuery() == null ? 204 : 500, -1);
			x.close();
		});
		web.createContext("/info", x -> {
			// The reply echoes the method and the X-Survey header, so the final page shows that
			// PUT and the header with %zip% filled in arrived. The 202 proves the status reached
			// its variable.
			byte[] answer = ("pong " + x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Survey")).getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(202, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		web.start();
		String http = "http://127.0.0.1:" + web.getAddress().getPort();
		// Recreates the table with one row, row1, whose answer is empty and whose city is set;
		// fromdb in the script reads this row.
		sql("drop table if exists script_actions", "create table script_actions (id text, answer text, city text)",
				"insert into script_actions values ('row1', null, 'Cologne')");

		server = new TestServer();
		// The action block fills reply, status, city, town and mood, and the text of done on
		// screen s2 shows them all, so one page proves most of the actions worked.
		Path dir = survey("scripts",
				"mailbox mb = (\"127.0.0.1:" + smtpPort + "\", \"survey@example.org\", \"\", \"\")",
				"databaseconnection dbc = (\"MiDPOI\", \"script_actions\", (id, answer, city))",
				"openq email", "text = \"Mail\"",
				"openq answer", "text = \"Answer\"",
				"openq zip", "text = \"Zip\"",
				"continueactionblock = {",
				"  sendmail(mb, email, \"Survey\", \"Answer %zip%\", \"You wrote %answer%.\")",
				"  postjson(\"" + http + "/json\", \"%answer%\")",
				"  postjson(\"" + http + "/json?fail\", \"%answer%\")",
				"  performhttprequest {",
				"    url = \"" + http + "/info\"",
				"    method = \"PUT\"",
				"    header = \"X-Survey: %zip%\"",
				"    response = reply",
				"    status = status",
				"  }",
				"  todb(answer, \"dbc\")",
				"  fromdb(city, \"row1\", \"dbc\")",
				"  runapp(\"touch\", \"" + server.app.resolve("ran.txt") + "\")",
				"  readdatafile(\"towns.csv\", zip)",
				"  readjsondatafile(\"extra.json\")",
				"}",
				"openq reply", "text = \"Reply\"",
				"numq status", "text = \"Status\"",
				"openq city", "text = \"City\"",
				"openq town", "text = \"Town\"",
				"openq mood", "text = \"Mood\"",
				"openq done", "text = \"Got %reply% with %status%, city %city%, town %town%, mood %mood%\"",
				"screen s1 = email answer zip",
				"screen s2 = done",
				"block main = (s1 s2)");
		// With zip 50667 the semicolon-separated file gives town Koeln, which the first test
		// expects on the s2 page.
		Files.writeString(dir.resolve("towns.csv"), "zip;town\n50667;Koeln\n10115;Berlin\n");
		// extra.json goes into the survey folder one level above text, while towns.csv sits in
		// text itself.
		Files.writeString(dir.getParent().resolve("extra.json"), "{\"mood\": \"sunny\"}");
		// Each action here fails in its own way: an undeclared mailbox, a closed SMTP port, a
		// column the connection does not have, a program that does not exist, a program ending
		// with exit code 1, and two missing files.
		survey("broken",
				"mailbox mb = (\"127.0.0.1:" + closedPort + "\", \"survey@example.org\", \"\", \"\")",
				"databaseconnection dbc = (\"MiDPOI\", \"script_actions\", (id, answer, city))",
				"openq email", "text = \"Mail\"",
				"continueactionblock = {",
				"  sendmail(nobox, email, \"Survey\", \"s\", \"t\")",
				"  sendmail(mb, email, \"Survey\", \"s\", \"t\")",
				"  fromdb(email, \"row1\", \"dbc\")",
				"  runapp(\"/nonexistent/program\")",
				"  runapp(\"false\")",
				"  readdatafile(\"missing.csv\", email)",
				"  readjsondatafile(\"missing.json\")",
				"}",
				"openq done", "text = \"Still here, %email%\"",
				"screen s1 = email",
				"screen s2 = done",
				"block main = (s1 s2)");
		server.login();
		// Both surveys get status 1 through setsurveysettings before any interview starts in them.
		server.post("action", "setsurveysettings", "survey", "scripts", "setsettings", "1", "status", "1");
		server.post("action", "setsurveysettings", "survey", "broken", "setsettings", "1", "status", "1");
	}

	/** a survey of its own in the app folder: its script from lines; the survey's text folder */
	private static Path survey(String name, String... script) throws Exception {
		Path text = Files.createDirectories(server.app.resolve("surveys/" + name + "/text"));
		// Copies the demo config with its name replaced, so each new survey has a config under its
		// own name.
		Files.writeString(text.getParent().resolve("config.json"),
				Files.readString(server.app.resolve("surveys/demo/config.json")).replace("\"demo\"", "\"" + name + "\""));
		Files.writeString(text.resolve(name + ".q"), String.join("\n", script) + "\n");
		return text;
	}

	/** starts an interview in test mode and sends the first screen: the next page */
	private static String interview(String survey, String... answers) throws Exception {
		String page = server.get("action=startsurvey&survey=" + survey + "&idmode=t").body();
		// The lfd and respid values are cut out of the start page with a regex. If the page has no
		// such field, replaceAll finds no match and the whole page is sent as the value. The
		// answers are added after these fixed fields.
		List<String> fields = new java.util.ArrayList<String>(List.of("action", "next", "survey", survey, "qname", "s1", "qcontinue", "weiter",
				"lfd", page.replaceAll("(?s).*name=\"lfd\" value=\"([^\"]*)\".*", "$1"),
				"respid", page.replaceAll("(?s).*name=\"respid\" value=\"([^\"]*)\".*", "$1")));
		fields.addAll(List.of(answers));
		return server.post(fields.toArray(new String[0])).body();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		mail.stop();
		web.stop(0);
		sql("drop table if exists script_actions");
	}

	private static void sql(String... statements) throws Exception {
		// Each call opens its own connection and runs the statements in order; the first one that
		// fails throws and skips the rest.
		try (Connection c = DriverManager.getConnection(DB, "postgres", "postgres"); Statement s = c.createStatement()) {
			for (String statement : statements)
				s.execute(statement);
		}
	}

	@Test
	void scriptReachesOutToMailHttpDatabaseProgramAndFile() throws Exception {
		// The answer is itself JSON text, so the checks below show it passes unchanged into the
		// mail body, the postjson body and the table.
		String page = interview("scripts", "email", "anna@example.org", "answer", "{\"likes\":\"tea\"}", "zip", "50667");
		assertTrue(page.contains("Got pong PUT 50667 with 202, city Cologne, town Koeln, mood sunny"), page);

		MimeMessage[] messages = mail.getReceivedMessages();
		assertEquals(1, messages.length);
		assertEquals("anna@example.org", messages[0].getAllRecipients()[0].toString());
		assertEquals("Answer 50667", messages[0].getSubject());
		assertEquals("You wrote {\"likes\":\"tea\"}.", GreenMailUtil.getBody(messages[0]).trim());
		// postjson sends the answer as the bare body, with a JSON content type in UTF-8.
		assertTrue(posted.contains("application/json; charset=UTF-8 {\"likes\":\"tea\"}"), posted.toString());
		try (Connection c = DriverManager.getConnection(DB, "postgres", "postgres");
				ResultSet row = c.createStatement().executeQuery("select count(*) from script_actions where answer = '{\"likes\":\"tea\"}'")) {
			row.next();
			assertEquals(1, row.getInt(1));
		}
		// The file only exists if runapp really ran touch with the path as its argument.
		assertTrue(Files.exists(server.app.resolve("ran.txt")));
		// the failed post is logged in the survey log, the interview went on
		assertTrue(server.get("action=getsurveylog&survey=scripts").body().contains("/json?fail: status 500"));
	}

	@Test
	void failuresAreLoggedAndTheInterviewGoesOn() throws Exception {
		String page = interview("broken", "email", "bob@example.org");
		assertTrue(page.contains("Still here, bob@example.org"), page);
		String log = server.get("action=getsurveylog&survey=broken").body();
		// Every listed message must be in the survey log. The page check above shows that the
		// interview still reached s2 after all these failures.
		for (String error : new String[] { "sendmail: unknown mailbox nobox", "sendmail to bob@example.org", "fromdb: no databaseconnection dbc with a column email",
				"runapp [/nonexistent/program]", "runapp [false] ended with exit code 1", "readdatafile: file not found: missing.csv",
				"cannot read json data file" })
			assertTrue(log.contains(error), error + " in " + log);
	}

	@Test
	void resetOnCompletionFreesTheRespondentId() throws Exception {
		// The survey has a single screen, so sending s1 ends the case and runs the completion
		// block with resetoncmpl.
		survey("resetting", "openq q1", "text = \"Q1\"", "screen s1 = q1", "block main = (s1)", "cmplactionblock = {", "  resetoncmpl()", "}");
		server.post("action", "setsurveysettings", "survey", "resetting", "setsettings", "1", "status", "1");
		// Uploads r1 as the survey's only respondent id.
		server.postMultipart("file-0", "ids.txt", "r1\n".getBytes(StandardCharsets.UTF_8), "action", "uploadids", "survey", "resetting");
		String page = server.get("action=startsurvey&survey=resetting&idmode=t&respid=r1").body();
		server.post("action", "next", "survey", "resetting", "qname", "s1", "qcontinue", "weiter", "respid", "r1", "q1", "x", "lfd",
				page.replaceAll("(?s).*name=\"lfd\" value=\"([^\"]*)\".*", "$1"));
		assertTrue(server.get("action=getsurveylog&survey=resetting").body().contains("ResetOnCmpl executed"));
		// After completion the id list shows r1 as fresh again, and the start page after it serves
		// q1 for r1 once more.
		assertEquals("r1 fresh 1\n", server.get("action=downloadsingles&survey=resetting").body().replace("\r", ""));
		assertTrue(server.get("action=startsurvey&survey=resetting&idmode=t&respid=r1").body().contains("name=\"q1\""));
	}
}
