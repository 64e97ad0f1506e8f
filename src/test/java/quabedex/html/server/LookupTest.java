/*
 * Seeds two PostgreSQL databases, MiDPOI and MiLPOI, with rows whose municipality keys lie above
 * 99900. It then starts one shared TestServer and writes a datalist file into the demo survey,
 * queries the lookup actions over HTTP and compares the JSON bodies. The seed rows exist from
 * before the server starts until after it closes, so every test in the class reads the same data.
 * Lookups that find nothing or fail answer with the NONE placeholder, and the last test checks
 * that those failures leave no connection open to either database.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** autocomplete look-ups in a survey's datalist and in the MiDPOI / MiLPOI databases. */
class LookupTest {
	/**
	 * The exact body the lookups answer with when nothing is found, which here covers empty terms,
	 * non-numeric keys and queries that fail.
	 */
	private static final String NONE = "[{\"label\":\"Keine Suchergebnisse.\",\"value\":\"empty\"}]";
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// The tables are created only if missing, so existing ones are reused. The rows use keys
		// 99901 to 99903 so that stop can delete exactly them. Street 4 points to key 99903, which
		// has no municipality row, and its place fields are null.
		sql("MiDPOI", "create table if not exists gemeinden (gkz integer, gemeinde varchar(100))",
				"create table if not exists strassen (idstn integer, stn varchar(100), ort varchar(100), ot varchar(100), gkz integer)",
				"create table if not exists pois (id integer, name varchar(100), ot varchar(100), str_hnr varchar(100), idgkz integer)",
				"insert into gemeinden values (99901, 'Zzbad Tseven'), (99902, 'Zzneustadt Tseven')",
				"insert into strassen values (1, 'Zzweg', 'Zzbad', '', 99901), (2, 'Zzallee', 'Zzbad', 'Nord', 99901), (3, 'Zzweg', 'X', '', 99902), (4, 'Zzgasse', null, null, 99903)",
				"insert into pois values (7, 'Zzmuseum', 'Nord', 'Zzweg 3', 99901)");
		// MiLPOI gets no pois table, so a poi lookup against it fails; its two Zzweg rows differ
		// only in the district column.
		sql("MiLPOI", "create table if not exists gemeinden (gkz integer, gemeinde varchar(100))",
				"create table if not exists strassen (idstn integer, stn varchar(100), ort varchar(100), ot varchar(100), gkz integer)",
				"insert into gemeinden values (99901, 'Zzbad Tseven')",
				"insert into strassen values (1, 'Zzweg', 'Zzbad', 'Nord', 99901), (2, 'Zzweg', 'Zzbad', 'Sued', 99901)");
		server = new TestServer();
		// Written after the server is built because server.app is that server's application
		// folder; the two entries feed the datalist test.
		Files.writeString(server.app.resolve("surveys/demo/text/cities.json"),
				"{\"entries\": [{\"value\": \"1\", \"text\": \"Berlin\"}, {\"value\": \"2\", \"text\": \"Oberhausen\"}]}");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		// The deletions use the same > 99900 bounds as the seeded keys, so only the rows added in
		// start are removed.
		sql("MiDPOI", "delete from gemeinden where gkz > 99900", "delete from strassen where gkz > 99900", "delete from pois where idgkz > 99900");
		sql("MiLPOI", "delete from gemeinden where gkz > 99900", "delete from strassen where gkz > 99900");
	}

	private static void sql(String db, String... statements) throws Exception {
		// Each call opens its own connection with fixed local credentials and closes it and the
		// statement through try-with-resources. Statements run in the given order, and the first
		// one that fails throws and stops the rest.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "postgres");
				Statement s = c.createStatement()) {
			for (String statement : statements)
				s.execute(statement);
		}
	}

	private static String get(String query) throws Exception {
		// Trimmed so that a trailing line break in the body cannot break the exact assertEquals
		// comparisons.
		return server.get(query).body().trim();
	}

	@Test
	void datalistSearchesTextFromLineStartAndByValue() throws Exception {
		String q = "action=readfromdatalist&survey=demo&name=cities.json";
		// Without matchFromLineStart the input matches anywhere in the text and ignores case, so
		// "BER" hits Berlin and the "ber" inside Oberhausen. With the flag, only Berlin begins
		// with it.
		String both = get(q + "&input=BER");
		assertTrue(both.contains("Berlin") && both.contains("Oberhausen"), both);
		String start = get(q + "&input=ber&matchFromLineStart=1");
		assertTrue(start.contains("Berlin") && !start.contains("Oberhausen"), start);
		// value selects an entry by its value field, here "2" for Oberhausen. A file that does not
		// exist gives an empty array, not the placeholder.
		assertTrue(get(q + "&value=2").contains("Oberhausen"));
		assertEquals("[]", get("action=readfromdatalist&survey=demo&name=missing.json&input=ber"));
	}

	@Test
	void midDbFindsMunicipalitiesStreetsAndPois() throws Exception {
		// The words come in the reverse order of the name and still find 99901. Zzneustadt Tseven
		// contains "tseven" but not "zzbad", so it must be left out.
		String gemeinden = get("action=readfrommiddb&type=gemeinden&term=tseven%20zzbad");
		assertTrue(gemeinden.contains("\"value\":\"99901\"") && gemeinden.contains("Zzbad Tseven") && !gemeinden.contains("Zzneustadt"), gemeinden);
		String strassen = get("action=readfrommiddb&type=strassen&gkz=99901&term=zz");
		// A street with a district reads "name, place, district"; one without a district reads
		// only "name, place".
		assertTrue(strassen.contains("Zzallee, Zzbad, Nord") && strassen.contains("\"Zzweg, Zzbad\""), strassen);
		String poi = get("action=readfrommiddb&type=poi&gkz=99901&term=museum%20nord");
		assertTrue(poi.contains("Zzmuseum, Zzweg 3, Nord"), poi);
		// A gkz that is not a number yields the placeholder instead of an error.
		assertEquals(NONE, get("action=readfrommiddb&type=strassen&gkz=abc&term=zz"));
		assertEquals(NONE, get("action=readfrommiddb&type=gemeinden&term=nowhere"));
	}

	@Test
	void milDbTellsRepeatedStreetsApart() throws Exception {
		assertTrue(get("action=readfrommildb&type=gemeinden&term=zzbad").contains("Zzbad Tseven"));
		String strassen = get("action=readfrommildb&type=strassen&gkz=99901&term=zzweg");
		assertTrue(strassen.contains("\"Zzweg\"") && strassen.contains("Zzweg (Zzbad "), strassen);
	}

	@Test
	void emptyTermGivesPlaceholder() throws Exception {
		assertEquals(NONE, get("action=readfrommiddb&type=gemeinden&term="));
		assertEquals(NONE, get("action=readfrommildb&type=gemeinden"));
	}

	@Test
	void lookUpsThatFailCloseTheirConnections() throws Exception {
		// no municipality, a street without a place, a table the database lacks
		assertEquals(NONE, get("action=readfrommiddb&type=strassen&term=zz"));
		// Key 99903 has a street but no municipality row, and that street's place and district are
		// null.
		assertEquals(NONE, get("action=readfrommiddb&type=strassen&gkz=99903&term=zz"));
		assertEquals(NONE, get("action=readfrommildb&type=strassen&term=zz"));
		assertEquals(NONE, get("action=readfrommildb&type=poi&term=zz"));
		// Counts the sessions still attached to either lookup database. After the failing lookups
		// above, zero means each of them closed its connection. This connection goes to the
		// postgres database, so it is not counted itself.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres");
				ResultSet open = c.createStatement().executeQuery("select count(*) from pg_stat_activity where datname in ('MiDPOI', 'MiLPOI')")) {
			open.next();
			assertEquals(0, open.getInt(1));
		}
	}
}
