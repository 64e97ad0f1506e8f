package quabedex.base;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * fromdb(var, ["key",] "connection"): the variable gets the value of the column of its name of
 * the databaseconnection's table, from the row whose first column holds the key (by default the
 * case id); without such a row it keeps its value.
 */
final class FromDbAction extends ScriptAction {
	private final String variable;
	private final String key;
	private final String connection;

	FromDbAction(String variable, String connection) {
		this(variable, null, connection);
	}

	FromDbAction(String variable, String key, String connection) {
		this.variable = variable;
		this.key = key;
		this.connection = connection;
	}

	@Override
	void execute(SurveyScript script) {
		DatabaseConnection db = script.getDatabaseConnection(connection);
		Variable2 var = script.getVariableChecked(variable);
		// The variable's name must be a column, since the select reads that column.
		if (db == null || var == null || !db.getColumns().contains(variable)) {
			script.logError("fromdb: no databaseconnection " + connection + " with a column " + variable);
			return;
		}
		// The first listed column is always the key column.
		String keyColumn = db.getColumns().get(0);
		// try-with-resources closes the statement and the connection even when a step fails.
		try (Connection c = db.open();
				PreparedStatement select = c.prepareStatement("select " + variable + " from " + db.getTable() + " where " + keyColumn + " = ?")) {
			// Without a key the case id is looked up; a given key goes through replace() first.
			select.setString(1, key == null ? script.getCaseId() : replace(key, script));
			try (ResultSet row = select.executeQuery()) {
				// Only the first matching row is read; with no row the variable keeps its value.
				if (row.next()) {
					var.setValue(row.getString(1));
				}
			}
		} catch (SQLException | RuntimeException e) {
			script.logError("fromdb " + variable + ": " + e.getMessage());
		}
	}
}
