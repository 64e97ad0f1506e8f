/*
 * Writes a settings file into a temporary folder, reads it back through ConfigReader and checks
 * keys and values, with ValueParser turning the strings into numbers and booleans. The second test
 * points at a file that does not exist, which yields no keys rather than an error.
 */
package quabedex.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigReaderTest {

	@TempDir
	Path dir;

	@Test
	void readsSettingsOfQonlineCfg() throws IOException {
		Path cfg = dir.resolve("qonline.cfg");
		// The text starts with a byte order mark and a comment line, pads some values with blanks
		// and ends with a line that has no equals sign. The checks below show that values come
		// back trimmed, and that neither the comment nor that line becomes a key.
		Files.write(cfg, ("\uFEFF# server settings\n" + "surveyPath = /srv/surveys \n" + "\n" + "maxIdleSeconds=600\n"
				+ "adminSecureOnly = yes\n" + "maxMemoryLoad = lots\n" + "jdbcDriver = PostgreSQL\n"
				+ "URLName = SurveyServlet?x=1\n" + "notakey\n").getBytes(StandardCharsets.UTF_8));

		ConfigReader settings = new ConfigReader(cfg.toString());
		assertEquals("/srv/surveys", settings.get("surveyPath"));
		assertEquals("SurveyServlet?x=1", settings.get("URLName"));
		assertEquals(600, ValueParser.parseInt(settings.get("maxIdleSeconds")));
		assertTrue(ValueParser.parseBoolean(settings.get("adminSecureOnly"), null));
		// A value that is not a number parses to 0, as does null in the second test.
		assertEquals(0, ValueParser.parseInt(settings.get("maxMemoryLoad")));
		assertTrue(settings.has("jdbcDriver"));
		assertFalse(settings.has("notakey"));
		assertFalse(settings.has("# server settings"));
		assertFalse(settings.has("proxyPort"));
		assertNull(settings.get("proxyPort"));
	}

	@Test
	void missingFileGivesNoSettings() throws IOException {
		ConfigReader settings = new ConfigReader(dir.resolve("qonline.cfg").toString());
		assertFalse(settings.has("surveyPath"));
		assertFalse(ValueParser.parseBoolean(settings.get("adminSecureOnly"), null));
		assertEquals(0, ValueParser.parseInt(null));
	}
}
