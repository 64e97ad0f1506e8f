package quabedex.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;
import quabedex.html.server.AdminActionHandler;

/**
 * databaseconnection NAME = ("table", (col1, col2, ...)) or ("database", "table", (...)): a table
 * of the server's database (by default the database named like the survey) with text columns,
 * which the script reads and writes. The table is created when missing.
 */
public class DatabaseConnection
{
	/**
	 * Column names start with a letter, then letters, digits or "_"; e.g. "2nd" or "a-b" is
	 * rejected.
	 */
	private static final String IDENTIFIER = "[a-zA-Z][a-zA-Z0-9_]*";
	private final SurveyScript script;
	private final String name;
	private final String database;
	private final String table;
	private final List<String> columns = new LinkedList<String>();

	public DatabaseConnection(SurveyScript p_script, String p_name, String p_database, String p_table, Token[] p_columns) {
		this.script = p_script;
		this.name = p_name;
		this.database = p_database;
		this.table = p_table;
		for (Token token : Token.compact(p_columns)) {
			String column = token.getValue();
			// Invalid columns are logged and left out; the valid ones are still used.
			if (column.matches(IDENTIFIER)) {
				columns.add(column);
			} else {
				p_script.getLogger().error(String.format("DatabaseConnection %s: Invalid column name '%s'", p_name, column));
			}
		}
	}

	/** the database the table lives in */
	public final String getSourceName() {
		// Without its own database name, the table lives in the database named after the survey.
		return database != null ? database : script.getSurveyId();
	}

	public final String getTable() {
		return table;
	}

	public final List<String> getColumns() {
		return columns;
	}

	/** a new connection to the database; the caller closes it */
	public final Connection open() throws SQLException {
		AdminActionHandler server = script.repository.getServer();
		// Every call opens a new connection with the server's credentials; nothing is pooled or
		// kept here.
		return DriverManager.getConnection(server.getJdbcUrl(getSourceName()), AdminActionHandler.getDbUser(), AdminActionHandler.getDbPassword());
	}

	/** creates the table when it does not exist yet */
	public final void init() {
		// With no valid column no table can be made, so nothing is sent to the database.
		if (columns.isEmpty()) {
			script.getLogger().error("DatabaseConnection " + name + " without columns");
			return;
		}
		// Example: table t with columns a, b gives "create table if not exists t (a text, b
		// text)".
		StringBuilder sql = new StringBuilder("create table if not exists ").append(table).append(" (");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(columns.get(i)).append(" text");
		}
		sql.append(')');
		// Statement and connection are closed in reverse order, even when execute fails.
		try (Connection connection = open(); Statement statement = connection.createStatement()) {
			statement.execute(sql.toString());
		} catch (SQLException | RuntimeException e) {
			script.getLogger().error("DatabaseConnection " + name + ": " + e.getMessage());
		}
	}
}
