package de.jalvivan.q.webcati.model;

/**
 * Where the CATI system's REST API of an interview is reached.
 */
public class ApiSettings {

	private final String baseUrl;

	public ApiSettings(String p_baseUrl) {
		// Null when the interview passed no apiurl value.
		baseUrl = p_baseUrl;
	}

	public final String getBaseUrl() {
		return baseUrl;
	}
}
