/*
 * Manages the demo survey's respondent ids through admin actions: file uploads, generated ids, the
 * two downloadable lists, the paged table and state changes. Results are checked mostly through
 * the single-use list that singles returns. An id starts fresh, becomes active with a case number
 * when an interview starts with it, and can then be set finished, reset to fresh or removed. Each
 * test uses its own server, and in the second one the list holds only the generated id.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** the respondent ids of the demo survey. */
class RespondentIdsTest {

	private static String singles(TestServer server) throws Exception {
		// Carriage returns are stripped so comparisons do not depend on line endings.
		return server.get("action=downloadsingles&survey=demo").body().replace("\r", "");
	}

	@Test
	void idsAreListedGeneratedUploadedAndChanged() throws Exception {
		try (TestServer server = new TestServer()) {
			server.login();
			// Of the three lines, the repeated abc and the line with a space and "!" are refused,
			// which gives 1 added and 2 invalid.
			String page = server.postMultipart("file-0", "ids.txt", "abc\nabc\nbad id!\n".getBytes(StandardCharsets.UTF_8), "action", "uploadids",
					"survey", "demo").body();
			assertTrue(page.contains("1 ids added, 2 Invalid ids"), page);
			assertTrue(server.post("action", "generateids", "survey", "demo", "count", "2").body().contains("2 ids added"));
			// With multi on, panel1 goes into the separate multi list, which the next line
			// downloads.
			server.postMultipart("file-0", "ids.txt", "panel1\n".getBytes(StandardCharsets.UTF_8), "action", "uploadids", "survey", "demo",
					"multi", "on");
			assertEquals("panel1\n", server.get("action=downloadmultis&survey=demo").body().replace("\r", ""));
			// The single list holds abc first, then the two generated ids: three lines.
			assertTrue(singles(server).startsWith("abc\n") && singles(server).split("\n").length == 3, singles(server));
			// The page shows the count of singles, then the count of multis.
			assertTrue(server.get("action=showid&survey=demo").body().contains("<p>3 / 1 "));
			// Paging comes as a JSON body. recordsTotal counts all four ids across both lists even
			// though only two rows are asked for.
			String table = server.postBody("action=idspagedatatable&survey=demo", "{\"start\":0,\"length\":2}").body();
			assertTrue(table.contains("\"recordsTotal\":4") && table.contains("{\"id\":\"panel1\",\"state\":\"fresh\",\"lfd\":0,\"multi\":true}"), table);
			assertTrue(server.post("action", "validateids", "survey", "demo").body().contains("All ids are valid."));

			// the interview takes the id and gives it a case number
			assertTrue(server.get("action=startsurvey&survey=demo&idmode=t&respid=abc").body().contains("name=\"gender\""));
			// Starting the interview with abc marks it active and gives it case number 1.
			assertTrue(singles(server).startsWith("abc active 1\n"), singles(server));
			assertTrue(server.post("action", "changerespidstate", "survey", "demo", "respid", "abc", "state", "finished").body()
					.contains("The state was saved."));
			assertTrue(singles(server).startsWith("abc finished 1\n"));
			// An id in state finished can no longer start an interview.
			assertTrue(server.get("action=startsurvey&survey=demo&idmode=t&respid=abc").body().contains("Invalid respondent ID."));
			assertTrue(server.get("action=clearid&survey=demo&respid=abc").body().contains("The id was reset."));
			assertTrue(singles(server).startsWith("abc fresh 1\n"));
			assertTrue(server.get("action=removerespid&survey=demo&respid=abc").body().contains("The id was removed."));
			assertFalse(singles(server).contains("abc"));
		}
	}

	@Test
	void wrongStatesIdsAndFilesAreRefused() throws Exception {
		try (TestServer server = new TestServer()) {
			server.login();
			server.post("action", "generateids", "survey", "demo", "count", "1");
			String id = singles(server).trim();
			// A state that is not accepted, an empty state and an unknown id are each refused with
			// the same error block.
			for (String[] change : new String[][] { { id, "closed" }, { id, "" }, { "nosuch", "finished" } })
				assertTrue(server.post("action", "changerespidstate", "survey", "demo", "respid", change[0], "state", change[1]).body()
						.contains("<div class=\"error_msg\">Invalid value</div>"));
			assertTrue(server.get("action=clearid&survey=demo&respid=nosuch").body().contains("<div class=\"error_msg\">Invalid value</div>"));
			// A count that is not a number adds no ids and raises no error.
			assertTrue(server.post("action", "generateids", "survey", "demo", "count", "x").body().contains("0 ids added"));
			assertTrue(server.post("action", "uploadids", "survey", "demo").body().contains("Nothing selected."));
			// None of the refused requests above changed the single list.
			assertEquals(id + "\n", singles(server));
			// a blank row of an id csv is refused, the rows after it still come in
			String csv = server.postMultipart("file-0", "ids.csv", "ID;T\na1;s\n\nb2;s\n".getBytes(StandardCharsets.UTF_8), "action",
					"uploadids", "survey", "demo").body();
			// The header row ID;T is skipped, a1 and b2 are added, and the blank row between them
			// is left out, so 2 ids are added.
			assertTrue(csv.contains("2 ids added") && singles(server).contains("b2"), csv);
			// ids of a survey that doesn't exist
			assertTrue(server.post("action", "generateids", "survey", "nosuch", "count", "2").body().contains("The survey does not exist."));
			String admin = server.get("action=admin").body();
			assertTrue(admin.contains("demo") && !admin.contains("nosuch"), admin);
		}
	}
}
