/*
 * Translates a survey of its own, a copy of the demo survey under a fresh name, so the rows each
 * test writes to the shared translation database stay apart from those of other projects. server()
 * builds the copy inside a new TestServer, and the tests then drive the translation actions over
 * HTTP and read the written .lrs files. After each test, dropProject deletes the project's rows
 * over JDBC.
 */
package de.jalvivan.q.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import quabedex.html.server.TestServer;

/** the translation of a survey of its own (a copy of the demo survey) in the database translation */
class TranslationTest {
	/**
	 * JUnit 5 creates a new instance for each test method by default, so each test gets its own
	 * survey name.
	 */
	private final String sv = "tr" + System.nanoTime();

	@Test
	void adminAndTranslatorTranslateASurvey() throws Exception {
		try (TestServer s = server()) {
			s.login();
			String q = "&survey=" + sv;
			// The new survey has no native texts yet.
			assertTrue(s.get("action=translation" + q).body().contains("No native texts."));
			assertTrue(s.get("action=downloadnativelang" + q).body().contains("\ngender_text Are you ...?\n"));
			assertTrue(s.get("action=editnativelang" + q).body().contains("hobbies_2 music"));
			// The three posted lines become the survey's native texts, so the page reports 3.
			assertTrue(s.post("action", "rebuildnativelang", "survey", sv, "nativelang", "en", "filecontent",
					"gender_text Are you ...?\nhobbies_text Which hobbies do you have?\nage_text How old are you?").body()
					.contains("<div class=\"info_msg\">3 Native texts</div>"));
			assertTrue(s.get("action=addlanguage&lang=de" + q).body().contains("The language was added. de"));
			// The + in the query decodes to a space, so the two translators are stored and listed
			// comma-separated.
			assertTrue(s.get("action=settranslators&lang=de&translators=admin+anna" + q).body().contains("<td>de</td><td>admin, anna</td>"));
			assertTrue(s.get("action=dotranslation&lang=de" + q).body().contains("<td>age_text</td><td>How old are you?</td>"));
			// the browser posts every field; a blank one without a translation is not stored
			assertTrue(s.post("action", "savetranslation", "survey", sv, "lang", "de", "t_gender_text", "Sind Sie ...?", "t_age_text", "").body()
					.contains("1 The translations were saved."));
			assertTrue(s.postMultipart("file-0", "de.txt", "hobbies_text Welche Hobbys haben Sie?\n".getBytes(StandardCharsets.UTF_8),
					"action", "importtranslation", "survey", sv, "lang", "de").body().contains("1 translations merged."));
			// gender_text was saved, age_text was blank and not stored, and hobbies_text came from
			// the import, so 2 entries are written.
			assertTrue(s.get("action=translation2lrs&lang=de" + q).body().contains("2 The language file was written."));
			assertEquals("gender_text Sind Sie ...?\nhobbies_text Welche Hobbys haben Sie?\n", Files.readString(text("de.lrs")));
			// The line noText has no text after its key and is dropped, so only 1 entry is
			// written.
			assertTrue(s.postMultipart("file-0", "fr.txt", "gender_text Êtes-vous ...?\nnoText\n".getBytes(StandardCharsets.UTF_8),
					"action", "lang2lrs", "survey", sv, "lang", "fr").body().contains("1 The language file was written."));
			assertEquals("gender_text Êtes-vous ...?\n", Files.readString(text("fr.lrs")));
			assertTrue(s.get("action=createlrs" + q).body().contains("\nrating_gl1_2 bad\n"));
		}
	}

	@Test
	void refusedLanguagesTranslatorsAndFiles() throws Exception {
		try (TestServer s = server()) {
			Path users = s.app.resolve("users.json");
			// Adds a translator named anna by replacing the closing "}\n]" of the users array; if
			// the file does not end that way, nothing is added.
			Files.writeString(users, Files.readString(users).replace("}\n]", "},\n  {\"company\": \"demo\", \"name\": \"anna\", \"password\": "
					+ "\"sha:55579b557896d0ce1764c47fed644f9b35f58bad620674af23f356d80ed0c503\", \"uid\": \"anna\", \"role\": \"translator\"}\n]"));
			s.login();
			String q = "&survey=" + sv;
			// Rebuilds the native texts; its answer is not checked.
			s.get("action=rebuildnativelang" + q);
			// Without a lang parameter nothing is selected.
			assertTrue(s.get("action=addlanguage" + q).body().contains("Nothing selected."));
			s.get("action=addlanguage&lang=de" + q);
			assertTrue(s.get("action=addlanguage&lang=de" + q).body().contains("The language exists already."));
			// fr was never added, so translators can't be set for it.
			assertTrue(s.get("action=settranslators&lang=fr&translators=anna" + q).body().contains("Nothing selected."));
			String bad = s.postMultipart("file-0", "de.txt", "gender_text Sind Sie ...?\n\nage_text Wie alt?\n".getBytes(StandardCharsets.UTF_8),
					"action", "importtranslation", "survey", sv, "lang", "de").body();
			// The imported file has an empty line between entries and is answered with an error
			// message; the message is shown if the assertion fails.
			assertTrue(bad.contains("class=\"error_msg\""), bad);
			// The failed import stored nothing, so the language file gets 0 entries.
			assertTrue(s.get("action=translation2lrs&lang=de" + q).body().contains("0 The language file was written."));
			// a translator who is not assigned to the language may not translate it
			s.get("action=logout");
			// anna is logged in but was never assigned to de.
			s.post("action", "login", "lcompany", "demo", "lname", "anna", "lpass", "anna");
			assertTrue(s.get("action=dotranslation&lang=de" + q).body().contains("You do not have the permission to do this."));
			assertTrue(s.post("action", "savetranslation", "survey", sv, "lang", "de", "t_gender_text", "Sind Sie ...?").body()
					.contains("0 The translations were saved."));
		}
	}

	/**
	 * Copies the demo config with its name replaced, and the questionnaire under the new survey's
	 * name, into the new server's app folder, and keeps that folder for text().
	 */
	private TestServer server() throws Exception {
		TestServer s = new TestServer();
		Path survey = s.app.resolve("surveys/" + sv);
		Files.createDirectories(survey.resolve("text"));
		Files.writeString(survey.resolve("config.json"),
				Files.readString(s.app.resolve("surveys/demo/config.json")).replace("\"demo\"", "\"" + sv + "\""));
		Files.copy(s.app.resolve("surveys/demo/text/demo.q"), survey.resolve("text/" + sv + ".q"));
		app = s.app;
		return s;
	}

	private Path app;

	private Path text(String name) {
		return app.resolve("surveys/" + sv + "/text/" + name);
	}

	/** removes the survey's project from the translation database */
	@AfterEach
	void dropProject() throws Exception {
		// Connects to the local PostgreSQL database named translation.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/translation", "postgres", "")) {
			// Rows are deleted before the rows they point to: translator assignments, then
			// languages, then the text entries under native texts, then the native texts together
			// with their own text entries, and last the project.
			for (String sql : new String[] {
					"delete from targetlanguage_assignedtranslators where targetlanguage_id in (select id from targetlanguage where project_name = ?)",
					"delete from targetlanguage where project_name = ?",
					"delete from textentry where parent_id in (select text_id from nativetext where project_name = ?)",
					"with n as (delete from nativetext where project_name = ? returning text_id) delete from textentry where id in (select text_id from n)",
					"delete from project where name = ?" }) {
				try (PreparedStatement st = c.prepareStatement(sql)) {
					// Each statement takes a single parameter, the survey name.
					st.setString(1, sv);
					st.executeUpdate();
				}
			}
		}
	}
}
