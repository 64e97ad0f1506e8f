package de.jalvivan.webcati;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import quabedex.html.server.TestServer;
import webcatiapi.CatiSystem;

class WebcatiTest {
	private static final String W = "client=webcati&action=";
	private static final String PAGING = ",\"entriesPerPage\":20,\"pageNumber\":1}";

	@Test
	void catiSystemReadsInterviewsScreensAndQuotas() throws Exception {
		try (TestServer s = server()) {
			s.login();
			s.get("action=startsurvey&survey=demo&idmode=t");
			assertTrue(s.postBody(W + "getsurveylist", "{}").body().contains("{\"name\":\"demo\",\"active\":true}"));
			assertTrue(s.postBody(W + "getcurrentinterviews", "{}").body()
					.contains("\"survey\":\"demo\",\"caseId\":\"test\",\"respondentKey\":\"test1\",\"currentPage\":\"s1\""));
			assertTrue(s.postBody(W + "getscreenlist", "{\"surveyName\":\"demo\",\"caseId\":\"test1\"}").body()
					.contains("{\"name\":\"s1\",\"label\":\"s1\"},{\"name\":\"s2\""));
			s.post("action", "next", "survey", "demo", "lfd", "test1", "qname", "s1", "gender", "2", "hobbies.2", "1", "qcontinue", "1");
			assertTrue(s.postBody(W + "getscreen", "{\"surveyName\":\"demo\",\"caseId\":\"test1\",\"screen\":\"s2\"}").body()
					.contains("How old are you?"));
			// fetching the screen leaves the running interview as it was: its answers and the way back
			String back = s.post("action", "next", "survey", "demo", "lfd", "test1", "qname", "s2", "qback", "1").body();
			assertTrue(back.contains("value=\"2\" checked") && back.contains("id=\"hobbies.2\" value=\"1\" checked"), back);
			assertTrue(s.get(W + "getscreen&survey=demo&caseid=test1&screen=s4").body().contains("How do you rate"));
			assertEquals("{\"success\":true,\"data\":[{\"name\":\"male\",\"desc\":\"men\",\"current\":2,\"target\":150,\"users\":\"\"}]}",
					s.postBody(W + "changequota", "{\"surveyName\":\"demo\",\"quotas\":[{\"name\":\"male\",\"current\":2,\"target\":150,\"description\":\"men\"}]}").body());
			assertEquals("{\"success\":true,\"data\":[{\"name\":\"male\",\"desc\":\"men\",\"current\":2,\"target\":150,\"users\":\"\"}],\"count\":1}",
					s.postBody(W + "getquota", "{\"surveyName\":\"demo\",\"searchTerm\":\"MEN\"" + PAGING).body());
			assertEquals("{\"success\":true,\"data\":{}}", s.postBody(W + "getfinishcodes", "{\"surveyName\":\"demo\"}").body());
			assertEquals("{\"success\":true}", s.postBody(W + "connectprojects", connect(true)).body());
			assertTrue(s.postBody(W + "getsurveylist", "{}").body().contains("\"userName\":\"cati\""));
			assertEquals("{\"success\":true}", s.get(W + "postedit&survey=demo&lfd=test1&qname=s2&age=33").body());
		}
	}

	@Test
	void wrongRequestsAnswerWithErrors() throws Exception {
		try (TestServer s = server()) {
			assertEquals("{\"success\":false,\"error\":\"Login incorrect.\"}", s.postBody(W + "getsurveylist", "{}").body());
			s.login();
			s.get("action=startsurvey&survey=demo&idmode=t");
			String bad = "{\"success\":false,\"error\":\"Bad request.\"}";
			assertEquals(bad, s.postBody(W + "nothing", "{}").body());
			assertEquals(bad, s.postBody(W + "getsurveylist", "").body());
			assertEquals(bad, s.postBody(W + "getquota", "{\"surveyName\":\"demo\"}").body());
			assertEquals(bad, s.get(W + "postedit&survey=demo&lfd=test1&qname=nope").body());
			assertEquals("{\"success\":false,\"error\":\"Case doesn\\u0027t exist.\"}",
					s.postBody(W + "getscreen", "{\"surveyName\":\"demo\",\"caseId\":\"999\",\"screen\":\"s2\"}").body());
			assertTrue(s.postBody(W + "changequota", "{\"surveyName\":\"demo\",\"quotas\":[{\"name\":\"male\",\"current\":-1}]}").body()
					.endsWith("[male -\\u003e current]\"}"));
			// the refused change is not kept
			assertTrue(s.postBody(W + "getquota", "{\"surveyName\":\"demo\",\"searchTerm\":\"male\"" + PAGING).body()
					.contains("{\"name\":\"male\",\"desc\":\"male respondents\",\"current\":0,"));
			assertEquals("{\"success\":true}", s.postBody(W + "connectprojects", connect(false)).body());
			assertTrue(s.postBody(W + "connectprojects", connect(false)).body().startsWith("{\"success\":false"));
			assertTrue(s.get(W + "postedit&survey=demo&lfd=test1&qname=s2&age=333").body().contains("Please enter an age below 120."));
		}
	}

	@Test
	void dialerActionOfTheInterviewReachesTheCatiSystem() throws Exception {
		try (TestServer s = server()) {
			Path survey = s.app.resolve("surveys/cati");
			Files.createDirectories(survey.resolve("text"));
			Files.writeString(survey.resolve("config.json"),
					Files.readString(s.app.resolve("surveys/demo/config.json")).replace("\"demo\"", "\"cati\""));
			Files.writeString(survey.resolve("text/cati.q"), Files.readString(s.app.resolve("surveys/demo/text/demo.q"))
					+ "\nstartactionblock = {\n dialerrecordon(\"call.wav\")\n}\n");
			String header = "action=startsurvey&survey=cati&idmode=t&customerid=ACME&studyid=st1&sessionid=ses1&apiurl=http://cati.local";
			assertTrue(s.get(header + "&aqmid=aqm1").body().contains("Are you ...?"));
			assertEquals("call.wav", CatiSystem.getRecording("ACME", "st1", "aqm1", "ses1"));
			// the CATI system ended the API session: the next call opens a fresh one and goes through
			CatiSystem.endSessions();
			s.get(header + "&aqmid=aqm2");
			assertEquals("call.wav", CatiSystem.getRecording("ACME", "st1", "aqm2", "ses1"));
			// the CATI system also refuses the fresh session: the held client goes back to the pool all the same
			CatiSystem.addAccount("ACME", "root", "changed");
			CatiSystem.endSessions();
			s.get(header + "&aqmid=aqm3");
			CatiSystem.addAccount("ACME", "root", "root");
			Field pool = CatiApiSessionManager.class.getDeclaredField("clientPool");
			pool.setAccessible(true);
			assertFalse(((Map<?, ?>) pool.get(null)).containsValue(true));
			// without the address queue membership the dialer is not reached and the interview says why
			assertTrue(s.get(header).body().contains("missing CATI sysvariables"));
			assertNull(CatiSystem.getRecording("ACME", "st1", null, "ses1"));
		}
	}

	/** a server whose demo survey is active, whatever a run left in the shipped settings, with two quotas */
	static TestServer server() throws Exception {
		TestServer s = new TestServer();
		Path config = s.app.resolve("surveys/demo/config.json");
		Files.writeString(config, Files.readString(config).replace("\"active\":false", "\"active\":true"));
		Files.writeString(s.app.resolve("surveys/demo/quotas.lst"), "female\t0\t1\tfemale respondents\t\nmale\t0\t1\tmale respondents\t\n");
		return s;
	}

	private static String connect(boolean overwrite) {
		return "{\"surveyName\":\"demo\",\"userName\":\"cati\",\"finishcode\":\"20\",\"acceptedFinishcodes\":\"20 21\",\"unassignOverflow\":\"yes\","
				+ "\"timeToUnassignment\":3600,\"lockinTimeout\":600,\"simulation\":false,\"overwrite\":" + overwrite + "}";
	}
}
