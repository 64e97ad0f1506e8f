/*
 * Holds the labels, server settings and outcome of the server login page, with
 * UI_PAGE.capiserverlogin passed to Base. settings starts as a new ServerSettings and is replaced
 * only by setSettings, while success starts true and msg starts null until setMsg is called.
 */
package de.jalvivan.q.capi.model;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

/**
 * Model für den Login der Server-Oberfläche
 */
public class ServerLoginPage extends Base {

	private static final long serialVersionUID = -2050931412929975186L;

	private final String txt_enter_login = Ressources.instance.getString("TITLE_LOGIN");
	private final String txt_demo_hint = Ressources.instance.getString("MSG_DEMO_LOGIN");
	private final String txt_server = Ressources.instance.getString("TXT_SERVER");
	private final String txt_company = Ressources.instance.getString("TXT_COMPANY");
	private final String txt_name = Ressources.instance.getString("TXT_NAME");
	private final String txt_password = Ressources.instance.getString("TXT_PASSWORD");
	
	private ServerSettings settings;

	private final String txt_login = Ressources.instance.getString("BUTTON_LOGIN");
	private final String txt_save = Ressources.instance.getString("TXT_SAVE");
	private final String txt_cancel = Ressources.instance.getString("TXT_CANCEL");
	private final String txt_default_settings = Ressources.instance.getString("TXT_SERVER_SETTINGS");
	
	/**
	 * Only markFailed changes this flag, and it always sets it to false. No shown method sets it
	 * back, so a failed instance stays failed.
	 */
	private boolean success = true;
	private String msg;
	
	public ServerLoginPage() {
		super(UI_PAGE.capiserverlogin);
		settings = new ServerSettings();
	}

	public final void setMsg(String p_msg) {
		msg = p_msg;
	}
	
	public final void markFailed(boolean p_state) {
		success = false;
	}	

	public final void setSettings(ServerSettings p_settings) {
		settings = p_settings;
	}
	
}
