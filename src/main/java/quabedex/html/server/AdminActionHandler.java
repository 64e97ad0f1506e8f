package quabedex.html.server;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.maildispatcher.MailDispatcher;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.reporting.UsageReporter;
import de.jalvivan.webcati.WebcatiRequestHandler;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import quabedex.base.ConfigReader;
import quabedex.base.ConsoleOutput;
import quabedex.base.FileRessourceAccess;
import quabedex.base.Logger;
import quabedex.base.RessourceAccess;
import quabedex.base.RessourceMap;
import quabedex.base.Ressources;
import quabedex.base.RuntimeFlags;
import quabedex.base.SyncFlag;
import quabedex.base.TextFile;
import quabedex.base.ValueParser;
import quabedex.base.archive.ArchiveRessourceAccess;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.TextChecks;
import quabedex.html.qview.HtmlLogger;
import quabedex.html.qview.HtmlSurveyPage;
import quabedex.html.server.delegate.ResponseDelegate;
import quabedex.standalone.log.StandaloneLogger;

public final class AdminActionHandler
{
	private SyncFlag acceptingRequests = new SyncFlag(true);
		
	private final Lock lock = new ReentrantLock();

	private Object dataLock = new Object();
	private Object monitor =  new Object();
	private Object cacheMonitor =  new Object();

	private Company  company;
	
	private HashMap<String, Boolean> flags;
	private HashMap<String, Progress> progressMap;
	private long last_activity;
	private PageSender adminHandler;
	private WebcatiRequestHandler webCati;
	private MailDispatcher mailDispatcher;
	private CapiActionHandler capiService;
	private Logger config;
	
	private String archivePath;
	private String binPath;
	private String docPath;
	private String modellPfad;
	private String documentRoot;
	private String urlName;
	private String serverName;
	private String backupPath;
	private String appPath;
	private String presetDataPath;
	private String surveyPath;
	private String mediaRoot; 
	private JSONCreator jsonCreator;
	
	private  List<CaseCookie> caseCookies = new LinkedList<CaseCookie>();
	
	private int max_idle_seconds = 10 * 60;                        // 10 minutes by default
	private int timeout_check_interval = 60;
	private int max_memory_load = 80;
	private int max_num_backups = 3; 
	private String proxy_ip = null;
	
	private int proxy_port = 8080;
	

	private  static String catiCustomer = "ACME";
	private  static String catiPassword = "root";
	private  static String catiUser = "root";
	private boolean admin_secure_only;

	private Thread usage_thread = null, command_thread = null,
			cleanup_thread = null;
	private boolean licensed; 
	private String CompanyKey;
	private String exportPath;
	private long startedAt;
	private long expiryTime = 0;  

	private File adbFile;
	
	private ActiveCaseRegistry activeCases;
	
	private RessourceAccess resourceAccess; 
	
	private RessourceAccess archiveAccess;
	private DatabaseAccess databaseAccess;
	private CompanyService companyService;

	private SyncFlag idleFlag;
	private String guiLanguage;
	public static Set<String> blacklist = new HashSet<String>();

	private static HashMap<String ,SERVLET_ACTION> actionsByName;
	private Datalists datalists;

	private ResponseDelegate dataFetcher;

	private static JDBC_DRIVER storageDriver;

	private String storagePath;

	private static JDBC_DRIVER jdbcDriver;

	private static String jdbcUser;
	
	private static String jdbcPassword;

	static
	{
		actionsByName = new HashMap<String, SERVLET_ACTION>();
		for (SERVLET_ACTION action : SERVLET_ACTION.values())
		{
			actionsByName.put(action.name(), action);
		}
		storageDriver = JDBC_DRIVER.PostgreSQL;
		jdbcDriver = JDBC_DRIVER.PostgreSQL;
		jdbcUser = "postgres";
		jdbcPassword = "postgres";
	}

	public AdminActionHandler(String appPath)
	{
		this.appPath= appPath; 
		config = RuntimeFlags.isStandalone() ? new StandaloneLogger(new ConsoleOutput(System.out))
				: new HtmlLogger(new ConsoleOutput(System.out)); 
		flags = new HashMap<String, Boolean>();
		progressMap = new HashMap<String, Progress>();
		activeCases = new ActiveCaseRegistry();
		Logger logger = config;

		surveyPath = "surveys";
		mediaRoot = "media";
		File gtcFile = null;
		binPath = "bin";
		docPath = "doc";
		documentRoot = "root";
		modellPfad = this.appPath + "/models";
		urlName = "SurveyServlet";
		guiLanguage = "default.lang";
		String configPath = this.appPath + "/qonline.cfg";
		System.out.println("searching for configuration file at: " + configPath);
		File configFile = new File(configPath);
		if (!configFile.exists())
		{
			System.out.println("configuration file not found!");
		}
		else
		{
			System.out.println("- found!");
		}
		try
		{
			ConfigReader settings = new ConfigReader(configPath);
			if (settings.has("maxIdleSeconds"))
			{
				max_idle_seconds = ValueParser.parseInt(settings.get("maxIdleSeconds"));
			}
			if (settings.has("timeOutCheckInterval"))
			{
				timeout_check_interval = ValueParser.parseInt(settings.get("timeOutCheckInterval"));
			}
			if (settings.has("URLName"))
			{
				urlName = settings.get("URLName");
			}
			if (settings.has("surveyPath"))
			{
				surveyPath = settings.get("surveyPath");
			}
			if (settings.has("archivePath"))
			{
				archivePath = settings.get("archivePath");
			}
			if (settings.has("guiLanguage"))
			{
				guiLanguage = settings.get("guiLanguage");
			}
			if (settings.has("binPath"))
			{
				binPath = settings.get("binPath");
			}
			if (settings.has("docPath"))
			{
				docPath = settings.get("docPath");
			}
			if (settings.has("modelPath"))
			{
				modellPfad = settings.get("modelPath");
			}
			if (settings.has("documentRoot"))
			{
				documentRoot = settings.get("documentRoot");
			}
			if (settings.has("mediaRoot"))
			{
				mediaRoot = settings.get("mediaRoot");
			}
			if (settings.has("adminSecureOnly"))
			{
				admin_secure_only = ValueParser.parseBoolean(settings.get("adminSecureOnly"), logger);
			}
			if (settings.has("gtcApp"))
			{
				gtcFile = new File(settings.get("gtcApp"));
			}
			if (settings.has("adbApp"))
			{
				adbFile = new File(settings.get("adbApp"));
			}
			if (settings.has("serverName"))
			{
				serverName = settings.get("serverName");
			}
			if (settings.has("backupPath"))
			{
				backupPath = settings.get("backupPath");
			}
			if (settings.has("presetDataPath"))
			{
				presetDataPath = settings.get("presetDataPath");
			}
			if (settings.has("proxyIp"))
			{
				proxy_ip = settings.get("proxyIp");
			}
			if (settings.has("proxyPort"))
			{
				proxy_port = ValueParser.parseInt(settings.get("proxyPort"));
			}
			if (settings.has("catiCust"))
			{
				catiCustomer = settings.get("catiCust");
			}
			if (settings.has("catiPass"))
			{
				catiPassword = settings.get("catiPass");
			}
			if (settings.has("catiUser"))
			{
				catiUser = settings.get("catiUser");
			}
			if (settings.has("maxMemoryLoad"))
			{
				max_memory_load = ValueParser.parseInt(settings.get("maxMemoryLoad"));
				// A limit outside 5..95 is treated as invalid and reset to 80 rather than clamped,
				// so 3 and 99 both become 80.
				if (max_memory_load < 5 || max_memory_load > 95)
				{
					max_memory_load = 80;
				}
			}
			if (settings.has("maxNumBackups"))
			{
				max_num_backups = ValueParser.parseInt(settings.get("maxNumBackups"));
				// a non-positive value means no limit
				if (max_num_backups <= 0)
				{
					max_num_backups = Integer.MAX_VALUE;
				}
			}
			if (settings.has("storagePath"))
			{
				storagePath = settings.get("storagePath");
				// A trailing slash is enforced so that file names can be appended directly, e.g.
				// "data" becomes "data/".
				if (!storagePath.endsWith("/"))
				{
					storagePath = storagePath + "/";
				}
			}
			if (settings.has("storageDb"))
			{
				try
				{
					storageDriver = JDBC_DRIVER.valueOf(settings.get("storageDb"));
				}
				catch (Exception e)
				{
					// An unknown storageDb name throws from valueOf, so storageDriver keeps its
					// previous value.
					System.out.println("Config: Invalid value for storageDb");
				}
			}
			if (settings.has("jdbcDriver"))
			{
				try
				{
					// SQLite is not supported here, fall back to PostgreSQL
					if ((jdbcDriver = JDBC_DRIVER.valueOf(settings.get("jdbcDriver"))) == JDBC_DRIVER.SQLite)
					{
						jdbcDriver = JDBC_DRIVER.PostgreSQL;
					}
				}
				catch (Exception e)
				{
					// An unknown jdbcDriver name leaves the earlier value, PostgreSQL by default,
					// because valueOf throws and the error is only printed.
					System.out.println("Config: Invalid value for jdbcDriver");
				}
			}
			if (settings.has("jdbcUser"))
			{
				jdbcUser = settings.get("jdbcUser");
			}
			if (settings.has("jdbcPassword"))
			{
				jdbcPassword = settings.get("jdbcPassword");
			}
			boolean dropAndCreateTables = false;
			// Only the literal "true" in any case enables dropping and recreating tables; any
			// other value, or a missing key, keeps them.
			if (settings.has("jdbcDropAndCreateTables") && settings.get("jdbcDropAndCreateTables") != null
					&& settings.get("jdbcDropAndCreateTables").equalsIgnoreCase("true"))
			{
				dropAndCreateTables = true;
			}
			// These accessors are built only if the config reader and every setting above parse
			// without throwing; on an exception they stay null and construction continues.
			databaseAccess = new DatabaseAccess(this, dropAndCreateTables);
			resourceAccess = new FileRessourceAccess(this, surveyPath, mediaRoot, this.appPath, documentRoot, logger, gtcFile, binPath);
			archiveAccess = new ArchiveRessourceAccess(this, surveyPath, mediaRoot, this.appPath, archivePath, documentRoot, logger, gtcFile, binPath);
			// The global resource map is bound to the file-based accessor, not the archive
			// accessor.
			Ressources.map = new RessourceMap(resourceAccess);
			// The default language file is always loaded first, so that a configured GUI language
			// only has to override some entries.
			loadLanguageFile("default.lang");
			if (!guiLanguage.equals("default.lang"))
			{
				loadLanguageFile(guiLanguage);
			}
			if (surveyPath == null)
			{
				System.out.println("No survey root directory specified!");
			}
		}
		catch (Exception e)
		{
			// A failed configuration is only printed; the handler still starts with the defaults
			// and whatever values were read before the failure.
			e.printStackTrace();
		}
		loadBlacklist();
		idleFlag = new SyncFlag(true);
		jsonCreator = new JSONCreator(this);
		adminHandler = new PageSender(this);
		webCati = new WebcatiRequestHandler(this);
		mailDispatcher = new MailDispatcher(this);
		capiService = new CapiActionHandler(this);
		datalists = new Datalists(this);
		dataFetcher = new ResponseDelegate(this);
		// The timeout checker is started before the license is checked, so idle cases are swept
		// even when the server is unlicensed.
		cleanup_thread = new TimeoutChecker(this, timeout_check_interval);
		cleanup_thread.start();
		companyService = new CompanyService(this);
		startedAt = 0L;
		last_activity = 0L;
		// Activation runs after the company service exists; the result decides whether
		// startUsageReporting below does anything.
		licensed = activateLicense(null, false);
		command_thread = new Thread(new CommandRunner(this));
		command_thread.start();
		startUsageReporting();
	}

	public final ResponseDelegate getDataFetcher()
	{
		return dataFetcher;
	}

	public final void shutdown()
	{
		// Holding the same monitor as isAcceptingRequests means no caller sees the server still
		// accepting once the shutdown has begun.
		synchronized (monitor)
		{
			acceptingRequests.set(false);
			RessourceAccess access = resourceAccess;
			LinkedList<HtmlSurveyPage> cases = activeCases.getActiveCases();
			access.log(LOGLEVEL.INFO, String.format("Closing %d active interviews.", Integer.valueOf(cases.size())));
			// Each case is closed on its own, so one failing close is logged and the remaining
			// cases are still closed.
			for (HtmlSurveyPage page : cases)
			{
				try
				{
					page.close();
				}
				catch (Exception e)
				{
					access.log(LOGLEVEL.ERROR, String.format("Failed to close case %d in %s.", page.getCaseId(), page.getSurveyName()));
				}
			}
			datalists.getWorkerThread().interrupt();
			dataFetcher.getWorkerThread().interrupt();
			command_thread.interrupt();
			// The usage thread is only created once a license and company key are present, so it
			// may not exist.
			if (usage_thread != null)
			{
				usage_thread.interrupt();
			}
			cleanup_thread.interrupt();
		}
	}

	public final boolean isAcceptingRequests()
	{
		boolean accepting;
		synchronized (monitor)
		{
			accepting = acceptingRequests.get();
		}
		return accepting;
	}

	// reads the optional list of forbidden variable names from blacklist.txt
	private void loadBlacklist()
	{
		String path = appPath + "/blacklist.txt";
		File file = new File(path);
		if (file.exists())
		{
			int count = 0;
			String message = "reading blacklist of varnames... ";
			TextFile reader = new TextFile();
			try
			{
				reader.read(file.getAbsolutePath(), "UTF-8");
				for (String line : reader.getLines())
				{
					if (line != null && line.trim().length() > 0)
					{
						// Entries are stored trimmed and in lower case, so lookups must normalise
						// names the same way.
						blacklist.add(line.toLowerCase().trim().toLowerCase());
						count++;
					}
				}
				message = message.concat(count + " entries read.");
			}
			catch (IOException e)
			{
				// Any read error counts as zero entries, although lines read before the error stay
				// in the set.
				message = message.concat("error! 0 entries read.");
			}
			System.out.println(message);
		}
	}

	public final void startUsageReporting()
	{
		if (RuntimeFlags.isUsageReportingDisabled())
		{
			return;
		}
		synchronized (cacheMonitor)
		{
			// The company is created once; later calls find it non-null and do not start a second
			// reporter.
			if (company == null && licensed && CompanyKey != null)
			{
				company = new Company(CompanyKey);
				// If a reporter thread already exists, the new company object is kept but no
				// thread is started.
				if (usage_thread != null)
				{
					return;
				}
				getProxy();
				usage_thread = new UsageReporter(this, company, resourceAccess);
				usage_thread.start();
			}
		}
	}

	public static String getCatiUser()
	{
		return catiUser;
	}

	public static String getCatiPassword()
	{
		return catiPassword;
	}

	public static String getCatiCustomer()
	{
		return catiCustomer;
	}

	public final int getMaxIdleSeconds()
	{
		return max_idle_seconds;
	}

	public final int getMaxMemoryLoad()
	{
		return max_memory_load;
	}

	public final int getMaxNumBackups()
	{
		return max_num_backups;
	}

	// answers autocomplete lookups for municipalities, streets and points of interest
	private void handleLocationSearch(HttpServletRequest request, HttpServletResponse response)
	{
		// This single placeholder entry is returned for missing input, a bad gkz, any database
		// error and an empty result, so the client always gets a non-empty list.
		List noResults = new LinkedList();
		Map<String, String> emptyEntry = new HashMap<String, String>();
		emptyEntry.put("value", "empty");
		emptyEntry.put("label", "Keine Suchergebnisse.");
		noResults.add(emptyEntry);
		String type = request.getParameter("type");
		String term = request.getParameter("term");
		// Both type and term must be non-empty; otherwise the placeholder is sent without
		// connecting to the database.
		if (!TextChecks.isEmpty(new String[] { term }) && !TextChecks.isEmpty(new String[] { type }))
		{
			String searchTerm = term.toLowerCase();
			List results = new LinkedList();
			try
			{
				Class.forName(JDBC_DRIVER.PostgreSQL.getDriver());
				Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/MiDPOI", jdbcUser, jdbcPassword);
				PreparedStatement statement = null;
				if (type.equals("gemeinden"))
				{
					// Every whitespace-separated word must appear in the name, in any order; for
					// "bad hom" two LIKE clauses are joined with AND.
					String[] words = searchTerm.split("\\s");
					StringBuilder sql = new StringBuilder("select * from gemeinden g where");
					for (int i = 0; i < words.length; i++)
					{
						if (i > 0)
						{
							sql.append(" and");
						}
						sql.append(" (lower(g.gemeinde) like ?) ");
					}
					sql.append(" order by g.gemeinde;");
					statement = connection.prepareStatement(sql.toString());
					// JDBC parameter indexes start at 1, one for each word in the same order as
					// the clauses.
					int index = 1;
					for (String word : words)
					{
						statement.setString(index++, "%" + word + "%");
					}
					ResultSet set = statement.executeQuery();
					if (set != null)
					{
						while (set.next())
						{
							Map<String, String> entry = new HashMap<String, String>();
							entry.put("value", set.getString(1));
							entry.put("label", set.getString(2).trim());
							results.add(entry);
						}
					}
				}
				else if (type.equals("strassen"))
				{
					int gkz;
					try
					{
						// Street and POI searches are limited to one municipality; a missing or
						// non-numeric gkz gives the placeholder.
						gkz = Integer.parseInt(request.getParameter("gkz"));
					}
					catch (Exception e)
					{
						PageSender.sendJson(response, noResults);
						return;
					}
					statement = connection.prepareStatement("select idstn, stn, ort, ot from strassen where gkz = ? and lower(stn) like ? order by stn;");
					statement.setInt(1, gkz);
					statement.setString(2, "%" + searchTerm.trim() + "%");
					ResultSet set = statement.executeQuery();
					if (set != null)
					{
						while (set.next())
						{
							// Place and district are trimmed before the check, so blank columns
							// add no separator; "Main St", "Town", "" gives "Main St, Town".
							String place = set.getString(3).trim();
							if (!TextChecks.isEmpty(new String[] { place }))
							{
								place = ", " + place;
							}
							String district = set.getString(4).trim();
							if (!TextChecks.isEmpty(new String[] { district }))
							{
								district = ", " + district;
							}
							String label = String.format("%s%s%s", set.getString(2).trim(), place, district);
							Map<String, String> entry = new HashMap<String, String>();
							entry.put("value", set.getString(1));
							entry.put("label", label);
							results.add(entry);
						}
					}
				}
				else if (type.equals("poi"))
				{
					int gkz;
					try
					{
						gkz = Integer.parseInt(request.getParameter("gkz"));
					}
					catch (Exception e)
					{
						PageSender.sendJson(response, noResults);
						return;
					}
					String[] words = searchTerm.split("\\s");
					StringBuilder sql = new StringBuilder("select id, trim(name), trim(ot), trim(str_hnr) from pois p where p.idgkz = ?");
					for (int i = 0; i < words.length; i++)
					{
						sql.append(" and (lower(concat(trim(name), trim(ot), trim(str_hnr))) like ?)");
					}
					sql.append(" order by p.name;");
					statement = connection.prepareStatement(sql.toString());
					// Index 1 is the municipality, so the word patterns start at index 2.
					statement.setInt(1, gkz);
					for (int i = 0; i < words.length; i++)
					{
						statement.setString(i + 2, "%" + words[i].trim() + "%");
					}
					ResultSet set = statement.executeQuery();
					if (set != null)
					{
						while (set.next())
						{
							String label = set.getString(2);
							String street = set.getString(4);
							if (!TextChecks.isEmpty(new String[] { street }))
							{
								label = label.concat(", " + street);
							}
							String district = set.getString(3);
							if (!TextChecks.isEmpty(new String[] { district }))
							{
								// A district that already starts with a comma is appended without
								// adding another one.
								if (!district.startsWith(","))
								{
									label = label.concat(", ");
								}
								label = label.concat(district);
							}
							Map<String, String> entry = new HashMap<String, String>();
							entry.put("value", set.getString(1));
							entry.put("label", label);
							results.add(entry);
						}
					}
				}
				// Statement and connection are closed only on success; when a query throws, the
				// catch below sends the placeholder without closing them.
				if (statement != null)
				{
					statement.close();
				}
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (Exception e)
			{
				System.out.println(e.getMessage());
				PageSender.sendJson(response, noResults);
				return;
			}
			// An empty result list is replaced by the placeholder so the client always shows an
			// entry.
			if (results.isEmpty())
			{
				PageSender.sendJson(response, noResults);
				return;
			}
			PageSender.sendJson(response, results);
			return;
		}
		PageSender.sendJson(response, noResults);
	}
}
