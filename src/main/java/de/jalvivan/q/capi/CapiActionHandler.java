/*
 * Serves the JSON pages of an install that works against a central server. The static handle
 * method sorts the action and requires a logged-in session for every capi action except capilogin
 * and capiserverlogin, then passes it to an instance method. Those methods read the central
 * server's login from a JSON file in the base folder on each call. They talk to that server over
 * java.net.http to get the survey list, download a survey package or upload interviews as
 * multipart data, and record the outcome per survey in a shared log map that the start page shows.
 * handle answers nothing until a constructor call has registered the instance, and two static
 * helpers write HTML rows and bar charts for an overview page.
 */
package de.jalvivan.q.capi;

import de.jalvivan.q.capi.model.LoginPage;
import de.jalvivan.q.capi.model.ServerLoginPage;
import de.jalvivan.q.capi.model.ServerSettings;
import de.jalvivan.q.capi.model.ServerSurveyListPage;
import de.jalvivan.q.capi.model.UploadEntry;
import de.jalvivan.q.webcati.model.Survey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.ExportWriter;
import quabedex.base.LineBuffer;
import quabedex.base.LoginID;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.JsonMapper;
import quabedex.html.server.AdminActionHandler;
import quabedex.html.server.PageSender;

/**
 * The capi* actions of a CAPI install (laptop or tablet): the app's start page, interviewer login
 * and survey menu, the login at the central server (another instance of this server, reached over
 * HTTP), downloading surveys from it, uploading the interviews done here and deleting surveys.
 * Pages go out as JSON. Also the survey overview helpers of the admin pages.
 */
public final class CapiActionHandler {

	/** file in the base folder that holds the central server's login */
	private static final String SETTINGS_FILE = "capiserver.json";

	/**
	 * Set by the constructor; the last constructed handler serves every request, and while it is
	 * null handle reports every action as not its own.
	 */
	private static CapiActionHandler instance;

	/**
	 * Source of licence data, the proxy and the RessourceAccess used for surveys, uploads, temp
	 * files and the base folder.
	 */
	private final AdminActionHandler server;
	/** report of the last download or upload, per survey */
	private final Map<String, List<String>> syncLogs = new LinkedHashMap<>();
	/**
	 * Whether the most recent putSyncLog call recorded a failure; read and written only while
	 * holding the lock of syncLogs.
	 */
	private boolean syncError;

	public CapiActionHandler(AdminActionHandler p_server) {
		server = p_server;
		instance = this;
	}

	/**
	 * Serves the capi* actions.
	 * 
	 * @return false if the action is none of them
	 */
	public static boolean handle(String p_action, HttpServletRequest p_request, HttpServletResponse p_response) throws IOException {
		// Read once into a local so both switches below work with the same handler object.
		CapiActionHandler handler = instance;
		if (handler == null || p_action == null) {
			return false;
		}
		// The first pass only sorts: the two pages needed before any login are sent at once, the
		// other capi actions fall through to the login check, and anything else returns false so
		// the caller can try other handlers.
		switch (p_action) {
			case "capilogin":
				PageSender.sendJson(p_response, handler.createLoginPage());
				return true;
			case "capiserverlogin":
				PageSender.sendJson(p_response, handler.createServerLoginPage());
				return true;
			case "capiinterviewerlogin":
			case "capisurveymainmenu":
			case "capisaveserversettings":
			case "capigetserversurveylist":
			case "capidownloadsurvey":
			case "capiuploaddata":
			case "capidelete":
				break;
			default:
				return false;
		}
		// The session attribute qlogin must hold a logged-in LoginID; a missing or logged-out one
		// gets an error frame but the action still counts as handled.
		LoginID login = (LoginID) p_request.getSession().getAttribute("qlogin");
		if (login == null || !login.isLoggedIn()) {
			PageSender.sendJson(p_response, new ResponseFrame(Ressources.instance.getString("ERR_LOGIN_INCORRECT")));
			return true;
		}
		// Only the seven actions let through by the first switch get here, so default stands for
		// capidelete.
		switch (p_action) {
			// Reaching this case already proves the session login, so a plain success frame is the
			// whole answer.
			case "capiinterviewerlogin":
				PageSender.sendJson(p_response, new ResponseFrame(true));
				break;
			case "capisurveymainmenu":
				PageSender.sendJson(p_response, handler.createSurveyMenu(login));
				break;
			case "capisaveserversettings":
				PageSender.sendJson(p_response, handler.saveServerSettings(p_request));
				break;
			case "capigetserversurveylist":
				PageSender.sendJson(p_response, handler.createServerSurveyList());
				break;
			case "capidownloadsurvey":
				PageSender.sendJson(p_response, handler.downloadSurvey(p_request.getParameter("survey")));
				break;
			case "capiuploaddata":
				PageSender.sendJson(p_response, handler.uploadData());
				break;
			default:
				PageSender.sendJson(p_response, handler.deleteSurvey(p_request.getParameter("survey")));
				break;
		}
		return true;
	}

	private LoginPage createLoginPage() {
		LoginPage page = new LoginPage();
		// Licence fields are filled only while time remains; otherwise the page keeps its
		// defaults.
		if (server.getRemainingTime() > 0) {
			page.markLicensed(true);
			page.setLicenseState(Ressources.instance.getString("TXT_VERSION_FULL"));
			page.setLicensee(server.getLicensee());
			page.setLicenseEnd(server.getRemainingDate());
			page.setLfd(server.getLfd());
		}
		RessourceAccess access = server.getResources();
		boolean connectable = false;
		boolean updatable = false;
		// With saved settings the central server is asked live for its list, so building this page
		// can wait for the connect and request timeouts of fetchServerSurveys.
		ServerSettings settings = loadServerSettings();
		if (settings != null) {
			List<String> remoteSurveys = fetchServerSurveys(settings);
			connectable = remoteSurveys != null;
			if (connectable) {
				// updatable becomes true when at least one remote survey is not installed here;
				// remote surveys a and b with only a installed give true.
				for (String survey : remoteSurveys) {
					if (!access.hasSurvey(survey)) {
						updatable = true;
					}
				}
			}
		}
		page.setConnectable(connectable);
		page.setUpdatable(updatable);
		// The upload flag depends only on interviews waiting here, not on whether the server can
		// be reached.
		page.setUploadable(!access.getUploads().isEmpty());
		// Each log list is copied under the lock, so the page holds a snapshot that later sync
		// calls cannot change.
		synchronized (syncLogs) {
			for (Map.Entry<String, List<String>> log : syncLogs.entrySet()) {
				page.putSyncLog(log.getKey(), new LinkedList<>(log.getValue()));
			}
			if (syncError) {
				page.markSyncError(true);
			}
		}
		return page;
	}

	private ServerLoginPage createServerLoginPage() {
		ServerLoginPage page = new ServerLoginPage();
		ServerSettings settings = loadServerSettings();
		if (settings != null) {
			page.setSettings(settings);
		}
		return page;
	}

	/**
	 * The surveys of this install that the interviewer may use.
	 */
	private ResponseFrame createSurveyMenu(LoginID p_login) {
		RessourceAccess access = server.getResources();
		List<Survey> surveys = new LinkedList<>();
		// Each survey of this login becomes a Survey entry, titled from its settings when a title
		// is set.
		for (String name : access.getSurveys(p_login).getLines()) {
			SurveySettings settings = access.getSurveySettings(name);
			Survey survey = new Survey(name);
			if (settings != null) {
				if (!JsonMapper.isEmpty(settings.getTitle())) {
					survey.setDisplayName(settings.getTitle());
				}
				// A null isActive() counts as inactive; without settings the Survey keeps its
				// default state.
				survey.setActive(Boolean.TRUE.equals(settings.isActive()));
			}
			surveys.add(survey);
		}
		return new ResponseFrame(surveys);
	}

	/**
	 * Takes the login from the parameters server, company, name and password and keeps it only if
	 * the central server accepts it.
	 */
	private ServerLoginPage saveServerSettings(HttpServletRequest p_request) {
		ServerLoginPage page = new ServerLoginPage();
		// The entered values go back on the page even when they are rejected, so the form can show
		// them again.
		ServerSettings settings = new ServerSettings(p_request.getParameter("server"), p_request.getParameter("company"),
				p_request.getParameter("name"), p_request.getParameter("password"));
		page.setSettings(settings);
		// All four values are required before the server is contacted.
		if (JsonMapper.isEmpty(settings.getServer(), settings.getCompany(), settings.getName(), settings.getPassword())) {
			page.markFailed(true);
			page.setMsg(Ressources.instance.getString("ERR_BAD_REQUEST"));
			return page;
		}
		// A test call with the new login: the file is written only after the server answered with
		// a survey list, so a refused login never replaces the saved one.
		if (fetchServerSurveys(settings) == null) {
			page.markFailed(true);
			page.setMsg(Ressources.instance.getString("TXT_SERVER_UNREACHABLE"));
			return page;
		}
		try {
			// Creates the base folder if needed; the result of mkdirs is not checked, and a write
			// failure arrives as the IOException below.
			settingsFile().getParentFile().mkdirs();
			FileUtils.writeJson(settingsFile(), settings, "UTF-8");
		} catch (IOException e) {
			page.markFailed(true);
			page.setMsg(Ressources.instance.getString("ERR_UNKNOWN"));
			return page;
		}
		page.setMsg(Ressources.instance.getString("TXT_SERVER_READY"));
		return page;
	}

	private ServerSurveyListPage createServerSurveyList() {
		ServerSurveyListPage page = new ServerSurveyListPage();
		ServerSettings settings = loadServerSettings();
		// Missing settings and an unreachable server give the same message.
		List<String> surveys = settings == null ? null : fetchServerSurveys(settings);
		if (surveys == null) {
			page.markFailed(true);
			page.setMsg(Ressources.instance.getString("TXT_SERVER_UNREACHABLE"));
		} else {
			page.setSettings(settings);
			for (String survey : surveys) {
				page.addSurvey(survey);
			}
		}
		return page;
	}

	/**
	 * Fetches the survey's package from the central server (action exportsurvey) and installs
	 * it here.
	 */
	private ResponseFrame downloadSurvey(String p_survey) {
		ServerSettings settings = loadServerSettings();
		// The name is checked before the settings, so an empty name gives ERR_BAD_REQUEST even
		// without a saved login.
		if (JsonMapper.isEmpty(p_survey)) {
			return new ResponseFrame(Ressources.instance.getString("ERR_BAD_REQUEST"));
		}
		if (settings == null) {
			return new ResponseFrame(Ressources.instance.getString("TXT_SERVER_UNREACHABLE"));
		}
		RessourceAccess access = server.getResources();
		List<String> log = new LinkedList<>();
		boolean success = false;
		// The UUID keeps two downloads of the same survey from sharing one temp file, which
		// finally removes whatever the outcome.
		File packageFile = access.getTempFile(String.format("_capi-%s-%s.zip", p_survey, UUID.randomUUID()));
		try {
			// The login goes as query parameters next to action and survey; the five minute
			// timeout covers the whole package transfer.
			HttpRequest request = HttpRequest.newBuilder(serverUri(settings, "action=exportsurvey&survey=" + encode(p_survey) + "&" + loginQuery(settings)))
					.timeout(Duration.ofMinutes(5)).GET().build();
			HttpResponse<byte[]> response = httpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
			// Only a 200 answer with a non-empty body is installed; any other answer leaves
			// success false and the log line shows the status code.
			if (response.statusCode() == 200 && response.body().length > 0) {
				Files.write(packageFile.toPath(), response.body());
				success = access.restoreSurvey(packageFile, p_survey, false);
			}
			log.add(timestamp() + " download " + p_survey + ": " + (success ? "ok" : "failed (HTTP " + response.statusCode() + ")"));
		} catch (IOException | InterruptedException | IllegalArgumentException e) {
			log.add(timestamp() + " download " + p_survey + ": failed (" + e.getMessage() + ")");
		} finally {
			packageFile.delete();
		}
		// The survey's report is replaced by this single line, and the shared error flag follows
		// this download's result.
		putSyncLog(p_survey, log, !success);
		if (!success) {
			access.log(LOGLEVEL.ERROR, "CAPI download of " + p_survey + " failed.");
			return new ResponseFrame(Ressources.instance.getString("ERR_UNKNOWN"));
		}
		return new ResponseFrame(true);
	}

	/**
	 * Sends every interview waiting for upload to the central server (multipart upload
	 * LOAD_DATA_FILE); an interview the server took is no longer waiting.
	 * 
	 * @return the number of uploaded interviews, or an error if any upload failed
	 */
	private ResponseFrame uploadData() {
		ServerSettings settings = loadServerSettings();
		if (settings == null) {
			return new ResponseFrame(Ressources.instance.getString("TXT_SERVER_UNREACHABLE"));
		}
		RessourceAccess access = server.getResources();
		Map<String, List<String>> logs = new LinkedHashMap<>();
		Map<String, Boolean> failures = new LinkedHashMap<>();
		int uploaded = 0;
		// Each waiting interview is tried on its own, so one failure does not stop the rest.
		for (UploadEntry entry : access.getUploads()) {
			String survey = entry.getSurvey();
			boolean success = false;
			// Log reason: no data when no upload file could be made, rejected when the server
			// answered but did not accept it, otherwise the exception message.
			String reason = "no data";
			File data = access.createUploadFile(entry);
			if (data != null) {
				try {
					// reason is set after postData returns, so it only shows when success is
					// false.
					success = postData(settings, entry, data);
					reason = "rejected";
				} catch (IOException | InterruptedException | IllegalArgumentException e) {
					reason = e.getMessage();
				} finally {
					// The temporary upload file is deleted after each try, whether it succeeded or
					// not.
					data.delete();
				}
			}
			if (success) {
				// Only accepted interviews leave the upload list; the others stay for the next
				// capiuploaddata.
				access.removeUpload(entry);
				uploaded++;
			}
			logs.computeIfAbsent(survey, k -> new LinkedList<>())
					.add(timestamp() + " upload " + entry.getRespondentKey() + ": " + (success ? "ok" : "failed (" + reason + ")"));
			// Per survey the failure flag is the OR over its interviews: results ok, failed, ok
			// for survey s give s=true.
			failures.merge(survey, !success, Boolean::logicalOr);
		}
		// Reports are stored per survey in first-seen order; putSyncLog sets syncError each time,
		// so afterwards it holds the flag of the last survey written.
		for (Map.Entry<String, List<String>> log : logs.entrySet()) {
			putSyncLog(log.getKey(), log.getValue(), failures.get(log.getKey()));
		}
		// Any failed interview turns the whole answer into an error, while the interviews that
		// succeeded have already left the upload list.
		if (failures.containsValue(Boolean.TRUE)) {
			access.log(LOGLEVEL.ERROR, "CAPI upload failed for some interviews.");
			return new ResponseFrame(Ressources.instance.getString("ERR_UNKNOWN"));
		}
		ResponseFrame frame = new ResponseFrame(true);
		// With nothing waiting the loop does not run, and the answer is success with count 0.
		frame.setCount(uploaded);
		return frame;
	}

	private ResponseFrame deleteSurvey(String p_survey) {
		RessourceAccess access = server.getResources();
		// A name not installed here is refused before any delete is tried.
		if (JsonMapper.isEmpty(p_survey) || !access.hasSurvey(p_survey)) {
			return new ResponseFrame(Ressources.instance.getString("ERR_SURVEY_UNKNOWN"));
		}
		if (!access.deleteSurvey(p_survey)) {
			return new ResponseFrame(Ressources.instance.getString("ERR_UNKNOWN"));
		}
		// A deleted survey's sync report is dropped so the start page no longer lists it.
		synchronized (syncLogs) {
			syncLogs.remove(p_survey);
		}
		return new ResponseFrame(true);
	}

	/**
	 * Replaces the survey's report with p_log and sets the shared error flag to p_failed under one
	 * lock, so createLoginPage sees both together.
	 */
	private void putSyncLog(String p_survey, List<String> p_log, boolean p_failed) {
		synchronized (syncLogs) {
			syncLogs.put(p_survey, p_log);
			syncError = p_failed;
		}
	}

	/**
	 * @return the surveys of the central server, or null if it cannot be reached or refuses the
	 *         login
	 */
	private List<String> fetchServerSurveys(ServerSettings p_settings) {
		// Every failure, from a bad URL to unreadable JSON, becomes null, which callers treat as
		// unreachable or refused login.
		try {
			// The login travels in the query string; the body is an empty JSON object posted as
			// application/json.
			HttpRequest request = HttpRequest.newBuilder(serverUri(p_settings, "client=webcati&action=getsurveylist&" + loginQuery(p_settings)))
					.timeout(Duration.ofSeconds(20)).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString("{}")).build();
			HttpResponse<String> response = httpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (response.statusCode() != 200) {
				return null;
			}
			// A false success or a missing data list means the server did not accept the request.
			SurveyListAnswer answer = JsonMapper.fromJson(response.body(), SurveyListAnswer.class);
			if (answer == null || !answer.success || answer.data == null) {
				return null;
			}
			List<String> surveys = new LinkedList<>();
			for (SurveyListAnswer.Entry entry : answer.data) {
				surveys.add(entry.name);
			}
			return surveys;
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared, so code
			// further up can still see it.
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return whether the central server took the data
	 */
	private boolean postData(ServerSettings p_settings, UploadEntry p_entry, File p_data) throws IOException, InterruptedException {
		// A random boundary without dashes, so it does not turn up in the parts' contents by
		// chance.
		String boundary = "----capi" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Five form fields in this order: transfer type LOAD_DATA_FILE under FileTransferType's
		// parameter name, survey name, respondent key as lfd, file name and the file itself.
		addPart(body, boundary, FileTransferType.getParameterName(), null, FileTransferType.LOAD_DATA_FILE.name().getBytes(StandardCharsets.UTF_8));
		addPart(body, boundary, "surveyname", null, p_entry.getSurvey().getBytes(StandardCharsets.UTF_8));
		addPart(body, boundary, "lfd", null, p_entry.getRespondentKey().getBytes(StandardCharsets.UTF_8));
		addPart(body, boundary, "filename", null, p_data.getName().getBytes(StandardCharsets.UTF_8));
		addPart(body, boundary, "file", p_data.getName(), Files.readAllBytes(p_data.toPath()));
		// The closing boundary with two trailing dashes ends the multipart body.
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// Posted to the saved server URL with no query added; the form fields carry every
		// parameter.
		HttpRequest request = HttpRequest.newBuilder(serverUri(p_settings, null)).timeout(Duration.ofMinutes(5))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		HttpResponse<String> response = httpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// The data counts as taken only if the answer is 200 and its trimmed body is exactly
		// valid.
		return response.statusCode() == 200 && response.body().trim().equals("valid");
	}

	/**
	 * Appends one part: boundary line, Content-Disposition with the field name, for a file part
	 * also filename and an octet-stream Content-Type, then a blank line, the raw bytes and CRLF;
	 * name surveyname with content s1 gives --B, the disposition line, an empty line and s1.
	 */
	private static void addPart(ByteArrayOutputStream p_body, String p_boundary, String p_name, String p_fileName, byte[] p_content) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append("--").append(p_boundary).append("\r\n");
		head.append("Content-Disposition: form-data; name=\"").append(p_name).append('"');
		if (p_fileName != null) {
			// For a file part the disposition line ends here so Content-Type gets its own line;
			// the CRLF CRLF below ends the last header line and adds the blank line before the
			// content.
			head.append("; filename=\"").append(p_fileName).append("\"\r\n");
			head.append("Content-Type: application/octet-stream");
		}
		head.append("\r\n\r\n");
		p_body.write(head.toString().getBytes(StandardCharsets.UTF_8));
		p_body.write(p_content);
		p_body.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds a new client on each call, reading the proxy from the server each time; NORMAL
	 * follows redirects except from HTTPS to HTTP.
	 */
	private HttpClient httpClient() {
		HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NORMAL);
		Proxy proxy = server.getProxy();
		if (proxy != null) {
			builder.proxy(ProxySelector.of((InetSocketAddress) proxy.address()));
		}
		return builder.build();
	}

	/**
	 * @param p_query parameters, or null for none
	 */
	private static URI serverUri(ServerSettings p_settings, String p_query) {
		String url = p_settings.getServer();
		if (p_query != null) {
			url += (url.contains("?") ? "&" : "?") + p_query;
		}
		return URI.create(url);
	}

	private static String loginQuery(ServerSettings p_settings) {
		return "lcompany=" + encode(p_settings.getCompany()) + "&lname=" + encode(p_settings.getName()) + "&lpass="
				+ encode(p_settings.getPassword());
	}

	private static String encode(String p_value) {
		// A null value is sent as an empty parameter; form encoding turns spaces into +.
		return URLEncoder.encode(p_value == null ? "" : p_value, StandardCharsets.UTF_8);
	}

	private static String timestamp() {
		// SimpleDateFormat is not thread-safe, so each call makes its own.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private File settingsFile() {
		return new File(server.getResources().getBasePath(), SETTINGS_FILE);
	}

	/**
	 * @return the saved login at the central server, or null
	 */
	private ServerSettings loadServerSettings() {
		File file = settingsFile();
		// No file means no saved login; callers treat null as not set up.
		if (!file.exists()) {
			return null;
		}
		try {
			ServerSettings settings = FileUtils.readJson(file, ServerSettings.class, "UTF-8");
			// A file without a server URL counts as no settings, and so does one that cannot be
			// read.
			return settings == null || JsonMapper.isEmpty(settings.getServer()) ? null : settings;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * One row of the overview of active surveys: the survey's name and its information, given as
	 * "key=value" lines (label OV_KEY, or the key itself when there is no such text).
	 */
	public static void writeOverviewRow(LineBuffer p_html, ExportWriter p_info, String p_survey) {
		// Every name, label and value goes through escape before it reaches the HTML.
		p_html.addLine("  <table class=\"qOverviewRow\">");
		p_html.addLine("    <tr><th colspan=\"2\">" + escape(p_survey) + "</th></tr>");
		if (p_info != null) {
			for (String line : p_info.getLines()) {
				// Splits at the first = only, so values may contain =; a line count = a=b gives
				// key count and value a=b, and lines without = are skipped.
				String[] keyValue = line.split("=", 2);
				if (keyValue.length != 2) {
					continue;
				}
				String key = keyValue[0].trim();
				// The trimmed key is upper-cased for the lookup: completed looks up OV_COMPLETED.
				String label = Ressources.instance.getString("OV_" + key.toUpperCase());
				if (JsonMapper.isEmpty(label)) {
					label = key;
				}
				p_html.addLine("    <tr><td>" + escape(label) + "</td><td>" + escape(keyValue[1].trim()) + "</td></tr>");
			}
		}
		p_html.addLine("  </table>");
	}

	/**
	 * Bar chart of the interviews of the last p_steps periods of p_stepSize hours each, one bar
	 * per period and state. p_data holds one line per interview: "time;state" with the time in
	 * ms since 1970 and a state name (for example completed or cancelled).
	 */
	public static void writeOverviewChart(ExportWriter p_html, ExportWriter p_data, int p_stepSize, int p_steps, String p_survey) {
		// Zero or negative steps and step sizes are raised to 1.
		int steps = Math.max(1, p_steps);
		// The period is in milliseconds; the long literal makes the product long, so large step
		// sizes cannot overflow int.
		long period = Math.max(1, p_stepSize) * 3600000L;
		long end = System.currentTimeMillis();
		// The window ends now and reaches back steps periods: 24 steps of 1 h with now at 12:00
		// start at 12:00 the day before.
		long start = end - steps * period;
		Map<String, int[]> counts = new LinkedHashMap<>();
		int max = 0;
		if (p_data != null) {
			for (String line : p_data.getLines()) {
				String[] fields = line.split(";", 2);
				long time;
				try {
					// Lines whose time is not a number are skipped.
					time = Long.parseLong(fields[0].trim());
				} catch (NumberFormatException e) {
					continue;
				}
				// start is included and end excluded, which keeps the index below between 0 and
				// steps-1.
				if (time < start || time >= end) {
					continue;
				}
				// A line without ; is counted under the empty state.
				String state = fields.length > 1 ? fields[1].trim() : "";
				int[] row = counts.computeIfAbsent(state, k -> new int[steps]);
				// Buckets by whole periods since start: with 1 h periods a time 2.5 h after start
				// lands in index 2.
				int index = (int) ((time - start) / period);
				row[index]++;
				// max is the largest single bucket over all states, so every bar shares one scale.
				max = Math.max(max, row[index]);
			}
		}
		SimpleDateFormat format = new SimpleDateFormat("dd.MM. HH:mm");
		p_html.addLine("  <table class=\"qOverviewChart\" data-survey=\"" + escape(p_survey) + "\">");
		StringBuilder header = new StringBuilder("    <tr><th></th>");
		for (int i = 0; i < steps; i++) {
			// Each column heading shows the start time of its period.
			header.append("<th>").append(format.format(new Date(start + i * period))).append("</th>");
		}
		p_html.addLine(header.append("</tr>").toString());
		// Rows follow the order in which states were first seen.
		for (Map.Entry<String, int[]> row : counts.entrySet()) {
			StringBuilder line = new StringBuilder("    <tr><td>" + escape(row.getKey()) + "</td>");
			for (int count : row.getValue()) {
				// Heights scale so the largest bucket is 100 px; count 3 with max 8 gives 300/8 =
				// 37 by integer division.
				int height = max == 0 ? 0 : count * 100 / max;
				line.append("<td style=\"vertical-align:bottom;\"><div style=\"height:").append(height)
						.append("px;background:#4a7ebb;\"></div>").append(count).append("</td>");
			}
			p_html.addLine(line.append("</tr>").toString());
		}
		p_html.addLine("  </table>");
	}

	private static String escape(String p_text) {
		if (p_text == null) {
			return "";
		}
		// & is replaced first so the entities added by the later replacements are not escaped
		// again.
		return p_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The part of the central server's getsurveylist answer that is read here.
	 */
	private static final class SurveyListAnswer {
		/**
		 * When false, fetchServerSurveys returns null as if the server could not be reached.
		 */
		boolean success;
		/**
		 * One entry per survey of the central server; a missing list is treated like a refusal.
		 */
		List<Entry> data;

		private static final class Entry {
			/**
			 * The only value fetchServerSurveys takes from each entry.
			 */
			String name;
		}
	}
}
