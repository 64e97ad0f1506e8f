/*
 * Builds the HTML fragments, JSON answers and file downloads of the survey admin interface: survey
 * settings, cases and raw data, respondent ids, column maps, varinc files, reporting filters,
 * translations, quotas and tablet blocking over adb. Each public method reads its request
 * parameters, calls the resource layer, the translation database or the adb bridge through the
 * AdminActionHandler, and writes exactly one answer. A page is built in an ExportWriter opened by
 * group, which starts a div that the page method closes itself, and its forms post back to the
 * handler's action URL with an "action" field. Save, upload and delete actions finish by drawing
 * their page again with an info or error message. The static senders keep no state, and the
 * instance methods share only the handler given to the constructor.
 */
package quabedex.html.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import quabedex.base.exceptions.QException;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;
import de.jalvivan.q.translation.model.Project;
import de.jalvivan.q.translation.model.TargetLanguage;
import de.jalvivan.q.translation.model.Text;
import quabedex.base.Colmap;
import quabedex.base.DataEntity;
import quabedex.base.DataIdentifier;
import quabedex.base.ExportWriter;
import quabedex.base.IDUploadResult;
import quabedex.base.LoginID;
import quabedex.base.QuotaEntity;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.SessionState;
import quabedex.base.SurveyRepository2;
import quabedex.base.TextFile;
import quabedex.base.VarIncSettings;
import quabedex.base.datatransfer.android.adb.AdbBridge;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.Feedback;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.JsonMapper;
import quabedex.base.zip.ZipContentSelection;
import quabedex.html.qview.HtmlSurveyPage;

/**
 * The admin pages and downloads that AdminActionHandler hands on (its pageSender), and the plain senders
 * (JSON, text, error page) that the request handlers use. Pages are content fragments for the admin frame.
 */
public final class PageSender
{
	/**
	 * The handler that every non-static method goes through for the resource layer, the
	 * translation database, the action URL used in every form and link, the licence state and the
	 * adb file.
	 */
	private final AdminActionHandler server;

	public PageSender(AdminActionHandler server)
	{
		this.server = server;
	}

	// ---------------------------------------------------------------- plain senders

	public static void sendJson(HttpServletResponse response, Object object)
	{
		// The content type with its charset is set before getWriter is called, because the servlet
		// writer takes its encoding from the content type that is set when it is first obtained.
		response.setContentType("application/json;charset=UTF-8");
		try
		{
			// A write failure is only printed and not rethrown, so callers need no throws clause;
			// the client may then get a partial or empty body.
			response.getWriter().write(JsonMapper.toJson(object));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/** the mail dispatcher's answer frame, as JSON */
	public static void send(HttpServletResponse response, Object frame)
	{
		// Same output as sendJson: the frame is serialised by JsonMapper and sent as UTF-8 JSON.
		sendJson(response, frame);
	}

	public static void sendText(HttpServletResponse response, Object text)
	{
		// String.valueOf turns a null text into the four letters "null" rather than an empty body.
		response.setContentType("text/html;charset=UTF-8");
		try
		{
			response.getWriter().write(String.valueOf(text));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/** a download or data request that failed: HTTP 500 with the message */
	public static void sendError(HttpServletResponse response, String message)
	{
		try
		{
			// The container builds the error page from the status 500 and the message; an
			// IOException from it is only printed.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static void sendErrorPage(HttpServletResponse response, String message)
	{
		// Unlike the page fragments, this sends a complete HTML document; the message is escaped,
		// so markup in it shows as plain text.
		sendText(response, "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>"
				+ Ressources.element(DOM_ELEMENT.DIV, escape(message), CSS_CLASS.ERROR_MSG) + "</body></html>");
	}

	public static void sendResult(HttpServletResponse response, boolean result)
	{
		// The boolean is serialised as the bare JSON literal true or false.
		sendJson(response, Boolean.valueOf(result));
	}

	// ---------------------------------------------------------------- menu pages

	/** the survey page with its settings form and the links to everything an editor does with the survey */
	public void editSurvey(HttpServletResponse response, LoginID id, String survey, String message) throws IOException
	{
		// A null message adds no message block; any other message is wrapped in an info div and
		// goes into the page as markup, without escaping.
		writeSurveyPage(response, id, survey, message == null ? null : info(message));
	}

	/** the survey page with a message above it (after saving settings or the user assignment) */
	public void showMessage(HttpServletResponse response, LoginID id, String survey, String message)
	{
		try
		{
			// The IOException of the page write is caught here, so this method and sendMessage can
			// be called without a throws clause.
			writeSurveyPage(response, id, survey, info(message));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void sendMessage(HttpServletResponse response, LoginID id, String survey, String message)
	{
		// Same page as showMessage: the survey page with the message in an info div.
		showMessage(response, id, survey, message);
	}

	public void showArchiveError(HttpServletResponse response, LoginID id, String survey, String error) throws IOException
	{
		// Only the error detail is escaped; the localised prefix from Ressources.texts goes in as
		// it stands.
		writeSurveyPage(response, id, survey, error(Ressources.texts.get("ERR_SURVEY_ARCHIVE") + " " + escape(error)));
	}

	private void writeSurveyPage(HttpServletResponse response, LoginID id, String survey, String message) throws IOException
	{
		// Every field of the settings form is filled from the SurveySettings that the resource
		// layer holds for this survey.
		RessourceAccess access = server.getResources();
		// hasSurvey is checked first so getSurveySettings is never asked for a null or unknown
		// name; settings stays null in both cases.
		SurveySettings settings = survey == null || !access.hasSurvey(survey) ? null : access.getSurveySettings(survey);
		// The caller's message is dropped when the survey does not exist, so such a page shows
		// only the not-exists error.
		ExportWriter html = group(Ressources.texts.get("TITLE_EDIT_SURVEY") + " (" + escape(survey) + ")", settings == null ? null : message);
		// Early exit for a missing survey; the closing div is added by nothing else here, so this
		// branch ends after the error and the write.
		if (settings == null)
		{
			html.addLine(error(Ressources.texts.get("ERR_SURVEY_NEXISTS")));
			write(response, html);
			return;
		}
		// The settings form and the reset form below both post setsurveysettings; the hidden
		// setsettings=1 here and reset=1 there tell the two apart.
		html.addLine(formStart("settings", "setsurveysettings", survey, false));
		html.addLine("<input type=\"hidden\" name=\"setsettings\" value=\"1\">");
		html.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
		// Boolean.TRUE.equals treats a null isActive like false: the active option is selected
		// only for TRUE, the inactive option for false and for null.
		html.addLine(row(Ressources.texts.get("TXT_STATUS"), "<select name=\"status\"><option value=\"1\""
				+ (Boolean.TRUE.equals(settings.isActive()) ? " selected" : "") + ">" + Ressources.texts.get("TXT_ACTIVE")
				+ "</option><option value=\"0\"" + (Boolean.TRUE.equals(settings.isActive()) ? "" : " selected") + ">"
				+ Ressources.texts.get("TXT_INACTIVE") + "</option></select>"));
		html.addLine(row(Ressources.texts.get("TXT_TITLE"), input("title", settings.getTitle())));
		// The version goes through String.valueOf, so it is shown as its decimal text in a plain
		// text field.
		html.addLine(row(Ressources.texts.get("TXT_VERSION"), input("version", String.valueOf(settings.getVersion()))));
		html.addLine(row(Ressources.texts.get("TXT_TESTMODE"), checkbox("idtestmode", settings.isTestMode())));
		html.addLine(row(Ressources.texts.get("TXT_ID_UNKNOWN"), checkbox("idunknown", settings.isIdUnknown())));
		html.addLine(row(Ressources.texts.get("TXT_USE_COOKIES"), checkbox("usecookies", settings.useCookies())));
		html.addLine(row(Ressources.texts.get("TXT_ID_URLNAME"), input("idurlname", settings.getIdParameter())));
		// The interview and sync modes are shown by their enum names, and as an empty field when
		// not set.
		html.addLine(row(Ressources.texts.get("TXT_CAPI_MODE"), input("capimode",
				settings.getInterviewMode() == null ? "" : settings.getInterviewMode().name())));
		html.addLine(row(Ressources.texts.get("TXT_CAPI_SYNC_MODE"), input("capisyncmode",
				settings.getSyncMode() == null ? "" : settings.getSyncMode().name())));
		html.addLine(row(Ressources.texts.get("TXT_CAPI_SYNC_APIKEY"), input("capisyncapikey", settings.getCapiSyncApiKey())));
		// The upload server field is written only for an admin login; for other users the form
		// does not send a server value at all.
		if (id != null && id.isAdmin())
			html.addLine(row(Ressources.texts.get("TXT_SERVER"), input("server", settings.getUploadServer())));
		html.addLine(row(Ressources.texts.get("TXT_TAGS"), input("tags", settings.getTags())));
		html.addLine("</table>");
		html.addLine(submit(Ressources.texts.get("TXT_SAVE")));
		html.addLine("</form>");

		// The reset form carries two checkboxes; as with any HTML checkbox, sure and backup are
		// sent only when ticked, and the handler reads them from there.
		html.addLine(formStart("reset", "setsurveysettings", survey, false));
		html.addLine("<input type=\"hidden\" name=\"reset\" value=\"1\">");
		html.addLine(checkbox("sure", false) + Ressources.texts.get("TXT_YES_SURE") + " " + checkbox("backup", false)
				+ Ressources.texts.get("TXT_RESET_DATA") + " " + submit(Ressources.texts.get("TXT_RESET")));
		html.addLine("</form>");

		html.addLine("<ul>");
		// Each pair holds the action a link calls and the text key of its label; the order of the
		// pairs is the order of the list on the page.
		String[][] links = { { "filemenu", "TITLE_FILEMENU" }, { "checkskript2", "TITLE_SCRIPTCHECK" },
				{ "expandskript", "TXT_SCRIPT_EXPANDED" }, { "printquestionnaire", "TXT_PRINT_QUESTIONNAIRE" },
				{ "showquota", "TITLE_QUOTA" }, { "showid", "TITLE_IDS" }, { "editcolmap", "TITLE_COLMAP" },
				{ "editvarinc", "TITLE_VARINC" }, { "userassign", "TITLE_USER_ASSIGN" }, { "editreporting", "TITLE_REPORTING" },
				{ "editfeedback", "TITLE_FEEDBACK" }, { "getsurveylog", "TITLE_SURVEY_LOG" }, { "downloadsurveylog", "TXT_DOWNLOAD_SURVEYLOG" },
				{ "getlogfile", "TXT_CASE_HISTORY" }, { "exportsurvey", "TXT_EXPORT_SURVEY" }, { "exportjson", "TXT_EXPORT_JSON" },
				{ "archivesurvey", "TXT_ARCHIVE_SURVEY" }, { "downloadarchive", "TXT_DOWNLOAD_ARCHIVE" },
				{ "sendsurvey", "TITLE_SERVER_UPLOAD" }, { "setlanguageswitches", "TITLE_LANGUAGE_SWITCHES" },
				{ "translation", "BUTTON_TRANSLATION" } };
		// Each link carries the survey as a URL-encoded parameter and no extra parameters.
		for (String[] link : links)
			html.addLine("<li>" + link(link[0], survey, "", Ressources.texts.get(link[1])) + "</li>");
		html.addLine("</ul>");

		html.addLine(formStart("deletesurvey", "deletesurvey", survey, false));
		// The delete form also carries the login fields that LoginID builds.
		html.addLine(LoginID.getLoginFields());
		html.addLine(submit(Ressources.texts.get("TXT_DELETE_SURVEY")));
		html.addLine("</form>");
		// Closes the div that group opened at the start of the page.
		html.addLine("</div>");
		write(response, html);
	}

	/** the survey's start page: the link that starts an interview, with or without a respondent id */
	public void startSurvey(HttpServletResponse response, String survey, String headerText) throws IOException
	{
		// No hasSurvey check here: a null from getSurveySettings is the only sign of an unknown
		// survey.
		SurveySettings settings = server.getResources().getSurveySettings(survey);
		// The header falls back to the survey name when no header text is given; both are escaped.
		ExportWriter html = group(headerText == null ? escape(survey) : escape(headerText), null);
		if (settings == null)
		{
			html.addLine(error(Ressources.texts.get("ERR_SURVEY_NEXISTS")));
		}
		else
		{
			html.addLine("<p>" + escape(settings.getTitle()) + "</p>");
			// The first way to start: a link with idmode=t that opens the interview in a new
			// window without a respondent id.
			html.addLine("<p><a target=\"_blank\" href=\"" + url("startsurvey", survey, "&idmode=t") + "\">" + Ressources.texts.get("BUTTON_START")
					+ "</a></p>");
			// The second way is a GET form in a new window, so action, survey, idmode=s and the id
			// end up in the URL of the started interview.
			html.addLine("<form action=\"" + server.getActionUrl() + "\" method=\"GET\" target=\"_blank\">");
			html.addLine(hidden("action", "startsurvey") + hidden("survey", survey) + hidden("idmode", "s"));
			// The id field is named after the survey's id parameter, or "id" when the survey sets
			// none, so the interview finds it under the name it expects.
			html.addLine(Ressources.texts.get("TXT_ID") + " " + input(settings.getIdParameter() == null ? "id" : settings.getIdParameter(), ""));
			html.addLine(submit(Ressources.texts.get("BUTTON_START")) + "</form>");
		}
		html.addLine("</div>");
		write(response, html);
	}

	/** the survey manager: create a new survey (create=true takes the form's name) or import a survey package */
	public void surveyManager(HttpServletRequest request, HttpServletResponse response, LoginID id, boolean create) throws IOException
	{
		String message = null;
		// Only the create path reads the form; without create the page is drawn with no message.
		if (create)
		{
			String name = request.getParameter("newsurvey");
			RessourceAccess access = server.getResources();
			// Checks run in order: the name must be one or more word characters (survey_1 passes,
			// "my survey" and "a-b" fail), must not exist yet, and createSurvey must then return
			// true.
			if (name == null || !name.matches("^\\w+$"))
				message = error(Ressources.texts.get("MSG_CHAR_RESTRICTION"));
			else if (access.hasSurvey(name))
				message = error(Ressources.texts.get("SU_SURVEY_EXISTS"));
			else if (access.createSurvey(name, id))
				message = info(Ressources.texts.get("MSG_SURVEY_CREATED") + " " + escape(name));
			else
				message = error(Ressources.texts.get("ERR_UNKNOWN"));
		}
		// Both forms are drawn whatever the result, so the user can try again right away.
		ExportWriter html = group(Ressources.texts.get("BUTTON_SURVEY_MANAGER"), message);
		html.addLine(formStart("createsurvey", "createsurvey", null, false));
		html.addLine(Ressources.texts.get("TXT_NAME") + " " + input("newsurvey", "") + submit(Ressources.texts.get("TXT_CREATE_SURVEY")));
		html.addLine("</form>");
		// The import form is multipart because it carries the survey package as the file field
		// file-0, which getUploadPart reads.
		html.addLine(formStart("importsurvey", "importsurvey", null, true));
		html.addLine(Ressources.texts.get("TXT_NAME") + " " + input("surveyname", "") + " <input type=\"file\" name=\"file-0\">"
				+ submit(Ressources.texts.get("TXT_IMPORT_SURVEY")));
		html.addLine("</form></div>");
		write(response, html);
	}

	/** importsurvey: restores the uploaded survey package under the given name (or the file's name) */
	public void importSurvey(HttpServletRequest request, HttpServletResponse response, LoginID id) throws IOException
	{
		// The uploaded package part, or null when the request carries no file.
		Part part = AdminActionHandler.getUploadPart(request);
		String name = request.getParameter("surveyname");
		// Without a typed name, the name comes from the file: "uploads/abc.zip" gives "abc"; only
		// a lowercase ".zip" ending is removed, so "ABC.ZIP" keeps its dot and then fails the
		// word-character check.
		if (part != null && JsonMapper.isEmpty(name))
		{
			String fileName = AdminActionHandler.getFileName(part);
			name = fileName == null ? null : new File(fileName).getName().replaceAll("\\.zip$", "");
		}
		String message;
		// A missing file, a missing name or a name with other than word characters all give the
		// same no-selection error and nothing is written.
		if (part == null || name == null || !name.matches("^\\w+$"))
			message = error(Ressources.texts.get("ERR_NO_SELECTION"));
		else
		{
			RessourceAccess access = server.getResources();
			// The temp name carries the current milliseconds so two imports under one name do not
			// share a file; Files.copy without options fails when its target already exists.
			File file = access.getTempFile(name + "_" + System.currentTimeMillis() + ".zip");
			try (InputStream in = part.getInputStream())
			{
				Files.copy(in, file.toPath());
			}
			// The package is restored from the copied temp file under the chosen name.
			boolean restored = access.restoreSurvey(file, name, false);
			// The temp copy is removed after the restore, whether it worked or not.
			file.delete();
			message = restored ? info(Ressources.texts.get("MSG_SURVEY_IMPORTED")) : error(Ressources.texts.get("ERR_SURVEY_IMPORT"));
		}
		ExportWriter html = group(Ressources.texts.get("BUTTON_SURVEY_MANAGER"), message);
		html.addLine("</div>");
		write(response, html);
	}

	/** the server status: interviews running now (to freeze), memory, logs */
	public void showStatus(HttpServletResponse response, LoginID id) throws IOException
	{
		// The registry of running interviews; it supplies the counts and the list of active cases
		// below.
		ActiveCaseRegistry registry = server.getViewRegistry();
		ExportWriter html = group(Ressources.texts.get("BUTTON_STATUS"), null);
		Runtime rt = Runtime.getRuntime();
		html.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
		// The version row shows the full or the demo label depending on whether the server is
		// started with a licence.
		html.addLine(row(Ressources.texts.get("TXT_VERSION"), server.isStarted() ? Ressources.texts.get("TXT_VERSION_FULL")
				: Ressources.texts.get("TXT_VERSION_DEMO")));
		// Shown as current / total, for example "3 / 120".
		html.addLine(row(Ressources.texts.get("TXT_INTERVIEWS"), registry.getCurrentInterviews() + " / " + registry.getTotalInterviews()));
		// Used heap is total minus free, and both numbers are divided by 1048576 bytes per MB with
		// integer division: 300 MB total with 100 MB free shows "200 MB / max MB".
		html.addLine(row(Ressources.texts.get("TXT_MEMORY"), (rt.totalMemory() - rt.freeMemory()) / 1048576 + " MB / " + rt.maxMemory() / 1048576 + " MB"));
		// Uptime in milliseconds divided by 60000 with integer division, so 119999 ms shows "1
		// min".
		html.addLine(row(Ressources.texts.get("TXT_UPTIME"), ManagementFactory.getRuntimeMXBean().getUptime() / 60000 + " min"));
		html.addLine("</table>");
		// The case table sits inside the freeze form, so the ticked cases are posted to
		// freezeinterviews.
		html.addLine(formStart("freeze", "freezeinterviews", null, false));
		html.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
		html.addLine("<tr><th></th><th>" + Ressources.texts.get("MENU_SURVEY") + "</th><th>" + Ressources.texts.get("TXT_CASE") + "</th><th>"
				+ Ressources.texts.get("TXT_LAST_ACTIVITY") + "</th></tr>");
		for (HtmlSurveyPage page : registry.getActiveCases())
		{
			// Each checkbox value joins survey id and respondent key with one space, and the whole
			// value is escaped for the attribute.
			html.addLine("<tr><td><input type=\"checkbox\" name=\"cb_interviews\" value=\"" + escape(page.getSurveyId() + " " + page.getRespondentKey())
					+ "\"></td><td>" + escape(page.getSurveyId()) + "</td><td>" + escape(page.getRespondentKey()) + "</td><td>"
					+ date(page.getLastActivityTime()) + "</td></tr>");
		}
		html.addLine("</table>");
		html.addLine(submit(Ressources.texts.get("TXT_FREEZE_INTERVIEWS")) + "</form>");
		// The log links are written only for an admin login.
		if (id != null && id.isAdmin())
		{
			html.addLine("<ul><li>" + link("getserverlog", null, "", Ressources.texts.get("TITLE_SERVER_LOG")) + "</li><li>"
					+ link("downloadserverlog", null, "", Ressources.texts.get("TXT_DOWNLOAD_SERVERLOG")) + "</li><li>"
					+ link("downloadrequestlog", null, "", Ressources.texts.get("TXT_DOWNLOAD_REQUESTLOG")) + "</li></ul>");
		}
		html.addLine("</div>");
		write(response, html);
	}

	/** serverstatusdata: the numbers of the status page as JSON */
	public void sendServerStatusData(HttpServletResponse response, LoginID id)
	{
		// The same figures as showStatus, but in raw units: memory in bytes and uptime in
		// milliseconds.
		ActiveCaseRegistry registry = server.getViewRegistry();
		Runtime rt = Runtime.getRuntime();
		// A LinkedHashMap keeps the keys in the order they are put, so the JSON fields come out in
		// this order.
		Map<String, Object> status = new LinkedHashMap<String, Object>();
		status.put("licensed", server.isStarted());
		status.put("currentInterviews", registry.getCurrentInterviews());
		status.put("totalInterviews", registry.getTotalInterviews());
		status.put("usedMemory", rt.totalMemory() - rt.freeMemory());
		status.put("maxMemory", rt.maxMemory());
		status.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
		// Counts of running interviews per survey, in the order each survey is first met among the
		// active cases.
		Map<String, Integer> perSurvey = new LinkedHashMap<String, Integer>();
		for (HtmlSurveyPage page : registry.getActiveCases())
			perSurvey.merge(page.getSurveyId(), 1, Integer::sum);
		status.put("surveys", perSurvey);
		sendJson(response, status);
	}

	/** getserverlog: the server log in the page */
	public void showServerLog(HttpServletResponse response) throws IOException
	{
		// The server log file from the resource layer, shown by writeLog.
		writeLog(response, Ressources.texts.get("TITLE_SERVER_LOG"), server.getResources().getServerLog());
	}

	/** getsurveylog: the survey's log in the page */
	public void showSurveyLog(HttpServletResponse response, String survey) throws IOException
	{
		// The survey's own log file, shown by writeLog with the escaped survey name in the title.
		writeLog(response, Ressources.texts.get("TITLE_SURVEY_LOG") + " (" + escape(survey) + ")", server.getResources().getSurveyLog(survey));
	}

	private void writeLog(HttpServletResponse response, String title, File log) throws IOException
	{
		ExportWriter html = group(title, null);
		// A null or missing log file gives the empty-log note instead of content.
		if (log == null || !log.exists())
			html.addLine(info(Ressources.texts.get("TXT_LOG_EMPTY")));
		else
		{
			// The whole file is read into memory, decoded as UTF-8 and escaped, so log lines
			// containing markup show as text inside the pre block.
			html.addLine("<pre>" + escape(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)) + "</pre>");
			// The log file is deleted after it has been read into the page, so a second call shows
			// the empty-log note until something writes the file again.
			log.delete();
		}
		html.addLine("</div>");
		write(response, html);
	}

	/** the documentation files that ship in the app folder's doc folder */
	public void showDocumentation(HttpServletResponse response) throws IOException
	{
		ExportWriter html = group(Ressources.texts.get("BUTTON_DOC"), null);
		// listFiles returns null when the doc folder is missing or is not a folder; the list then
		// stays empty.
		File[] docs = new File(server.getAppPath(), "doc").listFiles();
		html.addLine("<ul>");
		if (docs != null)
		{
			// Files are sorted by their path, so the list order does not depend on the order the
			// file system returns.
			Arrays.sort(docs);
			// Each entry is a relative link "doc/<name>" opened in a new window; the name is
			// escaped in the href and the label.
			for (File doc : docs)
				html.addLine("<li><a target=\"_blank\" href=\"doc/" + escape(doc.getName()) + "\">" + escape(doc.getName()) + "</a></li>");
		}
		html.addLine("</ul></div>");
		write(response, html);
	}

	/** the backup files of the server, each to be opened on the server host */
	public void showBackups(HttpServletResponse response) throws IOException
	{
		ExportWriter html = group(Ressources.texts.get("TITLE_BACKUPS"), null);
		// Only regular files directly in the base path are listed; sub-folders are filtered out by
		// File::isFile.
		File[] files = new File(server.getResources().getBasePath()).listFiles(File::isFile);
		html.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
		// A null listing (missing or unreadable folder) gives an empty table.
		if (files != null)
		{
			Arrays.sort(files);
			for (File file : files)
				html.addLine("<tr><td>" + link("openfile", null, "&location=backup&filename=" + enc(file.getName()), escape(file.getName()))
						+ "</td><td>" + file.length() + "</td><td>" + date(file.lastModified()) + "</td></tr>");
		}
		html.addLine("</table></div>");
		write(response, html);
	}

	/** the survey's text files (media=false) or media files, each to get or to open on the server host */
	public void showTexts(HttpServletResponse response, String survey, String message, boolean media)
	{
		RessourceAccess access = server.getResources();
		// The title switches between media files and survey files; an empty or null message adds
		// no message block.
		ExportWriter html = group((media ? Ressources.texts.get("FILEMENU_MEDIA_FILES") : Ressources.texts.get("FILEMENU_SURVEY_FILES"))
				+ " (" + escape(survey) + ")", JsonMapper.isEmpty(message) ? null : info(message));
		// The resource layer returns the file names one per line in an ExportWriter.
		ExportWriter files = media ? access.listMediaFiles(survey) : access.listSurveyFiles(survey);
		html.addLine("<ul>");
		// Rewound first so the loop reads the names from the first line on.
		files.rewind();
		while (files.hasNextLine())
		{
			String name = files.nextLine();
			// Each name gets a getfile link and an openfile link with the same URL-encoded file
			// name.
			html.addLine("<li>" + link("getfile", survey, "&location=text&filename=" + enc(name), escape(name)) + " "
					+ link("openfile", survey, "&location=text&filename=" + enc(name), "[" + Ressources.texts.get("TXT_OPEN") + "]") + "</li>");
		}
		html.addLine("</ul></div>");
		// The IOException of the write is caught here, so this method declares no throws clause.
		try
		{
			write(response, html);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/** progress: the state of a long task (parameter id) as JSON */
	public void sendProgress(HttpServletRequest request, HttpServletResponse response)
	{
		// The id parameter may be null; whatever getProgress returns for it, including null, is
		// serialised as the JSON answer.
		sendJson(response, server.getProgress(request.getParameter("id")));
	}

	/** getsurveyversion: the version of the survey, for a CAPI tablet */
	public void sendSurveyVersion(HttpServletResponse response, String survey)
	{
		// A null survey skips the look-up; null settings from an unknown survey give the same
		// result.
		SurveySettings settings = survey == null ? null : server.getResources().getSurveySettings(survey);
		// The answer is either the JSON null or the version as a JSON number.
		sendJson(response, settings == null ? null : Long.valueOf(settings.getVersion()));
	}

	/** dolicense: enter a licence key; the server checks it with the licence server */
	public void enterLicense(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// A missing or empty key only draws the page with the current licence state and no
		// message.
		String key = request.getParameter("key");
		String message = null;
		// The key is trimmed before activation, so pasted spaces around it do no harm.
		if (!JsonMapper.isEmpty(key))
			message = server.activateLicense(key.trim(), false) ? info(Ressources.texts.get("MSG_LICENSE_ACTIVATED"))
					: error(Ressources.texts.get("TXT_INVALID_KEY"));
		ExportWriter html = group(Ressources.texts.get("TXT_LICENSING_TITLE"), message);
		// Licensee and remaining date are shown, escaped, only while the server runs with a
		// licence.
		html.addLine("<p>" + (server.isStarted() ? Ressources.texts.get("TXT_VERSION_FULL") + " " + escape(server.getLicensee()) + " "
				+ escape(server.getRemainingDate()) : Ressources.texts.get("TXT_VERSION_DEMO")) + "</p>");
		html.addLine(formStart("license", "dolicense", null, false));
		html.addLine(Ressources.texts.get("TXT_LICENSING") + " " + input("key", "") + submit(Ressources.texts.get("TXT_OK")));
		html.addLine("</form></div>");
		write(response, html);
	}

	// ---------------------------------------------------------------- cases and data

	/** editcase: the variables of one case (parameter lfd), each to be changed */
	public void editCase(HttpServletRequest request, HttpServletResponse response, LoginID id, String survey) throws IOException
	{
		// The case number comes from the lfd parameter; writeCase handles a missing one.
		writeCase(response, survey, request.getParameter("lfd"), null);
	}

	private void writeCase(HttpServletResponse response, String survey, String lfd, String message) throws IOException
	{
		// The title shows the case number and survey escaped; a null lfd shows as an empty text.
		ExportWriter html = group(Ressources.texts.get("TXT_CASE") + " " + escape(lfd) + " (" + escape(survey) + ")", message);
		// A null lfd skips loading, and both that and a failed load leave state null, which gives
		// the missing-case error.
		SessionState state = lfd == null ? null : server.getResources().loadCase(survey, lfd);
		if (state == null)
		{
			html.addLine(error(Ressources.texts.get("ERR_CASE_MISSING")));
		}
		else
		{
			html.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
			for (DataEntity variable : state.getVariables())
			{
				// One small form per variable, named "v_" plus the variable name, posting
				// savevariable with lfd, name and the edited value.
				html.addLine("<tr><td>" + escape(variable.getName()) + "</td><td>" + formStart("v_" + escape(variable.getName()), "savevariable", survey, false)
						+ hidden("lfd", lfd) + hidden("name", variable.getName()) + input("value", variable.getValue())
						+ submit(Ressources.texts.get("TXT_SAVE")) + "</form></td></tr>");
			}
			html.addLine("</table>");
			// Print as PNG, print as PDF and delete links for the same case, each with the
			// URL-encoded lfd.
			html.addLine("<p>" + link("printcase", survey, "&lfd=" + enc(lfd), "PNG") + " " + link("printcasepdf", survey, "&lfd=" + enc(lfd), "PDF")
					+ " " + link("deletecase", survey, "&lfd=" + enc(lfd), Ressources.texts.get("TXT_DELETE_CASE")) + "</p>");
		}
		html.addLine("</div>");
		write(response, html);
	}

	/** savevariable: sets one variable of a case (parameters lfd, name, value) */
	public void saveVariable(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
		String lfd = request.getParameter("lfd");
		// The resource layer validates and stores the value; false covers both a rejected value
		// and a failed save.
		boolean saved = server.getResources().saveVariable(survey, lfd, request.getParameter("name"), request.getParameter("value"));
		// The case page is drawn again, so the user sees the variables as they now stand.
		writeCase(response, survey, lfd, saved ? info(Ressources.texts.get("EDIT_STATE_SAVED")) : error(Ressources.texts.get("ERR_INVALID_VALUE")));
	}

	/** deletecase: moves one case (parameter lfd) to the deleted data */
	public void deleteCase(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
		// Shares deleteCases because both read the lfd parameter values; a single lfd arrives as a
		// one-element array.
		deleteCases(request, response, survey);
	}

	/** deletecases: moves the selected cases (parameter lfd, repeated) to the deleted data */
	public void deleteCases(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
		// getParameterValues returns null when no case was ticked; the loop is then skipped and
		// the count stays 0.
		String[] lfds = request.getParameterValues("lfd");
		// Only successful deletions are counted: three ticked cases with one failure report 2.
		int deleted = 0;
		if (lfds != null)
			for (String lfd : lfds)
				if (server.getResources().deleteCase(survey, lfd))
					deleted++;
		// Afterwards the list of the remaining cases is drawn, not the deleted ones.
		writeNativeData(response, survey, false, info(deleted + " " + Ressources.texts.get("MSG_CASES_DELETED")));
	}

	/** recovercase: takes a case (parameter lfd) back from the deleted data */
	public void recoverCase(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
		// A missing lfd parameter reaches recoverCase as null; any false result shows the
		// missing-case error.
		boolean recovered = server.getResources().recoverCase(survey, request.getParameter("lfd"));
		// Afterwards the list of deleted cases is drawn, where the recovered case no longer
		// appears.
		writeNativeData(response, survey, true, recovered ? info(Ressources.texts.get("MSG_CASE_RECOVERED")) : error(Ressources.texts.get("ERR_CASE_MISSING")));
	}

	/** editnative: the raw data of the survey's cases */
	public void editNative(HttpServletResponse response, String survey) throws IOException
	{
		// The list of current cases, with checkboxes for deletion.
		writeNativeData(response, survey, false, null);
	}

	/** editdeletednative: the raw data of the deleted cases */
	public void editDeletedNative(HttpServletResponse response, String survey) throws IOException
	{
		// The list of deleted cases, each with a recover link instead of a checkbox.
		writeNativeData(response, survey, true, null);
	}

	private void writeNativeData(HttpServletResponse response, String survey, boolean deleted, String message) throws IOException
	{
		RessourceAccess access = server.getResources();
		ExportWriter html = group((deleted ? Ressources.texts.get("TITLE_DELETED_DATA") : Ressources.texts.get("TITLE_NATIVE_DATA")) + " ("
				+ escape(survey) + ")", message);
		// The form posts deletecases; its checkboxes are named lfd to match the parameter that
		// deleteCases reads.
		html.addLine(formStart("native", "deletecases", survey, false));
		html.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
		// The data come as semicolon-separated lines, the first line being the column names.
		ExportWriter data = access.getNativeData(survey, deleted);
		// Rewound so the first nextLine returns the header line.
		data.rewind();
		if (data.hasNextLine())
		{
			StringBuilder head = new StringBuilder("<tr><th></th>");
			// The limit -1 keeps trailing empty fields, so the header keeps one cell per column
			// even when the last names are empty.
			for (String name : data.nextLine().split(";", -1))
				head.append("<th>").append(escape(name)).append("</th>");
			html.addLine(head.append("</tr>").toString());
		}
		// Each further line is one case; an empty data set gives a table with no rows.
		while (data.hasNextLine())
		{
			// Again -1 so "1;a;" gives three fields ("1", "a", "") and the cells stay under their
			// headers.
			String[] fields = data.nextLine().split(";", -1);
			// The first field is taken as the case number; an empty line gives an empty lfd.
			String lfd = fields[0];
			StringBuilder line = new StringBuilder("<tr><td>");
			// Deleted cases get a recover link; current cases get a checkbox for the delete form
			// and an edit link.
			if (deleted)
				line.append(link("recovercase", survey, "&lfd=" + enc(lfd), Ressources.texts.get("TXT_RECOVER")));
			else
				line.append("<input type=\"checkbox\" name=\"lfd\" value=\"").append(escape(lfd)).append("\"> ")
						.append(link("editcase", survey, "&lfd=" + enc(lfd), Ressources.texts.get("BUTTON_EDIT")));
			line.append("</td>");
			// All fields are shown, the case number included, each escaped.
			for (String field : fields)
				line.append("<td>").append(escape(field)).append("</td>");
			html.addLine(line.append("</tr>").toString());
		}
		html.addLine("</table>");
		// The delete button is only offered on the list of current cases.
		if (!deleted)
			html.addLine(submit(Ressources.texts.get("TXT_DELETE_SELECTED")));
		html.addLine("</form></div>");
		write(response, html);
	}

	/**
	 * The export page (download=false, rebuild=false), the download of the data (downloaddata) or of the open
	 * answers and media (exportopenmedia), or the rebuild of the data files (rebuild=true).
	 */
	public void exportData(HttpServletRequest request, HttpServletResponse response, LoginID id, String survey, boolean download,
			boolean rebuild) throws IOException
	{
		// Three modes share one page: rebuild, download, or just the page; the errors list
		// collects messages from the resource layer.
		RessourceAccess access = server.getResources();
		List<String> errors = new LinkedList<String>();
		String message = null;
		if (rebuild)
		{
			// A failed rebuild shows the collected errors joined by line breaks, without escaping.
			message = access.rebuildData(survey, errors) ? info(Ressources.texts.get("MSG_DATA_REBUILT")) : error(String.join("<br>", errors));
		}
		else if (download)
		{
			// The action parameter decides the content: exportopenmedia exports the open answers
			// and media, any other download the data.
			File file = access.exportData(survey, "exportopenmedia".equals(request.getParameter("action")), errors);
			// A produced file is sent as an attachment and then deleted; the method returns at
			// once, so no page follows the download.
			if (file != null && file.exists())
			{
				AdminActionHandler.sendFileAttachment(response, file, file.getName());
				file.delete();
				return;
			}
			// With no collected errors, a generic unknown-error text is shown instead of an empty
			// message.
			message = error(errors.isEmpty() ? Ressources.texts.get("ERR_UNKNOWN") : String.join("<br>", errors));
		}
		ExportWriter html = group(Ressources.texts.get("BUTTON_DATA_EXPORT") + " (" + escape(survey) + ")", message);
		// The link list offers each of the export actions and the two raw data views of this
		// survey.
		html.addLine("<ul>");
		html.addLine("<li>" + link("downloaddata", survey, "", Ressources.texts.get("TXT_DOWNLOAD_DATA")) + "</li>");
		html.addLine("<li>" + link("exportopenmedia", survey, "", Ressources.texts.get("TXT_EXPORT_OPENMEDIA")) + "</li>");
		html.addLine("<li>" + link("exportiaddresses", survey, "", Ressources.texts.get("TXT_EXPORT_ADDRESSES")) + "</li>");
		html.addLine("<li>" + link("rebuilddata", survey, "", Ressources.texts.get("TXT_REBUILD_DATA")) + "</li>");
		html.addLine("<li>" + link("editnative", survey, "", Ressources.texts.get("TITLE_NATIVE_DATA")) + "</li>");
		html.addLine("<li>" + link("editdeletednative", survey, "", Ressources.texts.get("TITLE_DELETED_DATA")) + "</li>");
		html.addLine("</ul>");
		// A form for one database table of the survey, named in the table field.
		html.addLine(formStart("dbtable", "exportdbtable", survey, false) + Ressources.texts.get("TXT_DB_TABLE") + " " + input("table", "")
				+ submit(Ressources.texts.get("TXT_DOWNLOAD")) + "</form>");
		// A form for the case numbers of one respondent id; getcaseid answers with JSON.
		html.addLine(formStart("caseid", "getcaseid", survey, false) + Ressources.texts.get("TXT_ID") + " " + input("id", "")
				+ submit(Ressources.texts.get("TXT_CASE")) + "</form>");
		html.addLine("</div>");
		write(response, html);
	}

	/** exportdbtable: a table of the survey's data (parameter table), rebuilt first if asked, with its header line if asked */
	public void exportDbTable(HttpServletRequest request, HttpServletResponse response, LoginID id, String survey, boolean download,
			boolean rebuild, boolean header) throws IOException
	{
		RessourceAccess access = server.getResources();
		List<String> errors = new LinkedList<String>();
		// The rebuild result is not checked; its errors land in the same list and show only if the
		// export below fails.
		if (rebuild)
			access.rebuildData(survey, errors);
		// The table name may be null when the parameter is missing; the resource layer then
		// decides the result.
		File file = access.exportDbTable(survey, request.getParameter("table"), header, errors);
		// A missing file gives an error page, with the collected errors or the generic text.
		if (file == null || !file.exists())
		{
			ExportWriter html = group(Ressources.texts.get("TXT_DB_TABLE"), error(errors.isEmpty() ? Ressources.texts.get("ERR_UNKNOWN")
					: String.join("<br>", errors)));
			html.addLine("</div>");
			write(response, html);
			return;
		}
		// download sends the file as an attachment; otherwise the whole file is read and sent as
		// UTF-8 plain text.
		if (download)
			AdminActionHandler.sendFileAttachment(response, file, file.getName());
		else
		{
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().write(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		// The exported file is deleted after it was sent in either form.
		file.delete();
	}

	/** getcaseid: the case numbers of a respondent id (parameter id) as JSON */
	public void sendCaseId(HttpServletRequest request, HttpServletResponse response, String survey)
	{
		// The id parameter may be null; the list the resource layer returns is serialised as it
		// stands.
		List<DataIdentifier> cases = server.getResources().getDataIdentifiers(survey, request.getParameter("id"));
		sendJson(response, cases);
	}

	// ---------------------------------------------------------------- respondent ids

	/** the id actions: showid, idspagedatatable, generateids, uploadids, validateids, changerespidstate, clearid,
	 * removerespid, downloadsingles, downloadmultis, uploadpreloads */
	public void handleRespondentIds(SERVLET_ACTION action, HttpServletRequest request, HttpServletResponse response, String survey,
			LoginID id) throws IOException
	{
		RessourceAccess access = server.getResources();
		// The respondent id used by changerespidstate, clearid and removerespid.
		String respId = request.getParameter("respid");
		// multi is true whenever the parameter is present, whatever its value, even "0".
		boolean multi = request.getParameter("multi") != null;
		String message = null;
		// An unknown survey draws only the error, and no action is carried out.
		if (!access.hasSurvey(survey))
		{
			ExportWriter html = group(Ressources.texts.get("TITLE_IDS") + " (" + escape(survey) + ")", error(Ressources.texts.get("ERR_SURVEY_NEXISTS")));
			html.addLine("</div>");
			write(response, html);
			return;
		}
		switch (action)
		{
			// DataTables query: the body is JSON, so only the reader is used here, not form
			// parameters.
			case idspagedatatable:
			{
				// A body that gives no object leaves query null, and a default request is used
				// instead.
				DataTablesRequest query = JsonMapper.fromJson(request.getReader(), DataTablesRequest.class);
				if (query == null)
					query = new DataTablesRequest();
				List<IDEntry> entries = access.queryIdEntries(survey, query);
				// The answer starts from the request's own fields, turned into a Gson object by a
				// JSON round trip, and gets the matching entries added as "data", replacing any
				// field of that name.
				JsonObject answer = JsonParser.parseString(JsonMapper.toJson(query)).getAsJsonObject();
				answer.add("data", JsonParser.parseString(JsonMapper.toJson(entries)));
				sendJson(response, answer);
				return;
			}
			case downloadsingles:
			case downloadmultis:
			{
				ExportWriter lines = new ExportWriter();
				// downloadmultis reads the multi-use id list, downloadsingles the single-use list;
				// each entry writes one line.
				for (IDEntry entry : access.getIdEntries(survey, action == SERVLET_ACTION.downloadmultis))
					lines.addLine(entry.toLine());
				// The download name follows the list: respm.lst for multi-use ids, respo.lst for
				// single-use ids.
				sendAttachment(response, lines, action == SERVLET_ACTION.downloadmultis ? "respm.lst" : "respo.lst");
				return;
			}
			case generateids:
				// parseInt turns a missing or non-numeric count into 0, and Math.max clamps
				// negatives to 0: "-5" and "abc" both ask for zero ids.
				message = result(access.generateIds(survey, Math.max(0, parseInt(request.getParameter("count")))));
				break;
			case uploadids:
			{
				// The uploaded file part; null when no file came with the request.
				Part part = AdminActionHandler.getUploadPart(request);
				if (part == null)
				{
					message = error(Ressources.texts.get("ERR_NO_SELECTION"));
					break;
				}
				String fileName = AdminActionHandler.getFileName(part);
				try (InputStream in = part.getInputStream())
				{
					// A name ending in .csv, in any letter case, goes to the CSV import; every
					// other file is read as one id per line.
					if (fileName != null && fileName.toLowerCase().endsWith(".csv"))
						message = result(access.importIdCsv(in, survey));
					else
					{
						List<String> ids = new LinkedList<String>();
						// Lines split on LF or CRLF, trimmed, blank ones dropped: "a\r\n\r\n b \n"
						// gives the ids a and b.
						for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\r?\\n"))
							if (!line.trim().isEmpty())
								ids.add(line.trim());
						// multi decides whether the ids join the multi-use list or the single-use
						// list.
						message = result(access.addIds(ids.toArray(new String[0]), survey, multi));
					}
				}
				break;
			}
			case uploadpreloads:
			{
				Part part = AdminActionHandler.getUploadPart(request);
				if (part == null)
				{
					message = error(Ressources.texts.get("ERR_NO_SELECTION"));
					break;
				}
				String[] lines;
				try (InputStream in = part.getInputStream())
				{
					// The byte-order mark is removed before splitting, so the first header name
					// does not start with it.
					lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\uFEFF", "").split("\\r?\\n");
				}
				// The header is the first line split on semicolons, keeping trailing empty names.
				String[] header = lines[0].split(";", -1);
				if (header == null)
				{
					message = error(Ressources.texts.get("ERR_INVALID_CSV_HEADER"));
					break;
				}
				Map<String, String[]> rows = new LinkedHashMap<String, String[]>();
				// Each later non-blank line is split the same way and keyed by its first field.
				for (int i = 1; i < lines.length; i++)
				{
					String[] row = lines[i].trim().isEmpty() ? null : lines[i].split(";", -1);
					// A repeated first field replaces the earlier row's values but keeps its
					// place, since a LinkedHashMap keeps insertion order on put.
					if (row != null && row.length > 0)
						rows.put(row[0], row);
				}
				// Header and rows go to the resource layer together; result() turns its answer
				// into the message.
				message = result(access.importCsvRows(survey, header, rows));
				break;
			}
			case validateids:
			{
				// Both lists are checked in turn, single-use ids first, so the seen set also
				// catches an id that is in both lists.
				Set<String> seen = new HashSet<String>();
				List<String> invalid = new LinkedList<String>(), duplicates = new LinkedList<String>();
				for (boolean m : new boolean[] { false, true })
					for (IDEntry entry : access.getIdEntries(survey, m))
					{
						// Ids that isAlphanumeric rejects are listed as invalid; such an id is
						// still counted in seen.
						if (!SurveyRepository2.isAlphanumeric(entry.id))
							invalid.add(entry.id);
						// add returns false for an id already seen: an id met three times appears
						// twice among the duplicates.
						if (!seen.add(entry.id))
							duplicates.add(entry.id);
					}
				// The success text counts distinct ids; otherwise both lists are shown, escaped,
				// even when one of them is empty.
				message = invalid.isEmpty() && duplicates.isEmpty() ? info(seen.size() + " " + Ressources.texts.get("MSG_IDS_VALID"))
						: error(Ressources.texts.get("TXT_INVALID_IDS") + " " + escape(String.join(", ", invalid)) + "<br>"
								+ Ressources.texts.get("TXT_DUPLICATE_IDS") + " " + escape(String.join(", ", duplicates)));
				break;
			}
			case changerespidstate:
			{
				IDSTATE state = null;
				try
				{
					// valueOf throws for a null state and for an unknown name; both are caught and
					// leave state null.
					state = IDSTATE.valueOf(request.getParameter("state"));
				}
				catch (Exception e)
				{
				}
				// The checks short-circuit, so setIdState is only called with a known state and a
				// present respondent id.
				message = state != null && respId != null && access.setIdState(survey, respId, state) ? info(Ressources.texts.get("EDIT_STATE_SAVED"))
						: error(Ressources.texts.get("ERR_INVALID_VALUE"));
				break;
			}
			case clearid:
				// resetCase is only called when a respondent id was sent; either failure gives the
				// invalid-value error.
				message = respId != null && access.resetCase(survey, respId) ? info(Ressources.texts.get("MSG_ID_CLEARED") + " " + escape(respId))
						: error(Ressources.texts.get("ERR_INVALID_VALUE"));
				break;
			case removerespid:
				// multi tells which list the id is removed from; the links in writeIdPage add
				// multi=1 for ids of the multi-use list.
				message = respId != null && access.removeRespondentId(survey, respId, multi) ? info(Ressources.texts.get("MSG_ID_REMOVED") + " " + escape(respId))
						: error(Ressources.texts.get("ERR_INVALID_VALUE"));
				break;
			// Actions without a step of their own, showid among them, only draw the page.
			default:
				break;
		}
		// Every action that did not return above ends with the id page and its message.
		writeIdPage(response, survey, message);
	}

	private void writeIdPage(HttpServletResponse response, String survey, String message) throws IOException
	{
		RessourceAccess access = server.getResources();
		ExportWriter html = group(Ressources.texts.get("TITLE_IDS") + " (" + escape(survey) + ")", message);
		// Both lists are loaded once and used for the counts and the table.
		List<IDEntry> singles = access.getIdEntries(survey, false), multis = access.getIdEntries(survey, true);
		// Counts are shown as singles / multis, for example "12 / 3", next to the two download
		// links.
		html.addLine("<p>" + singles.size() + " / " + multis.size() + " " + link("downloadsingles", survey, "", "respo.lst") + " "
				+ link("downloadmultis", survey, "", "respm.lst") + "</p>");
		// The generate form proposes 10 ids.
		html.addLine(formStart("generateids", "generateids", survey, false) + input("count", "10") + submit(Ressources.texts.get("TXT_GENERATE")) + "</form>");
		html.addLine(formStart("uploadids", "uploadids", survey, true) + "<input type=\"file\" name=\"file-0\"> " + checkbox("multi", false) + "multi "
				+ submit(Ressources.texts.get("BUTTON_UPLOAD")) + "</form>");
		html.addLine(formStart("uploadpreloads", "uploadpreloads", survey, true) + "<input type=\"file\" name=\"file-0\"> "
				+ submit(Ressources.texts.get("TXT_UPLOAD_PRELOADS")) + "</form>");
		html.addLine(formStart("validateids", "validateids", survey, false) + submit(Ressources.texts.get("TXT_VALIDATE_IDS")) + "</form>");
		// The state choice lists every IDSTATE by its name, which is what valueOf expects back.
		StringBuilder states = new StringBuilder("<select name=\"state\">");
		for (IDSTATE state : IDSTATE.values())
			states.append("<option>").append(state.name()).append("</option>");
		html.addLine(formStart("changerespidstate", "changerespidstate", survey, false) + input("respid", "") + states + "</select>"
				+ submit(Ressources.texts.get("TXT_SAVE")) + "</form>");
		html.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
		html.addLine("<tr><th>" + Ressources.texts.get("TXT_ID") + "</th><th>" + Ressources.texts.get("TXT_STATUS") + "</th><th>"
				+ Ressources.texts.get("TXT_CASE") + "</th><th></th></tr>");
		// Single-use ids come first, then multi-use ids.
		for (List<IDEntry> list : List.of(singles, multis))
			for (IDEntry entry : list)
				html.addLine("<tr><td>" + escape(entry.id) + "</td><td>" + entry.state + "</td><td>" + entry.lfd + "</td><td>"
						+ link("clearid", survey, "&respid=" + enc(entry.id), Ressources.texts.get("TXT_RESET")) + " "
						+ link("removerespid", survey, "&respid=" + enc(entry.id) + (list == multis ? "&multi=1" : ""), Ressources.texts.get("TXT_REMOVE"))
						+ "</td></tr>");
		html.addLine("</table></div>");
		write(response, html);
	}

	/**
	 * Turns an import or generation result into one message div.
	 */
	private static String result(IDUploadResult result)
	{
		// A null result gives the generic unknown-error text.
		if (result == null)
			return error(Ressources.texts.get("ERR_UNKNOWN"));
		// The added count is always shown; duplicates and rejected ids are added only when
		// present: 5 added and 2 duplicates give "5 <added>, 2 <duplicates>".
		String text = result.getAdded().size() + " " + Ressources.texts.get("TXT_IDS_ADDED");
		if (!result.getDuplicates().isEmpty())
			text += ", " + result.getDuplicates().size() + " " + Ressources.texts.get("TXT_DUPLICATE_IDS");
		if (!result.getRejected().isEmpty())
			text += ", " + result.getRejected().size() + " " + Ressources.texts.get("TXT_INVALID_IDS");
		// Any error turns the message into an error div, with the escaped errors on a new line
		// after the counts.
		if (!result.getErrors().isEmpty())
			return error(text + "<br>" + escape(String.join(", ", result.getErrors())));
		return info(text);
	}

	// ---------------------------------------------------------------- survey files

	/** downloadcolmap (download=true) or editcolmap: the column map of the data export */
	public void sendColmap(HttpServletResponse response, String survey, boolean download) throws IOException
	{
		// A null column map gives an empty list, so the page shows an empty text area and the
		// download an empty file.
		Colmap colmap = server.getResources().getColmap(survey);
		ExportWriter lines = new ExportWriter();
		if (colmap != null)
			lines.addLines(colmap.getLines());
		if (download)
		{
			// Download named <survey>_colmap.txt, sent as plain text.
			sendAttachment(response, lines, survey + "_colmap.txt");
			return;
		}
		writeColmapPage(response, survey, lines, null);
	}

	private void writeColmapPage(HttpServletResponse response, String survey, ExportWriter lines, String message) throws IOException
	{
		ExportWriter html = group(Ressources.texts.get("TITLE_COLMAP") + " (" + escape(survey) + ")", message);
		// Both the text form and the file form below post uploadcolmap; uploadColmap reads
		// filecontent first and the file only when that is absent.
		html.addLine(formStart("colmap", "uploadcolmap", survey, false));
		// The column map is escaped into the text area so its own markup characters survive the
		// round trip through the browser.
		html.addLine("<textarea name=\"filecontent\" rows=\"25\" cols=\"80\">" + escape(lines.toString()) + "</textarea><br>");
		html.addLine(submit(Ressources.texts.get("TXT_SAVE")) + "</form>");
		html.addLine(formStart("colmapfile", "uploadcolmap", survey, true) + "<input type=\"file\" name=\"file-0\"> "
				+ submit(Ressources.texts.get("BUTTON_UPLOAD")) + "</form>");
		html.addLine("<p>" + link("downloadcolmap", survey, "", Ressources.texts.get("TXT_DOWNLOAD")) + " "
				+ link("rebuildcolmap", survey, "", Ressources.texts.get("TXT_REBUILD")) + "</p></div>");
		write(response, html);
	}

	/** uploadcolmap: saves the column map from the form (filecontent) or an uploaded file */
	public void uploadColmap(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
		// A filecontent field, even an empty one, wins; only when it is absent is the upload part
		// read.
		String content = request.getParameter("filecontent");
		Part part = content == null ? AdminActionHandler.getUploadPart(request) : null;
		if (part != null)
			try (InputStream in = part.getInputStream())
			{
				content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		// A null content gives an empty list, and the save below is skipped.
		ExportWriter lines = lines(content);
		// Both no content and a failed save show the no-selection error; the page shows the lines
		// that were sent.
		boolean saved = content != null && server.getResources().saveColmap(survey, lines);
		writeColmapPage(response, survey, lines, saved ? info(Ressources.texts.get("EDIT_STATE_SAVED")) : error(Ressources.texts.get("ERR_NO_SELECTION")));
	}

	/** rebuildcolmap: builds the column map anew from the survey's script */
	public void rebuildColmap(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
		// An unknown survey gets the column map page with an error and no rebuild.
		if (!server.getResources().hasSurvey(survey))
		{
			writeColmapPage(response, survey, new ExportWriter(), error(Ressources.texts.get("ERR_SURVEY_NEXISTS")));
			return;
		}
		// The column map is built from a fresh survey view of the script and replaces the stored
		// one.
		Colmap colmap = server.createSurveyView(survey, null, null).getColmap();
		ExportWriter lines = new ExportWriter();
		lines.addLines(colmap.getLines());
		boolean saved = server.getResources().saveColmap(survey, lines);
		writeColmapPage(response, survey, lines, saved ? info(Ressources.texts.get("MSG_COLMAP_REBUILT")) : error(Ressources.texts.get("ERR_UNKNOWN")));
	}

	/** downloadvarinc (download=true: the file of the last rebuildvarinc, else one with comments, without HTML) or editvarinc:
	 * the settings form of the varinc file */
	public void sendVarinc(HttpServletResponse response, String survey, boolean download) throws IOException
	{
		// An unknown survey gets the varinc page with an error, both for download and for editing.
		if (!server.getResources().hasSurvey(survey))
		{
			writeVarincPage(response, survey, error(Ressources.texts.get("ERR_SURVEY_NEXISTS")));
			return;
		}
		if (download)
		{
			// The stored varinc.txt, written by the last rebuild, is sent as it is.
			ExportWriter varinc = server.getResources().readFile(survey, "varinc.txt");
			// Without a stored file one is generated with comments, no language file and HTML
			// removed.
			if (varinc == null)
				varinc = server.createSurveyView(survey, null, null).collectVariables(
						new VarIncSettings(Ressources.VARINC_TYPE.LEGACY, true, null, true));
			// Download named <survey>_varinc.txt.
			sendAttachment(response, varinc, survey + "_varinc.txt");
			return;
		}
		writeVarincPage(response, survey, null);
	}

	private void writeVarincPage(HttpServletResponse response, String survey, String message) throws IOException
	{
		ExportWriter html = group(Ressources.texts.get("TITLE_VARINC") + " (" + escape(survey) + ")", message);
		html.addLine(formStart("varinc", "rebuildvarinc", survey, false));
		// Both checkboxes start ticked; an unticked one is not sent, which varIncSettings reads as
		// false.
		html.addLine(checkbox("writecomments", true) + Ressources.texts.get("TXT_VARINC_COMMENTS") + "<br>");
		html.addLine(checkbox("deletehtml", true) + Ressources.texts.get("TXT_VARINC_DELETE_HTML") + "<br>");
		html.addLine(Ressources.texts.get("TXT_LANGUAGE_FILE") + " " + input("languagefile", "") + "<br>");
		html.addLine(submit(Ressources.texts.get("TXT_REBUILD")) + "</form>");
		html.addLine("<p>" + link("downloadvarinc", survey, "", Ressources.texts.get("TXT_DOWNLOAD")) + "</p></div>");
		write(response, html);
	}

	/** rebuildvarinc: writes the varinc file of the survey with the settings of the form */
	public void rebuildVarinc(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
		if (!server.getResources().hasSurvey(survey))
		{
			writeVarincPage(response, survey, error(Ressources.texts.get("ERR_SURVEY_NEXISTS")));
			return;
		}
		// The rebuild runs through the handler with the settings from the form.
		boolean saved = server.saveInterviewHtml(survey, varIncSettings(request));
		writeVarincPage(response, survey, saved ? info(Ressources.texts.get("MSG_VARINC_REBUILT")) : error(Ressources.texts.get("ERR_UNKNOWN")));
	}

	private static VarIncSettings varIncSettings(HttpServletRequest request)
	{
		// An empty or missing language file name becomes null, meaning none.
		String languageFile = request.getParameter("languagefile");
		// The argument order is type, write comments, language file, remove HTML; presence of a
		// checkbox means true.
		return new VarIncSettings(Ressources.VARINC_TYPE.LEGACY, request.getParameter("writecomments") != null,
				JsonMapper.isEmpty(languageFile) ? null : languageFile, request.getParameter("deletehtml") != null);
	}

	/** downloadquota: the quota definitions in the form that uploadquota reads (name target "desc" users) */
	public void downloadQuota(HttpServletResponse response, String survey) throws IOException
	{
		ExportWriter lines = new ExportWriter();
		// One line per quota: name, target, the description in double quotes and, if set, the
		// users in double quotes.
		for (QuotaEntity quota : server.getResources().getQuotas(survey))
		{
			String users = quota.getUsers();
			// Double quotes in the description become single quotes so the quoted field stays
			// closed: the "A" group becomes the 'A' group; a null description becomes "".
			lines.addLine(quota.name + " " + quota.target + " \"" + (quota.desc == null ? "" : quota.desc.replace("\"", "'")) + "\""
					+ (JsonMapper.isEmpty(users) ? "" : " \"" + users + "\""));
		}
		// Download named <survey>_quota.txt.
		sendAttachment(response, lines, survey + "_quota.txt");
	}

	/** exportsurvey: the whole survey as a package (zip) with its media */
	public void exportSurvey(HttpServletResponse response, LoginID id, String survey) throws IOException
	{
		// The whole package is built in memory as a byte array.
		byte[] zip = server.getResources().createZip(survey, new ZipContentSelection(survey, true, true, true, true, true, true, true), true);
		// A null package gives a 500 error with the zip error text instead of a download.
		if (zip == null)
		{
			sendError(response, Ressources.texts.get("SU_ERR_ZIP"));
			return;
		}
		// Content type and header are set before the body is written; headers set after writing
		// starts have no effect.
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + survey + ".zip\"");
		response.getOutputStream().write(zip);
	}

	/** exportjson: the questionnaire as JSON (parameter vars: the variables, all if empty; clean: without HTML) */
	public void exportJson(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
		String vars = request.getParameter("vars");
		// The variable names are separated by whitespace: " a  b " gives a and b; an empty field
		// gives null.
		List<String> names = JsonMapper.isEmpty(vars) ? null : Arrays.asList(vars.trim().split("\\s+"));
		// The questionnaire comes from a fresh survey view; clean is true whenever the parameter
		// is present.
		Object questionnaire = server.createSurveyView(survey, null, null).exportJson(names, request.getParameter("clean") != null);
		// The header is set before sendJson starts writing the body.
		response.setHeader("Content-Disposition", "attachment; filename=\"" + survey + ".json\"");
		sendJson(response, questionnaire);
	}

	/** editfeedback: the testers' feedback of the survey; the selected entries (parameter fb) are deleted */
	public void editFeedback(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
		RessourceAccess access = server.getResources();
		// The ticked entries carry the time of the feedback as their value.
		String[] selected = request.getParameterValues("fb");
		String message = null;
		if (selected != null)
		{
			int deleted = 0;
			// parseLong turns an unreadable value into 0; only entries that deleteFeedback
			// confirms are counted.
			for (String time : selected)
				if (access.deleteFeedback(survey, parseLong(time)))
					deleted++;
			message = info(deleted + " " + Ressources.texts.get("MSG_FEEDBACK_DELETED"));
		}
		ExportWriter html = group(Ressources.texts.get("TITLE_FEEDBACK") + " (" + escape(survey) + ")", message);
		html.addLine("<p>" + link("printfeedback", survey, "", Ressources.texts.get("TXT_PRINT")) + "</p>");
		html.addLine(formStart("feedback", "editfeedback", survey, false));
		html.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
		// One row per feedback with its time, case, screen, message and a link to its screenshot.
		for (Feedback feedback : access.getFeedback(survey))
		{
			// The checkbox value is the raw time number, which the delete step above parses back.
			html.addLine("<tr><td><input type=\"checkbox\" name=\"fb\" value=\"" + feedback.getTime() + "\"></td><td>" + date(feedback.getTime())
					+ "</td><td>" + escape(feedback.getCaseId()) + "</td><td>" + escape(feedback.getScreen()) + "</td><td>"
					+ escape(feedback.getMessage()) + "</td><td>"
					+ link("getfeedbackscreenshot", survey, "&filename=" + enc(feedback.getScreenshotName()), Ressources.texts.get("TXT_SCREENSHOT"))
					+ "</td></tr>");
		}
		html.addLine("</table>" + submit(Ressources.texts.get("TXT_DELETE_SELECTED")) + "</form></div>");
		write(response, html);
	}

	/** gtctables: the table page (table type for showgtctable, upload of a table specification) */
	public void showGtcTables(HttpServletRequest request, HttpServletResponse response, LoginID id, String survey, String message) throws IOException
	{
		ExportWriter html = group(Ressources.texts.get("BUTTON_TABLES") + " (" + escape(survey) + ")", message);
		// Without accepted GTC the page shows only a note and offers no table forms.
		if (!server.getResources().isGtcAccepted())
		{
			html.addLine(info(Ressources.texts.get("INFO_NO_GTC")) + "</div>");
			write(response, html);
			return;
		}
		// A GET form in a new window, so the chosen table type and survey appear in the URL of
		// showgtctable.
		html.addLine("<form action=\"" + server.getActionUrl() + "\" method=\"GET\" target=\"_blank\">" + hidden("action", "showgtctable")
				+ hidden("survey", survey) + "<select name=\"tabletype\"><option>html</option><option>exceloutashtml</option>"
				+ "<option>printfilepdf</option></select>" + submit(Ressources.texts.get("BUTTON_TABLES")) + "</form>");
		// The upload form is multipart and posts gtcfileupload with the file field file-0.
		html.addLine(formStart("gtcupload", "gtcfileupload", survey, true) + "<input type=\"file\" name=\"file-0\"> "
				+ submit(Ressources.texts.get("BUTTON_UPLOAD")) + "</form></div>");
		write(response, html);
	}

	/** gtcfileupload: stores an uploaded table specification in the survey's gtc folder */
	public void uploadGtcFile(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
		// The uploaded specification; null when no file came with the request.
		Part part = AdminActionHandler.getUploadPart(request);
		boolean stored = false;
		if (part != null)
			try (InputStream in = part.getInputStream())
			{
				// The file is stored under its uploaded name; the stream is closed after storing.
				stored = server.getResources().storeGtcFile(survey, AdminActionHandler.getFileName(part), in);
			}
		// The login for the redraw is read from the session attribute qlogin.
		showGtcTables(request, response, (LoginID) request.getSession().getAttribute("qlogin"), survey,
				stored ? info(Ressources.texts.get("EDIT_STATE_SAVED")) : error(Ressources.texts.get("ERR_NO_SELECTION")));
	}

	/** userassign: the users that may work on the survey (posts saveuserassign) */
	public void showUserAssign(HttpServletResponse response, String survey) throws IOException
	{
		RessourceAccess access = server.getResources();
		SurveySettings settings = access.getSurveySettings(survey);
		// Without settings the assigned list is empty, so no user box starts ticked.
		List<String> assigned = settings == null ? new LinkedList<String>() : settings.getAccessUsers();
		ExportWriter html = group(Ressources.texts.get("TITLE_USER_ASSIGN") + " (" + escape(survey) + ")", null);
		html.addLine(formStart("userassign", "saveuserassign", survey, false));
		html.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
		// One row per known user with a checkbox named access, ticked when the user's id is in the
		// survey's access list.
		for (LoginID user : access.getUsers())
		{
			html.addLine("<tr><td><input type=\"checkbox\" name=\"access\" value=\"" + escape(user.getId()) + "\""
					+ (assigned.contains(user.getId()) ? " checked" : "") + "></td><td>" + escape(user.getName()) + "</td><td>"
					+ escape(user.getCompany()) + "</td></tr>");
		}
		html.addLine("</table>" + submit(Ressources.texts.get("TXT_SAVE")) + "</form></div>");
		write(response, html);
	}

	// ---------------------------------------------------------------- reporting

	/** editreporting: each user's reporting filter and what the user sees */
	public void editReporting(HttpServletResponse response, String survey) throws IOException
	{
		writeReportingPage(response, survey, null);
	}

	private void writeReportingPage(HttpServletResponse response, String survey, String message) throws IOException
	{
		RessourceAccess access = server.getResources();
		// The survey's reporting configuration, with one filter entry per user.
		ReportingConfig config = access.getReportingConfig(survey);
		ExportWriter html = group(Ressources.texts.get("TITLE_REPORTING") + " (" + escape(survey) + ")", message);
		html.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
		// the users the reporting is for: those of the survey's access list and those who see every survey
		for (String user : config.getUserFilters().keySet())
		{
			// A user key may map to null, which is drawn as an empty filter.
			ReportingUserFilter filter = config.getUserFilters().get(user);
			// The filter goes through a JSON round trip into a Gson object so its fields can be
			// read by name below.
			JsonObject values = filter == null ? new JsonObject() : JsonParser.parseString(JsonMapper.toJson(filter)).getAsJsonObject();
			StringBuilder line = new StringBuilder("<tr><td>" + escape(user) + "</td><td>");
			// The filter form carries the user as a hidden field so savereporting knows whose
			// filter it is.
			line.append(formStart("r_" + escape(user), "savereporting", survey, false)).append(hidden("user", user));
			// Text fields filled from the JSON; a missing field shows as empty.
			for (String field : new String[] { "filterA", "filterB", "filterC", "fileName" })
				line.append(field).append(" ").append(input(field, values.has(field) ? values.get(field).getAsString() : ""));
			// The quotas are shown separated by single spaces, the same way saveReporting splits
			// them.
			line.append(" quotas ").append(input("quotas", filter == null ? "" : String.join(" ", filter.getQuotas())));
			line.append(submit(Ressources.texts.get("TXT_SAVE"))).append("</form></td><td>");
			// A second form per user for the visibility flags, posting savereportingvisibility.
			line.append(formStart("v_" + escape(user), "savereportingvisibility", survey, false)).append(hidden("user", user));
			for (String field : new String[] { "showQuota", "showStatistics", "showTables", "showOverview" })
				line.append(checkbox(field, !values.has(field) || values.get(field).getAsBoolean())).append(field).append(" ");
			line.append(submit(Ressources.texts.get("TXT_SAVE"))).append("</form></td></tr>");
			html.addLine(line.toString());
		}
		html.addLine("</table></div>");
		write(response, html);
	}

	/** savereporting: a user's filters, table file and quotas */
	public void saveReporting(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
		// Starts from the stored filter's values, so fields not on this form are kept.
		JsonObject values = userFilterValues(survey, request.getParameter("user"));
		for (String field : new String[] { "filterA", "filterB", "filterC", "fileName" })
			values.addProperty(field, request.getParameter(field));
		// The stored quotas are dropped so the list is rebuilt only from the form field.
		values.remove("quotas");
		ReportingUserFilter filter = JsonMapper.fromJson(values.toString(), ReportingUserFilter.class);
		String quotas = request.getParameter("quotas");
		// The quotas field is split on whitespace: "q1  q2" adds q1 and q2; an empty field leaves
		// the list empty.
		if (!JsonMapper.isEmpty(quotas))
			for (String quota : quotas.trim().split("\\s+"))
				filter.addQuota(quota);
		// saveUserFilter decides whether the user may be saved.
		saveUserFilter(response, survey, request.getParameter("user"), filter);
	}

	/** savereportingvisibility: which parts of the reporting a user sees */
	public void saveReportingVisibility(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
		JsonObject values = userFilterValues(survey, request.getParameter("user"));
		// Each flag is true when its checkbox was sent and false when it was not.
		for (String field : new String[] { "showQuota", "showStatistics", "showTables", "showOverview" })
			values.addProperty(field, request.getParameter(field) != null);
		// The other stored fields are kept from userFilterValues.
		saveUserFilter(response, survey, request.getParameter("user"), JsonMapper.fromJson(values.toString(), ReportingUserFilter.class));
	}

	private JsonObject userFilterValues(String survey, String user)
	{
		ReportingConfig config = server.getResources().getReportingConfig(survey);
		// No configuration, no user or no stored filter all give an empty object.
		ReportingUserFilter filter = config == null || user == null ? null : config.getUserFilters().get(user);
		// Same JSON round trip as in writeReportingPage, giving a Gson object of the filter's
		// fields.
		return filter == null ? new JsonObject() : JsonParser.parseString(JsonMapper.toJson(filter)).getAsJsonObject();
	}

	private void saveUserFilter(HttpServletResponse response, String survey, String user, ReportingUserFilter filter) throws IOException
	{
		RessourceAccess access = server.getResources();
		ReportingConfig config = access.getReportingConfig(survey);
		// A missing configuration is replaced by an empty one, which has no users, so nothing is
		// saved.
		if (config == null)
			config = new ReportingConfig();
		boolean saved = false;
		// Only users already in the filter map are saved; this form never adds a new user, and an
		// unknown user gets the error text.
		if (!JsonMapper.isEmpty(user) && config.getUserFilters().containsKey(user))
		{
			config.getUserFilters().put(user, filter);
			saved = access.saveReportingConfig(survey, config);
		}
		writeReportingPage(response, survey, saved ? info(Ressources.texts.get("EDIT_STATE_SAVED")) : error(Ressources.texts.get("ERR_UNKNOWN")));
	}

	// ---------------------------------------------------------------- translation

	/** translation: the survey's translation project, its target languages and translators */
	public void translateSurvey(HttpServletResponse response, String survey, LoginID id)
	{
		// The page is drawn with no message.
		writeTranslationPage(response, survey, null);
	}

	private void writeTranslationPage(HttpServletResponse response, String survey, String message)
	{
		DatabaseAccess db = server.getDatabaseAccess();
		ExportWriter html = group(Ressources.texts.get("BUTTON_TRANSLATION") + " (" + escape(survey) + ")", message);
		// A null project means no native texts have been imported yet.
		Project project = db.findProject(survey);
		// The header line shows the count of native texts, or the note that there are none.
		html.addLine("<p>" + (project == null ? Ressources.texts.get("TXT_NO_NATIVE_TEXTS") : project.getNativeTexts().size() + " "
				+ Ressources.texts.get("TXT_NATIVE_TEXTS")) + " " + link("editnativelang", survey, "", Ressources.texts.get("BUTTON_EDIT")) + " "
				+ link("downloadnativelang", survey, "", Ressources.texts.get("TXT_DOWNLOAD")) + "</p>");
		html.addLine(formStart("rebuildnativelang", "rebuildnativelang", survey, false) + languageSelect("nativelang")
				+ submit(Ressources.texts.get("TXT_REBUILD_NATIVE")) + "</form>");
		html.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
		// One row per target language assigned to the survey.
		for (LANGUAGE language : db.findLanguages(survey))
		{
			// The lang parameter that the translation and LRS links carry.
			String lang = "&lang=" + language.name();
			// The translators are shown joined by commas, and the input holds them joined by
			// spaces, which setTranslators splits again.
			html.addLine("<tr><td>" + language.name() + "</td><td>" + escape(String.join(", ", translators(db, survey, language))) + "</td><td>"
					+ formStart("t_" + language.name(), "settranslators", survey, false) + hidden("lang", language.name())
					+ input("translators", String.join(" ", translators(db, survey, language))) + submit(Ressources.texts.get("TXT_SAVE")) + "</form></td><td>"
					+ link("dotranslation", survey, lang, Ressources.texts.get("BUTTON_TRANSLATION")) + " "
					+ link("translation2lrs", survey, lang, Ressources.texts.get("TXT_TRANSLATION_TO_LRS")) + "</td></tr>");
		}
		html.addLine("</table>");
		html.addLine(formStart("addlanguage", "addlanguage", survey, false) + languageSelect("lang") + submit(Ressources.texts.get("TXT_ADD")) + "</form>");
		html.addLine(formStart("importtranslation", "importtranslation", survey, true) + languageSelect("lang") + "<input type=\"file\" name=\"file-0\"> "
				+ checkbox("overwrite", false) + Ressources.texts.get("TXT_OVERWRITE") + " " + submit(Ressources.texts.get("TXT_IMPORT_TRANSLATION")) + "</form>");
		html.addLine(formStart("lang2lrs", "lang2lrs", survey, true) + languageSelect("lang") + "<input type=\"file\" name=\"file-0\"> "
				+ submit(Ressources.texts.get("TXT_LANG_TO_LRS")) + "</form>");
		// Closes the div opened by group after the language switches link.
		html.addLine(link("setlanguageswitches", survey, "", Ressources.texts.get("TITLE_LANGUAGE_SWITCHES")) + "</div>");
		// The IOException of the write is caught here, so the translation actions without throws
		// clauses can call this method.
		try
		{
			write(response, html);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private static List<String> translators(DatabaseAccess db, String survey, LANGUAGE language)
	{
		List<String> names = new LinkedList<String>();
		// The database entries may be single names or lists of names; lists are flattened and
		// nulls skipped: [["a","b"], "c", null] gives a, b, c.
		for (Object entry : db.findTranslators(survey, language))
		{
			if (entry instanceof List)
				names.addAll((List<String>) entry);
			else if (entry != null)
				names.add(entry.toString());
		}
		return names;
	}

	/** addlanguage: a target language for the survey's translation */
	public void addLanguage(HttpServletRequest request, HttpServletResponse response, String survey, LoginID id)
	{
		// An unknown or missing code gives null.
		LANGUAGE language = language(request.getParameter("lang"));
		DatabaseAccess db = server.getDatabaseAccess();
		String message;
		if (language == null)
			message = error(Ressources.texts.get("ERR_NO_SELECTION"));
		else if (db.findLanguages(survey).contains(language))
			message = info(Ressources.texts.get("MSG_LANGUAGE_EXISTS"));
		else
		{
			db.assignLanguage(survey, language);
			message = info(Ressources.texts.get("MSG_LANGUAGE_ADDED") + " " + language.name());
		}
		writeTranslationPage(response, survey, message);
	}

	/** settranslators: the translators (user ids, parameter translators) of a target language */
	public void setTranslators(HttpServletRequest request, HttpServletResponse response, String survey, LoginID id)
	{
		LANGUAGE language = language(request.getParameter("lang"));
		DatabaseAccess db = server.getDatabaseAccess();
		// target is null when the code is unknown or the language is not assigned to the survey.
		TargetLanguage target = language == null ? null : db.findTargetLanguage(survey, language);
		String message;
		if (target == null)
			message = error(Ressources.texts.get("ERR_NO_SELECTION"));
		else
		{
			String names = request.getParameter("translators");
			List<String> translators = new LinkedList<String>();
			if (!JsonMapper.isEmpty(names))
				translators.addAll(Arrays.asList(names.trim().split("[\\s,]+")));
			target.setAssignedTranslators(translators);
			// The changed target language is written back to the database.
			db.saveTargetLanguage(target);
			message = info(Ressources.texts.get("EDIT_STATE_SAVED"));
		}
		writeTranslationPage(response, survey, message);
	}

	/** downloadnativelang (download=true) or editnativelang: the texts of the survey's script, one "key text" a line */
	public void sendNativeLanguage(HttpServletResponse response, LoginID id, String survey, boolean download) throws IOException
	{
		// The texts of the survey's script; the same content serves the download and the text
		// area.
		ExportWriter texts = server.buildPageContent(survey, false);
		if (download)
		{
			// Download named <survey>_native.txt.
			sendAttachment(response, texts, survey + "_native.txt");
			return;
		}
		ExportWriter html = group(Ressources.texts.get("TITLE_NATIVE_TEXTS") + " (" + escape(survey) + ")", null);
		// The edit page posts rebuildnativelang with the chosen native language and the edited
		// text.
		html.addLine(formStart("nativelang", "rebuildnativelang", survey, false) + languageSelect("nativelang") + "<br>");
		html.addLine("<textarea name=\"filecontent\" rows=\"25\" cols=\"100\">" + escape(texts.toString()) + "</textarea><br>");
		html.addLine(submit(Ressources.texts.get("TXT_REBUILD_NATIVE")) + "</form></div>");
		write(response, html);
	}

	/** rebuildnativelang: the native texts (from the form, else from the script) go into the translation database */
	public void rebuildNativeLanguage(HttpServletRequest request, HttpServletResponse response, LoginID id, String survey) throws IOException
	{
		String content = request.getParameter("filecontent");
		// An edited text from the form wins; without it the texts are built again from the script.
		ExportWriter texts = content == null ? server.buildPageContent(survey, false) : lines(content);
		LANGUAGE language = language(request.getParameter("nativelang"));
		// A missing or unknown language falls back to de.
		if (language == null)
			language = LANGUAGE.de;
		// The texts are written to a temp file in UTF-8 and read back through TextFile, which
		// reads its lines from a path.
		File file = server.getResources().getTempFile(survey + "_native_" + System.currentTimeMillis() + ".txt");
		Files.write(file.toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
		TextFile lines = new TextFile();
		lines.read(file.getPath(), "UTF-8");
		// The temp file is removed once TextFile holds the lines.
		file.delete();
		server.getDatabaseAccess().importNativeTexts(survey, lines, language);
		// The message counts the lines that TextFile read.
		writeTranslationPage(response, survey, info(lines.getLines().size() + " " + Ressources.texts.get("TXT_NATIVE_TEXTS")));
	}

	/** dotranslation: a translator's page with every text of the survey and its translation into lang */
	public void doTranslation(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
		writeTranslationForm(request, response, survey, null);
	}

	private void writeTranslationForm(HttpServletRequest request, HttpServletResponse response, String survey, String message) throws IOException
	{
		// The target language comes from the lang parameter of the link or of the form.
		LANGUAGE language = language(request.getParameter("lang"));
		DatabaseAccess db = server.getDatabaseAccess();
		Project project = db.findProject(survey);
		ExportWriter html = group(Ressources.texts.get("BUTTON_TRANSLATION") + " (" + escape(survey) + ", " + (language == null ? "" : language.name())
				+ ")", message);
		// An unknown language, a missing project or a user who may not translate all get the same
		// no-permission error.
		if (language == null || project == null || !mayTranslate(request, db, survey, language))
		{
			html.addLine(error(Ressources.texts.get("ERR_NO_PERMISSION")) + "</div>");
			write(response, html);
			return;
		}
		html.addLine(formStart("translation", "savetranslation", survey, false) + hidden("lang", language.name()));
		html.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
		for (NativeText text : project.getNativeTexts())
		{
			// Inactive texts, texts not marked translatable and entries without a text are left
			// out of the form.
			if (!text.isActive() || !text.isTranslatable() || text.getText() == null)
				continue;
			Text translation = text.getText().getTranslation(language);
			// The field name is "t_" plus the escaped key; the browser undoes the escaping, so it
			// posts "t_" plus the key itself, which saveTranslation looks up.
			html.addLine("<tr><td>" + escape(text.getKey()) + "</td><td>" + escape(text.getText().getValue()) + "</td><td><textarea name=\"t_"
					+ escape(text.getKey()) + "\" rows=\"2\" cols=\"60\">" + escape(translation == null ? "" : translation.getValue()) + "</textarea></td></tr>");
		}
		html.addLine("</table>" + submit(Ressources.texts.get("TXT_SAVE")) + "</form></div>");
		write(response, html);
	}

	/** savetranslation: stores the translations of the form (t_<key>) for lang */
	public void saveTranslation(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
		LANGUAGE language = language(request.getParameter("lang"));
		DatabaseAccess db = server.getDatabaseAccess();
		Project project = db.findProject(survey);
		int saved = 0;
		// The same checks as the form, so a post without permission saves nothing and reports 0.
		if (language != null && project != null && mayTranslate(request, db, survey, language))
		{
			for (NativeText text : project.getNativeTexts())
			{
				String value = request.getParameter("t_" + text.getKey());
				// Texts without a posted field or without a text are skipped.
				if (value == null || text.getText() == null)
					continue;
				Text translation = text.getText().getTranslation(language);
				// An empty value for a text with no translation creates nothing.
				if (translation == null && JsonMapper.isEmpty(value))
					continue;
				// A new translation is added, a changed one updated, an unchanged one skipped;
				// clearing an existing translation counts as a change.
				if (translation == null)
					text.getText().addTranslation(new Text(value, language));
				else if (!value.equals(translation.getValue()))
					translation.setValue(value);
				else
					continue;
				// Only changed texts are written and counted: ten fields with two new and one
				// changed value report 3.
				db.saveNativeText(text);
				saved++;
			}
		}
		// The form is drawn again with the saved count.
		writeTranslationForm(request, response, survey, info(saved + " " + Ressources.texts.get("MSG_TRANSLATIONS_SAVED")));
	}

	private static boolean mayTranslate(HttpServletRequest request, DatabaseAccess db, String survey, LANGUAGE language)
	{
		// The login comes from the session attribute qlogin; no login means no permission.
		LoginID login = (LoginID) request.getSession().getAttribute("qlogin");
		// Admins may always translate; others only when their id is among the language's
		// translators.
		return login != null && (login.isAdmin() || translators(db, survey, language).contains(login.getId()));
	}

	/** importtranslation: translations for lang from an uploaded file ("key text" lines or the CSV export) */
	public void importTranslation(HttpServletRequest request, HttpServletResponse response, String survey, LoginID id) throws IOException
	{
		LANGUAGE language = language(request.getParameter("lang"));
		Part part = AdminActionHandler.getUploadPart(request);
		String message;
		if (language == null || part == null)
			message = error(Ressources.texts.get("ERR_NO_SELECTION"));
		else
		{
			try (InputStream in = part.getInputStream())
			{
				// The import's returned text is shown as an info message without escaping.
				message = info(server.getDatabaseAccess().importTranslations(survey, in, language, request.getParameter("overwrite") != null));
			}
			catch (QException | RuntimeException e)
			{
				// Errors of the import are shown escaped; an error without a message gets the
				// read-file text.
				message = error(e.getMessage() == null ? Ressources.texts.get("ERR_READ_FILE") : escape(e.getMessage()));
			}
		}
		writeTranslationPage(response, survey, message);
	}

	/** lang2lrs: an uploaded language file ("key text" lines) becomes the survey's language resource <lang>.lrs */
	public void lang2Lrs(HttpServletRequest request, HttpServletResponse response, String survey, LoginID id) throws IOException
	{
		LANGUAGE language = language(request.getParameter("lang"));
		Part part = AdminActionHandler.getUploadPart(request);
		String message;
		if (language == null || part == null)
			message = error(Ressources.texts.get("ERR_NO_SELECTION"));
		else
		{
			ExportWriter lrs = new ExportWriter();
			try (InputStream in = part.getInputStream())
			{
				// The byte-order mark is removed, and only lines that split into a key and a text
				// on whitespace are kept: "K1 Hallo" stays, "K1" and blank lines are dropped.
				for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\uFEFF", "").split("\\r?\\n"))
					if (line.trim().split("\\s", 2).length == 2)
						lrs.addLine(line.trim());
			}
			// The lines are saved as <lang>.lrs in the survey's files, and the message counts
			// them.
			message = server.getResources().saveFile(survey, language.name() + ".lrs", lrs) ? info(lrs.size() + " " + Ressources.texts.get("MSG_LRS_WRITTEN"))
					: error(Ressources.texts.get("ERR_UNKNOWN"));
		}
		writeTranslationPage(response, survey, message);
	}

	/** translation2lrs: the translations into lang from the database become the survey's language resource <lang>.lrs */
	public void translation2Lrs(HttpServletRequest request, HttpServletResponse response, String survey, LoginID id)
	{
		LANGUAGE language = language(request.getParameter("lang"));
		Project project = server.getDatabaseAccess().findProject(survey);
		String message;
		if (language == null || project == null)
			message = error(Ressources.texts.get("ERR_NO_SELECTION"));
		else
		{
			ExportWriter lrs = new ExportWriter();
			for (NativeText text : project.getNativeTexts())
			{
				// Texts without a text entry or without a translation into this language are
				// skipped.
				Text translation = text.getText() == null ? null : text.getText().getTranslation(language);
				// Only active texts with a non-empty translation are written.
				if (text.isActive() && translation != null && !JsonMapper.isEmpty(translation.getValue()))
					lrs.addLine(text.getKey() + " " + translation.getValue().replaceAll("\\r?\\n", " "));
			}
			message = server.getResources().saveFile(survey, language.name() + ".lrs", lrs) ? info(lrs.size() + " " + Ressources.texts.get("MSG_LRS_WRITTEN"))
					: error(Ressources.texts.get("ERR_UNKNOWN"));
		}
		writeTranslationPage(response, survey, message);
	}

	/** setlanguageswitches: the languages a respondent can switch to, each with its label (lang_<code>) */
	public void setLanguageSwitches(HttpServletRequest request, HttpServletResponse response, String survey, LoginID id) throws IOException
	{
		RessourceAccess access = server.getResources();
		// An unknown survey leaves settings null, which shows an error and skips saving.
		SurveySettings settings = access.hasSurvey(survey) ? access.getSurveySettings(survey) : null;
		String message = null;
		// The hidden save field tells a post of the form apart from opening the page by its link.
		if (settings != null && request.getParameter("save") != null)
		{
			Map<String, String> languages = new LinkedHashMap<String, String>();
			// The map follows the enum order; only languages with a non-empty label are kept, and
			// emptying a field removes that language.
			for (LANGUAGE language : LANGUAGE.values())
			{
				String label = request.getParameter("lang_" + language.name());
				if (!JsonMapper.isEmpty(label))
					languages.put(language.name(), label.trim());
			}
			// The new map replaces the whole language setting.
			settings.setLanguages(languages);
			message = access.saveSurveySettings(survey, settings) ? info(Ressources.texts.get("EDIT_STATE_SAVED")) : error(Ressources.texts.get("ERR_UNKNOWN"));
		}
		ExportWriter html = group(Ressources.texts.get("TITLE_LANGUAGE_SWITCHES") + " (" + escape(survey) + ")", message);
		if (settings == null)
			html.addLine(error(Ressources.texts.get("ERR_SURVEY_NEXISTS")));
		else
		{
			Map<String, String> current = settings.getLanguages();
			html.addLine(formStart("languageswitches", "setlanguageswitches", survey, false) + hidden("save", "1"));
			html.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
			for (LANGUAGE language : LANGUAGE.values())
				html.addLine(row(language.name(), input("lang_" + language.name(), current == null ? "" : current.get(language.name()))));
			html.addLine("</table>" + submit(Ressources.texts.get("TXT_SAVE")) + "</form>");
		}
		html.addLine("</div>");
		write(response, html);
	}

	private static LANGUAGE language(String code)
	{
		try
		{
			// The code is trimmed and must match an enum name exactly: " de " gives de, "DE" gives
			// null.
			return code == null ? null : LANGUAGE.valueOf(code.trim());
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	private static String languageSelect(String name)
	{
		StringBuilder select = new StringBuilder("<select name=\"" + name + "\">");
		// Lists every LANGUAGE name; with no selected option, the browser starts on the first one.
		for (LANGUAGE language : LANGUAGE.values())
			select.append("<option>").append(language.name()).append("</option>");
		return select.append("</select> ").toString();
	}

	// ---------------------------------------------------------------- quotas

	/** the form to edit the selected quotas (var1..var<num>): target, description and a number to add (posts changequota) */
	public void showQuotaEditor(HttpServletRequest request, HttpServletResponse response, LoginID id, String survey) throws IOException
	{
		Set<String> selected = new HashSet<String>();
		// num says how many var fields to read; a missing or unreadable num gives 0, so nothing is
		// selected.
		int num = parseInt(request.getParameter("num"));
		// Each var<i> that was sent adds its value; gaps in the numbering are skipped.
		for (int i = 1; i <= num; i++)
			if (request.getParameter("var" + i) != null)
				selected.add(request.getParameter("var" + i));
		// An empty selection shows the error, but the form is still drawn, then without rows.
		ExportWriter html = group(Ressources.texts.get("TITLE_QUOTA") + " (" + escape(survey) + ")", selected.isEmpty() ? error(Ressources.texts.get("ERR_NO_SELECTION")) : null);
		html.addLine(formStart("changequota", "changequota", survey, false));
		// A summary parameter is handed on to changequota unchanged.
		if (request.getParameter("summary") != null)
			html.addLine(hidden("summary", request.getParameter("summary")));
		html.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
		html.addLine("<tr><th>" + Ressources.texts.get("TXT_NAME") + "</th><th>" + Ressources.texts.get("TXT_TARGET") + "</th><th>"
				+ Ressources.texts.get("TXT_DESCRIPTION") + "</th><th>" + Ressources.texts.get("TXT_CURRENT") + "</th></tr>");
		// The quotas that this login sees; a quota is shown when either its key or its name was
		// selected.
		for (QuotaEntity quota : server.getResources().getQuotas(survey, id))
		{
			if (!selected.contains(quota.getKey()) && !selected.contains(quota.name))
				continue;
			// The fields are named by the quota key: the target under the key itself, the
			// description under key_qd_desc and the amount to add under key_qd_current, which
			// starts at 0.
			html.addLine("<tr><td>" + escape(quota.name) + "</td><td>" + input(quota.getKey(), String.valueOf(quota.target)) + "</td><td>"
					+ input(quota.getKey() + "_qd_desc", quota.desc) + "</td><td>" + quota.current + " + " + input(quota.getKey() + "_qd_current", "0")
					+ "</td></tr>");
		}
		html.addLine("</table>" + submit(Ressources.texts.get("TXT_SAVE")) + "</form></div>");
		write(response, html);
	}

	// ---------------------------------------------------------------- tablet (adb)

	/** autostartappblockon/off: the app block at each start of the tablet */
	public void setAppBlockAutostart(HttpServletResponse response, boolean on) throws IOException
	{
		// autostart=true changes the setting for each start of the tablet rather than the block
		// now.
		adb(response, "appblock", on, true);
	}

	/** autostartnetblockon/off: the network block at each start of the tablet */
	public void setNetBlockAutostart(HttpServletResponse response, boolean on) throws IOException
	{
		adb(response, "netblock", on, true);
	}

	public void startAppBlock(HttpServletResponse response) throws IOException
	{
		// autostart=false switches the block on the connected tablet right now.
		adb(response, "appblock", true, false);
	}

	public void stopAppBlock(HttpServletResponse response) throws IOException
	{
		adb(response, "appblock", false, false);
	}

	public void startNetBlock(HttpServletResponse response) throws IOException
	{
		adb(response, "netblock", true, false);
	}

	public void stopNetBlock(HttpServletResponse response) throws IOException
	{
		adb(response, "netblock", false, false);
	}

	/** makeowner: the tablet app becomes the device owner (which the app block needs) */
	public void makeOwner(HttpServletResponse response) throws IOException
	{
		setDeviceOwner(response, true);
	}

	/** clearowner: the tablet app is no longer the device owner */
	public void clearOwner(HttpServletResponse response) throws IOException
	{
		setDeviceOwner(response, false);
	}

	private void setDeviceOwner(HttpServletResponse response, boolean owner) throws IOException
	{
		boolean done = false;
		try
		{
			// A failure to open the bridge or to run the command leaves done false.
			done = AdbBridge.open(server.getAdbFile()).setDeviceOwner(owner);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// The adb manager page is drawn with a done or a failed note.
		server.showAdbManager(response.getWriter(), Ressources.texts.get(done ? "ADB_COMMAND_DONE" : "ADB_COMMAND_FAILED"));
	}

	private void adb(HttpServletResponse response, String block, boolean on, boolean autostart) throws IOException
	{
		boolean done = false;
		try
		{
			// The block name, on/off and autostart go to the bridge in one call; an IOException is
			// printed and counts as failed.
			done = AdbBridge.open(server.getAdbFile()).setBlock(block, on, autostart);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Same result page as setDeviceOwner.
		server.showAdbManager(response.getWriter(), Ressources.texts.get(done ? "ADB_COMMAND_DONE" : "ADB_COMMAND_FAILED"));
	}

	// ---------------------------------------------------------------- helpers

	private static void write(HttpServletResponse response, ExportWriter html) throws IOException
	{
		PrintWriter writer = response.getWriter();
		html.writeTo(writer);
		// Flushed so the fragment is sent even when the caller does nothing else with the
		// response.
		writer.flush();
	}

	private static void sendAttachment(HttpServletResponse response, ExportWriter lines, String name) throws IOException
	{
		// Content type and attachment header must be set before the lines are written.
		response.setContentType("text/plain;charset=UTF-8");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
		write(response, lines);
	}

	private static ExportWriter lines(String content)
	{
		ExportWriter lines = new ExportWriter();
		// A null content gives an empty writer; an empty string gives one empty line.
		if (content != null)
			for (String line : content.replace("\uFEFF", "").split("\\r?\\n"))
				lines.addLine(line);
		return lines;
	}

	private static ExportWriter group(String title, String message)
	{
		ExportWriter html = new ExportWriter();
		// The div opened here is closed by each caller, which also adds the page's own content
		// first.
		html.addLine("<div class=\"qGroup3\">");
		// The title goes in unescaped, so callers escape the survey names they put into it.
		html.addLine("<h1>" + title + "</h1>");
		// The message is already a finished div from info or error, or null for none.
		if (message != null)
			html.addLine(message);
		return html;
	}

	private String formStart(String name, String action, String survey, boolean multipart)
	{
		// Every form posts to the handler's action URL; multipart only for file uploads, and the
		// survey field only when a survey is given.
		return "<form action=\"" + server.getActionUrl() + "\" method=\"POST\" name=\"" + name + "\""
				+ (multipart ? " enctype=\"multipart/form-data\"" : "") + ">" + hidden("action", action) + (survey == null ? "" : hidden("survey", survey));
	}

	private String url(String action, String survey, String extra)
	{
		// Every & in extra becomes &amp; for use in an href: url("editcase", "s1", "&lfd=3") gives
		// "<action url>?action=editcase&amp;survey=s1&amp;lfd=3"; extra must not be null.
		return server.getActionUrl() + "?action=" + action + (survey == null ? "" : "&amp;survey=" + enc(survey)) + extra.replace("&", "&amp;");
	}

	private String link(String action, String survey, String extra, String label)
	{
		// The label goes in as markup; callers escape labels that come from data.
		return "<a href=\"" + url(action, survey, extra) + "\">" + label + "</a>";
	}

	private static String hidden(String name, String value)
	{
		// The value is escaped for the attribute, the name is not.
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\">";
	}

	private static String input(String name, String value)
	{
		// Name and value are both escaped, and a null value becomes an empty field.
		return "<input type=\"text\" name=\"" + escape(name) + "\" value=\"" + escape(value) + "\">";
	}

	private static String checkbox(String name, boolean checked)
	{
		// No value attribute, so a ticked box is sent as "on", and an unticked box is not sent at
		// all.
		return "<input type=\"checkbox\" name=\"" + name + "\"" + (checked ? " checked" : "") + ">";
	}

	private static String submit(String label)
	{
		return "<input type=\"submit\" value=\"" + escape(label) + "\">";
	}

	private static String row(String label, String content)
	{
		// Label and content go in as markup.
		return "<tr><td>" + label + "</td><td>" + content + "</td></tr>";
	}

	private static String info(String text)
	{
		// The text goes into the div as markup, without escaping.
		return Ressources.element(DOM_ELEMENT.DIV, text, CSS_CLASS.INFO_MSG);
	}

	private static String error(String text)
	{
		// Like info but with the error CSS class; the text is not escaped either.
		return Ressources.element(DOM_ELEMENT.DIV, text, CSS_CLASS.ERROR_MSG);
	}

	private static String date(long time)
	{
		// A new SimpleDateFormat per call, because that class is not thread-safe and requests run
		// on several threads; the JVM's default time zone is used.
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(time));
	}

	private static String enc(String text)
	{
		// A null text gives an empty parameter; spaces become "+".
		return java.net.URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
	}

	private static int parseInt(String text)
	{
		try
		{
			// Any failure gives 0: null, "abc", "7.5" and a value beyond int such as
			// "99999999999"; " 7 " is trimmed to 7.
			return Integer.parseInt(text.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	private static long parseLong(String text)
	{
		try
		{
			// Same as parseInt for long values; unreadable text gives 0.
			return Long.parseLong(text.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	private static String escape(String text)
	{
		// Null becomes an empty text, so callers can escape missing values.
		if (text == null)
			return "";
		// & is replaced first so the entities added by the later replacements are not escaped
		// again: "<" gives "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
