package quabedex.base;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * todb(var, ["key",] "connection"): stores the variable's value in the column of its name (not
 * the first) of the databaseconnection's table, in the row whose first column holds the key (by default the case
 * id); the row is added when there is none.
 */
final class ToDbAction extends ScriptAction {
	private final String variable;
	private final String key;
	private final String connection;

	ToDbAction(String variable, String connection) {
		this(variable, null, connection);
	}

	ToDbAction(String variable, String key, String connection) {
		this.variable = variable;
		this.key = key;
		this.connection = connection;
	}

	@Override
	void execute(SurveyScript script) {
		DatabaseConnection db = script.getDatabaseConnection(connection);
		Variable2 var = script.getVariableChecked(variable);
		// indexOf < 1 rejects both a name that is not among the columns and the first column,
		// which holds the key.
		if (db == null || var == null || db.getColumns().indexOf(variable) < 1) {
			script.logError("todb: no databaseconnection " + connection + " with a value column " + variable);
			return;
		}
		String keyColumn = db.getColumns().get(0);
		// Without an explicit key the case id picks the row; a given key goes through replace
		// first.
		String keyValue = key == null ? script.getCaseId() : replace(key, script);
		try (Connection c = db.open();
				PreparedStatement update = c.prepareStatement("update " + db.getTable() + " set " + variable + " = ? where " + keyColumn + " = ?")) {
			update.setString(1, var.getValueText());
			update.setString(2, keyValue);
			// Update first and insert only when no row matched, so repeated calls overwrite one
			// row per key instead of adding rows.
			if (update.executeUpdate() == 0) {
				try (PreparedStatement insert = c.prepareStatement("insert into " + db.getTable() + " (" + keyColumn + ", " + variable + ") values (?, ?)")) {
					insert.setString(1, keyValue);
					insert.setString(2, var.getValueText());
					insert.executeUpdate();
				}
			}
		} catch (SQLException | RuntimeException e) {
			script.logError("todb " + variable + ": " + e.getMessage());
		}
	}
}
