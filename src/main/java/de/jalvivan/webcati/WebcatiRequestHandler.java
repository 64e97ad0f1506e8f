/*
 * Answers JSON requests on an interview-management interface: reading quotas, surveys, screens,
 * finish codes and running interviews, and changing quotas, CATI settings and answers given in
 * post-editing. handleRequest takes the action from the "action" parameter, parses the body into a
 * request frame class matching that action, checks the login and passes the frame to one handler
 * per action. Each handler answers with a ResponseFrame through PageSender, or through
 * writeResponse for post-edit answers. The screen actions share loadInterview, which reuses an
 * interview page already open for the same survey, case and session, or builds one from the stored
 * case data. Quota, settings and reporting data are read and written through the RessourceAccess
 * taken from the server when the handler is built.
 */
package de.jalvivan.webcati;

import de.jalvivan.q.webcati.enums.WEBCATI_ACTION;
import de.jalvivan.q.webcati.model.Interview;
import de.jalvivan.q.webcati.model.Quota;
import de.jalvivan.q.webcati.model.Screen;
import de.jalvivan.q.webcati.model.Survey;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.map.LinkedMap;

import quabedex.base.CheckResult;
import quabedex.base.LoginID;
import quabedex.base.QuotaEntity;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Sorting;
import quabedex.base.RenderOptions;
import quabedex.base.SurveyScript;
import quabedex.base.ReplaceMap;
import quabedex.base.Screen2;
import quabedex.base.SessionState;
import quabedex.base.RespondentInfo;
import quabedex.base.ExportWriter;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.CatiSettings;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.model.http.RequestFrame;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.misc.JsonMapper;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.HtmlSurveyPage;
import quabedex.html.server.AdminActionHandler;
import quabedex.html.server.PageSender;

/**
 * One instance serves many requests; the only state kept between requests is the server and its
 * resource access, so handlers pass everything else as arguments.
 */
public final class WebcatiRequestHandler {
	private AdminActionHandler server;
	private RessourceAccess ressourceAccess;
	
	public WebcatiRequestHandler(AdminActionHandler server) {
		this.server = server;
		// Cached once so every handler reads and writes survey data through the same access
		// object.
		ressourceAccess = server.getResources();
	}

	/**
	 * Returns null when the body can't be parsed, or when getscreen has neither JSON nor all three
	 * parameters; handleRequest answers both cases with ERR_BAD_REQUEST.
	 */
	private static RequestFrame parseRequestFrame(HttpServletRequest request, WEBCATI_ACTION action) {
		RequestFrame frame = null;
		
		try {
			// Each action gets the frame subclass that its handler later casts to in
			// handleRequest, so the two switches must stay paired.
			switch (action) {
				case changequota:
					frame = JsonMapper.fromJson(request.getReader(), ChangeQuotaRequestFrame.class);
					break;
				case connectprojects:
					frame = JsonMapper.fromJson(request.getReader(), ConnectProjectsRequestFrame.class);
					break;
				case getcurrentinterviews:
				case getsurveylist:
					frame = JsonMapper.fromJson(request.getReader(), RequestFrame.class);
					break;
				case getquota:
					frame = JsonMapper.fromJson(request.getReader(), GetQuotaRequestFrame.class);
					break;
				case getscreen:
					frame = JsonMapper.fromJson(request.getReader(), GetScreenRequestFrame.class);
					
					// Fall back to plain request parameters
					if (frame == null) {
						String
							survey = request.getParameter("survey"),
							caseid = request.getParameter("caseid"),
							screen = request.getParameter("screen");
		
						// All three parameters are required; with any one missing the frame stays
						// null and the request is rejected.
						if (!JsonMapper.isEmpty(survey) && !JsonMapper.isEmpty(caseid) && !JsonMapper.isEmpty(screen)) {
							frame = new GetScreenRequestFrame(survey);
							((GetScreenRequestFrame)frame).setScreen(screen);
							((GetScreenRequestFrame)frame).setCaseId(caseid);
						}
					}
					break;
				case getscreenlist:
					frame = JsonMapper.fromJson(request.getReader(), GetScreenlistRequestFrame.class);
					break;
				case getfinishcodes:
					frame = JsonMapper.fromJson(request.getReader(), RequestFrame.class);
					break;
				case postedit:
					// postEdit reads everything from request parameters and never from the frame,
					// so a parse failure is swallowed and an empty frame lets the request pass the
					// null check.
					try {
						frame = JsonMapper.fromJson(request.getReader(), RequestFrame.class);
					} catch (Exception e) {}
					if (frame == null)
						frame = new RequestFrame();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return frame;
	}
	
	/**
	 * Checks run in a fixed order: a valid action, then a parsable frame, then a logged-in user;
	 * each failure sends a JSON error and stops.
	 */
	public final void handleRequest(HttpServletRequest request, HttpServletResponse response, LoginID user) {
		WEBCATI_ACTION action;
		
		String actionString = request.getParameter("action");
		
		try {
			// The parameter is lowercased before the enum lookup, so "GetQuota" and "getquota"
			// select the same action; a missing parameter throws on toLowerCase and ends as
			// ERR_BAD_REQUEST.
			action = WEBCATI_ACTION.valueOf(actionString.toLowerCase());
		} catch (Exception e) {
			PageSender.sendJson(response, new ResponseFrame(Ressources.instance.get("ERR_BAD_REQUEST")));
			return;
		}
		
		RequestFrame frame = parseRequestFrame(request, action);
		
		if (frame == null) {
			PageSender.sendJson(response, new ResponseFrame(Ressources.instance.get("ERR_BAD_REQUEST")));
			return;
		}
		
		if (user == null || !user.isLoggedIn()) {
			PageSender.sendJson(response, new ResponseFrame(Ressources.instance.get("ERR_LOGIN_INCORRECT")));
			return;
		}
		
		// The casts below rely on parseRequestFrame having built the matching subclass for each
		// action.
		switch (action) {
			case getcurrentinterviews:
				sendCurrentInterviews(response);
				break;
			case getscreen:
				sendScreen(request, response, (GetScreenRequestFrame) frame);
				break;
			case getsurveylist:
				sendSurveyList(response);
				break;
			case getscreenlist:
				sendScreenList(request, response, (GetScreenlistRequestFrame) frame);
				break;
			case changequota:
				changeQuota(user, response, (ChangeQuotaRequestFrame) frame);
				break;
			case getquota:
				sendQuotas(response, (GetQuotaRequestFrame) frame);
				break;
			case getfinishcodes:
				sendReportingConfig(response, frame);
				break;
			case connectprojects:
				connectProjects(response, (ConnectProjectsRequestFrame) frame);
				break;
			case postedit:
				postEdit(request, response);
				break;
			// Reached by any action value that has no branch above.
			default:
				PageSender.sendJson(response, new ResponseFrame(Ressources.instance.get("ERR_BAD_REQUEST")));
		}
	}
	
	/**
	 * Filters the survey's quotas by state and search term, sorts them, and returns one page plus
	 * the total number of matches in the response count.
	 */
	private void sendQuotas(HttpServletResponse response, GetQuotaRequestFrame frame) {
		
		String
			surveyName = frame.getSurveyName(),
			searchterm = frame.getSearchTerm(),
			stateFilter = frame.getState();
		
		Integer 
			entriesPerPage = frame.getEntriesPerPage(), 
			pageNumber = frame.getPageNumber();
		
		Sorting sorting[] = frame.getSortings();
		
		boolean filtersInvalid = false, onlyOpen = false, onlyClosed = false;
		
		// Only the exact values "open" and "closed" filter by state; any other value, or null,
		// keeps quotas in every state.
		if (stateFilter != null) {
			onlyOpen   = stateFilter.equals("open");
			onlyClosed = stateFilter.equals("closed");
		}
		
		if (JsonMapper.isEmpty(surveyName))
			filtersInvalid = true;
		
		// Both paging values are required and must be at least 1, because the page bounds below
		// are computed from them.
		if (pageNumber == null || entriesPerPage == null || pageNumber <= 0 || entriesPerPage <= 0)
			filtersInvalid = true;
		
		if (filtersInvalid) {
			PageSender.sendJson(response, new ResponseFrame(Ressources.instance.get("ERR_BAD_REQUEST")));
			return;
		}

		LinkedList<QuotaEntity> quotas  = ressourceAccess.getQuotas(surveyName);
		
		List<QuotaEntity> result = new LinkedList<QuotaEntity>();
		
		for (QuotaEntity quota : quotas) {
			
			boolean quotaValid = true;
			
			if (onlyOpen && !quota.isOpen()) {
				quotaValid = false;
			}
			
			if (onlyClosed && quota.isOpen()) {
				quotaValid = false;
			}
			
			// The term is matched case-insensitively against the name followed directly by the
			// description, if there is one.
			if (searchterm != null) {
				
				String completeName = quota.name;
				
				if (quota.desc != null)
					completeName += quota.desc;
				
				if (!completeName.toLowerCase().contains(searchterm.toLowerCase()))
					quotaValid = false;
			}
			
			if (quotaValid)
				result.add(quota);
		}
		
		// Total number of matches, before paging
		int resultSize = result.size();
		
		if (sorting != null && sorting.length > 0) {
			
			for (Sorting s : sorting) {
				if (s.getField() == null || s.getOrder() == null) {
					PageSender.sendJson(response, new ResponseFrame(Ressources.instance.get("ERR_BAD_REQUEST")));
					return;
				}
			}
			
			Collections.sort(result, new QuotaComparator(this, sorting));
		}
		
		// Example: pageNumber 3 with 10 entries per page and 25 matches gives start 20 and end 30,
		// clipped to 25, so 5 quotas are sent; page 4 gives start 30 against end 25, so the list
		// is emptied.
		if (entriesPerPage > 0) {
			
			int
				thisPageStart = (pageNumber - 1) * entriesPerPage,
				thisPageEnd = pageNumber * entriesPerPage;
			
			if (thisPageEnd > result.size()) {
				thisPageEnd = result.size();
			}
			
			if (thisPageStart > thisPageEnd) {
				result.clear();
			} else {
				result = result.subList(thisPageStart, thisPageEnd);
			}
		}
		
		ResponseFrame responseFrame = new ResponseFrame(result);
		// Add the total entry count to the response
		responseFrame.setCount(resultSize);
		PageSender.sendJson(response, responseFrame);
	}
	
	/**
	 * Stores a complete new CatiSettings for a survey from the frame's values; the old settings
	 * are replaced, not merged.
	 */
	private void connectProjects(HttpServletResponse response, ConnectProjectsRequestFrame frame) {
		
		Long
			timeToUnassignment = frame.getTimeToUnassignment(),
			lockinTimeout = frame.getLockinTimeout();
		
		String
			unassignOverflow = frame.getUnassignOverflow(),
			acceptedFinishcodes = frame.getAcceptedFinishcodes(),
			surveyName = frame.getSurveyName(),
			userName = frame.getUserName();
		Boolean
			simulation = frame.getSimulation();
		
		String finishcode = frame.getFinishcode();
		
		// All five strings and all three boxed values are required, since they are copied into the
		// settings unchecked.
		if (JsonMapper.isEmpty(surveyName, unassignOverflow, finishcode, acceptedFinishcodes, userName)
			|| lockinTimeout == null || timeToUnassignment == null || simulation == null) {
			PageSender.sendJson(response, new ResponseFrame(Ressources.instance.get("ERR_BAD_REQUEST")));
			return;
		}
		
		SurveySettings surveySettings = ressourceAccess.getSurveySettings(surveyName);
		
		if (surveySettings == null) {
			PageSender.sendJson(response, new ResponseFrame(Ressources.instance.get("ERR_SURVEY_UNKNOWN")));
			return;
		}
		
		// An already assigned survey is only changed when overwriting is requested
		if (!frame.isOverwrite() && surveySettings.getCatiSettings() != null) {
			PageSender.sendJson(response, new ResponseFrame(Ressources.instance.get("ERR_ASSIGNED")));
			return;
		}
		
		CatiSettings cati = new CatiSettings();
		cati.setTimeToUnassignment(timeToUnassignment);
		cati.setUnassignOverflow(unassignOverflow);
		cati.setSimulation(simulation);
		cati.setFinishcode(finishcode);
		cati.setLockinTimeout(lockinTimeout);
		cati.setAcceptedFinishcodes(acceptedFinishcodes);
		cati.setUserName(userName);
		
		if (!ressourceAccess.saveCatiSettings(surveyName, cati)) {
			PageSender.sendJson(response, new ResponseFrame(Ressources.instance.get("ERR_UNKNOWN")));
			return;
		}
		
		PageSender.sendJson(response, new ResponseFrame(true));
	}
	
	/**
	 * Lists every survey with its title, active flag and CATI settings.
	 */
	private void sendSurveyList(HttpServletResponse response) {
		List<Survey> surveys = new LinkedList<Survey>();
		
		// A LoginID with the full role is built here so that getSurveys lists all surveys whatever
		// the role of the calling user.
		LoginID admin = new LoginID();
		admin.setRole(USERROLE.full);
		ExportWriter exportWriter = ressourceAccess.getSurveys(admin);
		
		// Each exported line is used as the survey name for the settings lookup.
		for (String surveyString : exportWriter.getLines()) {

			Survey survey = new Survey(surveyString);
			SurveySettings surveySettings = ressourceAccess.getSurveySettings(surveyString);
			String description = surveySettings.getTitle();
			
			if (!JsonMapper.isEmpty(description))
				survey.setDescription(description);

			survey.setActive(surveySettings.isActive().booleanValue());
			survey.setCatiSettings(surveySettings.getCatiSettings());
			
			surveys.add(survey);
		}
		
		PageSender.sendJson(response, new ResponseFrame(surveys));
	}
	
	/**
	 * Renders one screen of an interview as it stands, without a check result.
	 */
	private void sendScreen(HttpServletRequest request, HttpServletResponse response, GetScreenRequestFrame frame) {
		LoadResult lr = loadInterview(request, frame.getSurveyName(), frame.getCaseId());
		
		// Both paths in createInterview that return null add an error first, so errors has a first
		// entry whenever the page is null.
		if (lr.page == null) {
			PageSender.sendJson(response, new ResponseFrame(lr.errors.get(0)));
			return;
		}
		
		SurveyScript script = lr.page.getSurveyModel();
		Screen2 screen = script.getScreen(frame.getScreen());
		renderScreen(response, screen, null);
	}
	
	/**
	 * Any exception during preparation or rendering is answered with a JSON message instead of the
	 * screen.
	 */
	private static void renderScreen(HttpServletResponse response, Screen2 s, CheckResult result) {
		try {
			s.prepareRender();
			s.render(response.getWriter(), result, SCREENRENDERREASON.postedit, null);
		} catch (Exception e) {
			PageSender.sendJson(response, new ResponseFrame("Unexpected exception."));
		}
	}
	
	/**
	 * Lists the screens of an interview's survey script in the script's order.
	 */
	private void sendScreenList(HttpServletRequest request, HttpServletResponse response, GetScreenlistRequestFrame frame) {
		
		LoadResult lr = loadInterview(request, frame.getSurveyName(), frame.getCaseId());
		
		if (lr.page == null) {
			PageSender.sendJson(response, new ResponseFrame(lr.errors.get(0)));
			return;
		}
		
		List<Screen> screenlist = new LinkedList<Screen>();
		
		SurveyScript script = lr.page.getSurveyModel();
		
		LinkedHashMap<String, Screen2> screenmap = script.getScreens();
		
		for (Screen2 screenObject : screenmap.values()) {
			
			boolean includeScreen = true;
			
			// The two filters combine: with both set, only screens marked as both post-edit and
			// pre-edit are listed.
			if (frame.isPostEditOnly() && !screenObject.isPostEdit())
				includeScreen = false;
			
			if (frame.isPreEditOnly() && !screenObject.isPreEdit())
				includeScreen = false;
			
			if (includeScreen)
				screenlist.add(new Screen(screenObject.getName(), screenObject.getLabel()));
		}
		
		PageSender.sendJson(response, new ResponseFrame(screenlist));
	}
	
	
	/**
	 * Sends the survey's finish codes with their labels, leaving out codes whose configured value
	 * is empty.
	 */
	private void sendReportingConfig(HttpServletResponse response, RequestFrame frame) {
		
        String surveyName = frame.getSurveyName();
        
        ReportingConfig config = ressourceAccess.getReportingConfig(surveyName);
        
        // LinkedMap keeps the finish codes in the order of the configuration.
        LinkedMap<String, String> finishcodeLabels = new LinkedMap<String, String>();

        for (String field : config.getFinishcodes().keySet()) {
        	
        	String value = config.getFinishcodes().get(field);
        	
        	if (!JsonMapper.isEmpty(value))
        		finishcodeLabels.put(field, ReportingConfig.getLabel(value));
        }
        
        PageSender.sendJson(response, new ResponseFrame(finishcodeLabels));
    }
	
	/**
	 * Builds one Interview entry for each case page the view registry reports as active.
	 */
	private void sendCurrentInterviews(HttpServletResponse response) {
		List<Interview> interviews = new LinkedList<Interview>();
		LinkedList<HtmlSurveyPage> pages = server.getViewRegistry().getActiveCases();
		
		for (HtmlSurveyPage page : pages) {
			interviews.add(new Interview(page));
		}
		PageSender.sendJson(response, new ResponseFrame(interviews));
	}
	
	/**
	 * Applies the requested changes to quotas that exist in the survey, saves only the quotas that
	 * changed, and returns them; requested names that match no stored quota are ignored.
	 */
	private void changeQuota(LoginID user, HttpServletResponse response, ChangeQuotaRequestFrame frame) {
        
        String surveyName = frame.getSurveyName();
        
        if (JsonMapper.isEmpty(surveyName)) {
    		PageSender.sendJson(response, new ResponseFrame(Ressources.instance.get("ERR_BAD_REQUEST")));
        	return;
        }
        
        Map<String, QuotaEntity> changedQuotas = new HashMap<String, QuotaEntity>();
    	boolean error = false;
    	String error_text = null;
        
        LinkedList<QuotaEntity> quotas = ressourceAccess.getQuotas(surveyName);
        
        for (QuotaEntity quota : quotas) {
        	
        	// Requested quotas are found through Quota equality with an instance built from the
        	// stored name alone.
        	int position = frame.getQuotas().indexOf(new Quota(quota.getName()));
        	
        	if (position >= 0) {
            	Quota requested = frame.getQuotas().get(position);
            	
            	Integer current = requested.getCurrent();
            	Integer target = requested.getTarget();
            	String description = requested.getDescription();
            	
            	// The requested current value is added as a delta
            	if (current != null && current != 0) {

	                quota.current += current;
	                
	                if (quota.current < 0) {
	            		error = true;                		
	            		error_text = String.format("%s [%s -> current]", Ressources.instance.get("ERR_RANGE_LOWER_0"), quota.getName());
	                }
	                changedQuotas.put(quota.name, quota);
            	}
            	
            	if (target != null && target.intValue() != quota.target) {
            		
                	// The first error found keeps its text; a later range check does not replace
                	// it.
                	if (!error && target < 0){
                		error = true;
                		error_text = String.format("%s [%s -> target]", Ressources.instance.get("ERR_RANGE_LOWER_0"), quota.getName());
                	}
                	quota.target = target;
                	changedQuotas.put(quota.name, quota);
            	}
            	
            	if (description != null && (quota.desc == null || !quota.desc.equals(description))) {
            		quota.desc = description;
                	changedQuotas.put(quota.name, quota);
            	}
        	}
        	
        	if (error)
        		break;
        }
        
        // On any error nothing is saved and only the error text is sent.
        if (error) {
        	PageSender.sendJson(response, new ResponseFrame(error_text));
        	return;
        }
        
        if (!changedQuotas.isEmpty())
        	ressourceAccess.saveQuotas(user, surveyName, changedQuotas);
        
        ResponseFrame responseFrame = new ResponseFrame(changedQuotas.values());
        PageSender.sendJson(response, responseFrame);
        
        return;
	}

	/**
	 * Takes answers posted for one screen of an interview, checks them, and either re-renders the
	 * screen with the check result or reports success.
	 */
	private void postEdit(HttpServletRequest request, HttpServletResponse response) {
		RespondentInfo respondentInfo = new RespondentInfo(request);
		ReplaceMap rm = new ReplaceMap(respondentInfo);
		
		// The case id comes from the "lfd" parameter and the screen name from the "qname" entry of
		// the replace map built from the request.
		String 
			caseid = request.getParameter("lfd"),
			surveyName = request.getParameter("survey"),
			screen = rm.get("qname");
		
		if (JsonMapper.isEmpty(caseid) || JsonMapper.isEmpty(surveyName) || JsonMapper.isEmpty(screen)) {
			writeResponse(response, new ResponseFrame(Ressources.instance.get("ERR_BAD_REQUEST")));
			return;
		}
		
		LoadResult lr = loadInterview(request, surveyName, caseid);
		
		if (lr.page == null) {
			writeResponse(response, new ResponseFrame(lr.errors.get(0)));
			return;
		}
		
		SurveyScript script = lr.page.getSurveyModel();
		
		Screen2 s = script.getScreen(screen);
		
		if (s == null) {
			writeResponse(response, new ResponseFrame(Ressources.instance.get("ERR_BAD_REQUEST")));
			return;
		}
		
		// The screen is prepared before its questions read the posted answers and before the
		// checker runs.
		s.prepare();
		
		// Take over the posted answers and check the screen
		RenderOptions.reset();
		s.getQuestions().readAnswers(rm, script, true);
		
		CheckResult result = s.getChecker().check();
		// The check result serves only to redraw this same screen, so auto-forwarding is switched
		// off.
		result.autoForward = false;
		
		if (!result.passed) {
			renderScreen(response, s, result);
			return;
		}
		
		writeResponse(response, new ResponseFrame(true));
		return;
	}
	
	/**
	 * Used by postEdit so that its answers follow the response form chosen by RenderOptions.
	 */
	private static void writeResponse(HttpServletResponse response, ResponseFrame responseFrame) {

		// Either wrap the JSON into a small HTML page or send it directly
		if (RenderOptions.isHtmlResponse()) {
			// In the HTML form the JSON is assigned to the page variable webcatiresponse inside a
			// script block.
			StringBuilder html = new StringBuilder();
			html.append("<!DOCTYPE html>");
			html.append("<html>");
			html.append("  <body>");
			html.append("    <script type='text/javascript'>");
			html.append("      webcatiresponse = " + JsonMapper.toJson(responseFrame) + ";");
			html.append("    </script>");
			html.append("  </body>");
			html.append("</html>");
			PageSender.sendText(response, html.toString());
		} else {
			PageSender.sendJson(response, responseFrame);			
		}
	}
	
	/**
	 * The returned LoadResult holds the page, or null together with the error texts gathered by
	 * createInterview.
	 */
	private LoadResult loadInterview(HttpServletRequest request, String surveyName, String caseid) {
		String sessionID = request.getSession().getId();
		
		LoadResult lr = new LoadResult();
		
		// A page is reused only when survey, case and HTTP session all match.
		lr.page = server.getViewRegistry().find(surveyName, caseid, sessionID);
		
		if (lr.page != null) {
			
			// A reused page is bound to the current session, and its script state is reset before
			// the stored state is restored, so nothing left over from earlier requests remains.
			lr.page.updateSessionPage(sessionID);
			lr.page.getSurveyModel().resetState();
			lr.page.getSurveyModel().restoreState();
			
		} else {
			lr.page = createInterview(request, surveyName, caseid, lr.errors);
		}
		
		return lr;
	}
	
	/**
	 * Builds a new interview page for an existing case and returns null, with a message added to
	 * errors, when the case or its data file can't be loaded.
	 */
	private HtmlSurveyPage createInterview(HttpServletRequest request, String surveyName, String caseid, List<String> errors) {
		
		String 
			sessionID = request.getSession().getId(),
			instance = request.getServerName();
		
        RespondentInfo respondentInfo = new RespondentInfo(request);
        ReplaceMap rm = new ReplaceMap(respondentInfo);
        
        boolean 
        	openCaseIfNecessary = true,
        	doCasecontrol = true;
    
        // loadCase is used to check that the case exists and to get its respondent id for
        // loadSession.
        SessionState foundCase = ressourceAccess.loadCase(surveyName, caseid);

        if (foundCase == null) {
        	errors.add("Case doesn't exist.");
        	return null;
        }
        
        String respondentId = foundCase.getCaseId();
        
        SessionState caseInfo = ressourceAccess.loadSession(surveyName, respondentId, caseid, openCaseIfNecessary, doCasecontrol);
        
        // Each token of the session's parameter list is taken as the name of a question to ignore
        // in the new view.
        Token[] tokens = Token.tokenize(caseInfo.getParameterList());
        String[] questionsToIgnore = new String[tokens.length];
        
        int i = 0;
        
        for (Token token : tokens) {
        	questionsToIgnore[i++] = token.getText();
        }

        HtmlSurveyPage hp;
        hp = server.newInterviewView(instance, surveyName, caseInfo.getCaseId(), caseid, sessionID, questionsToIgnore, caseInfo.getLanguage(), false, true);
		
        try {
			// A failure while restoring the stored session is reported as an unreadable data file.
			hp.restoreSession(caseInfo, rm, true);
		} catch (Exception e) {
			errors.add("Couldn't load case's datafile.");
			return null;
		}
		SurveyScript script = hp.getSurveyModel();
		script.applyRespondentData(respondentInfo, false, false);

		// Edit mode is switched on last, after respondent data has been applied to the script.
		script.setEditMode(true);
        
        return hp;
	}
}
