/*
 * Checks what can be downloaded from a survey's data: the CSV, the zip of open answers and media,
 * a single database table, the interview addresses, the case ids of a respondent and the reporting
 * JSON. An interview run through the OverviewTest helpers leaves no data, so only the two cases
 * added with CasesTest.uploadCase appear. Case 1 is completed, while case 2 is cancelled and
 * answers only gender, which gives the empty fields and the break-off flag checked later.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/** survey data, a database table, open answers and media, interview addresses, case ids, the reporting JSON. */
class DataExportTest {

	@Test
	void downloadDataTablesAddressesCaseIdsAndJson() throws Exception {
		try (TestServer s = new TestServer()) {
			s.login();
			String lfd = OverviewTest.startInterview(s);
			OverviewTest.answerFirstScreen(s, lfd);
			assertTrue(OverviewTest.finishInterview(s, lfd).contains("qfinished"));
			// demo mode: the finished interview is not saved
			assertEquals("lfd;", s.get("action=downloaddata&survey=demo").body().trim());

			CasesTest.uploadCase(s, "1", "r1", true, "gender", "2", "age", "30", "remarks", "fine; really");
			CasesTest.uploadCase(s, "2", "r2", false, "gender", "1");
			var data = s.get("action=downloaddata&survey=demo");
			assertTrue(data.headers().firstValue("Content-Disposition").orElse("").contains("_data.csv"));
			assertTrue(data.body().startsWith("lfd;gender;age;remarks"), data.body());
			// The semicolon in "fine; really" is written as a comma because ; separates the
			// fields; case 2 has no age or remarks, so those fields stay empty.
			assertTrue(data.body().contains("1;2;30;fine, really") && data.body().contains("2;1;;"), data.body());

			// The first zip entry is the data CSV with the same rewritten remark.
			byte[] zip = s.getBytes("action=exportopenmedia&survey=demo").body();
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
				ZipEntry entry = in.getNextEntry();
				assertTrue(entry.getName().endsWith("_data.csv"), entry.getName());
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("fine, really"));
			}

			String table = s.get("action=exportdbtable&survey=demo&table=data").body();
			// The data table starts with lfd and holds case 2's gender 1 in the row after case 1.
			assertTrue(table.startsWith("lfd;") && table.contains("\n2;1"), table);
			assertTrue(s.get("action=exportdbtable&survey=demo&table=nosuch").body().contains("Unknown table"));

			String addresses = s.get("action=exportiaddresses&survey=demo").body();
			assertTrue(addresses.contains("1;r1;completed") && addresses.contains("2;r2;cancelled"), addresses);

			// the case numbers of a respondent id, with whether the case is a break-off
			assertEquals("[{\"lfd\":2,\"isBrkDat\":true}]", s.get("action=getcaseid&survey=demo&id=r2").body());
			assertEquals("[]", s.get("action=getcaseid&survey=demo&id=nobody").body());

			// cnd=completed keeps only case 1, and additionalvars=age makes age the only variable,
			// next to _caseid and _respid.
			String json = s.get("action=getjson&survey=demo&document=data&cnd=completed&additionalvars=age").body();
			assertTrue(json.contains("\"age\":\"30\",\"_caseid\":\"1\",\"_respid\":\"r1\"") && !json.contains("gender") && !json.contains("\"r2\""), json);
			assertEquals("invalid", s.get("action=getjson&survey=demo&document=other").body().trim());
			assertEquals("invalid", s.get("action=getjson&survey=nosuch&document=data").body().trim());
			try (var temp = Files.list(s.app.resolve("data/root/temp"))) {
				assertFalse(temp.anyMatch(p -> p.getFileName().toString().startsWith("iaddresses")), "the export folder is removed");
			}
		}
	}
}
