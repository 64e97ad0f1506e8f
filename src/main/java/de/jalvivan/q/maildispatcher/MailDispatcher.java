/*
 * Answers the dispatcher's HTTP requests with JSON ResponseFrames. handle maps the action
 * parameter to MAILDISPATCHER_ACTION, reads the body into the RequestFrame type that action needs,
 * and logs in with the frame's credentials. It then sends either the survey list or the state of
 * each requested ID. A bad action, an unreadable body or a failed login is answered with a
 * localized error frame instead of an exception.
 */
package de.jalvivan.q.maildispatcher;

import de.jalvivan.q.webcati.model.Survey;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.DataIdentifier;
import quabedex.base.LoginID;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.ExportWriter;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.http.RequestFrame;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.misc.JsonMapper;
import quabedex.html.server.AdminActionHandler;
import quabedex.html.server.PageSender;

/**
 * 
 * MailDispatcher: bearbeitet die Anfragen des Dispatchers
 *
 * action=getsurveylist -> Liste der Fragebögen
 *
 * action=getidstates: RequestFrame mit Studienname und Liste von IDs
 * -> Status je ID
 */
public final class MailDispatcher {
	
	private AdminActionHandler server;
	private RessourceAccess ressourceAccess;
	
	/**
	 * @param p_server
	 */
	public MailDispatcher(AdminActionHandler p_server) {
		// The resource access is taken from the server once here and is used both for login checks
		// and for the survey list.
		server = p_server;
		ressourceAccess = server.getResources();
	}

	/**
	 * generieren und senden des ResponseFrame
	 *
 	 * mögliche actions: field of enum MAILDISPATCHER_ACTION
 	 * 
	 */
	public final void handle(HttpServletRequest p_request,
			HttpServletResponse p_response,
			LoginID p_loginid) {
		String actionstring = p_request.getParameter("action");
		MAILDISPATCHER_ACTION action;
		try {
			// Lower-casing makes the action parameter case-insensitive against the enum constants.
			// An unknown name lands in the catch and gets a bad-request reply. A missing parameter
			// does too, because it is null and toLowerCase throws.
			action = MAILDISPATCHER_ACTION.valueOf(actionstring.toLowerCase());
		} catch (Exception e) {
			String msg = Ressources.instance.getString("ERR_BAD_REQUEST");
			ResponseFrame responseFrame = new ResponseFrame(msg);
			PageSender.send(p_response,responseFrame);
			return;
		}
		// Null here means the body could not be read as JSON for this action; parseRequest reports
		// that only by printing a stack trace.
		RequestFrame requestFrame = parseRequest(p_request,action);
		if (requestFrame == null) {
			String msg = Ressources.instance.getString("ERR_BAD_REQUEST");
			ResponseFrame responseFrame = new ResponseFrame(msg);
			PageSender.send(p_response,responseFrame);
			return;
		}
		LoginID loginid = AdminActionHandler.loginFromRequest(
				requestFrame.getCompany(),
				requestFrame.getUser(), 
				requestFrame.getPassword(),
				p_request, 
				ressourceAccess);
		// Credentials in the request body take precedence. The caller's LoginID is used only when
		// they yield none, and if both are null the request is rejected below.
		if (loginid == null) {
			loginid = p_loginid;
		}
		if ((loginid != null) && (loginid.isValid())) {
			switch (action) {
			case getsurveylist : sendSurveyList(p_response); break;
				case getidstates : {
					// The cast holds because parseRequest reads getidstates bodies as
					// GetIdStatesRequestFrame.
					GetIdStatesRequestFrame idStatesRequest =(GetIdStatesRequestFrame) requestFrame;
					ResponseFrame frame = createIdStatesResponse(idStatesRequest);
					PageSender.send(p_response,frame);
				} break;
				default : {
					String msg = Ressources.instance.getString("ERR_BAD_REQUEST");
					ResponseFrame responseFrame = new ResponseFrame(msg);
					PageSender.send(p_response,responseFrame);
				} break;
			}
		} else {
			String msg = Ressources.instance.getString("ERR_LOGIN_INCORRECT");
			ResponseFrame responseFrame = new ResponseFrame(msg);
			PageSender.send(p_response,responseFrame);
		}
			
	}

	/**
	 * @param p_requestFrame
	 * @return ResponseFrame mit dem Status je angefragter ID
	 */
	private ResponseFrame createIdStatesResponse(GetIdStatesRequestFrame p_requestFrame) {
		// Builds two ID lookups for the study, from getIdEntries with false and with true, and
		// answers each requested ID from them. An ID in the first lookup gets its stored state. An
		// ID in the second gets a state built with true, data marked available, and counts of its
		// data identifiers. IDs found in neither lookup are left out of the returned map.
		String studyname = p_requestFrame.getStudyName();
		Map<String,IdStateResponse> idstates = new HashMap<>();
		Map<String, IDEntry> identries = new HashMap<>();
		for (IDEntry entry : server.resourcesForSurveyName(studyname).getIdEntries(studyname,false)) {
			identries.put(entry.id,entry);
		}
		Map<String, IDEntry> multientries = new HashMap<>();
		for (IDEntry entry : server.resourcesForSurveyName(studyname).getIdEntries(studyname,true)) {
			multientries.put(entry.id,entry);
		}
		for (String id : p_requestFrame.getIds()) {
			if (identries.containsKey(id)) {
				IdStateResponse idState = new IdStateResponse(id, identries.get(id).state);
				idstates.put(id, idState);
			}
			// When an ID is in both lookups, this entry replaces the one above. For example, three
			// data identifiers of which one has isBrkDat give breakCount 1 and completeCount 2.
			if (multientries.containsKey(id)) {
				IdStateResponse idState = new IdStateResponse(id, true);
				idState.setDataAvailable(true);
				int onBreak = 0;
				int notOnBreak = 0;
				for (DataIdentifier did : server.resourcesForSurveyName(studyname).getDataIdentifiers(studyname, id)) {
					if (did.isBrkDat) {
						onBreak++;
					} else {
						notOnBreak++;
					}
				}
				idState.setBreakCount(onBreak);
				idState.setCompleteCount(notOnBreak);
				idstates.put(id, idState);
			}
		}
		return new ResponseFrame(idstates);
	}

	/**
	 * generieren eines RequestFrame aus Servletanfrage
	 * 
	 * @param p_request
	 * @param p_action
	 * @return RequestFrame oder null
	 */
	private static RequestFrame parseRequest(HttpServletRequest p_request, MAILDISPATCHER_ACTION p_action) {
		// Any exception while reading the body is printed and swallowed, so callers see only null.
		// The default branch also leaves null.
		RequestFrame frame = null;
		try {
			switch (p_action) {
				case getsurveylist : frame = JsonMapper.fromJson(p_request.getReader(),RequestFrame.class); break;
				case getidstates: frame = JsonMapper.fromJson(p_request.getReader(), GetIdStatesRequestFrame.class); break;
				default : break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return frame;
	}
	
	private void sendSurveyList(HttpServletResponse p_response) {
		List<Survey> surveys = new LinkedList<>();
		// Surveys are listed with a fresh LoginID given USERROLE.full, not with the requester's
		// login.
		LoginID adminLoginID = new LoginID();
		adminLoginID.setRole(USERROLE.full);
		ExportWriter surveyList = ressourceAccess.getSurveys(adminLoginID);
		for (String surveyname : surveyList.getLines()) {
			Survey surveyEntry = new Survey(surveyname);
			String displayname = ressourceAccess.getSurveySettings(surveyname).getTitle();
			// A null or empty title leaves the Survey as its constructor built it from the survey
			// name.
			if (displayname != null && displayname.length() > 0) {
				surveyEntry.setDisplayName(displayname);
			}
			boolean isAvailable = ressourceAccess.getSurveySettings(surveyname).isActive();
			surveyEntry.setAvailable(isAvailable);
			surveys.add(surveyEntry);
		}
		ResponseFrame responseFrame = new ResponseFrame(surveys);
		PageSender.send(p_response,responseFrame);
	}

}
