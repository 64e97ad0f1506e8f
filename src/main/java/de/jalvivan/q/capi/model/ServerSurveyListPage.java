/*
 * Holds the page listing surveys that can be downloaded from a server: labels, a prompt message,
 * the survey names and the server settings. addSurvey appends names in call order and keeps
 * duplicates.
 */
package de.jalvivan.q.capi.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

/**
 * Liste der auf einem Server zu ladenden Fragebögen
 */
public class ServerSurveyListPage extends Base {

	private static final long serialVersionUID = -7462667219973971023L;

	private final String txt_download_info = Ressources.instance.getString("MSG_SURVEY_DOWNLOAD");
	private final String txt_ok = Ressources.instance.getString("TXT_OK");
	private final String txt_cancel = Ressources.instance.getString("TXT_CANCEL");
	private final String txt_title = Ressources.instance.getString("TXT_SURVEY_DOWNLOAD");

	/**
	 * Starts true; markFailed sets it to false and nothing shown resets it.
	 */
	private boolean success = true;
	private String msg = Ressources.instance.getString("MSG_SELECT_SURVEYDOWNLOAD");
	private List<String> surveys = new LinkedList<>();
	/**
	 * Unlike in ServerLoginPage, settings stays null here until setSettings is called.
	 */
	private ServerSettings settings;
	
	public ServerSurveyListPage() {
		super(UI_PAGE.capiserversurveylist);
	}

	
	public final void setMsg(String p_msg) {
		msg = p_msg;
	}
	
	public final void markFailed(boolean p_state) {
		success = false;
	}	
	
	public final void addSurvey(String p_survey) {
		surveys.add(p_survey);
	}
	
	public final void setSettings(ServerSettings p_settings) {
		settings = p_settings;
	}
	
}
