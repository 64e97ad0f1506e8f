package de.jalvivan.q.capi.model;

import java.io.Serializable;

/**
 * Login of a CAPI install at its central server: the server's servlet URL, company, name and
 * password.
 */
public class ServerSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The URL that all requests go to. Query parameters are appended to it, so it may already
	 * contain a query.
	 */
	private String server;
	private String company;
	private String name;
	private String password;

	/**
	 * All fields stay null.
	 */
	public ServerSettings() {}

	public ServerSettings(String p_server, String p_company, String p_name, String p_password) {
		server = p_server;
		company = p_company;
		name = p_name;
		password = p_password;
	}

	public final String getServer() {
		return server;
	}

	public final String getCompany() {
		return company;
	}

	public final String getName() {
		return name;
	}

	public final String getPassword() {
		return password;
	}
}
