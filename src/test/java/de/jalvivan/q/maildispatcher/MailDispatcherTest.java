/*
 * Posts JSON bodies to the server as the client emaildispatcher, with the login fields in each
 * body, and checks the success and error frames of its answers.
 */
package de.jalvivan.q.maildispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import quabedex.html.server.TestServer;

class MailDispatcherTest {
	private static final String LOGIN = "\"company\":\"demo\",\"user\":\"admin\",\"password\":\"admin\"";
	private static final String MAIL = "client=emaildispatcher&action=";

	@Test
	void listsSurveysAndStatesOfIds() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			s.get("action=generateids&survey=demo&count=1");
			// The first token of the download, before a semicolon or whitespace, is the id just
			// generated; it must have 32 characters.
			String id = s.get("action=downloadsingles&survey=demo").body().split("[;\\s]")[0];
			assertEquals(32, id.length());
			assertTrue(s.postBody(MAIL + "getsurveylist", "{" + LOGIN + "}").body()
					.startsWith("{\"success\":true,\"data\":[{\"name\":\"demo\""));
			// The unknown id "nope" is left out of the data, so only the generated id appears, in
			// state fresh.
			assertEquals("{\"success\":true,\"data\":{\"" + id + "\":{\"id\":\"" + id + "\",\"state\":\"fresh\"}}}",
					s.postBody(MAIL + "getidstates", "{" + LOGIN + ",\"studyName\":\"demo\",\"ids\":[\"" + id + "\",\"nope\"]}").body());
		}
	}

	@Test
	void wrongLoginAndBadRequestsAnswerWithErrorFrames() throws Exception {
		try (TestServer s = new TestServer()) {
			String wrong = "{\"company\":\"demo\",\"user\":\"admin\",\"password\":\"x\"}";
			assertEquals("{\"success\":false,\"error\":\"Login incorrect.\"}", s.postBody(MAIL + "getsurveylist", wrong).body());
			assertEquals("{\"success\":false,\"error\":\"Bad request.\"}", s.postBody(MAIL + "nothing", "{" + LOGIN + "}").body());
			// An empty body and malformed JSON get the same Bad request frame as an unknown
			// action.
			assertEquals("{\"success\":false,\"error\":\"Bad request.\"}", s.postBody(MAIL + "getidstates", "").body());
			assertEquals("{\"success\":false,\"error\":\"Bad request.\"}", s.postBody(MAIL + "getsurveylist", "{nope").body());
		}
	}
}
