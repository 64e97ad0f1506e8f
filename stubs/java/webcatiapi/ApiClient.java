/*
 * STAND-IN: the in-process stand-in for the REST client of an outside CATI telephone system. Every
 * call goes to webcatiapi.CatiSystem in memory instead of to the system at BaseURL. Calls other
 * than ChangeSessionTimeout and CreateSession need an open session (RequestSessionID); an unknown
 * or expired one fails with code 14 (CatiSystem.ERR_SESSION_INVALID).
 */
package webcatiapi;

import webcatiapi.model.CATIAPIAddressQueueMembershipRecordData;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordDataParameterList;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordDataResultList;
import webcatiapi.model.CATIAPIGeneralResult;
import webcatiapi.model.CATIAPIIntegerResult;
import webcatiapi.model.CATIAPILogNoticeParameterList;
import webcatiapi.model.CATIAPILogNoticeResultList;
import webcatiapi.model.CATIAPIPRAddressQueueMembershipRecordDataList;
import webcatiapi.model.CATIAPIPRStudyPrequotaList;
import webcatiapi.model.CATIAPIPagedRequestStudyOrientedList;
import webcatiapi.model.CATIAPIParameterDialerSoundOff;
import webcatiapi.model.CATIAPIParameterDialerSoundOn;
import webcatiapi.model.CATIAPISession;
import webcatiapi.model.CATIAPISessionCreationInfo;
import webcatiapi.model.CATIAPISessionResultList;
import webcatiapi.model.CATIAPIStudyPreQuotaCell;
import webcatiapi.model.CATIAPIStudyPreQuotaCellResultList;
import webcatiapi.model.CATIAPIStudyPreQuotaResultList;

public class ApiClient {

	/** application id of a session opened by the survey server */
	public static final String CATIENUMAPPLICATION_QDOT = "QDOT";

	public String BaseURL;
	public String RequestSessionID;

	/** idle timeout in seconds for the next session; 0 never expires */
	private long sessionTimeout;

	public CATIAPIGeneralResult ChangeSessionTimeout(CATIAPIIntegerResult p_timeout) {
		sessionTimeout = p_timeout.data == null ? 0 : p_timeout.data;
		return ok(new CATIAPIGeneralResult());
	}

	public CATIAPISessionResultList CreateSession(CATIAPISessionCreationInfo p_info) {
		String id = CatiSystem.createSession(p_info.customerName, p_info.login, p_info.password, sessionTimeout);
		if (id == null) {
			return CatiSystem.fail(new CATIAPISessionResultList(), CatiSystem.ERR_LOGIN, "Login failed");
		}
		CATIAPISessionResultList result = ok(new CATIAPISessionResultList());
		CATIAPISession session = new CATIAPISession();
		session._id = id;
		result.data = new CATIAPISession[] {session};
		return result;
	}

	public CATIAPIGeneralResult DialerPlaybackOn(CATIAPIParameterDialerSoundOn p_param) {
		return dialer(true, p_param, p_param.filename);
	}

	public CATIAPIGeneralResult DialerPlaybackOff(CATIAPIParameterDialerSoundOff p_param) {
		return dialer(true, p_param, null);
	}

	public CATIAPIGeneralResult DialerRecordOn(CATIAPIParameterDialerSoundOn p_param) {
		return dialer(false, p_param, p_param.filename);
	}

	public CATIAPIGeneralResult DialerRecordOff(CATIAPIParameterDialerSoundOff p_param) {
		return dialer(false, p_param, null);
	}

	public CATIAPIStudyPreQuotaResultList studyPrequotaListRead(CATIAPIPagedRequestStudyOrientedList p_request) {
		if (!CatiSystem.touch(RequestSessionID)) {
			return invalidSession(new CATIAPIStudyPreQuotaResultList());
		}
		CATIAPIStudyPreQuotaResultList result = ok(new CATIAPIStudyPreQuotaResultList());
		result.data = CatiSystem.listPrequotas(p_request.customerID, p_request.studyID);
		return result;
	}

	public CATIAPIStudyPreQuotaCellResultList studyPrequotaCellListRead(CATIAPIPRStudyPrequotaList p_request) {
		if (!CatiSystem.touch(RequestSessionID)) {
			return invalidSession(new CATIAPIStudyPreQuotaCellResultList());
		}
		CATIAPIStudyPreQuotaCell[] cells = CatiSystem.listCells(p_request.customerID, p_request.studyID, p_request.prequotaID);
		if (cells == null) {
			return CatiSystem.fail(new CATIAPIStudyPreQuotaCellResultList(), CatiSystem.ERR_NOT_FOUND, "Prequota not found");
		}
		CATIAPIStudyPreQuotaCellResultList result = ok(new CATIAPIStudyPreQuotaCellResultList());
		result.data = cells;
		return result;
	}

	public CATIAPIAddressQueueMembershipRecordDataResultList AddressSingleRecordRead(CATIAPIPRAddressQueueMembershipRecordDataList p_request) {
		if (!CatiSystem.touch(RequestSessionID)) {
			return invalidSession(new CATIAPIAddressQueueMembershipRecordDataResultList());
		}
		CATIAPIAddressQueueMembershipRecordData[] data = CatiSystem.readAddress(p_request.customerID, p_request.studyID, p_request.queueID, p_request.aqmID);
		if (data == null) {
			return CatiSystem.fail(new CATIAPIAddressQueueMembershipRecordDataResultList(), CatiSystem.ERR_NOT_FOUND, "Address record not found");
		}
		CATIAPIAddressQueueMembershipRecordDataResultList result = ok(new CATIAPIAddressQueueMembershipRecordDataResultList());
		result.data = data;
		return result;
	}

	public CATIAPIAddressQueueMembershipRecordDataResultList AddressSingleRecordUpdate(CATIAPIAddressQueueMembershipRecordDataParameterList p_request) {
		if (!CatiSystem.touch(RequestSessionID)) {
			return invalidSession(new CATIAPIAddressQueueMembershipRecordDataResultList());
		}
		if (p_request.data == null || !CatiSystem.updateAddress(p_request.data)) {
			return CatiSystem.fail(new CATIAPIAddressQueueMembershipRecordDataResultList(), CatiSystem.ERR_NOT_FOUND, "Address record not found");
		}
		CATIAPIAddressQueueMembershipRecordDataResultList result = ok(new CATIAPIAddressQueueMembershipRecordDataResultList());
		result.data = p_request.data;
		return result;
	}

	public CATIAPILogNoticeResultList LogNoticeListCreate(CATIAPILogNoticeParameterList p_request) {
		if (!CatiSystem.touch(RequestSessionID)) {
			return invalidSession(new CATIAPILogNoticeResultList());
		}
		CatiSystem.addNotices(p_request.data);
		CATIAPILogNoticeResultList result = ok(new CATIAPILogNoticeResultList());
		result.data = p_request.data;
		return result;
	}

	private CATIAPIGeneralResult dialer(boolean p_playback, CATIAPIParameterDialerSoundOff p_param, String p_file) {
		if (!CatiSystem.touch(RequestSessionID)) {
			return invalidSession(new CATIAPIGeneralResult());
		}
		String key = CatiSystem.dialerKey(p_param.customerID, p_param.studyID, p_param.aqmID, p_param.sessionID);
		if (p_playback) {
			CatiSystem.setPlayback(key, p_file);
		} else {
			CatiSystem.setRecording(key, p_file);
		}
		return ok(new CATIAPIGeneralResult());
	}

	private static <T extends CATIAPIGeneralResult> T ok(T p_result) {
		p_result.success = true;
		return p_result;
	}

	private static <T extends CATIAPIGeneralResult> T invalidSession(T p_result) {
		return CatiSystem.fail(p_result, CatiSystem.ERR_SESSION_INVALID, "Session invalid");
	}
}
