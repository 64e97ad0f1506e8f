package quabedex.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import quabedex.base.tokenizer.Token;

/**
 * simpledatabaseconnection NAME = ("jdbc url", "user", "password"): a database outside the server
 * that the script reaches by its JDBC address.
 */
public class SimpleDatabaseConnection
{
	private final SurveyScript script;
	private final String name;
	private String url;
	private String user;
	private String password;

	public SimpleDatabaseConnection(SurveyScript p_script, String p_name, Token[] p_definition) {
		this.script = p_script;
		this.name = p_name;
		Token[] args = Token.compact(p_definition);
		// Three tokens of type 3 give url, user and password; one gives only the url and leaves
		// user null.
		if (args.length == 3 && args[0].getType() == 3 && args[1].getType() == 3 && args[2].getType() == 3) {
			url = args[0].getValue();
			user = args[1].getValue();
			password = args[2].getValue();
		} else if (args.length == 1 && args[0].getType() == 3) {
			url = args[0].getValue();
		} else {
			// url stays null here.
			p_script.getLogger().error("SimpleDatabaseConnection " + p_name + " with invalid syntax!");
		}
	}

	/** a new connection; the caller closes it */
	public final Connection open() throws SQLException {
		// A null user means no credentials are passed, so password is used only together with
		// user.
		return user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
	}

	/** checks that the address is a JDBC address */
	public final void init() {
		// A null url is left as is; an address without "jdbc:" is logged and cleared.
		if (url != null && !url.startsWith("jdbc:")) {
			script.getLogger().error("SimpleDatabaseConnection " + name + ": invalid address " + url);
			url = null;
		}
	}
}
