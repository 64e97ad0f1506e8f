package quabedex.html.server;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.maildispatcher.MailDispatcher;
import de.jalvivan.webcati.WebcatiRequestHandler;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import quabedex.base.ExportWriter;
import quabedex.base.Logger;
import quabedex.base.PathBuilder;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.RuntimeFlags;
import quabedex.base.ScriptValueParser;
import quabedex.base.VarIncSettings;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.JsonMapper;
import quabedex.base.misc.LicenseInformation;
import quabedex.html.qview.HtmlSurveyPage;
import quabedex.html.server.delegate.ResponseDelegate;

public final class AdminActionHandler
{
	private String baseUrl;
	private String documentRoot;
	private String basePath;
	private String appPath;
	private String appName, appName2;
	private String basePath2;
	private String storagePath;
	private String currentSurvey;
	private String modelPath;
	private String archivePath;
	private String licenseKey;
	private String adminHandler;
	private String temporaryPath;
	
	private ActiveCaseRegistry activeCases;
	private File adbFile;
	private JSONCreator jsonCreator;
	private RessourceAccess resourceAccess;
	private ResponseDelegate dataFetcher;
	private List<CaseCookie> caseCookies;
	
	private MailDispatcher mailDispatcher;

	private Logger config;
	private PageSender actionURL;
	
	private WebcatiRequestHandler webCati;
	private CapiActionHandler capiService;
	
	//credentials for the autocomplete database
	private static String dbName;
	private static String dbPassword;
	
	private Thread backgroundThread = null;
	
	//properties of the current license
	private String licensee;
	private long installId;
	private long expiryTime = 0;
	
	private boolean closed = false;
	
	// if a maximum memory consumption in per cent of the available RAM 
	// is exceeded logins will be refused
	private int maxMemoryPercent = 80;
	private long lastActivity;

	private int maxRetries = 3;

	private HashMap<String, Boolean> flags;
	
	private final Lock lock = new ReentrantLock();;
	
	private Object monitor = new Object();
	
	private Object cacheMonitor = new Object();

	private HashMap<String, Progress> progressMap;
	
	private final void loadResourceFile(String file) {
		File f = PathBuilder.build(basePath2, "res", file);
		if (!f.exists())
			resourceAccess.log(LOGLEVEL.ERROR, "Ressource not found: " + f.getAbsolutePath());
		else {
			BufferedReader br = null;
			try {				
				br = FileUtils.openReader(f);
				String line;
				while (true) {
					line = br.readLine();
					if (line == null) break;
					boolean ok = false;
					// Only the first '=' splits the line, so values may contain '='. Lines with an
					// empty key or value, blank lines included, are logged as invalid and skipped.
					// Later keys overwrite earlier ones.
					String[] split = line.split("=", 2);
					if (split.length == 2) {
						String cmd = split[0].trim();
						String value = split[1].trim();
						if (!JsonMapper.isEmpty(cmd, value)) {
							ok = true;
							Ressources.texts.put(cmd, value);
						}
					}
					if (!ok)
						resourceAccess.log(LOGLEVEL.ERROR, String.format("Invalid entry in file %s: %s", f.getName(), line));
				}				
			} catch (Exception e) {
				// A read error ends loading, but entries already read stay in Ressources.texts.
				resourceAccess.log(LOGLEVEL.ERROR, "Couldn't read ressource: " + f.getAbsolutePath());
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
					}
				}
			}
			
		}
	}
	
	/**
	 * Answers an autocomplete request with JSON value/label pairs. Whenever there are no results,
	 * a bad parameter or a database error occurs, a single placeholder entry is sent instead of an
	 * empty list.
	 */
	private final void handleAutocomplete(HttpServletRequest request, HttpServletResponse response) {
		List<Map<String, String>> emptyList = new LinkedList<Map<String, String>>();
		Map<String, String> empty = new HashMap<String, String>();
		empty.put("value", "empty");
		empty.put("label", "Keine Suchergebnisse.");
		emptyList.add(empty);
		
		String type = request.getParameter("type");
		String term = request.getParameter("term");
		
		if (JsonMapper.isEmpty(term) || JsonMapper.isEmpty(type)) {
			PageSender.sendJson(response, emptyList);
			return;
		}
		term = term.toLowerCase();
		
		List<Map<String, String>> result = new LinkedList<Map<String, String>>();
		
		try {
			Class.forName(JDBC_DRIVER.PostgreSQL.getDriver());
			Connection db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/MiLPOI", dbName, dbPassword);
	
			PreparedStatement pst = null;
			if (type.equals("gemeinden")) {
				//gemeinden
				String[] terms = term.split("\\s");
				StringBuilder sb = new StringBuilder();
				sb.append("select * from gemeinden g where");
				for (int i = 0; i < terms.length; i++) {
					if (i > 0)
						sb.append(" and");
					sb.append(" (lower(g.gemeinde) like ?) ");
				}
				sb.append(" order by g.gemeinde;");
				
				pst = db.prepareStatement(sb.toString());
				
				int count = 1;
				for (String t : terms) {
					pst.setString(count++, "%" + t + "%");
				}
				
				ResultSet rs = pst.executeQuery();
				if (rs != null) {
					Map<String, String> map;
					while (rs.next()) {
						map = new HashMap<String, String>();
						map.put("value", rs.getString(1));
						map.put("label", rs.getString(2).trim());
						result.add(map);
					}
				}
			} else if (type.equals("strassen")) {
				//strassen
				int gkz;
				try {
					// A missing or non-numeric gkz answers with the placeholder list instead of
					// querying.
					gkz = Integer.parseInt(request.getParameter("gkz"));
				} catch (Exception e) {
					PageSender.sendJson(response, emptyList);
					return;
				}
				
				String query = "select idstn, stn, ort, ot from strassen where gkz = ? and lower(stn) like ? order by stn;";
				pst = db.prepareStatement(query);
				pst.setInt(1, gkz);
				pst.setString(2, "%" + term.trim() + "%");
				ResultSet rs = pst.executeQuery();
				if (rs != null) {
					Map<String, String> map;
					Set<String> unique = new HashSet<String>();
					while (rs.next()) {
						String strasse = rs.getString(2).trim();
						String rest = "";
						// When a street name repeats, the later rows get locality and district
						// appended to tell them apart. The first occurrence keeps the bare name.
						if (unique.contains(strasse)) {
							String ort = rs.getString(3).trim();
							String ot = rs.getString(4).trim();
							if (!JsonMapper.isEmpty(ort) && !JsonMapper.isEmpty(ot))
								rest = String.format(" (%s %s)", ort, ot);
						}
						unique.add(strasse);
						strasse = String.format("%s%s", strasse, rest);
						map = new HashMap<String, String>();
						map.put("value", rs.getString(1));
						map.put("label", strasse);
						result.add(map);
					}
				}
			} else if (type.equals("poi")) {
				//POI
				String[] terms = term.split("\\s");
				StringBuilder sb = new StringBuilder();
				sb.append("select id, trim(name), trim(plz), trim(ort), trim(str_hnr) from pois p where");
				for (int i = 0; i < terms.length; i++) {
					if (i > 0)
						sb.append("and ");
					sb.append("(lower(concat(trim(name), trim(ot))) like ?)");
				}
				sb.append(" order by p.name;");
				
				pst = db.prepareStatement(sb.toString());
				
				// The concatenation of name and ot is matched, so a word may hit either part.
				// Postcode and locality go in brackets only when at least one of them is present.
				for (int i = 0; i < terms.length; i++) {
					pst.setString(i + 1, "%" + terms[i].trim() + "%");
				}
				ResultSet rs = pst.executeQuery();
				if (rs != null) {
					Map<String, String> map;
					while (rs.next()) {
						
						String name = rs.getString(2);
						String plz = rs.getString(3);
						String ort = rs.getString(4);
						String hsnr = rs.getString(5);
						
						if (!JsonMapper.isEmpty(hsnr))
							name = name.concat(", " + hsnr);
						
						String pl = "";
						if (!JsonMapper.isEmpty(plz))
							pl = plz;
						if (!JsonMapper.isEmpty(ort))
							pl = pl.concat((pl.isEmpty() ? "" : " ") + ort);
						if (!pl.isEmpty())
							name = String.format("%s (%s)", name, pl);
						
						map = new HashMap<String, String>();
						map.put("value", rs.getString(1));
						map.put("label", name);
						result.add(map);
					}
				}
			} else if (type.equals("haltestellen")) {
				//haltestellen
				String[] terms = term.split("\\s");
				StringBuilder sb = new StringBuilder();
				sb.append("select * from haltestellen h where");
				for (int i = 0; i < terms.length; i++) {
					if (i > 0)
						sb.append(" and");
					sb.append(" (lower(h.haltestelle) like ?) ");
				}
				sb.append(" order by h.haltestelle;");
				
				pst = db.prepareStatement(sb.toString());
				
				int count = 1;
				for (String t : terms) {
					pst.setString(count++, "%" + t + "%");
				}
				
				ResultSet rs = pst.executeQuery();
				if (rs != null) {
					Map<String, String> map;
					while (rs.next()) {
						map = new HashMap<String, String>();
						map.put("value", rs.getString(1));
						map.put("label", rs.getString(2).trim());
						result.add(map);
					}
				}
			} else if (type.equals("gemeinden_de_fr_be")) {
				// Here a missing or non-numeric land parameter throws and lands in the outer
				// catch, which also sends the placeholder list.
				int land = Integer.parseInt(request.getParameter("land"));
				
				//gemeinden
				String[] terms = term.split("\\s");
				StringBuilder sb = new StringBuilder();
				sb.append("select * from gemeinden_de_fr_be g where land = ? and");
				for (int i = 0; i < terms.length; i++) {
					if (i > 0)
						sb.append(" and");
					sb.append(" (lower(g.gemeinde) like ?) ");
				}
				sb.append(" order by g.gemeinde;");
				
				pst = db.prepareStatement(sb.toString());
				pst.setInt(1, land);
				
				// Parameter 1 is the land, so the term placeholders start at 2.
				int count = 2;
				for (String t : terms) {
					pst.setString(count++, "%" + t + "%");
				}
				
				ResultSet rs = pst.executeQuery();
				if (rs != null) {
					Map<String, String> map;
					while (rs.next()) {
						map = new HashMap<String, String>();
						map.put("value", rs.getString(1));
						map.put("label", rs.getString(3).trim());
						result.add(map);
					}
				}
			}
	
			// The statement and connection are closed only on the normal path. An exception skips
			// these closes.
			if (pst != null) 
				pst.close();
			if (db != null) 
				db.close();
			
		} catch (Exception e) {
			System.out.println(e.getMessage());
			PageSender.sendJson(response, emptyList);
			return;
		}
		
		
		
		if (result.isEmpty())
			PageSender.sendJson(response, emptyList);
		else
			PageSender.sendJson(response, result);
	}
	
	public final Logger getConfig() {
		return config;
	}
	
	public final String getHost() {
		return temporaryPath;
	}

	public final String getServerName() {
		return basePath;
	}
	
	public final String getCaseKey() {
		return storagePath;
	}

	public final String getLanguage() {
		return appPath;
	}

	public final String getWebRoot() {
		return basePath2;
	}

	public final String getEncoding() {
		return currentSurvey;
	}
	
	public final String getLabel() {
		return modelPath;
	}
	
	public final String getStudyId() {
		return documentRoot;
	}

	public final String getTitle() {
		return adminHandler;
	}

	public final PageSender getSettings() {
		return actionURL;
	}
	
	public final String getLicensee() {
		return licensee;
	}
	
	public final long getLfd() {
		return installId;
	}
	
	public final String getRemainingDate() {
		return formatExpiryDate(expiryTime);
	}

	public static String formatExpiryDate(long time) {
		if (time == Long.MAX_VALUE)
			return Ressources.texts.getText("TXT_UNLIMITED");
		DateFormat d = new SimpleDateFormat("dd.MM.yyyy");
		// time is a duration in milliseconds added to the current time. Example: 86400000 gives
		// tomorrow's date. Long.MAX_VALUE is handled first, because adding it would overflow.
		return d.format(new Date(new Date().getTime() + time));
	}

	public final long getRemainingTime() {
		return expiryTime;
	}
	
	/**
	 * Convenience method, only works with single file upload
	 * @param request
	 * @return part
	 */
	public static Part getUploadPart(HttpServletRequest request) {
		List<Part> parts = getUploadParts(request);
		// Returns null when no upload part is present.
		return parts.isEmpty() ? null : parts.get(0);
	}

	/**
	 * Multiple file upload - parts are numbered from 0
	 * @param request
	 * @return
	 */
	public static List<Part> getUploadParts(HttpServletRequest request) {
		List<Part> parts = new LinkedList<>();
		if (request == null)
			return parts;
		try {
			Part p;
			int i = 0;
			do {
				// Parts must be numbered file-0, file-1 and so on with no gaps. The scan stops at
				// the first missing index, so any parts after a gap are ignored.
				p = request.getPart("file-" + i);
				if (p != null) 
					parts.add(p);
				i++;
			} while (p != null);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ServletException e) {
			e.printStackTrace();
		}
		return parts;
	}

	public static boolean isMultipart(HttpServletRequest request) {
		if (request == null) return false;
		String type = request.getContentType();
		if (type != null) 
			if (type.toLowerCase().contains("multipart/form-data"))
				return true;
		return false;
	}

	public final boolean isStarted() {
		// Returns the closed flag.
		return closed;
	}
	
	public final void setStarted(boolean started) {
		// The argument is ignored, so this always sets the flag to true.
		closed = true;
	}

	private boolean licenseFileExists() {
		if (adbFile == null) return false;
		return adbFile.exists();
	}

	public final File getLicenseFile() {
		return adbFile;
	}

	/**
	 * Returns true only when a license with time left was activated and saved. With license checks
	 * disabled, it always succeeds with unlimited time. A null key means the stored license file
	 * is used, or passive mode if there is none.
	 */
	public final synchronized boolean activateLicense(String key, boolean offline) {
		if (!RuntimeFlags.isLicenseCheckEnabled()) {
			licensee = "Acme Survey Tools";
			expiryTime = Long.MAX_VALUE;				
			return true;
		}
		
		boolean passive = offline;
		long time = 0;
		long lfd = 0;
		String company = null;
		boolean validKey = false;
		boolean isLicenseKey = false;
		if (key == null) {
			System.out.print("| searching for license file... ");
			if (resourceAccess.hasLicenseFile()) {
				System.out.println("found!");					
				key = resourceAccess.readLicenseFile();
			}
			else {
				System.out.println("not found!");					
				passive = true;
			}
		} else {
			isLicenseKey = true;
			System.out.println("| using license key... ");				
		}
		if (key != null) {
			if (!passive)
				System.out.println("| trying to register at license server... ");
			LicenseInformation license = LicenseInformation.query(getProxy(), key, passive);
			time = license.timeRemaining;
			company = license.company;
			lfd = license.lfd;
			String msg = "success!";
			if (time < 0)
				msg = "connection error!";
			else if (time == 0)
				msg = "| license unknown or expired.";
			else {
				resourceAccess.confirmLicense();
				validKey = true;
			}
			if (!passive)
				System.out.println(msg);
		}
		
		// stored license key matches the stored license information
		boolean keyMatches = false;
		if (!validKey) {
			
			/**************** license has expired or timed out *****************/
			if (isLicenseKey)
				return false;
			
			System.out.println("retrieving license information...");
			
			LicenseInformation license = resourceAccess.loadLicenseInformation();
			
			if (license != null) {
				String serverKey = resourceAccess.loadLicenseKey();
				if (!JsonMapper.isEmpty(serverKey) && (keyMatches = serverKey.equals(license.key)))
					System.out.println("|");
			}
			
			/*********** try parse backup ***********/
			
			LicenseInformation parsed = keyMatches ? null : LicenseInformation.loadBackup();
			// The stored information is accepted only if the stored key matches it, or if the
			// backup equals it. When the key matches, the backup is never loaded.
			if (keyMatches || ((parsed != null && license != null && parsed.equals(license)))) {
				company = license.company;
				lfd = license.lfd;
				key = license.key;
				System.out.println("| valid offline setup.");
				System.out.println("| checking remaining license time.");
				// The query runs in passive mode. A negative time means the server could not be
				// reached, and the stored countdown below is used instead. Zero means unknown or
				// expired.
				LicenseInformation current = LicenseInformation.query(getProxy(), key, true);
				time = current.timeRemaining;
				if (current.timeRemaining > 0) {
					company = current.company;
					lfd = current.lfd;
				}
				if (time < 0) {
					
					/*********** countdown from stored license **********/
					
					System.out.println("|");
					// Offline countdown from the stored expiration date. If the time left is
					// larger than the stored timeRemaining, the system clock has moved backwards,
					// so the license is zeroed. A negative result means it has expired and is
					// zeroed as well.
					time = license.expirationDate.getTime() - new Date().getTime();
					boolean manipulation;
					if ((manipulation = (time > license.timeRemaining)) || (time < 0)) {
						if (manipulation) {
							System.out.println("| ERROR clock violation detected.");
							System.out.println("| ERROR license deactivated.");
						}
						time = 0;
					}
				}
			} else {
				System.out.println("| invalid offline setup.");
			}
		}
		// expiryTime holds milliseconds remaining, not a timestamp. 0 means demo mode, and
		// Long.MAX_VALUE means unlimited.
		expiryTime = time;
		if (expiryTime == 0) {
			System.out.println("| license unknown or expired.");
			System.out.println("> starting demo mode.");
			return false;
		}
		boolean success = false;
		if (expiryTime > 0) {
			System.out.println("| remaining license time: " + expiryTime + "ms");
			if (!passive)
				System.out.print("| activating installation... ");
			success = true;
			// When the query returned no installation number, it is taken from stored license
			// information or the backup. If neither exists, activation fails.
			if (lfd == 0) {
				LicenseInformation inst = resourceAccess.loadLicenseInformation();
				if (inst == null) 
					inst = LicenseInformation.loadBackup();
				if (inst == null)
					success = false;
				else
					lfd = inst.lfd;
			}
			LicenseInformation activation = new LicenseInformation(key, expiryTime);
			activation.company = company;
			activation.lfd = lfd;				
			// Activation at the server is skipped when the stored key already matched. The
			// information is saved again either way.
			if (!keyMatches)
				success &= activation.activate();
			success &= resourceAccess.saveLicenseInformation(activation);
		}
		if (!success) {
			if (!passive) {
				System.out.println("an error occured!");
				System.out.println("> starting demo mode.");
			}
			return false;
		}

		if (!passive) System.out.println("success!");
		if (company != null) {
			if (!passive) System.out.println("| licensed for " + company);
			licensee = company;
		}
		if (RuntimeFlags.isLfdRangeEnabled()) {
			System.out.println("| lfd range at " + lfd);
			installId = lfd;
		}
		if (!passive) System.out.println("> starting full version.");
		
		this.licenseKey = key;
		return true;
	}	
	
	public final synchronized String getLicenseKey() {
		return licenseKey;
	}

	private synchronized HtmlSurveyPage createInterviewView(HttpServletRequest request, HttpServletResponse response, String userId, String publicFolder, String caseId, String passwordOrLanguage, String[] props, String theme) throws IOException {
		return createInterviewViewOrRefuse(request, response.getWriter(), userId, publicFolder, caseId, passwordOrLanguage, props, theme);
	}

	private synchronized HtmlSurveyPage createInterviewViewOrRefuse(HttpServletRequest request, PrintWriter p, String userId, String publicFolder, String caseId, String passwordOrLanguage, String[] props, String theme) {
		boolean refuse = false;
		int maxPercent = maxMemoryPercent;
		Runtime rt = Runtime.getRuntime();
		long max = rt.maxMemory();
		long total = rt.totalMemory();
		long used = total - rt.freeMemory();
		// Used heap as a whole percent of the maximum heap, truncated. Example: 850 MB used of
		// 1000 MB max gives 85, which meets the default limit of 80 and refuses the interview.
		int percent = (int)(used * 100 / max);
		if (percent >= maxPercent) {
			long now = new Date().getTime();
			// An explicit garbage collection runs at most once every three minutes (180000 ms),
			// and on the first overload when lastActivity is still 0. Inside that window an
			// overloaded heap refuses at once, without a collection.
			if ((lastActivity == 0) || ((now - lastActivity) > (3 * 60 * 1000))) {
				lastActivity = now;
				long mem = used;
				rt.gc();
				// The percentage is measured again after collection, so the login goes ahead only
				// if the collection brought usage under the limit.
				percent = (int)((used = rt.totalMemory() - rt.freeMemory()) * 100 / rt.maxMemory());
				resourceAccess.log(LOGLEVEL.INFO, "GC freed " + ((mem - used) / (1024 * 1024)) + "MB.");
			}
			if (percent >= maxPercent) refuse = true;
		}
		if (refuse) {
			resourceAccess.log(LOGLEVEL.ERROR, "Interview refused due to memory consumption. [" + getRequestUrl(request) + "]");
			resourceAccess.log(LOGLEVEL.ERROR, userId, "Interview refused due to memory consumption. [" + getRequestUrl(request) + "]");
			// survey specific page first, then the global one, then a plain message
			ExportWriter template = resourceAccess.getTemplate(userId, "memoverload.html");
			if (template != null)
				template.writeTo(p);
			else {
				template = resourceAccess.getTemplate((String) null, "memoverload.html");
				if (template != null)
					template.writeTo(p);
				else
					sendMessagePage(Ressources.createElement(Ressources.DOM_ELEMENT.DIV, Ressources.texts.getText("MSG_MEMOVERLOAD"), Ressources.CSS_CLASS.ERROR_MSG), p, Ressources.PAGE.ADMINTEMPL, Ressources.MSG_TYPE.INFO);
			}
			return null;
		}
		return newInterviewView(request.getServerName(), userId, publicFolder, caseId, passwordOrLanguage, props, theme, false, true);
	}

	public final HtmlSurveyPage newInterviewView(String serverName, String userId, String publicFolder, final String caseId, final String languageIso, final String[] props, final String theme, boolean passwordFlag, boolean useCapi) {
		final HtmlSurveyPage page = new HtmlSurveyPage(this, serverName, userId, publicFolder, caseId, languageIso, props, theme);
		page.setSuppressed(passwordFlag);
		if (useCapi) 
			activeCases.register(page, languageIso);
		return page;
	}

	private static CaseCookie readCaseCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) return null;
		// Only the first cookie named GESSQ_CASE_COOKIE is used.
		for (Cookie cookie : cookies)
			if (cookie.getName().equals("GESSQ_CASE_COOKIE"))
				return CaseCookie.fromCookie(cookie);
		return null;
	}

	public final ActiveCaseRegistry getViewRegistry() {
		return activeCases;
	}

	public final boolean saveInterviewHtml(String userId, VarIncSettings varIInfo) {
		resourceAccess.prepareVarInc(userId, varIInfo);
		HtmlSurveyPage page = createSurveyView(userId, null, null);
		ExportWriter out = page.exportVarInc(varIInfo);
		if (out.size() == 0)
			return false;
		// With HTML deletion on, every exported line is stripped of markup before saving. An empty
		// export is reported as failure and is not saved.
		if (varIInfo.isDeleteHTML()) {
			String[] script = out.getLines();
			out = new ExportWriter();
			for (String line : script)
				out.addLine(ScriptValueParser.stripHtml(line));
		}
		return resourceAccess.saveExport(out, userId, page.getSurvey().getEncoding());
	}
	
	private void delegateResponse(HttpServletResponse response) {
		dataFetcher.send(response);
	}
}
