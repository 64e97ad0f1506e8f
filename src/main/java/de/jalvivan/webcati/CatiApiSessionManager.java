/*
 * Wraps calls to a remote CATI web API for a running interview: dialer playback and recording,
 * prequota cell lookup, address field updates and log notices. Most public calls return at once
 * when CATI is disabled. Otherwise they check the ids they need from the interview's CATI system
 * variables and throw CatiRequestFailedException when one is missing. Requests borrow an ApiClient
 * from a static pool shared by all threads, where each client maps to true while borrowed and
 * false while idle. Each request runs the same loop of up to three attempts, and a finally block
 * hands a held client back as idle.
 */
package de.jalvivan.webcati;

import de.jalvivan.q.exceptions.CatiRequestFailedException;
import de.jalvivan.q.webcati.model.CatiSysVariables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quabedex.base.SurveyScript;
import quabedex.base.misc.JsonMapper;
import quabedex.html.server.AdminActionHandler;

import webcatiapi.ApiClient;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordData;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordDataParameterList;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordDataResultList;
import webcatiapi.model.CATIAPIGeneralResult;
import webcatiapi.model.CATIAPIIntegerResult;
import webcatiapi.model.CATIAPILogNotice;
import webcatiapi.model.CATIAPILogNoticeParameterList;
import webcatiapi.model.CATIAPILogNoticeResultList;
import webcatiapi.model.CATIAPIPRAddressQueueMembershipRecordDataList;
import webcatiapi.model.CATIAPIPRStudyPrequotaList;
import webcatiapi.model.CATIAPIPagedRequestStudyOrientedList;
import webcatiapi.model.CATIAPIParameterDialerSoundOff;
import webcatiapi.model.CATIAPIParameterDialerSoundOn;
import webcatiapi.model.CATIAPISessionCreationInfo;
import webcatiapi.model.CATIAPISessionResultList;
import webcatiapi.model.CATIAPIStudyPreQuota;
import webcatiapi.model.CATIAPIStudyPreQuotaCell;
import webcatiapi.model.CATIAPIStudyPreQuotaCellResultList;
import webcatiapi.model.CATIAPIStudyPreQuotaResultList;

public final class CatiApiSessionManager {

	/**
	 * Static and shared across threads and interviews. Entries are added only in acquireClient and
	 * never removed, so the pool only grows. A key maps to true while one caller holds it and to
	 * false once it is put back.
	 */
	private static Map<ApiClient, Boolean> clientPool = new ConcurrentHashMap<ApiClient, Boolean>();
	/**
	 * Error codes for which the retry loops open a fresh session before the next attempt; any
	 * other failure is retried on the same session.
	 */
	private static final int[] retryStatusCodes = {14, 15, 215, 239};

	/**
	 * Hands out one client marked busy, or null when the system variables or base URL are missing.
	 * It is synchronized so two threads can't both claim the same idle entry between the get and
	 * the put below. The network call that opens a new session also runs under this lock, so other
	 * callers wait meanwhile.
	 */
	private static synchronized ApiClient acquireClient(final SurveyScript interview) {
		final CatiSysVariables sysvar = interview.getCatiSysVariables();
		if (!CatiSysVariables.isValid(sysvar, false, false)) {
			return null;
		}

		final String baseUrl = sysvar.getApiSettings().getBaseUrl();
		if (JsonMapper.isAnyEmpty(baseUrl)) {
			return null;
		}

		ApiClient client = null;
		// Takes the first idle entry the map's iteration yields; ConcurrentHashMap gives no order,
		// so which idle client is reused is unspecified.
		for (final ApiClient existingClient : clientPool.keySet()) {
			if (!clientPool.get(existingClient)) {
				client = existingClient;
				clientPool.put(client, true);
				break;
			}
		}
		if (client == null) {
			client = new ApiClient();
			client.BaseURL = baseUrl;
			final CATIAPIIntegerResult resultClientTimeout = new CATIAPIIntegerResult();
			resultClientTimeout.data = 0l; // Session timeout 0
			client.ChangeSessionTimeout(resultClientTimeout);
			// If session creation fails, openSession's replace finds no key for this fresh client
			// and does nothing, so the client is dropped and never enters the pool.
			client = openSession(interview, client);
			if (client != null)
				clientPool.put(client, true);
		}
		return client;
	}

	/**
	 * With a null client it first acquires one, which can itself open a session. Returns the same
	 * client with RequestSessionID set from the first element of the result data, or null when
	 * session creation fails or throws. A null return does not remove the client from the pool,
	 * but puts a pooled client back as idle, since the caller no longer holds it.
	 */
	private static ApiClient openSession(final SurveyScript interview, ApiClient client) {
		if (client == null)
			client = acquireClient(interview);
		if (client == null)
			return null;

		final CATIAPISessionCreationInfo sessionInfo = new CATIAPISessionCreationInfo();
		sessionInfo.customerName = AdminActionHandler.getCatiCustomer();
		sessionInfo.login = AdminActionHandler.getCatiUser();
		sessionInfo.password = AdminActionHandler.getCatiPassword();
		sessionInfo.application = ApiClient.CATIENUMAPPLICATION_QDOT;

		try {
			final CATIAPISessionResultList result = client.CreateSession(sessionInfo);
			if (result.success) {
				// Only the first returned session entry is used; its id is carried by this client
				// for every later request made on it.
				client.RequestSessionID = result.data[0]._id;

			} else {
				interview.logError("CreateSession: " + result.error.errorText);
				clientPool.replace(client, false);
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			clientPool.replace(client, false);
			return null;
		}

		return client;
	}

	/**
	 * Linear scan over the four codes; for example 215 returns true and 216 returns false.
	 */
	private static boolean isRetryStatusCode(final long statusCode) {
		for (final int retryStatusCode : retryStatusCodes)
			if (statusCode == retryStatusCode)
				return true;
		return false;
	}

	/**
	 * Does nothing when CATI is disabled; otherwise any failure surfaces as
	 * CatiRequestFailedException.
	 */
	public static void dialerPlaybackOn(final SurveyScript interview, String filename) {
		if (interview.getCatiSysVariables().isDisabled())
			return;
		dialerPlayback(interview, filename, true);
	}

	public static void dialerPlaybackOff(final SurveyScript interview) {
		if (interview.getCatiSysVariables().isDisabled())
			return;
		dialerPlayback(interview, null, false);
	}

	/**
	 * The checks run in this order before any client is borrowed, so a missing filename or id
	 * throws without touching the pool. Playback on needs a non-empty filename; playback off sends
	 * none.
	 */
	private static void dialerPlayback(final SurveyScript interview, String filename, boolean on) {
		if (on && JsonMapper.isAnyEmpty(filename))
			throw new CatiRequestFailedException(interview,
		 "DialerPlayback" + (on ? "On" : "Off") + " request failed because the missing parameter 'filename'.");

		final CatiSysVariables sysvar = interview.getCatiSysVariables();
		if (!CatiSysVariables.isValid(sysvar, true, true))
			throw new CatiRequestFailedException(interview,
		 "DialerPlayback" + (on ? "On" : "Off") + " request failed due to missing CATI sysvariables.");

		final String cu = sysvar.getCustomerId();
		final String st = sysvar.getStudyId();
		final String aqm = sysvar.getAqmId();
		final String ses = sysvar.getSessionId();
		if (JsonMapper.isAnyEmpty(st, cu, aqm, ses))
			throw new CatiRequestFailedException(interview,
		 "DialerPlayback" + (on ? "On" : "Off") + " request failed due to missing values from CATI header.");

		// May be null; the loop below treats that as a failed attempt instead of throwing here.
		ApiClient client = acquireClient(interview);
		int attempt = 0;
		boolean success = false;
		// Shared retry pattern: at most 3 attempts. While no client is held, each attempt fails at
		// once with "NO CLIENT SESSION" and a session is reopened. With a client, a new session is
		// opened only for the status codes in retryStatusCodes. An interrupted pause ends the
		// attempts with the interrupt flag set again.
		try {
			// Worked trace: attempt 1 fails with code 215, so a new session is opened and the
			// thread sleeps 100 ms. Attempt 2 fails with another code, so the same session is kept
			// and it sleeps again. Attempt 3 fails and the loop ends with no reopen or sleep,
			// giving at most two pauses, 200 ms in total.
			while (!success && attempt < 3) {
				if (attempt > 0) {
					interview.logError("DialerPlayback RETRY");
				}
				attempt++;
				CATIAPIGeneralResult result = null;
				if (client != null) {
					if (on) {
						CATIAPIParameterDialerSoundOn param = new CATIAPIParameterDialerSoundOn();
						param.aqmID = aqm;
						param.customerID = cu;
						param.filename = filename;
						param.sessionID = ses;
						param.studyID = st;
						result = client.DialerPlaybackOn(param);
					}
					else {
						CATIAPIParameterDialerSoundOff param = new CATIAPIParameterDialerSoundOff();
						param.aqmID = aqm;
						param.customerID = cu;
						param.sessionID = ses;
						param.studyID = st;
						result = client.DialerPlaybackOff(param);
					}
					success = result.success;
				}
				if (!success) {
					// result stays null when no client was held, so the client test must come
					// first to pick the fixed text instead of reading result.error.
					final String errorMessage = client == null ? "NO CLIENT SESSION" : result.error.errorText;
					interview.logError("Playback: " + errorMessage);
					// No reopen or pause after the third attempt, since the loop ends anyway. The
					// null-client test before isRetryStatusCode short-circuits, so result.error is
					// never read when no request was sent. openSession can return null, making the
					// next attempt fail fast.
					if (attempt < 3) {
						// Re-open session
						if (client == null || isRetryStatusCode(result.error.code))
							client = openSession(interview, client);
						try {
							Thread.sleep(100);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
			}
		} finally {
			// Returns the client to the pool as idle, whether the call succeeded, failed or threw.
			// This must run before the throw below, or the client would stay marked busy.
			if (client != null)
				clientPool.put(client, false);
		}
		// Also reached when an interrupt broke the loop early, so an interrupted call reports
		// failure as well.
		if (!success)
			throw new CatiRequestFailedException(interview,
		 "DialerPlayback" + (on ? "On" : "Off") + " request failed.");
	}

	public static void dialerRecordOn(final SurveyScript interview, String filename) {
		if (interview.getCatiSysVariables().isDisabled())
			return;
		dialerRecord(interview, filename, true);
	}

	public static void dialerRecordOff(final SurveyScript interview) {
		if (interview.getCatiSysVariables().isDisabled())
			return;
		dialerRecord(interview, null, false);
	}

	/**
	 * Same flow as dialerPlayback, calling the record endpoints with the same two parameter types.
	 */
	private static void dialerRecord(final SurveyScript interview, String filename, boolean record) {
		if (record && JsonMapper.isAnyEmpty(filename))
			throw new CatiRequestFailedException(interview,
		 "DialerRecord" + (record ? "On" : "Off") + " request failed because the missing parameter 'filename'.");

		final CatiSysVariables sysvar = interview.getCatiSysVariables();
		if (!CatiSysVariables.isValid(sysvar, true, true))
			throw new CatiRequestFailedException(interview,
		 "DialerRecord" + (record ? "On" : "Off") + " request failed due to missing CATI sysvariables.");

		final String cu = sysvar.getCustomerId();
		final String st = sysvar.getStudyId();
		final String aqm = sysvar.getAqmId();
		final String ses = sysvar.getSessionId();
		if (JsonMapper.isAnyEmpty(st, cu, aqm, ses))
			throw new CatiRequestFailedException(interview,
		 "DialerRecord" + (record ? "On" : "Off") + " request failed due to missing values in CATI sysvariables.");

		ApiClient client = acquireClient(interview);
		int attempt = 0;
		boolean success = false;
		try {
			while (!success && attempt < 3) {
				if (attempt > 0) {
					interview.logError("DialerRecord RETRY");
				}
				attempt++;
				CATIAPIGeneralResult result = null;
				if (client != null) {
					if (record) {
						CATIAPIParameterDialerSoundOn param = new CATIAPIParameterDialerSoundOn();
						param.aqmID = aqm;
						param.customerID = cu;
						param.filename = filename;
						param.sessionID = ses;
						param.studyID = st;
						result = client.DialerRecordOn(param);
					}
					else {
						CATIAPIParameterDialerSoundOff param = new CATIAPIParameterDialerSoundOff();
						param.aqmID = aqm;
						param.customerID = cu;
						param.sessionID = ses;
						param.studyID = st;
						result = client.DialerRecordOff(param);
					}
					success = result.success;
				}
				if (!success) {
					final String errorMessage = client == null ? "NO CLIENT SESSION" : result.error.errorText;
					interview.logError("Record: " + errorMessage);
					if (attempt < 3) {
						// Re-open session
						if (client == null || isRetryStatusCode(result.error.code))
							client = openSession(interview, client);
						try {
							Thread.sleep(100);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
			}
		} finally {
			if (client != null)
				clientPool.put(client, false);
		}
		if (!success)
			throw new CatiRequestFailedException(interview,
		 "DialerRecord" + (record ? "On" : "Off") + " request failed.");
	}

	/**
	 * Returns null only when CATI is disabled; otherwise it returns the cells or throws. It costs
	 * two borrow-and-request cycles: findPreQuotaId resolves the name to an id first, then the
	 * cell list is read for that id.
	 */
	public static CATIAPIStudyPreQuotaCell[] getPreQuotaCells(final SurveyScript interview, final String pqName) {
		if (interview.getCatiSysVariables().isDisabled())
			return null;

		if (JsonMapper.isAnyEmpty(pqName))
			throw new CatiRequestFailedException(interview,
			 "GetPreQuota request failed due to missing parameter 'pqName'.");

		final CatiSysVariables sysvar = interview.getCatiSysVariables();
		if (!CatiSysVariables.isValid(sysvar, true, false))
			throw new CatiRequestFailedException(interview,
			 "GetPreQuota request failed due to missing CATI sysvariables.");

		final String cu = sysvar.getCustomerId();
		final String st = sysvar.getStudyId();
		if (JsonMapper.isAnyEmpty(st, cu))
			throw new CatiRequestFailedException(interview,
			 "GetPreQuota request failed due to missing values in CATI sysvariables.");

		// findPreQuotaId returns null both when the list read fails and when no prequota has this
		// name; the two cases share this message, and the log written by findPreQuotaId tells them
		// apart.
		final String pqId = findPreQuotaId(interview, pqName);
		if (pqId == null)
			throw new CatiRequestFailedException(interview,
			 "GetPreQuota request failed because the prequota id couldn't be retrieved.");

		CATIAPIStudyPreQuotaCell[] pqCells = null;
		ApiClient client = acquireClient(interview);
		int attempt = 0;
		boolean success = false;

		try {
			while (!success && attempt < 3) {
				if (attempt > 0) {
					interview.logError("GetPreQuota RETRY");
				}
				attempt++;

				CATIAPIStudyPreQuotaCellResultList result = null;
				if (client != null) {
					final CATIAPIPRStudyPrequotaList request = new CATIAPIPRStudyPrequotaList();
					request.customerID = cu;
					request.studyID = st;
					request.prequotaID = pqId;
					request.limit = -1L;
					request.start = 0L;
					result = client.studyPrequotaCellListRead(request);
					success = result.success;
				}

				// Breaks out before the failure handling below, which would otherwise log an error
				// and try again.
				if (success) {
					pqCells = result.data;
					break;
				}

				final String errorMessage = client == null ? "NO CLIENT SESSION" : result.error.errorText;
				interview.logError("StudyPrequotaCellListRead: " + errorMessage);
				if (attempt < 3) {
					// Re-open session
					if (client == null || isRetryStatusCode(result.error.code))
						client = openSession(interview, client);
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		} finally {
			if (client != null)
				clientPool.put(client, false);
		}
		// Tests pqCells instead of success, so a successful response whose data is null also
		// throws.
		if (pqCells == null)
			throw new CatiRequestFailedException(interview,
			 "GetPreQuota request failed.");

		return pqCells;
	}

	/**
	 * Reads all cells of the prequota and returns the first whose value equals pqValue exactly
	 * (case-sensitive String.equals). Throws when pqValue is empty or no cell matches.
	 */
	public static CATIAPIStudyPreQuotaCell getPreQuotaCell(final SurveyScript interview, final String pqName,
	 final String pqValue) {
		if (interview.getCatiSysVariables().isDisabled())
			return null;

		final CATIAPIStudyPreQuotaCell[] pqCells = getPreQuotaCells(interview, pqName);
		if (pqCells == null || JsonMapper.isAnyEmpty(pqValue))
			throw new CatiRequestFailedException(interview,
			 "GetPreQuotaCell request failed.");

		for (final CATIAPIStudyPreQuotaCell pqCell : pqCells)
			if (pqCell.value.equals(pqValue))
				return pqCell;

		throw new CatiRequestFailedException(interview,
		 "GetPreQuotaCell cell not found [" + pqName + "." + pqValue + "].");
	}

	/**
	 * Returns null instead of throwing, leaving the exception to getPreQuotaCells. The name
	 * comparison is exact and the first match wins.
	 */
	private static String findPreQuotaId(final SurveyScript interview, final String pqName) {
		final CatiSysVariables sysvar = interview.getCatiSysVariables();
		if (!CatiSysVariables.isValid(sysvar, true, false) || JsonMapper.isAnyEmpty(pqName))
			return null;
		final String cu = sysvar.getCustomerId();
		final String st = sysvar.getStudyId();
		if (JsonMapper.isAnyEmpty(cu, st))
			return null;

		String pqId = null;
		ApiClient client = acquireClient(interview);
		int attempt = 0;
		boolean success = false;

		try {
			while (!success && attempt < 3) {
				if (attempt > 0) {
					interview.logError("GetPreQuotaId RETRY");
				}
				attempt++;

				CATIAPIStudyPreQuotaResultList result = null;
				if (client != null) {
					final CATIAPIPagedRequestStudyOrientedList request = new CATIAPIPagedRequestStudyOrientedList();
					request.customerID = cu;
					request.studyID = st;
					request.limit = -1L;
					request.start = 0L;
					result = client.studyPrequotaListRead(request);
					success = result.success;
				}

				// A successful read ends the loop even when no name matches, so a missing prequota
				// is logged once and not retried.
				if (success) {
					for (final CATIAPIStudyPreQuota pq : result.data) {
						if (pq.name.equals(pqName)) {
							pqId = pq._id;
							break;
						}
					}
					if (pqId == null)
						interview.logError("StudyPrequotaListRead: Prequota not found [" + pqName + "]");

				} else {
					final String errorMessage = client == null ? "NO CLIENT SESSION" : result.error.errorText;
					interview.logError("StudyPrequotaListRead: " + errorMessage);
					if (attempt < 3) {
						// Re-open session
						if (client == null || isRetryStatusCode(result.error.code))
							client = openSession(interview, client);
						try {
							Thread.sleep(100);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
			}
		} finally {
			if (client != null)
				clientPool.put(client, false);
		}
		return pqId;
	}

	/**
	 * value may be empty but not null. Reads the whole address record set, changes the first
	 * record whose column name equals fieldId in that array, then writes the full array back in
	 * one update.
	 */
	public static void setAddressField(final SurveyScript interview, final String fieldId, final String
	 value) {
		if (interview.getCatiSysVariables().isDisabled())
			return;

		if (JsonMapper.isAnyEmpty(fieldId) || value == null)
			throw new CatiRequestFailedException(interview,
		 "SetAddressField request impossible due to missing parameters (field / value).");

		// getAddressRecords throws on its own failures, so its exception reaches the caller before
		// this check.
		final CATIAPIAddressQueueMembershipRecordData[] addrData = getAddressRecords(interview);
		if (addrData == null)
			throw new CatiRequestFailedException(interview,
		 "SetAddressField request failed because the address couldn't be retrieved.");

		boolean fieldFound = false;
		for (final CATIAPIAddressQueueMembershipRecordData field : addrData) {
			if (field.columnName.equals(fieldId)) {
				field.recordValue = value;
				fieldFound = true;
				break;
			}
		}
		if (!fieldFound)
			throw new CatiRequestFailedException(interview,
		 "SetAddressField unknown column [" + fieldId + "].");

		// The update sends every record, not only the changed one, so all other fields go back
		// with the values just read.
		if (!updateAddressRecords(interview, addrData))
			throw new CatiRequestFailedException(interview,
		 "SetAddressField request failed.");
	}

	/**
	 * Public and also used by setAddressField; returns null only when CATI is disabled. It needs
	 * customer, study, queue and AQM ids and applies the same isValid(sysvar, true, false) check
	 * as the prequota reads.
	 */
	public static CATIAPIAddressQueueMembershipRecordData[] getAddressRecords(final SurveyScript interview) {
		if (interview.getCatiSysVariables().isDisabled())
			return null;

		final CatiSysVariables sysvar = interview.getCatiSysVariables();
		if (!CatiSysVariables.isValid(sysvar, true, false))
			throw new CatiRequestFailedException(interview,
			 "AddressSingleRecordRead request failed due to missing CATI sysvariables.");

		final String cu = sysvar.getCustomerId();
		final String st = sysvar.getStudyId();
		final String que = sysvar.getQueueId();
		final String aqm = sysvar.getAqmId();
		if (JsonMapper.isAnyEmpty(cu, st, que, aqm))
			throw new CatiRequestFailedException(interview,
			 "AddressSingleRecordRead request failed due to missing values in CATI sysvariables.");

		// Built once outside the loop and resent unchanged on each attempt.
		final CATIAPIPRAddressQueueMembershipRecordDataList request = new CATIAPIPRAddressQueueMembershipRecordDataList();
		request.customerID = cu;
		request.studyID = st;
		request.queueID = que;
		request.aqmID = aqm;
		request.limit = -1L;
		request.start = 0L;

		CATIAPIAddressQueueMembershipRecordData[] addrData = null;
		ApiClient client = acquireClient(interview);
		int attempt = 0;
		boolean success = false;

		try {
			while (!success && attempt < 3) {
				if (attempt > 0) {
					interview.logError("AddressSingleRecordRead RETRY");
				}
				attempt++;

				CATIAPIAddressQueueMembershipRecordDataResultList result = null;
				if (client != null) {
					result = client.AddressSingleRecordRead(request);
					success = result.success;
				}

				if (success) {
					addrData = result.data;
					break;
				}

				final String errorMessage = client == null ? "NO CLIENT SESSION" : result.error.errorText;
				interview.logError("AddressSingleRecordRead: " + errorMessage);
				if (attempt < 3) {
					// Re-open session
					if (client == null || isRetryStatusCode(result.error.code))
						client = openSession(interview, client);
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		} finally {
			if (client != null)
				clientPool.put(client, false);
		}
		if (!success)
			throw new CatiRequestFailedException(interview,
			 "AddressSingleRecordRead request failed.");
		return addrData;
	}

	/**
	 * Returns false instead of throwing, so setAddressField raises the exception. It applies the
	 * stricter isValid(sysvar, true, true) check and also rejects a null or empty array.
	 */
	private static boolean updateAddressRecords(final SurveyScript interview,
	 final CATIAPIAddressQueueMembershipRecordData[] addrData) {
		final CatiSysVariables sysvar = interview.getCatiSysVariables();
		if (!CatiSysVariables.isValid(sysvar, true, true) || addrData == null || addrData.length == 0) {
			interview.logError("AddressSingleRecordUpdate: Missing CATI sysvariables or new dataset.");
			return false;
		}

		final Long gop = sysvar.getSessionGop();

		final CATIAPIAddressQueueMembershipRecordDataParameterList request =
		 new CATIAPIAddressQueueMembershipRecordDataParameterList();
		request.data = addrData;
		// Without a session GOP the request field keeps the default the model class gives it.
		if (gop != null)
			request.sessionGop = gop;

		ApiClient client = acquireClient(interview);
		int attempt = 0;
		boolean success = false;

		try {
			while (!success && attempt < 3) {
				if (attempt > 0) {
					interview.logError("SetAddressField RETRY");
				}
				attempt++;

				CATIAPIAddressQueueMembershipRecordDataResultList result = null;
				if (client != null) {
					result = client.AddressSingleRecordUpdate(request);
					success = result.success;
				}

				// continue jumps straight to the loop test, which now fails because success is
				// true, so this ends the loop.
				if (success)
					continue;

				final String errorMessage = client == null ? "NO CLIENT SESSION" : result.error.errorText;
				interview.logError("AddressSingleRecordUpdate: " + errorMessage);
				if (attempt < 3) {
					// Re-open session
					if (client == null || isRetryStatusCode(result.error.code))
						client = openSession(interview, client);
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		} finally {
			if (client != null)
				clientPool.put(client, false);
		}
		return success;
	}

	/**
	 * Returns a boolean instead of throwing, so it can be called while handling a
	 * CatiRequestFailedException without raising another. It needs the failure's interview, valid
	 * sysvars and a domain GOP; otherwise it returns false with no request sent.
	 */
	public static boolean logFailureNotice(final CatiRequestFailedException failure) {
		if (failure.getInterview() == null)
			return false;
		final SurveyScript interview = failure.getInterview();
		final CatiSysVariables sysvar = interview.getCatiSysVariables();
		if (!CatiSysVariables.isValid(sysvar, true, false))
			return false;

		final Long gop = sysvar.getDomainGop();
		if (gop == null)
			return false;
		final String userLogin = sysvar.getUserLogin();

		ApiClient client = acquireClient(interview);
		int attempt = 0;
		boolean success = false;

		try {
			while (!success && attempt < 3) {
				if (attempt > 0) {
					interview.logError("LogNoticeListCreate RETRY");
				}
				attempt++;

				CATIAPILogNoticeResultList result = null;
				if (client != null) {
					// The notice is rebuilt on every attempt; its text is the failure message
					// prefixed with ":Q.: ". userLogin is not checked, so it may be sent as null.
					final CATIAPILogNotice notice = new CATIAPILogNotice();
					notice._rev = 1L;
					notice.domainGop = gop;
					notice.domObjectType = "addressQueueMembership";
					notice.noticeType = "info";
					notice.userLogin = userLogin;
					notice.text = ":Q.: " + failure.getMessage();

					final CATIAPILogNoticeParameterList request = new CATIAPILogNoticeParameterList();
					request.data = new CATIAPILogNotice[] {notice};

					result = client.LogNoticeListCreate(request);
					success = result.success;
				}

				if (success)
					continue;

				final String errorMessage = client == null ? "NO CLIENT SESSION" : result.error.errorText;
				interview.logError("LogNoticeListCreate: " + errorMessage);
				if (attempt < 3) {
					// Re-open session
					if (client == null || isRetryStatusCode(result.error.code))
						client = openSession(interview, client);
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		} finally {
			if (client != null)
				clientPool.put(client, false);
		}
		return success;
	}
}
