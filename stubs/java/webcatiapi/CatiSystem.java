/*
 * STAND-IN: the in-process stand-in for an outside CATI telephone system (a server that commands
 * dialers), used by the stand-in client webcatiapi.ApiClient. It keeps accounts, API sessions,
 * dialer playback/record state, prequotas and their cells, address records and log notices in
 * memory. Tests seed and read it through the public methods.
 */
package webcatiapi;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import webcatiapi.model.CATIAPIAddressQueueMembershipRecordData;
import webcatiapi.model.CATIAPIError;
import webcatiapi.model.CATIAPIGeneralResult;
import webcatiapi.model.CATIAPILogNotice;
import webcatiapi.model.CATIAPIStudyPreQuota;
import webcatiapi.model.CATIAPIStudyPreQuotaCell;

public final class CatiSystem {

	/** the session id is unknown or has expired; the caller opens a new session */
	public static final long ERR_SESSION_INVALID = 14;
	public static final long ERR_LOGIN = 1;
	public static final long ERR_NOT_FOUND = 404;

	private static final class Session {
		long timeoutSeconds;
		long lastUse = System.currentTimeMillis();
	}

	private static final Map<String, String> accounts = new HashMap<>();
	private static final Map<String, Session> sessions = new HashMap<>();
	private static final Map<String, String> playback = new HashMap<>();
	private static final Map<String, String> recording = new HashMap<>();
	private static final Map<String, List<CATIAPIStudyPreQuota>> prequotas = new HashMap<>();
	private static final Map<String, List<CATIAPIStudyPreQuotaCell>> cells = new HashMap<>();
	private static final Map<String, LinkedHashMap<String, String>> addresses = new HashMap<>();
	private static final List<CATIAPILogNotice> notices = new LinkedList<>();

	static {
		// the account of the server's default CATI settings (catiCust, catiUser, catiPass)
		accounts.put(key("ACME", "root"), "root");
	}

	private CatiSystem() {}

	private static String key(String... p_parts) {
		return String.join("\n", p_parts);
	}

	public static synchronized void addAccount(String p_customer, String p_login, String p_password) {
		accounts.put(key(p_customer, p_login), p_password);
	}

	/**
	 * Adds a prequota with one cell per value.
	 * 
	 * @return the prequota's id
	 */
	public static synchronized String addPrequota(String p_customerID, String p_studyID, String p_name, String... p_cellValues) {
		CATIAPIStudyPreQuota pq = new CATIAPIStudyPreQuota();
		pq._id = UUID.randomUUID().toString();
		pq.name = p_name;
		prequotas.computeIfAbsent(key(p_customerID, p_studyID), k -> new LinkedList<>()).add(pq);
		List<CATIAPIStudyPreQuotaCell> list = new LinkedList<>();
		for (String value : p_cellValues) {
			CATIAPIStudyPreQuotaCell cell = new CATIAPIStudyPreQuotaCell();
			cell._id = UUID.randomUUID().toString();
			cell.value = value;
			cell.target = 0L;
			cell.count = 0L;
			list.add(cell);
		}
		cells.put(key(p_customerID, p_studyID, pq._id), list);
		return pq._id;
	}

	public static synchronized void setAddressRecord(String p_customerID, String p_studyID, String p_queueID, String p_aqmID, Map<String, String> p_columns) {
		addresses.put(key(p_customerID, p_studyID, p_queueID, p_aqmID), new LinkedHashMap<>(p_columns));
	}

	/**
	 * @return a copy of the record's columns, or null
	 */
	public static synchronized Map<String, String> getAddressRecord(String p_customerID, String p_studyID, String p_queueID, String p_aqmID) {
		LinkedHashMap<String, String> record = addresses.get(key(p_customerID, p_studyID, p_queueID, p_aqmID));
		return record == null ? null : new LinkedHashMap<>(record);
	}

	/**
	 * @return the file played on the dialer session, or null
	 */
	public static synchronized String getPlayback(String p_customerID, String p_studyID, String p_aqmID, String p_sessionID) {
		return playback.get(key(p_customerID, p_studyID, p_aqmID, p_sessionID));
	}

	/**
	 * @return the file the dialer session records to, or null
	 */
	public static synchronized String getRecording(String p_customerID, String p_studyID, String p_aqmID, String p_sessionID) {
		return recording.get(key(p_customerID, p_studyID, p_aqmID, p_sessionID));
	}

	public static synchronized List<CATIAPILogNotice> getNotices() {
		return new LinkedList<>(notices);
	}

	/**
	 * Ends all API sessions, as the CATI system does on a restart.
	 */
	public static synchronized void endSessions() {
		sessions.clear();
	}

	static synchronized String createSession(String p_customer, String p_login, String p_password, long p_timeoutSeconds) {
		String password = accounts.get(key(p_customer, p_login));
		if (password == null || !password.equals(p_password)) {
			return null;
		}
		Session session = new Session();
		session.timeoutSeconds = p_timeoutSeconds;
		String id = UUID.randomUUID().toString();
		sessions.put(id, session);
		return id;
	}

	/**
	 * @return whether the session is open; a use keeps it open. Timeout 0 never expires.
	 */
	static synchronized boolean touch(String p_sessionID) {
		Session session = p_sessionID == null ? null : sessions.get(p_sessionID);
		if (session == null) {
			return false;
		}
		long now = System.currentTimeMillis();
		if (session.timeoutSeconds > 0 && now - session.lastUse > session.timeoutSeconds * 1000) {
			sessions.remove(p_sessionID);
			return false;
		}
		session.lastUse = now;
		return true;
	}

	static synchronized void setPlayback(String p_key, String p_file) {
		if (p_file == null) {
			playback.remove(p_key);
		} else {
			playback.put(p_key, p_file);
		}
	}

	static synchronized void setRecording(String p_key, String p_file) {
		if (p_file == null) {
			recording.remove(p_key);
		} else {
			recording.put(p_key, p_file);
		}
	}

	static String dialerKey(String p_customerID, String p_studyID, String p_aqmID, String p_sessionID) {
		return key(p_customerID, p_studyID, p_aqmID, p_sessionID);
	}

	static synchronized CATIAPIStudyPreQuota[] listPrequotas(String p_customerID, String p_studyID) {
		List<CATIAPIStudyPreQuota> list = prequotas.get(key(p_customerID, p_studyID));
		return list == null ? new CATIAPIStudyPreQuota[0] : list.toArray(new CATIAPIStudyPreQuota[0]);
	}

	static synchronized CATIAPIStudyPreQuotaCell[] listCells(String p_customerID, String p_studyID, String p_prequotaID) {
		List<CATIAPIStudyPreQuotaCell> list = cells.get(key(p_customerID, p_studyID, p_prequotaID));
		return list == null ? null : list.toArray(new CATIAPIStudyPreQuotaCell[0]);
	}

	/**
	 * The record's columns; each _id names the record and the column.
	 */
	static synchronized CATIAPIAddressQueueMembershipRecordData[] readAddress(String p_customerID, String p_studyID, String p_queueID, String p_aqmID) {
		String recordKey = key(p_customerID, p_studyID, p_queueID, p_aqmID);
		LinkedHashMap<String, String> record = addresses.get(recordKey);
		if (record == null) {
			return null;
		}
		List<CATIAPIAddressQueueMembershipRecordData> data = new LinkedList<>();
		for (Map.Entry<String, String> column : record.entrySet()) {
			CATIAPIAddressQueueMembershipRecordData field = new CATIAPIAddressQueueMembershipRecordData();
			field._id = key(recordKey, column.getKey());
			field.columnName = column.getKey();
			field.recordValue = column.getValue();
			data.add(field);
		}
		return data.toArray(new CATIAPIAddressQueueMembershipRecordData[0]);
	}

	/**
	 * @return false if a field names no known record
	 */
	static synchronized boolean updateAddress(CATIAPIAddressQueueMembershipRecordData[] p_data) {
		for (CATIAPIAddressQueueMembershipRecordData field : p_data) {
			int split = field._id == null ? -1 : field._id.lastIndexOf('\n');
			if (split < 0 || !addresses.containsKey(field._id.substring(0, split))) {
				return false;
			}
		}
		for (CATIAPIAddressQueueMembershipRecordData field : p_data) {
			int split = field._id.lastIndexOf('\n');
			addresses.get(field._id.substring(0, split)).put(field.columnName, field.recordValue);
		}
		return true;
	}

	static synchronized void addNotices(CATIAPILogNotice[] p_notices) {
		for (CATIAPILogNotice notice : p_notices) {
			notices.add(notice);
		}
	}

	static <T extends CATIAPIGeneralResult> T fail(T p_result, long p_code, String p_text) {
		p_result.success = false;
		p_result.error = new CATIAPIError();
		p_result.error.code = p_code;
		p_result.error.errorText = p_text;
		return p_result;
	}
}
