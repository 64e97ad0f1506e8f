package de.jalvivan.q.webcati.model;

import de.jalvivan.q.webcati.enums.CATIHEADER;

import java.util.EnumMap;
import java.util.Map;

import quabedex.base.misc.JsonMapper;

/**
 * The values the CATI system passes when it opens an interview (the CATI header, by the names of
 * CATIHEADER) and the URL of its REST API (name "apiurl"). Without that URL the API is disabled for
 * the interview.
 */
public class CatiSysVariables {

	/** name of the value that holds the REST API's base URL */
	public static final String API_URL = "apiurl";

	private final Map<CATIHEADER, String> header = new EnumMap<>(CATIHEADER.class);
	private final ApiSettings apiSettings;

	/**
	 * @param p_values values by name (for example the request parameters that opened the
	 *            interview); names that are neither a CATIHEADER nor API_URL are ignored
	 */
	public CatiSysVariables(Map<String, String> p_values) {
		String baseUrl = null;
		// Names match case-insensitively; if two keys differ only in case, the one iterated last
		// wins.
		for (Map.Entry<String, String> value : p_values.entrySet()) {
			CATIHEADER name = CATIHEADER.fromName(value.getKey());
			if (name != null) {
				header.put(name, value.getValue());
			} else if (API_URL.equalsIgnoreCase(value.getKey())) {
				baseUrl = value.getValue();
			}
		}
		// Always created, with a null URL when apiurl is absent, so getApiSettings never returns
		// null.
		apiSettings = new ApiSettings(baseUrl);
	}

	/**
	 * @param p_needStudy customer and study id must be set
	 * @param p_needSession the dialer's session and address queue membership ids must be set
	 */
	public static boolean isValid(CatiSysVariables p_vars, boolean p_needStudy, boolean p_needSession) {
		// A null object is invalid; with both flags false any non-null object is valid.
		if (p_vars == null) {
			return false;
		}
		if (p_needStudy && JsonMapper.isAnyEmpty(p_vars.getCustomerId(), p_vars.getStudyId())) {
			return false;
		}
		if (p_needSession && JsonMapper.isAnyEmpty(p_vars.getSessionId(), p_vars.getAqmId())) {
			return false;
		}
		return true;
	}

	public final boolean isDisabled() {
		return JsonMapper.isAnyEmpty(apiSettings.getBaseUrl());
	}

	public final ApiSettings getApiSettings() {
		return apiSettings;
	}

	public final String getCustomerId() {
		return header.get(CATIHEADER.customerid);
	}

	public final String getStudyId() {
		return header.get(CATIHEADER.studyid);
	}

	public final String getQueueId() {
		return header.get(CATIHEADER.queueid);
	}

	public final String getAqmId() {
		return header.get(CATIHEADER.aqmid);
	}

	public final String getSessionId() {
		return header.get(CATIHEADER.sessionid);
	}

	public final String getUserLogin() {
		return header.get(CATIHEADER.userlogin);
	}

	/**
	 * Only the two gop values are numbers; the other headers stay text.
	 */
	public final Long getSessionGop() {
		return toLong(header.get(CATIHEADER.sessiongop));
	}

	public final Long getDomainGop() {
		return toLong(header.get(CATIHEADER.domaingop));
	}

	private static Long toLong(String p_value) {
		try {
			// Blanks around the number are trimmed; text that is no whole number gives null like
			// an absent value, e.g. " 42 " gives 42, "4.2" null.
			return p_value == null ? null : Long.valueOf(p_value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
