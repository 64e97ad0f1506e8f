/*
 * Holds what the CAPI login page shows: localized labels read from Ressources when an instance is
 * created, license details, per-study sync logs, and server and sync flags. setConnectable,
 * setUploadable and setUpdatable each store their flag and then rebuild msg_sync_info from all
 * three flags, so the message matches the latest combination whatever order they are called in.
 */
package de.jalvivan.q.capi.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

/**
 * Model für Hauptmenü
 */
public class LoginPage extends Base {
		
	private static final long serialVersionUID = 6171276617577344339L;
	
	private final String txt_interviewer_login = Ressources.instance.getString("CAPI_INT_LOGIN");
	private final String txt_no = Ressources.instance.getString("TXT_NO");
	/**
	 * Starts with the server-unreachable text; setConnectable replaces it with the ready or the
	 * unreachable text.
	 */
	private String msg_server_status = Ressources.instance.getString("TXT_SERVER_UNREACHABLE");
	private final String txt_sync_now = Ressources.instance.getString("CAPI_SYNC_NOW");
	private final String txt_sync_report = Ressources.instance.getString("CAPI_SYNC_REPORT");
	/**
	 * This is only the initial text. The first call to setConnectable, setUploadable or
	 * setUpdatable overwrites it through refreshSyncInfo.
	 */
	private String msg_sync_info = Ressources.instance.getString("TXT_SURVEYS_UPTODATE");
	private final String txt_sync_info_question = Ressources.instance.getString("CAPI_SYNC_INFO_QUESTION");
	private final String txt_webserver_login = Ressources.instance.getString("CAPI_WEB_LOGIN");
	private final String txt_yes = Ressources.instance.getString("TXT_YES");
	
	private final int revision = 2634;
	private final String release_date = "2018/12/10";
	
	/**
	 * Null until the first putSyncLog. Logs are keyed by study code in insertion order, and
	 * putting a code again replaces its log while keeping its position.
	 */
	private Map<String,List<String>> syncLogs;
	private boolean sync_error;
	private boolean autosyncables;
	private boolean licensed;
	private boolean connectable;
	private boolean updatable;
	private boolean uploadable;
	
	private final String txt_license_dialog_title = Ressources.instance.getString("TXT_LICENSING_TITLE");
	private final String txt_license_dialog_text = Ressources.instance.getString("TXT_LICENSING");

	private String license_state;
	private String licensee;
	private String license_end;

	private final String txt_id = Ressources.instance.getString("TXT_ID");
	private long lfd;

	public LoginPage() {
		super(UI_PAGE.capilogin);
		// The license state shows the demo text until setLicenseState is called.
		license_state = Ressources.instance.getString("TXT_VERSION_DEMO");
	}

	public final void setLicensee(String p_licensee) {
		licensee = p_licensee;
	}
	public final void setLicenseEnd(String p_license_end) {
		license_end = p_license_end;
	}
	public final void setLfd(long p_lfd) {
		lfd = p_lfd;
	}
	public final void setLicenseState(String p_license_state) {
		license_state = p_license_state;
	}
	
	public final void markLicensed(boolean p_state) {
		licensed = true;
	}
	
	public final void putSyncLog(String p_studycode, List<String> p_log) {
		if (syncLogs == null) {
			syncLogs = new LinkedHashMap<>();
		}
		syncLogs.put(p_studycode, p_log);
	}

	public final void markAutosyncables(boolean p_state) {
		autosyncables = true;
	}

	public final void markSyncError(boolean p_state) {
		sync_error = true;
	}	
	
	public final void setConnectable(boolean p_connectable) {
		connectable = p_connectable;
		msg_server_status = connectable ? Ressources.instance.getString("TXT_SERVER_READY") : Ressources.instance.getString("TXT_SERVER_UNREACHABLE");
		refreshSyncInfo();
	}
	
	public final void setUploadable(boolean p_uploadable) {
		uploadable = p_uploadable;
		refreshSyncInfo();
	}

	public final void setUpdatable(boolean p_updateable) {
		updatable = p_updateable;
		refreshSyncInfo();
	}
	
	/**
	 * updatable is only consulted when connectable is true. For example, connectable false with
	 * uploadable true gives the not-checked text, an HTML line break, then the uploads-available
	 * text. Connectable true with updatable and uploadable both false gives only the up-to-date
	 * text.
	 */
	private void refreshSyncInfo() {
		if (!connectable) {
			msg_sync_info = Ressources.instance.getString("CAPI_SYNC_UPDATE_NOT_CHECKED");
		} else {
			msg_sync_info = updatable ? Ressources.instance.getString("CAPI_SYNC_UPDATES_AVAILABLE") : Ressources.instance.getString("CAPI_SYNC_UPDATED");
		}
		if (uploadable) {
			msg_sync_info = msg_sync_info.concat("<br>"+Ressources.instance.getString("CAPI_SYNC_UPLOADS_AVAILABLE"));
		}
	}

}
