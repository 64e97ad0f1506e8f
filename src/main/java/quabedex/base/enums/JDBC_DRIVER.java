package quabedex.base.enums;

public enum JDBC_DRIVER {
	/**
	 * The HSQLDB and SQLite prefixes take a file path. The PostgreSQL prefix fixes the host
	 * localhost and port 5432, so only the database name is appended.
	 */
	HSQLDB("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:file:"),
	PostgreSQL("org.postgresql.Driver", "jdbc:postgresql://localhost:5432/"),
	SQLite("org.sqlite.JDBC", "jdbc:sqlite:");

	private final String driver;
	private final String baseURL;

	private JDBC_DRIVER(String p_driver, String p_baseURL) {
		driver = p_driver;
		baseURL = p_baseURL;
	}

	public String getDriver() {
		// The fully qualified class name of the driver; its library must be on the classpath to
		// load.
		return driver;
	}

	/** Url prefix; the database name or file path is appended. */
	public String getBaseURL() {
		return baseURL;
	}
}
