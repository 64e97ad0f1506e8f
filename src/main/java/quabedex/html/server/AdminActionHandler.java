/*
 * Serves every request of the survey web application through one long-lived handler. The
 * constructor reads qonline.cfg, builds the file, archive and database accessors, loads the GUI
 * texts, checks the license and starts worker threads for timeouts, commands and usage reporting.
 * handleRequest is the entry point. It checks the maintenance state and resolves a login from the
 * session, an API key or request parameters. It then maps the action parameter through a fixed
 * ordinal table to numbered cases: first interview actions that need no login, then login pages,
 * then actions gated by user rights, and finally an error page. Interview requests of one HTTP
 * session are serialized through busySessions under a ReentrantLock, and the views of running
 * interviews live in an ActiveCaseRegistry that timeouts, shutdown and status queries share.
 */
package quabedex.html.server;

import static quabedex.base.Ressources.CSS_CLASS.DEFAULT_TABLE;
import static quabedex.base.Ressources.CSS_CLASS.ERROR_MSG;
import static quabedex.base.Ressources.CSS_CLASS.INFO_MSG;
import static quabedex.base.Ressources.CSS_CLASS.NONE;
import static quabedex.base.Ressources.CSS_CLASS.SERVER_UPLOAD_TABLE;
import static quabedex.base.Ressources.DOM_ELEMENT.DIV;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.exceptions.CatiRequestFailedException;
import de.jalvivan.q.maildispatcher.MailDispatcher;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.model.QCase;
import de.jalvivan.q.usage.model.QServer;
import de.jalvivan.q.usage.model.Survey;
import de.jalvivan.q.usage.reporting.UsageReporter;
import de.jalvivan.webcati.CatiApiSessionManager;
import de.jalvivan.webcati.WebcatiRequestHandler;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import quabedex.base.Block;
import quabedex.base.ConfigReader;
import quabedex.base.ConsoleOutput;
import quabedex.base.DataEntity;
import quabedex.base.DisplayItem;
import quabedex.base.DisplayOptions;
import quabedex.base.ExportWriter;
import quabedex.base.FileRessourceAccess;
import quabedex.base.FileStatus;
import quabedex.base.IdAssignment;
import quabedex.base.IntVariable;
import quabedex.base.LineBuffer;
import quabedex.base.LineReader;
import quabedex.base.LogEntry;
import quabedex.base.Logger;
import quabedex.base.LoginID;
import quabedex.base.MaintenanceState;
import quabedex.base.NamedValue;
import quabedex.base.ObjectRegistry;
import quabedex.base.PathBuilder;
import quabedex.base.Question;
import quabedex.base.QuotaEntity;
import quabedex.base.QuotaStatus;
import quabedex.base.RenderOptions;
import quabedex.base.ReplaceMap;
import quabedex.base.RespondentInfo;
import quabedex.base.RessourceAccess;
import quabedex.base.RessourceMap;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.Ressources.PAGE;
import quabedex.base.Ressources;
import quabedex.base.RuntimeFlags;
import quabedex.base.Screen2;
import quabedex.base.ScriptExpander;
import quabedex.base.ScriptValueParser;
import quabedex.base.StatEntry;
import quabedex.base.SurveyScript;
import quabedex.base.SessionState;
import quabedex.base.SurveyStats;
import quabedex.base.SyncFlag;
import quabedex.base.TextFile;
import quabedex.base.UploadQuestion;
import quabedex.base.Value;
import quabedex.base.ValueHolder;
import quabedex.base.ValueParser;
import quabedex.base.VarIncSettings;
import quabedex.base.archive.ArchiveRessourceAccess;
import quabedex.base.datatransfer.android.adb.AdbBridge;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.datatransfer.requests.survey.SurveyUploadCheckRequest;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDMODE;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.ID_SOURCE;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.LOCATION;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.SURVEYSTARTRESULT;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.Datalist;
import quabedex.base.json.model.Feedback;
import quabedex.base.json.model.FeedbackResponse;
import quabedex.base.json.model.PayloadLogin;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.JsonMapper;
import quabedex.base.misc.LicenseInformation;
import quabedex.base.misc.StringUtils;
import quabedex.base.misc.TextChecks;
import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;
import quabedex.base.zip.ZipContentSelection;
import quabedex.html.qview.BufferedLineSink;
import quabedex.html.qview.HtmlLogger;
import quabedex.html.qview.HtmlSurveyPage;
import quabedex.html.qview.HtmlTemplate;
import quabedex.html.qview.QViewProperties;
import quabedex.html.qview.SurveyOutput;
import quabedex.html.server.delegate.ResponseDelegate;
import quabedex.standalone.log.StandaloneLogger;

/**
 * Handles all the actions possible via the admin interface.
 */
public final class AdminActionHandler
{
	/**
	 * Starts true. shutdown clears it and isAcceptingRequests reads it, both while holding
	 * monitor, so once shutdown has begun every later reader sees false and waits until shutdown
	 * has finished.
	 */
	private SyncFlag acceptingRequests = new SyncFlag(true);
		
	/**
	 * Guards busySessions only. It is held just long enough to check-and-put or to remove a
	 * session id, never while a request is served, so waiting requests sleep outside it rather
	 * than blocking on it.
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * Monitor for progressMap; getProgress, putProgress and removeProgress all synchronize on it,
	 * so a HashMap can be shared by concurrent requests.
	 */
	private Object dataLock = new Object();
	/**
	 * Monitor shared by shutdown and isAcceptingRequests; holding it through the whole shutdown
	 * makes the flag change and the closing of interviews appear as one step to readers.
	 */
	private Object monitor =  new Object();
	/**
	 * Monitor for startUsageReporting, so concurrent calls create the Company and the usage
	 * reporter thread at most once.
	 */
	private Object cacheMonitor =  new Object();

	/**
	 * Created by startUsageReporting only when the handler is licensed and a license key was
	 * stored; while it is null, addUsage drops every usage record at once.
	 */
	private Company  company;
	
	/**
	 * Session ids that currently have an interview request in progress. openSurvey and serveSurvey
	 * put the id before working and remove it afterwards, so a second request of the same session
	 * polls every 100 ms until the first has finished.
	 */
	private HashMap<String, Boolean> busySessions;
	/**
	 * Progress objects keyed by their id; accessed only under dataLock.
	 */
	private HashMap<String, Progress> progressMap;
	/**
	 * Time of the last forced garbage collection in createInterviewViewOrRefuse. The value 0 means
	 * none happened yet, which lets the first overload trigger one immediately.
	 */
	private long lastActivity;
	private PageSender pageSender;
	private WebcatiRequestHandler webCati;
	private MailDispatcher mailDispatcher;
	private CapiActionHandler capiService;
	private Logger logger;
	
	private String archivePath;
	private String binPath;
	private String docPath;
	private String modelPath;
	private String documentRoot;
	private String urlName;
	private String serverName;
	private String backupPath;
	private String appPath;
	private String presetDataPath;
	private String surveyPath;
	private String mediaRoot; 
	private JSONCreator jsonCreator;
	
	/**
	 * Cookies issued by startSurvey for cases started or resumed by id. A returning request that
	 * carries a cookie found here may re-enter an interview that is already running. removeCookie
	 * deletes matching entries.
	 */
	private  List<CaseCookie> caseCookies = new LinkedList<CaseCookie>();
	
	/**
	 * Idle limit handed to activeCases.collectTimedOut by stopTimedOutCases; the maxIdleSeconds
	 * key in the configuration replaces it.
	 */
	private int maxIdleSeconds = 10 * 60;                        // 10 minutes by default
	/**
	 * Check interval passed to the TimeoutChecker thread at construction; configured by the key
	 * timeOutCheckInterval.
	 */
	private int timeoutCheckInterval = 60;
	/**
	 * Heap usage, in percent of the maximum heap, at or above which new interviews are refused.
	 * Configured values outside 5 to 95 fall back to 80.
	 */
	private int maxMemoryLoad = 80;
	/**
	 * Returned by getMaxNumBackups. A configured value of zero or less is stored as
	 * Integer.MAX_VALUE, so callers can compare against it without a special case.
	 */
	private int maxNumBackups = 3; 
	/**
	 * Stays null unless proxyIp is configured; getProxy then returns null and callers connect
	 * directly.
	 */
	private String proxyIp = null;
	
	private int proxyPort = 8080;
	

	/**
	 * Static, like the credentials below it, so the value is shared by all instances and each
	 * constructor that finds the key overwrites it.
	 */
	private  static String catiCustomer = "ACME";
	private  static String catiPassword;
	private  static String catiUser;
	/**
	 * When true, every action past the public interview actions in handleRequest requires a secure
	 * request; when false the check always passes.
	 */
	private boolean adminSecureOnly;

	/**
	 * Threads started by the constructor; shutdown interrupts each one, and usageThread may stay
	 * null when reporting is disabled or no license is active.
	 */
	private Thread usageThread = null, commandThread = null,
			cleanupThread = null;
	/**
	 * Result of activateLicense at construction. It selects the demo define in startSurvey and the
	 * license text in the admin menu, and isStarted returns it.
	 */
	private boolean licensed; 
	private String exportPath;
	private long startedAt;
	/**
	 * Remaining license time in milliseconds, set by activateLicense. Long.MAX_VALUE means
	 * unlimited, 0 means demo mode, and formatExpiryDate turns it into a date counted from now.
	 */
	private long expiryTime = 0;  

	private File adbFile;
	
	/**
	 * Registry of the HtmlSurveyPage views of running interviews, looked up by survey name, case
	 * key and session id, and shared with timeouts, shutdown and status actions.
	 */
	private ActiveCaseRegistry activeCases;
	
	private RessourceAccess resourceAccess; 
	
	/**
	 * Accessor returned by resourcesForSettings for surveys whose id source is the database; all
	 * other surveys go through resourceAccess.
	 */
	private RessourceAccess archiveAccess;
	private DatabaseAccess databaseAccess;
	private CompanyService companyService;

	private MaintenanceState maintenanceState;
	private String guiLanguage;
	/**
	 * Lowercased and trimmed variable names read from blacklist.txt. The set is static and only
	 * ever added to, so a second constructor adds to the same set.
	 */
	public static Set<String> blacklist = new HashSet<String>();

	/**
	 * Maps each SERVLET_ACTION constant name to the constant. handleRequest looks up the action
	 * parameter here and falls back to unknown when it is missing or unmatched, so the lookup
	 * never throws.
	 */
	private static HashMap<String ,SERVLET_ACTION> actionsByName;
	private Datalists datalists;

	private ResponseDelegate responseDelegate;

	/**
	 * Driver for local storage databases used by getJdbcUrl. The static block sets PostgreSQL, and
	 * the storageDb key may replace it.
	 */
	private static JDBC_DRIVER storageDriver;

	private String storagePath;

	/**
	 * Driver for remote databases returned by getRemoteDriver. A configured SQLite is turned back
	 * into PostgreSQL by the constructor.
	 */
	private static JDBC_DRIVER jdbcDriver;

	private static String jdbcUser;
	
	private static String jdbcPassword;

	private String basePath;
	private String appName, footerText;
	private String licenseKey;
	private String temporaryPath;
	//properties of the current license
	private String licensee;
	/**
	 * Installation number from the license, set only when lfd ranges are enabled. startSurvey
	 * compares survey install ids against a range starting here, and the menu shows it divided by
	 * one million.
	 */
	private long installId;
	private int maxRetries = 3;
	private String							installPath;
	private String							tempPath;
	private String							serverVersion;
	private String							statusMessage	= null;
	private String							serverId;
	private int httpPort = 80;
	/**
	 * actionUrl, headerText and baseUrl are copies of urlName, serverName and binPath, set at the
	 * end of the constructor. actionUrl is the target of every generated form and link.
	 */
	private String baseUrl, actionUrl, headerText;
	private String configPath;
	private String configName;
	private int level = 3;
	private boolean initialized;
	private long lastCheckTime = 0L;
	private String resultPath;

    /**
     * Caches for the lazily built ordinal tables further down; each stays null until its method
     * first runs.
     */
    private static int[] locationOrdinals;
    private static int[] gtcResultOrdinals;
    private static int[] pageOrdinals;
    private static int[] msgTypeOrdinals;
    private static int[] suReturnCodeOrdinals;
    private static int[] fileTransferTypeOrdinals;
    private static int[] startResultOrdinals;

  /**
   * Caches for servletActionSwitchTable and jdbcDriverSwitchTable, filled on first use.
   */
  private static int[] servletActionSwitchTable;
  private static int[] jdbcDriverSwitchTable;

	/**
	 * Runs once when the class loads, before any constructor, so the configuration values read
	 * later in the constructor override these defaults.
	 */
	static
	{
		actionsByName = new HashMap<String, SERVLET_ACTION>();
		for (SERVLET_ACTION action : SERVLET_ACTION.values())
		{
			// Keys are the exact constant names, so the action parameter must match case: "next"
			// finds next, "Next" falls back to unknown.
			actionsByName.put(action.name(), action);
		}
		storageDriver = JDBC_DRIVER.PostgreSQL;
		jdbcDriver = JDBC_DRIVER.PostgreSQL;
		jdbcUser = "postgres";
	}

	/**
	 * Reads qonline.cfg from the application path; a missing file is only reported, and whether
	 * construction goes on then depends on ConfigReader. The order after parsing matters:
	 * resourceAccess must exist before loadResourceFile and activateLicense, which log and read
	 * through it, and startUsageReporting runs last because it needs licensed and licenseKey from
	 * that check.
	 */
	public AdminActionHandler(String appPath)
	{
		this.appPath= appPath; 
		// The standalone runtime flag picks the logger class; both write to the same console
		// output.
		logger = RuntimeFlags.isStandalone() ? new StandaloneLogger(new ConsoleOutput(System.out))
				: new HtmlLogger(new ConsoleOutput(System.out)); 
		busySessions = new HashMap<String, Boolean>();
		progressMap = new HashMap<String, Progress>();
		activeCases = new ActiveCaseRegistry();

		surveyPath = "surveys";
		mediaRoot = "media";
		// Stays null unless gtcApp is configured; it is handed to both resource accessors.
		File gtcFile = null;
		binPath = "bin";
		docPath = "doc";
		documentRoot = "root";
		// Defaults that apply when the configuration omits a key; only modelPath depends on
		// appPath.
		modelPath = this.appPath + "/models";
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
			// Each optional key replaces its default only when present, so an empty configuration
			// keeps every default above.
			if (settings.has("maxIdleSeconds"))
			{
				maxIdleSeconds = ValueParser.parseInt(settings.get("maxIdleSeconds"));
			}
			if (settings.has("timeOutCheckInterval"))
			{
				timeoutCheckInterval = ValueParser.parseInt(settings.get("timeOutCheckInterval"));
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
				modelPath = settings.get("modelPath");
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
				// The logger is passed so that a value that is not a boolean can be reported by
				// the parser.
				adminSecureOnly = ValueParser.parseBoolean(settings.get("adminSecureOnly"), logger);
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
				proxyIp = settings.get("proxyIp");
			}
			if (settings.has("proxyPort"))
			{
				proxyPort = ValueParser.parseInt(settings.get("proxyPort"));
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
				maxMemoryLoad = ValueParser.parseInt(settings.get("maxMemoryLoad"));
				// Example: a configured 97 or 3 is replaced by 80, while 5 and 95 are kept.
				if (maxMemoryLoad < 5 || maxMemoryLoad > 95)
				{
					maxMemoryLoad = 80;
				}
			}
			if (settings.has("maxNumBackups"))
			{
				maxNumBackups = ValueParser.parseInt(settings.get("maxNumBackups"));
				// a non-positive value means no limit
				if (maxNumBackups <= 0)
				{
					maxNumBackups = Integer.MAX_VALUE;
				}
			}
			if (settings.has("storagePath"))
			{
				storagePath = settings.get("storagePath");
				// getJdbcUrl appends the driver directory straight after this path, so "/srv/db"
				// becomes "/srv/db/" here and later "/srv/db/hsqldb/...".
				if (!storagePath.endsWith("/"))
				{
					storagePath = storagePath + "/";
				}
			}
			if (settings.has("storageDb"))
			{
				try
				{
					// An unknown name makes valueOf throw; the catch only prints a notice, so the
					// static default stays in place.
					storageDriver = JDBC_DRIVER.valueOf(settings.get("storageDb"));
				}
				catch (Exception e)
				{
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
			// Only the text "true", in any letter case, enables dropping and re-creating tables;
			// every other value leaves it false.
			if (settings.has("jdbcDropAndCreateTables") && settings.get("jdbcDropAndCreateTables") != null
					&& settings.get("jdbcDropAndCreateTables").equalsIgnoreCase("true"))
			{
				dropAndCreateTables = true;
			}
			// These accessors are built only if the config reader and every setting above parse
			// without throwing; on an exception the handler is not built.
			databaseAccess = new DatabaseAccess(this, dropAndCreateTables);
			// Both accessors get the same roots; the archive accessor also gets archivePath, which
			// stays null when the key is absent.
			resourceAccess = new FileRessourceAccess(this, surveyPath, mediaRoot, this.appPath, documentRoot, logger, gtcFile, binPath);
			archiveAccess = new ArchiveRessourceAccess(this, surveyPath, mediaRoot, this.appPath, archivePath, documentRoot, logger, gtcFile, binPath);
			// Ressources.map is static, so the accessor of the most recently constructed handler
			// serves all resource lookups.
			Ressources.map = new RessourceMap(resourceAccess);
			// default.lang is always loaded first; a different guiLanguage is loaded afterwards
			// into the same Ressources.texts, so its entries are written over the defaults.
			loadResourceFile("default.lang");
			if (!guiLanguage.equals("default.lang"))
			{
				loadResourceFile(guiLanguage);
			}
			if (surveyPath == null)
			{
				System.out.println("No survey root directory specified!");
			}
		}
		catch (Exception e)
		{
			// A failed configuration stops the start: without the accessors no request can be served.
			throw new IllegalStateException("configuration " + configPath + " failed", e);
		}
		// the other parts read these settings under their own names
		actionUrl = urlName;
		headerText = serverName;
		// baseUrl is the bin directory; the capture actions look for robot.log under it.
		baseUrl = binPath;
		basePath = backupPath;
		// Runs only after the configuration block succeeded, since any failure there leaves the
		// constructor with an exception.
		loadBlacklist();
		maintenanceState = new MaintenanceState(true);
		jsonCreator = new JSONCreator(this);
		pageSender = new PageSender(this);
		webCati = new WebcatiRequestHandler(this);
		mailDispatcher = new MailDispatcher(this);
		capiService = new CapiActionHandler(this);
		datalists = new Datalists(this);
		responseDelegate = new ResponseDelegate(this);
		// Worker threads start here, before activateLicense; each receives this handler.
		cleanupThread = new TimeoutChecker(this, timeoutCheckInterval);
		cleanupThread.start();
		companyService = new CompanyService(this);
		startedAt = 0L;
		lastActivity = 0L;
		// licensed decides demo or full mode for the rest of the run unless enterLicense activates
		// again later.
		licensed = activateLicense(null, false);
		commandThread = new Thread(new CommandRunner(this));
		commandThread.start();
		// Must follow activateLicense, because startUsageReporting only acts when licensed is true
		// and licenseKey is set.
		startUsageReporting();
	}

	public final ResponseDelegate getResponseDelegate()
	{
		return responseDelegate;
	}

	public final MaintenanceState getMaintenanceState()
	{
		return maintenanceState;
	}

	/**
	 * Stops taking requests first, then gives each active interview its timeout handling and
	 * finally interrupts the worker threads. Failures of single cases are logged and skipped, so
	 * one broken case does not keep the others open. Holding monitor throughout makes
	 * isAcceptingRequests wait until shutdown has finished.
	 */
	public final void shutdown()
	{
		synchronized (monitor)
		{
			acceptingRequests.set(false);
			RessourceAccess access = resourceAccess;
			// A snapshot list from the registry; it is iterated while handleTimeout runs on each
			// page.
			LinkedList<HtmlSurveyPage> cases = activeCases.getActiveCases();
			access.log(LOGLEVEL.INFO, String.format("Closing %d active interviews.", Integer.valueOf(cases.size())));
			for (HtmlSurveyPage page : cases)
			{
				try
				{
					page.handleTimeout();
				}
				catch (Exception e)
				{
					access.log(LOGLEVEL.ERROR, String.format("Failed to close case %s in %s.", page.getCaseId(), page.getSurveyId()));
				}
			}
			datalists.getWorkerThread().interrupt();
			responseDelegate.getWorkerThread().interrupt();
			commandThread.interrupt();
			// usageThread is null when reporting is disabled or was never started for lack of a
			// license.
			if (usageThread != null)
			{
				usageThread.interrupt();
			}
			cleanupThread.interrupt();
		}
	}

	/**
	 * Reads the flag under monitor, so a call made during shutdown blocks until shutdown returns
	 * and then sees false.
	 */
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
		// The file is optional and read as UTF-8; a missing file is skipped without a message, and
		// blank lines are neither stored nor counted.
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
						// Example: the line "  Income " is stored as "income".
						blacklist.add(line.toLowerCase().trim().toLowerCase());
						count++;
					}
				}
				// On a read error the count is reported as 0 even if some lines were stored before
				// the failure.
				message = message.concat(count + " entries read.");
			}
			catch (IOException e)
			{
				message = message.concat("error! 0 entries read.");
			}
			System.out.println(message);
		}
	}

	public final void startUsageReporting()
	{
		// With reporting disabled nothing is created, and addUsage keeps discarding records
		// because company stays null.
		if (RuntimeFlags.isUsageReportingDisabled())
		{
			return;
		}
		synchronized (cacheMonitor)
		{
			// The company is created only once; later calls find it set and return without
			// starting another reporter.
			if (company == null && licensed && licenseKey != null)
			{
				company = new Company(licenseKey);
				if (usageThread != null)
				{
					return;
				}
				getProxy();
				usageThread = new UsageReporter(this, company, resourceAccess);
				usageThread.start();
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
		return maxIdleSeconds;
	}

	public final int getMaxMemoryLoad()
	{
		return maxMemoryLoad;
	}

	public final int getMaxNumBackups()
	{
		return maxNumBackups;
	}

	// answers autocomplete lookups for municipalities, streets and points of interest
	private void handleLocationSearch(HttpServletRequest request, HttpServletResponse response)
	{
		// Answers JSON for an autocomplete field from a fixed local PostgreSQL database. The
		// result is a list of value/label maps, or a one-item list whose value is "empty", sent
		// when parameters are missing, no row matches, or any step throws.
		List noResults = new LinkedList();
		Map<String, String> emptyEntry = new HashMap<String, String>();
		emptyEntry.put("value", "empty");
		emptyEntry.put("label", "Keine Suchergebnisse.");
		noResults.add(emptyEntry);
		String type = request.getParameter("type");
		String term = request.getParameter("term");
		// Both term and type must be non-empty; otherwise only the no-results list is sent.
		if (!TextChecks.isEmpty(new String[] { term }) && !TextChecks.isEmpty(new String[] { type }))
		{
			// Lowercased because every query compares against lower(...) of the column.
			String searchTerm = term.toLowerCase();
			List results = new LinkedList();
			Connection connection = null;
			try
			{
				Class.forName(JDBC_DRIVER.PostgreSQL.getDriver());
				// The credentials are the remote database settings from the configuration; the
				// connection is closed in the finally block on every path.
				connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/MiDPOI", jdbcUser, jdbcPassword);
				PreparedStatement statement = null;
				if (type.equals("gemeinden"))
				{
					// Splitting on single whitespace characters gives each word its own condition:
					// "bad berg" yields two like-patterns, %bad% and %berg%, that must both match.
					// A double space yields an empty word whose pattern "%%" matches every row.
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
					// Only the shape of the SQL depends on the word count; the words themselves
					// are bound as parameters below, in the same order as the placeholders.
					statement = connection.prepareStatement(sql.toString());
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
							// Column 1 of the row becomes the value and column 2, trimmed, the
							// label.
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
						// gkz must parse as an int; a missing or non-numeric value answers
						// no-results at once, and the finally block still closes the connection.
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
							// The label joins street, place and district with ", " and leaves out
							// empty parts: "Main St", "North" and "" give "Main St, North".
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
					// Placeholder 1 is gkz, so the word placeholders start at 2 below; each word
					// must occur in name, ot and str_hnr joined together.
					StringBuilder sql = new StringBuilder("select id, trim(name), trim(ot), trim(str_hnr) from pois p where p.idgkz = ?");
					for (int i = 0; i < words.length; i++)
					{
						sql.append(" and (lower(concat(trim(name), trim(ot), trim(str_hnr))) like ?)");
					}
					sql.append(" order by p.name;");
					statement = connection.prepareStatement(sql.toString());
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
								// A district value that already starts with a comma is appended
								// without an extra ", ".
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
				if (statement != null)
				{
					// The statement is closed only on the normal path; the connection close in
					// finally covers the others.
					statement.close();
				}
			}
			catch (Exception e)
			{
				System.out.println(e.getMessage());
				PageSender.sendJson(response, noResults);
				return;
			}
			finally
			{
				// on every path, an early return and an error included; this closes the statement too
				try { if (connection != null) connection.close(); } catch (SQLException e) { }
			}
			// An empty result is answered with the one-item no-results list rather than with an
			// empty list, so the client always has at least one entry.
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

	/**
	 * Reads key=value lines into Ressources.texts. A line is split at its first '=' only, so
	 * "TXT_A = a=b" stores "a=b" under TXT_A. Lines without '=' or with an empty side are logged
	 * as invalid and skipped. A missing file or a read error is logged, never thrown, so the
	 * constructor goes on with whatever was loaded.
	 */
	private final void loadResourceFile(String file) {
		File f = PathBuilder.build(appPath, "res", file);
		if (!f.exists())
			resourceAccess.log(LOGLEVEL.ERROR, "Ressource not found: " + f.getAbsolutePath());
		else {
			BufferedReader br = null;
			try {				
				br = FileUtils.openReader(f);
				String line;
				while (true) {
					line = br.readLine();
					// readLine returns null at end of file, which is the only way out of the loop.
					if (line == null) break;
					boolean ok = false;
					String[] split = line.split("=", 2);
					if (split.length == 2) {
						String cmd = split[0].trim();
						String value = split[1].trim();
						// Both key and value must be non-empty after trimming, so "KEY =" is
						// rejected as invalid.
						if (!JsonMapper.isEmpty(cmd, value)) {
							ok = true;
							Ressources.texts.put(cmd, value);
						}
					}
					if (!ok)
						resourceAccess.log(LOGLEVEL.ERROR, String.format("Invalid entry in file %s: %s", f.getName(), line));
				}				
			} catch (Exception e) {
				resourceAccess.log(LOGLEVEL.ERROR, "Couldn't read ressource: " + f.getAbsolutePath());
			} finally {
				// The reader is closed in finally whether reading ended normally or with an
				// exception.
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
	 * Same answer format as handleLocationSearch, against a different local database and with more
	 * lookup types. Missing term or type, a failed query or an empty result all answer the
	 * one-item list whose value is "empty".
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
		
		Connection db = null;
		try {
			Class.forName(JDBC_DRIVER.PostgreSQL.getDriver());
			// A different database name than in handleLocationSearch; the gemeinden query shape is
			// the same.
			db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/MiLPOI", jdbcUser, jdbcPassword);
	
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
					// Tracks street names seen so far in this result, so repeated names can be
					// told apart.
					Set<String> unique = new HashSet<String>();
					while (rs.next()) {
						String strasse = rs.getString(2).trim();
						String rest = "";
						// Only the second and later rows with the same name get " (ort ot)"
						// appended, and only when both parts are non-empty; the first occurrence
						// keeps the bare name.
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
				// Unlike the poi query in handleLocationSearch, this one takes no gkz and searches
				// all rows; each word must occur in name joined with ot.
				sb.append("select id, trim(name), trim(plz), trim(ort), trim(str_hnr) from pois p where");
				for (int i = 0; i < terms.length; i++) {
					if (i > 0)
						sb.append("and ");
					sb.append("(lower(concat(trim(name), trim(ot))) like ?)");
				}
				sb.append(" order by p.name;");
				
				pst = db.prepareStatement(sb.toString());
				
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
						
						// The label takes the form "name, house number (postcode place)": "Hall",
						// "5", "10115" and "Centre" give "Hall, 5 (10115 Centre)". The parentheses
						// are left out when postcode and place are both empty.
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
				// Same word-by-word matching as the gemeinden lookup, on the haltestellen table.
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
				// land is parsed without its own try; a missing or non-numeric value throws into
				// the outer catch, which answers the no-results list.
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
				
				// Placeholder 1 holds land, so the word placeholders start at 2.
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
						// In this table the label comes from column 3, not 2.
						map.put("label", rs.getString(3).trim());
						result.add(map);
					}
				}
			}
	
			if (pst != null) 
				pst.close();
			
		} catch (Exception e) {
			System.out.println(e.getMessage());
			PageSender.sendJson(response, emptyList);
			return;
		} finally {
			// The connection is closed on every path, including the early returns for a bad gkz;
			// closing it also releases its statement.
			try { if (db != null) db.close(); } catch (SQLException e) { }
		}
		
		
		
		// An empty result again becomes the one-item no-results list.
		if (result.isEmpty())
			PageSender.sendJson(response, emptyList);
		else
			PageSender.sendJson(response, result);
	}
	
	public final Logger getLogger() {
		return logger;
	}
	
	public final String getTemporaryPath() {
		return temporaryPath;
	}

	public final String getBasePath() {
		return basePath;
	}
	
	public final String getStoragePath() {
		return storagePath;
	}

	public final String getLanguage() {
		return appPath;
	}

	public final String getAppPath() {
		return appPath;
	}

	public final String getDataPath() {
		return surveyPath;
	}
	
	public final String getBackupPath() {
		return backupPath;
	}
	
	public final String getSurveyPath() {
		return surveyPath;
	}

	public final String getActionUrl() {
		return actionUrl;
	}

	public final PageSender getPageSender() {
		return pageSender;
	}
	
	public final String getLicensee() {
		return licensee;
	}
	
	public final long getLfd() {
		return installId;
	}
	
	public final String getRemainingDate() {
		// expiryTime is a remaining duration, not a point in time, so the date is computed from
		// the current clock at each call.
		return formatExpiryDate(expiryTime);
	}

	/**
	 * Treats time as milliseconds left from now: 86400000 gives tomorrow's date as dd.MM.yyyy.
	 * Long.MAX_VALUE is checked first and shows the unlimited text, which also keeps the addition
	 * below from overflowing.
	 */
	public static String formatExpiryDate(long time) {
		if (time == Long.MAX_VALUE)
			return Ressources.texts.getText("TXT_UNLIMITED");
		DateFormat d = new SimpleDateFormat("dd.MM.yyyy");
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
		// Returns the part named file-0, or null when the request is null, has no such part, or
		// the parts cannot be read.
		List<Part> parts = getUploadParts(request);
		return parts.isEmpty() ? null : parts.get(0);
	}

	/**
	 * Multiple file upload - parts are numbered from 0
	 * @param request
	 * @return
	 */
	public static List<Part> getUploadParts(HttpServletRequest request) {
		// Collects parts named file-0, file-1 and so on, and stops at the first missing index, so
		// with file-0 and file-2 only file-0 is returned. An IOException or ServletException ends
		// the scan, and the parts collected so far are returned.
		List<Part> parts = new LinkedList<>();
		if (request == null)
			return parts;
		try {
			Part p;
			int i = 0;
			do {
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

	/**
	 * Compares case-insensitively and by containment, so "Multipart/Form-Data; boundary=xyz"
	 * counts as multipart.
	 */
	public static boolean isMultipart(HttpServletRequest request) {
		if (request == null) return false;
		String type = request.getContentType();
		if (type != null) 
			if (type.toLowerCase().contains("multipart/form-data"))
				return true;
		return false;
	}

	public final boolean isStarted() {
		return licensed;
	}
	
	public final void setStarted(boolean started) {
		licensed = true;
	}

	/**
	 * The adb tool counts as available only when adbApp was configured and the file exists; the
	 * admin menu and the upload form check this before offering Android actions.
	 */
	private boolean adbFileExists() {
		if (adbFile == null) return false;
		return adbFile.exists();
	}

	public final File getAdbFile() {
		return adbFile;
	}

	/**
	 * Returns whether full mode is on and, on success, sets expiryTime, licensee, installId and
	 * licenseKey. With key null the stored license file is tried, and without one the check turns
	 * passive: nothing is printed and the query does not register. The server's timeRemaining
	 * decides: below 0 is a connection error, 0 unknown or expired, above 0 valid. Without a valid
	 * answer, a key given by the caller fails at once, while a stored setup is accepted if the
	 * stored key matches the stored information or a backup equals it.
	 */
	public final synchronized boolean activateLicense(String key, boolean offline) {
		// With the check disabled, the license is unlimited and nothing is queried, saved or
		// assigned to installId or licenseKey.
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
			// The query returns timeRemaining as milliseconds; the passive flag is passed through
			// so a passive check does not register.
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
				// The license is confirmed with the resource accessor only for a positive
				// remaining time.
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
				// keyMatches is set inside the condition; it becomes true only when a stored
				// server key exists and equals the key in the stored information.
				if (!JsonMapper.isEmpty(serverKey) && (keyMatches = serverKey.equals(license.key)))
					System.out.println("|");
			}
			
			/*********** try parse backup ***********/
			
			LicenseInformation parsed = keyMatches ? null : LicenseInformation.loadBackup();
			if (keyMatches || ((parsed != null && license != null && parsed.equals(license)))) {
				company = license.company;
				lfd = license.lfd;
				key = license.key;
				System.out.println("| valid offline setup.");
				System.out.println("| checking remaining license time.");
				// A second, passive query for the stored key. A positive answer refreshes company
				// and lfd; a negative one leads to the local countdown below.
				LicenseInformation current = LicenseInformation.query(getProxy(), key, true);
				time = current.timeRemaining;
				if (current.timeRemaining > 0) {
					company = current.company;
					lfd = current.lfd;
				}
				if (time < 0) {
					
					/*********** countdown from stored license **********/
					
					System.out.println("|");
					// Without a server answer, the remaining time is counted down from the stored
					// expiration date. With 10 days stored as timeRemaining and the expiration
					// date 8 days ahead, time becomes 8 days. If the clock was set back so the
					// date lies 12 days ahead, time exceeds the stored 10 days and is cut to 0, as
					// is a negative value after expiry.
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
		// A negative expiryTime, left by a failed query with no usable stored setup, skips both
		// branches below, keeps success false and ends in demo mode.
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
			// An lfd of 0 means no installation number came back from the queries, so it is taken
			// from the stored information or, failing that, the backup; without either, activation
			// fails.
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
			// Activation on the server is skipped when the stored key already matched; the
			// information is saved either way, and both steps must succeed.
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
		// installId stays 0 unless lfd ranges are enabled, which in turn disables the install-id
		// bookkeeping in startSurvey.
		if (RuntimeFlags.isLfdRangeEnabled()) {
			System.out.println("| lfd range at " + lfd);
			installId = lfd;
		}
		if (!passive) System.out.println("> starting full version.");
		
		// The key is kept only on success; startUsageReporting needs it to create the Company.
		this.licenseKey = key;
		return true;
	}	
	
	public final synchronized String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * Synchronized on the handler, like the method it wraps, so view creation for interviews is
	 * serialized; a refusal page goes to the response's writer.
	 */
	private synchronized HtmlSurveyPage createInterviewView(HttpServletRequest request, HttpServletResponse response, String survey, String respondentId, String lfd, String sessionId, String[] props, String language) throws IOException {
		return createInterviewViewOrRefuse(request, response.getWriter(), survey, respondentId, lfd, sessionId, props, language);
	}

	/**
	 * Refuses new interviews when heap usage is too high. The percentage is used heap over maximum
	 * heap: 850 MB used of 1000 MB gives 85, which with the default 80 triggers the check. A
	 * garbage collection is forced at most once every three minutes, tracked in lastActivity, and
	 * usage is then measured again. If it is still at or above the limit, a refusal page is
	 * written and null returned, so every caller must handle null.
	 */
	private synchronized HtmlSurveyPage createInterviewViewOrRefuse(HttpServletRequest request, PrintWriter p, String survey, String respondentId, String lfd, String sessionId, String[] props, String language) {
		boolean refuse = false;
		int maxPercent = maxMemoryLoad;
		Runtime rt = Runtime.getRuntime();
		long max = rt.maxMemory();
		long total = rt.totalMemory();
		long used = total - rt.freeMemory();
		int percent = (int)(used * 100 / max);
		if (percent >= maxPercent) {
			long now = new Date().getTime();
			if ((lastActivity == 0) || ((now - lastActivity) > (3 * 60 * 1000))) {
				lastActivity = now;
				long mem = used;
				rt.gc();
				percent = (int)((used = rt.totalMemory() - rt.freeMemory()) * 100 / rt.maxMemory());
				// The freed amount is the difference between usage before and after the
				// collection, shown in whole MB.
				resourceAccess.log(LOGLEVEL.INFO, "GC freed " + ((mem - used) / (1024 * 1024)) + "MB.");
			}
			if (percent >= maxPercent) refuse = true;
		}
		if (refuse) {
			resourceAccess.log(LOGLEVEL.ERROR, "Interview refused due to memory consumption. [" + getRequestUrl(request) + "]");
			resourceAccess.log(LOGLEVEL.ERROR, survey, "Interview refused due to memory consumption. [" + getRequestUrl(request) + "]");
			// survey specific page first, then the global one, then a plain message
			ExportWriter template = resourceAccess.readFile(survey, "memoverload.html");
			if (template != null)
				template.writeTo(p);
			else {
				template = resourceAccess.readFile(null, "memoverload.html");
				if (template != null)
					template.writeTo(p);
				else
					printMessage(Ressources.element(Ressources.DOM_ELEMENT.DIV, Ressources.texts.getText("MSG_MEMOVERLOAD"), Ressources.CSS_CLASS.ERROR_MSG), p, Ressources.PAGE.ADMINTEMPL, Ressources.MSG_TYPE.INFO);
			}
			return null;
		}
		// Views created here are always registered with activeCases and never suppressed.
		return newInterviewView(request.getServerName(), survey, respondentId, lfd, sessionId, props, language, false, true);
	}

	public final HtmlSurveyPage newInterviewView(String serverName, String survey, String respondentId, final String lfd, final String sessionId, final String[] props, final String language, boolean suppressed, boolean register) {
		// The view is built before any registration; with register false it stays invisible to
		// find, timeouts and shutdown.
		final HtmlSurveyPage page = new HtmlSurveyPage(this, serverName, survey, respondentId, lfd, sessionId, props, language);
		page.setSuppressed(suppressed);
		if (register) 
			activeCases.register(page, sessionId);
		return page;
	}

	/**
	 * Returns the parsed GESSQ_CASE_COOKIE, or null when the request carries no cookies or not
	 * that one.
	 */
	private static CaseCookie readCaseCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) return null;
		for (Cookie cookie : cookies)
			if (cookie.getName().equals("GESSQ_CASE_COOKIE"))
				return CaseCookie.fromCookie(cookie);
		return null;
	}

	public final ActiveCaseRegistry getViewRegistry() {
		return activeCases;
	}

	/**
	 * Collects the variable lines of a survey view and saves them as an export. userId is passed
	 * on as the survey name. An empty collection returns false without saving; with isDeleteHTML
	 * each line is stripped of HTML first. The export uses the survey's own encoding.
	 */
	public final boolean saveInterviewHtml(String userId, VarIncSettings varIInfo) {
		resourceAccess.prepareVarInc(userId, varIInfo);
		HtmlSurveyPage page = createSurveyView(userId, null, null);
		ExportWriter out = page.collectVariables(varIInfo);
		if (out.size() == 0)
			return false;
		if (varIInfo.isDeleteHTML()) {
			String[] script = out.getLines();
			out = new ExportWriter();
			for (String line : script)
				out.addLine(ScriptValueParser.stripHtml(line));
		}
		return resourceAccess.saveExport(out, userId, page.getSurveyModel().getEncoding());
	}
	
	private void delegateResponse(HttpServletResponse response) {
		responseDelegate.send(response);
	}

    private void sendServerLog(HttpServletResponse response)
    {
        sendLog(response, resourceAccess.getServerLog(), "server.log");
    }

    private void sendAccessLog(HttpServletResponse response)
    {
        sendLog(response, resourceAccess.getRequestLog(), "request.log");
    }

    /**
     * The file is deleted after the send attempt, whether streaming succeeded or threw, because
     * the log getters hand out files meant only for this download. A missing file sends the
     * unknown-error page instead.
     */
    private void sendLog(HttpServletResponse response, File download, String downloadName)
    {
        if (download != null && download.exists())
        {
            try
            {
                sendFileAttachment(response, download, downloadName);
            }

            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (download.exists()) download.delete();
            }
        }
        else
        {
            PageSender.sendError(response, Ressources.messages.get("ERR_UNKNOWN"));
        }

    }

    private void sendSurveyLog(HttpServletResponse response, String survey)
    {
        sendLog(response, resourceAccess.getSurveyLog(survey), "survey.log");
    }

    /**
     * Sets the length from the file size and streams the file in 4096-byte blocks. The output
     * stream is flushed, not closed, and the file is neither deleted nor kept open; callers decide
     * whether to delete it.
     */
    public static void sendFileAttachment(HttpServletResponse response, File download, String downloadName) throws IOException
    {
        StringBuilder attachment = new StringBuilder("attachment; filename=");

        attachment.append(downloadName);
        response.setHeader("Content-Length", String.valueOf(download.length()));
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", attachment.toString());
        OutputStream o = response.getOutputStream();
        try (FileInputStream f = new FileInputStream(download))
        {
            byte buffer[] = new byte[4096];
            int read;
            // read returns -1 at the end of the file, which ends the loop; blocks shorter than the
            // buffer are written with their real length.
            while ((read = f.read(buffer)) > 0)
            {
                o.write(buffer, 0, read);
            }
        }
        o.flush();
    }

    /**
     * Sends the file inline as PDF with no attachment header, using the same 4096-byte streaming
     * as sendFileAttachment.
     */
    private static void sendPdf(HttpServletResponse response, File download) throws IOException
    {
        response.setContentLength((int) download.length());
        response.setContentType("application/pdf");
        OutputStream out = response.getOutputStream();
        try (FileInputStream f = new FileInputStream(download))
        {
            byte buffer[] = new byte[4096];
            int read;
            while ((read = f.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
        }
        out.flush();
    }

    /**
     * Stores one uploaded file for an upload question of a case and answers a JSON boolean. Every
     * failed precondition answers false: a request that is not multipart, no file-0 part, any of
     * survey, lfd, respid, openq or filename empty, no view or no such question, or a question
     * that is not an UploadQuestion.
     */
    private void handleCaptureMediaUpload(HttpServletRequest request, HttpServletResponse response)
    {
        if (!isMultipart(request))
        {
            PageSender.sendResult(response, false);
            return;
        }
        Part part = AdminActionHandler.getUploadPart(request);
        if (part == null)
        {
            PageSender.sendResult(response, false);
            return;
        }

        String survey = request.getParameter("survey");
        String lfdS = request.getParameter("lfd");
        String filterId = request.getParameter("respid");
        String questionId = request.getParameter("openq");
        String fileName = request.getParameter("filename");
        if (JsonMapper.isEmpty(survey) || JsonMapper.isEmpty(lfdS) || JsonMapper.isEmpty(filterId) || JsonMapper.isEmpty(questionId) || JsonMapper.isEmpty(fileName))
        {
            PageSender.sendResult(response, false);
            return;
        }

        // The sanitized name is used both for the listed-name check and for the stored path, so
        // the raw client name never reaches the file system.
        String safeName = FileUtils.sanitizeFileName(fileName);

        // openSurvey reads survey, respid and lfd from the request itself and may restore and
        // register the case.
        HtmlSurveyPage view = openSurvey(request, response);
        Question question = null;
        if (view != null)
        {
            question = view.getSurveyModel().getQuestion(questionId);
        }
        if (question == null || question instanceof UploadQuestion == false)
        {
            PageSender.sendResult(response, false);
            return;
        }

        UploadQuestion uploadQuestion = (UploadQuestion) question;
        // accepted only while no file is listed yet or when the name is already listed
        List<String> fileNames = uploadQuestion.getFileNames();
        // Accepted while no file is listed yet, or when the name is already listed. With nothing
        // listed, any name passes; with "a.jpg" listed, "a.jpg" may be uploaded again, but "b.jpg"
        // is refused.
        boolean exists = fileNames.isEmpty();
        for (String oldName : fileNames)
        {
            if (oldName.equals(safeName))
            {
                exists = true;
                break;
            }
        }
        if (exists == false)
        {
            PageSender.sendResult(response, false);
            return;
        }

        // The target path is the misc media directory for respondent, lfd and question, followed
        // by the sanitized name.
        String serverPath = FileUtils.mediaPath(MEDIA_TYPE.misc, filterId, lfdS, questionId) + safeName;
        InputStream inputStream = null;
        try
        {
            inputStream = part.getInputStream();
        } catch (IOException e)
        {
            PageSender.sendResult(response, false);
            return;
        }
        boolean success = resourceAccess.storeUpload(inputStream, survey, lfdS, questionId,
                serverPath, uploadQuestion.getUploadOptions());
        if (success)
        {
            // The name is recorded only after a successful store, so a failed upload does not
            // block a later retry.
            uploadQuestion.addFileName(safeName);
        }
        PageSender.sendResult(response, success);
    }

    /**
     * Always removes the view from the active registry; cookie entries are removed only when the
     * survey uses cookies.
     */
    public final void removeCookie(HtmlSurveyPage view)
    {
        activeCases.remove(view);
        String survey = view.getSurveyId();

        SurveySettings settings = resourceAccess.getSurveySettings(survey);
        if (settings != null && settings.useCookies())
        {
            CaseCookie cookie = new CaseCookie(survey, view.getCaseId(), Long.parseLong(view.getRespondentKey()));
            // Walks the list backwards, so removing an entry by index does not shift the entries
            // still to be visited.
            for (int i = caseCookies.size() - 1; i >= 0; i--)
            {
                CaseCookie comp = caseCookies.get(i);
                // Each stored cookie's timestamp is copied into the probe before comparing, so the
                // probe's own timestamp plays no part in the match.
                cookie.timestamp = comp.timestamp;
                if (comp.equals(cookie))
                {
                    caseCookies.remove(i);
                }
            }
        }
    }


    

    /**
     * Completes every case idle for longer than maxIdleSeconds. A failing case is logged twice, in
     * the survey log and in the server log, and the loop goes on with the next.
     */
    public final void stopTimedOutCases()
    {
        RessourceAccess ressources = resourceAccess;
        List<HtmlSurveyPage> conflicts = activeCases.collectTimedOut(maxIdleSeconds);
        if (conflicts.isEmpty())
        {
            return;
        }
        ressources.log(LOGLEVEL.INFO, String.format("Timeout stopping %d cases", conflicts.size()));
        for (HtmlSurveyPage view : conflicts)
        {
            try
            {
                view.completeSurvey();
            } catch (Exception e)
            {
                ressources.log(LOGLEVEL.ERROR, view.getSurveyId(), String.format("Timeout failed [%s]", view.getRespondentKey()));
                ressources.log(LOGLEVEL.ERROR, String.format("Timeout failed [%s|%s]", view.getSurveyId(), view.getRespondentKey()));
            }
        }
    }

    private void handleLanguageChange(HttpServletRequest request, HttpServletResponse response, PrintWriter o)
    {
        // A language change is the normal page flow with the changeLanguage flag set.
        serveSurvey(request, response, o, true);
    }


    /**
     * Turns a non-negative lfd into the key of a read-only view: "42" gives "-42". Returns null
     * with a message in errors when lfd is not a non-negative integer, or when a read-only view
     * with that key is already running for the survey.
     */
    private String resolveReadOnlyId(String survey, String lfd, List<String> errors)
    {
        int intLfd = -1;
        try
        {
            intLfd = Integer.parseInt(lfd);
        } catch (Exception e)
        {
        }
        // A non-numeric value leaves intLfd at -1, so it is refused together with negative input.
        if (intLfd < 0)
        {
            errors.add("Invalid request: invalid lfd.");
            return null;
        }
        String readOnlyId = "" + (-intLfd);
        HtmlSurveyPage conflict = activeCases.find(survey, readOnlyId, "");
        if (conflict != null)
        {
            errors.add("Read-Only instance of this case already running!");
            return null;
        }
        return readOnlyId;
    }

    private static String baseName(String lfd)
    {
        // Decodes the value and keeps the part before the first '-': a decoded "abc-def-g" gives
        // "abc"; without a '-' the whole decoded value is returned.
        String[] splits = StringUtils.decode(lfd, true).split("-", 2);
        String baseName = splits[0];
        return baseName;
    }

    public static String mergeParts(String base, String ending)
    {
        // Combines both values through StringUtils.encode; baseName reverses the split by decoding
        // and cutting at the first '-'.
        return StringUtils.encode(base, ending);
    }

    /**
     * Renders a case read-only at a URL on this server and sends the screenshot. A login that
     * comes with the request must have the exportdata right; its lfd is then encoded together with
     * the survey name before use.
     */
    private void sendReadOnlyCapture(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String survey = request.getParameter("survey");
        String lfd = request.getParameter("lfd");
        if (JsonMapper.isEmpty(survey) || JsonMapper.isEmpty(lfd))
        {
            response.getWriter().write("Invalid request: Bad parameter survey, lfd or url.");
            return;
        }
        LoginID accessor = loginFromRequest(request.getParameter("lcompany"), request.getParameter("lname"),
                request.getParameter("lpass"), request, resourceAccess);
        if (accessor != null)
        {
            if (accessor.hasRight(USERRIGHT.exportdata) == false)
            {
                response.getWriter().write("Your login is missing permissions to do this.");
                return;
            }
            lfd = StringUtils.encode(lfd, survey);
        }
        String host = request.getRequestURL().toString();
        // The capture loads this same handler with action startreadonly, so the read-only view is
        // built by a second request.
        String exportUrl = String.format("%s?action=startreadonly&survey=%s&lfd=%s", host, survey, lfd);
        String lfdBase = baseName(lfd);

        List<String> errors = new LinkedList<String>();
        // Refuses when the lfd is invalid or a read-only view of the case is already running; the
        // error texts are written as plain text.
        String readOnlyId = resolveReadOnlyId(survey, lfdBase, errors);
        if (readOnlyId == null)
        {
            for (String s : errors)
            {
                response.getWriter().write(s);
            }
            return;
        }

        File file = resourceAccess.getTempFile(String.format("_cap-%s-%s", survey, lfdBase));
        File log = new File(baseUrl + "/robot.log");

        // The capture waits 100 before capturing and uses a width of 1280; the file name carries
        // survey and base lfd.
        File f = resourceAccess.captureUrl(exportUrl, file, 100, 1280);
        // Falls back to robot.log from the bin directory, then to the download.error file; the
        // capture itself is deleted after sending, robot.log is kept.
        if (f != null && f.exists())
        {
            sendFileAttachment(response, f, f.getName());
            FileUtils.deleteFile(f);
        }
        else if (log.exists())
        {
            sendFileAttachment(response, log, log.getName());
        }
        else
        {
            sendDownloadError(response);
        }
    }

    

    /**
     * Sends a case as PDF. A running view of the case is used as it is; otherwise the stored case
     * is restored into an unregistered view. A missing case is answered with plain text.
     */
    private void sendCasePdf(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String survey = request.getParameter("survey");
        String lfd = request.getParameter("lfd");
        if (JsonMapper.isEmpty(survey) || JsonMapper.isEmpty(lfd))
        {
            response.getWriter().write("Invalid request: Bad parameter survey or lfd.");
            return;
        }
        String lfdBase = baseName(lfd);
        String sessionId = request.getSession().getId();

        RespondentInfo info = new RespondentInfo(request);
        ReplaceMap replacer = new ReplaceMap(info);

        // The lookup passes null as the session, unlike the interview paths, which pass the
        // current session id.
        HtmlSurveyPage view = activeCases.find(survey, lfdBase, null);
        if (view == null)
        {
            SessionState state = resourceAccess.loadCase(survey, lfdBase);
            if (state == null)
            {
                response.getWriter().write("Case not existing or in use.");
                return;
            }
            // The stored parameter list is tokenized, and the token texts become the view's define
            // values.
            Token[] tokens = Token.tokenize(state.getParameterList());
            String[] emailFields = new String[tokens.length];
            for (int i = 0; i < tokens.length; i++)
            {
                emailFields[i] = tokens[i].getText();
            }
            // register is false, so this temporary view is not found by timeouts, shutdown or
            // status queries.
            view = newInterviewView(request.getServerName(), survey, state.getCaseId(), lfdBase, sessionId,
                    emailFields, state.getLanguage(), false, false);
            try
            {
                // A restore failure logs the survey's errors and writes them to the response
                // without creating a PDF.
                view.restoreSession(state, replacer, true);
                view.getSurveyModel().applyRespondentData(info, true, true);
            } catch (Exception e)
            {
                SurveyScript interview = view.getSurveyModel();
                resourceAccess.log(LOGLEVEL.ERROR, interview, "Couldn't create PDF");
                logger.writeError(response.getWriter(), interview, interview.getErrors().toString());
                return;
            }
        }

        SurveyScript interview = view.getSurveyModel();
        // The PDF is deleted right after sending; when it was not created, the survey's errors are
        // logged and written out.
        File f = interview.createPdf();
        if (f != null && f.exists())
        {
            sendFileAttachment(response, f, f.getName());
            f.delete();
        }
        else
        {
            resourceAccess.log(LOGLEVEL.ERROR, interview, "Couldn't create PDF");
            logger.writeError(response.getWriter(), interview, interview.getErrors().toString());
        }
    }

    /**
     * Captures any URL given in the url parameter. The third argument names the temporary capture
     * file and must be non-empty, as must url.
     */
    private void sendUrlCapture(HttpServletRequest request, HttpServletResponse response, String dateTime) throws IOException
    {
        String url = request.getParameter("url");
        if (JsonMapper.isEmpty(url) || JsonMapper.isEmpty(dateTime))
        {
            response.getWriter().write("Invalid request: Missing url or survey parameter.");
            return;
        }

        int delay = 100;
        int width = 1024;
        String delayS = request.getParameter("delay");
        String widthS = request.getParameter("width");
        // Non-numeric or missing values keep the defaults: delay "abc" stays 100, width "" stays
        // 1024.
        delay = parseIntOr(delayS, delay);
        width = parseIntOr(widthS, width);
        File outputPng = resourceAccess.getTempFile(String.format("_cap-%s", dateTime));
        File log = new File(baseUrl + "/robot.log");

        // The same fallback order as the read-only capture: the capture, then robot.log, then
        // download.error.
        File f = resourceAccess.captureUrl(url, outputPng, delay, width);
        if (f != null && f.exists())
        {
            sendFileAttachment(response, f, f.getName());
            FileUtils.deleteFile(f);
        }
        else if (log.exists())
        {
            sendFileAttachment(response, log, log.getName());
        }
        else
        {
            sendDownloadError(response);
        }
    }

    /**
     * Fills gui/print.html with the survey name and the extra query parameters from append.
     */
    private void printSurvey(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
    {
        String params = request.getParameter("append");
        if (params == null)
        {
            params = "";
        }
        // Normalizes the parameters to start with '&': "a=1" becomes "&a=1", and a missing value
        // becomes "&".
        if (params.startsWith("&") == false) 
        {
            params = "&" + params;
        }

        PrintWriter o = response.getWriter();
        String htmlPath = "gui/print.html";
        ExportWriter writer = resourceAccess.readFile(null, htmlPath);
        NamedValue surveyName = new NamedValue("$surveyname", new ValueHolder(null, survey));
        NamedValue paramField = new NamedValue("$params", new ValueHolder(null, params));
        ObjectRegistry registry = new ObjectRegistry();
        registry.add(surveyName);
        registry.add(paramField);

        // replace returns a new writer with $surveyname and $params substituted from the registry.
        writer = writer.replace(registry);
        writer.writeTo(o);
    }

    /**
     * Fills gui/printFeedback.html with the survey name only.
     */
    private void printFeedbackPage(HttpServletResponse response, String survey) throws IOException
    {
        PrintWriter o = response.getWriter();
        String htmlPath = "gui/printFeedback.html";
        ExportWriter writer = resourceAccess.readFile(null, htmlPath);
        NamedValue surveyName = new NamedValue("$surveyname", new ValueHolder(null, survey));
        ObjectRegistry registry = new ObjectRegistry();
        registry.add(surveyName);

        writer = writer.replace(registry);
        writer.writeTo(o);
    }

    /**
     * Starts or resumes an interview from request parameters and always answers through
     * handleSurveyStart or a rendered view. The id comes from the parameter named by the survey
     * settings, the mode from idmode. Modes s and m ask assignId with mode 2, t with mode 1. A
     * fresh id starts a case; an active one re-enters the running view or is refused as in use; a
     * cancelled one is resumed. A CATI failure anywhere is written as an error page and logged.
     */
    private void startSurvey(HttpServletRequest request, HttpServletResponse response, PrintWriter o)
    {
        try
        {
            String survey = request.getParameter("survey");
            SurveySettings settings = resourceAccess.getSurveySettings(survey);
            DatabaseAccess access = new DatabaseAccess();
            RespondentInfo info = new RespondentInfo(request);
            RenderOptions.initialize();
            ReplaceMap replaceMap = new ReplaceMap(info);
            // In CAPI runtime every interview gets the define "capi", visible to the script like
            // any other define.
            if (RuntimeFlags.isCapi())
            {
                replaceMap.addValue("define", "capi");
            }
            String sessionId = request.getSession().getId();
            if (resourceAccess.hasSurvey(survey) == false)
            {
                logger.writeError(o, null, Ressources.messages.get("ERR_SURVEY_NEXISTS"));
                return;
            }
            String id = request.getParameter(settings.getIdParameter());

            boolean supportCookies = settings.useCookies();
            IDMODE idmode = null;
            // A missing or unknown idmode leaves null, which below shows the broken-link page.
            try
            {
                idmode = IDMODE.valueOf(request.getParameter("idmode"));
            } catch (Exception e)
            {
            }

            try
            {
                // Each line of the survey's urlreplace.lst with exactly two tokens adds a
                // replacement; other lines are ignored, and a read error only prints a stack
                // trace, so the interview starts without replacements.
                ExportWriter file = resourceAccess.readFile(survey, "urlreplace.lst");
                if (file != null)
                {
                    file.rewind();
                    while (file.hasNextLine())
                    {
                        GroupToken token = new GroupToken(file.nextLine(), null);
                        Token[] children = token.getChildren();
                        if (children.length == 2)
                        {
                            replaceMap.addReplacement(children[0].getText(), children[1].getText());
                        }
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            // Unlicensed servers add the define "demoversion" to every interview.
            if (licensed == false)
            {
                replaceMap.addValue("define", "demoversion");
            }

            boolean isActive = settings.isActive();
            // A closed survey is reported as closed even with a valid idmode; a missing idmode on
            // an active survey counts as a broken link. An empty id is shown as "test".
            if (idmode == null || isActive == false)
            {
                SURVEYSTARTRESULT sreason = isActive == false ? SURVEYSTARTRESULT.surveyclosed
                        : SURVEYSTARTRESULT.brokenlink;
                if (JsonMapper.isEmpty(id))
                {
                    id = "test";
                }
                handleSurveyStart(request, id, "0", survey, o, replaceMap, sessionId,
                        access, info, sreason);
                return;
            }

            // store this installation's id for the survey unless its stored id already lies in this installation's range
            if (RenderOptions.isServer() && RenderOptions.isInstallCheckEnabled())
            {
                // Stores this installation's id for the survey unless the stored id is already in
                // its range. With installId 3000000, a stored 3500000 is kept, while 2999999 or
                // 3999999 (not below installId + 999999) are replaced.
                if (licensed)
                {
                    long lastInstall = resourceAccess.getInstallId(survey);
                    if (lastInstall < installId || lastInstall >= installId + 999999)
                    {
                        resourceAccess.setInstallId(survey, installId);
                    }
                }
            }

            if (idmode == IDMODE.t)
            {
                replaceMap.addValue("define", "testmode");
                // In test mode an empty id draws the next test id; when none is left, nextTestId
                // returns null and the start fails as an invalid id.
                if (JsonMapper.isEmpty(id))
                {
                    String testId = "test";
                    String newId = resourceAccess.nextTestId(survey);
                    if (newId == null)
                    {
                        handleSurveyStart(request, testId, "0", survey, o, replaceMap,
                                sessionId, access, info, SURVEYSTARTRESULT.idinvalid);
                        return;
                    }

                    handleSurveyStart(request, testId, newId, survey, o, replaceMap, sessionId,
                            access, info, SURVEYSTARTRESULT.success);
                    return;
                }
            }

            if (JsonMapper.isEmpty(id))
            {
                handleSurveyStart(request, "test", "0", survey, o, replaceMap, sessionId,
                        access, info, SURVEYSTARTRESULT.brokenlink); 
                return;
            }
            // Only word characters are allowed: "abc_12" passes, while "a-b" or "a b" is refused
            // as an invalid id.
            Pattern p = Pattern.compile("^[\\w]*$");
            Matcher matcher = p.matcher(id);
            if (matcher.matches() == false)
            {
                handleSurveyStart(request, id, "0", survey, o, replaceMap, sessionId, access, 
                                                                                        info,
                        SURVEYSTARTRESULT.idinvalid);
                return;
            }

            IdAssignment ida = new IdAssignment();
            ida.id = id;
            // Mode s and m share assignment mode 2, mode t uses 1, and any other mode leaves the
            // IdAssignment default.
            switch (idmode)
            {
            case s:
            case m:
                ida.mode = 2;
                break;
            case t:
                ida.mode = 1;
                break;
            default:
                break;
            }
            // The id is assigned through the accessor chosen by the survey settings, so surveys
            // with a database id source use the archive accessor.
            resourcesForSettings(settings).assignId(survey, ida);
            if (ida.assigned == false)
            {
                // An undefined state means the id is unknown, answered as invalid; any other
                // unassigned state is answered as closed.
                handleSurveyStart(request,
                        id,
                        "0",
                        survey,
                        o,
                        replaceMap,
                        sessionId,
                        access,
                        info,
                        ida.state == IDSTATE.undef ? SURVEYSTARTRESULT.idinvalid
                                : SURVEYSTARTRESULT.idclosed);
                return;
            }

            if (ida.state == IDSTATE.fresh)
            {
                // Only mode s hands out a case cookie, and only when the survey uses cookies; the
                // cookie lets the same browser re-enter the case later.
                if (idmode == IDMODE.s && supportCookies)
                {
                    CaseCookie cookie = new CaseCookie(survey, id, ida.lfd);
                    caseCookies.add(cookie);
                    response.addCookie(cookie.toCookie());
                }
                handleSurveyStart(request, id, "" + ida.lfd, survey, o, replaceMap, sessionId, access,
                        info, SURVEYSTARTRESULT.success);
                return;
            }
            // Modes t and m may only start fresh ids, so reaching here with one of them is
            // answered as an invalid id.
            if (idmode == IDMODE.t || idmode == IDMODE.m)
            {
                handleSurveyStart(request, id, "0", survey, o, replaceMap, sessionId, access,
                        info, SURVEYSTARTRESULT.idinvalid);
                return;
            }
            if (ida.state == IDSTATE.active)
            {
                // A running view of the id in another session is a conflict.
                List<HtmlSurveyPage> conflicts = activeCases.findConflicts(survey, id, sessionId);  
                if (conflicts.isEmpty() == false)
                {
                    CaseCookie cookie;
                    HtmlSurveyPage conflict = conflicts.get(0);
                    // With cookies in use, re-entry needs a cookie from this browser that is also
                    // in caseCookies; without cookies in use, the running view is rendered
                    // straight away.
                    if (supportCookies
                            && ((cookie = readCaseCookie(request)) == null || caseCookies.contains(cookie) == false))     
                    {
                        resourceAccess.log(LOGLEVEL.INFO, conflict.getSurveyModel(),
                                String.format("Case inuse; entering denied [%s]", id));
                        handleSurveyStart(request, id, "0", survey, o, replaceMap, sessionId, access,
                                info, SURVEYSTARTRESULT.inuse);
                    } else
                    {
                        conflict.render(o, replaceMap, access, info, false);
                    }
                    return;
                }
                // An active id with no running view is treated as cancelled, so it can be resumed
                // below.
                ida.state = IDSTATE.cancelled;
            }
            if (ida.state == IDSTATE.cancelled)
            {
                // Only the first cancelled case of the id is resumed; its key serves as lfd and as
                // cookie value.
                List<String> closedFilter = resourceAccess.findCancelledCases(survey, id);
                if (closedFilter.isEmpty() == false)
                {
                    String filterId = closedFilter.get(0);
                    if (supportCookies)
                    {
                        CaseCookie cookie = new CaseCookie(survey, id, Long.parseLong(filterId));
                        caseCookies.add(cookie);
                        response.addCookie(cookie.toCookie());
                    }
                    resourcesForSettings(settings).resumeCase(survey, id);
                    // The view is null when memory refused it; a refusal page has then been
                    // written already.
                    HtmlSurveyPage view = createInterviewViewOrRefuse(request, o, survey,   
                            id, filterId, sessionId, defineValues(replaceMap), replaceMap.get("whitelist"));
                    if (view != null)
                    {
                        view.restore(resourceAccess.loadSession(survey, id, filterId, false, true),
                                replaceMap);
                        // The order matters: the stored session is restored first, then data file
                        // values, extensions and respondent data are applied over it, and only
                        // then is the page rendered.
                        loadDataFile(replaceMap, view);

                        view.getSurveyModel().applyExtensions(replaceMap);
                        view.getSurveyModel().applyRespondentData(info, true, true);
                        view.render(o, replaceMap, access, info, false);
                    }
                    return;
                }
            }
            // An id whose state matches none of the branches above ends as invalid state.
            handleSurveyStart(request, id, "0", survey, o, replaceMap, sessionId, access, info,
                    SURVEYSTARTRESULT.idinvalidstate);
        } catch (CatiRequestFailedException ce)
        {
            SurveyScript interview = ce.getInterview();
            logger.writeError(o, interview, ce.getErrorHtml());
            interview.logError(ce.getMessage());
            CatiApiSessionManager.logFailureNotice(ce);
        }
    }

    

    /**
     * The define entries of the replace map, one per line, become the view's define values.
     */
    private static String[] defineValues(ReplaceMap replacer)
    {
        String[] values = null;
        ExportWriter replacerLst = replacer.getList("define");
        values = replacerLst.getLines();
        return values;
    }

    


   // Reads "key value" lines from the configured data file into the page's script.
   private void loadDataFile(ReplaceMap replaceMap, HtmlSurveyPage page) {
      // Reads "key value" lines from presetDataPath/<datafile> and sets them as variable values.
      // Each line is split at its first space: "age 42" sets age to "42", and "city New York" sets
      // city to "New York". Lines with no space, or starting with one, are skipped; a missing file
      // or a missing datafile entry leaves the page unchanged.
      String dataFileName;
      if ((dataFileName = replaceMap.get("datafile")) != null) {
         String dataFilePath = this.presetDataPath + "/" + dataFileName;
         File dataFile;
         if ((dataFile = new File(dataFilePath)).exists()) {
            // A TreeMap, so the values are handed over sorted by variable name, and a repeated key
            // keeps its last value.
            Map values = new TreeMap<>();
            ExportWriter reader;
            (reader = new ExportWriter()).read(dataFile, null);
            reader.rewind();
            while (reader.hasNextLine()) {
               String line;
               int separator;
               if ((separator = (line = reader.nextLine()).indexOf(' ')) > 0) {
                  values.put(line.substring(0, separator), line.substring(separator + 1));
               }
            }
            page.getSurveyModel().setVariableValues(values);
            return;
         }
      }
   }

   /**
    * Builds a view for the start result and renders it. On success the start is logged and the
    * page rendered normally; otherwise the page is rendered with its final flag set, followed by
    * the message the script defines for the result, and the view is removed again through
    * removeCookie.
    */
   private void handleSurveyStart(HttpServletRequest request, String respId, String respKey, String surveyName, PrintWriter writer, ReplaceMap replaceMap, String language, DatabaseAccess databaseAccess, RespondentInfo respondentInfo, SURVEYSTARTRESULT startResult) {
      SURVEYSTARTRESULT result = startResult;
      // Render options are reset only for a successful start; a success without a survey name
      // becomes a broken link.
      if (startResult == SURVEYSTARTRESULT.success) {
         RenderOptions.reset();
         if (surveyName == null) {
            result = SURVEYSTARTRESULT.brokenlink;
         }
      }

      HtmlSurveyPage page;
      // A null view means the memory guard wrote a refusal page, so nothing else is written.
      if ((page = this.createInterviewViewOrRefuse(request, writer, surveyName, respId, respKey, language, this.defineValues(replaceMap), replaceMap.get("whitelist"))) == null) {
         return;
      } else {
         this.loadDataFile(replaceMap, page);
         if (result != SURVEYSTARTRESULT.success) {
            page.render(writer, replaceMap, databaseAccess, respondentInfo, true);
            SurveyScript script;
            String message = (script = page.getSurveyModel()).getInvalidIdMsg().toString();
            // The default message is the invalid-id text; brokenlink, idinvalid and any result
            // without its own case keep it, while closed id, invalid state, case in use and closed
            // survey choose their own text.
            switch (startResultSwitchTable()[result.ordinal()]) {
               case 2:
                  message = "Couldn't start cati interview due to missing header information.";
                  break;
               case 3:
                  message = script.getIdClosedMsg().toString();
                  break;
               case 5:
                  script.log(LOGLEVEL.INFO, String.format("RespId in invalid state [%s]", page.getCaseId()));
                  message = script.getInvalidStateMsg().toString();
                  break;
               case 6:
                  message = script.getCaseInUseMsg().toString();
                  break;
               case 8:
                  message = script.getSurveyClosedMsg().toString();
            }

            this.logger.writeMessage(writer, script, message);
            // removeCookie also takes the view out of the active registry, so a refused start
            // leaves no running case.
            this.removeCookie(page);
         } else {
            // respKey is logged as the case and respId as the message of the info entry.
            this.addInfoEntry(surveyName, respKey, respId);
            page.render(writer, replaceMap, databaseAccess, respondentInfo, false);
         }
      }
   }

   /**
    * Escapes for a JavaScript string literal: backslash first, so later escapes are not doubled,
    * then quotes and line breaks. "it's\n" becomes "it\'s\\n"; a null value becomes the text
    * "null".
    */
   private static String escapeJsString(String value) {
      return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
   }

   /**
    * Returns the fallback for null, empty or non-numeric text, since Integer.parseInt throws
    * NumberFormatException for all three.
    */
   private static int parseIntOr(String value, int fallback) {
      int result = fallback;
      try {
         result = Integer.parseInt(value);
      } catch (NumberFormatException e) {
      }

      return result;
   }

   /**
    * Sends documentRoot/download.error as an attachment when it exists; otherwise nothing is
    * written and the response stays empty.
    */
   private void sendDownloadError(HttpServletResponse response) {
      File errorFile;
      if (!(errorFile = new File(this.documentRoot + "/download.error")).exists()) {
         return;
      } else {
         try {
            this.sendFileAttachment(response, errorFile, errorFile.getName());
         } catch (IOException e) {
            this.resourceAccess.log(LOGLEVEL.ERROR, "Couldn't stream download error file.");
         }

      }
   }

   /**
    * The form posts its textarea as filecontent with action uploadquota, which importQuotas
    * parses.
    */
   private void writeQuotaAddForm(PrintWriter writer, String surveyName) {
      ExportWriter html;
      (html = new ExportWriter()).addLine("<div class=\"qGroup3\">");
      html.addLine("<h1>" + Ressources.texts.get("TITLE_QUOTA_ADD") + " (" + escapeHtml(surveyName) + ")</h1>");
      html.addLine(Ressources.texts.get("QUOTA_ADD_DESC") + "<br>");
      html.addLine("<br>");
      html.addLine("<form action=\"" + this.actionUrl + "\" method=\"POST\" name=\"test\">");
      html.addLine("  <input type=\"hidden\" name=\"action\" value=\"uploadquota\">");
      html.addLine("  <input type=\"hidden\" name=\"survey\" value=\"" + escapeHtml(surveyName) + "\">");
      html.addLine("  <textarea name=\"filecontent\" cols=\"40\" rows=\"20\"></textarea>");
      html.addLine("  <br><input type=\"button\" onclick=\"showInFrame('test', 'save');\" value=\"" + Ressources.texts.get("TXT_SAVE") + "\">");
      html.addLine("</form>");
      html.addLine("</div>");
      html.writeTo(writer);
   }

   /**
    * Imports interview files from the connected Android device into the survey. The type parameter
    * must equal the localized completed or cancelled text, and that choice is passed on as the
    * completed flag.
    */
   private void handleAdbImport(HttpServletRequest request, PrintWriter writer, String surveyName) {
      if (!this.resourceAccess.hasSurvey(surveyName)) {
         this.showAdbManager(writer, Ressources.texts.get("ADB_NO_TARGET_PROJECT"));
      } else {
         String type;
         boolean completed;
         if ((type = request.getParameter("type")) != null && (type.equals(Ressources.texts.get("TXT_CANCELLED")) || type.equals(Ressources.texts.get("TXT_COMPLETED")))) {
            completed = type.equals(Ressources.texts.get("TXT_COMPLETED"));
            // Starts at zero counts, so a failing bridge is reported as "0/0".
            int[] counts = new int[2];

            try {
               AdbBridge bridge = AdbBridge.open(this.adbFile);
               counts = bridge.importFiles(surveyName, completed, this.resourceAccess);
            } catch (Exception e) {
               e.printStackTrace();
            }

            // The message shows the first count over the sum of both: counts 3 and 1 give "3/4"
            // followed by the type and the imported text.
            this.showAdbManager(writer, String.format("%d/%d %s %s%s", counts[0], counts[0] + counts[1], type, Ressources.texts.get("ADB_FILES_IMPORTED"), ""));
         } else {
            this.showAdbManager(writer, "ERROR admin_androidadbimport()");
         }
      }
   }

   private void handleAdbReset(PrintWriter writer) {
      boolean succeeded = false;
      try {
         // Any exception from the bridge counts as a failed reset and picks the failure text.
         succeeded = AdbBridge.open(this.adbFile).resetApp();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.showAdbManager(writer, succeeded ? Ressources.texts.get("ADB_APP_RESET_SUCCEED") : Ressources.texts.get("ADB_APP_RESET_FAILED"));
   }

   private void handleAdbDeleteSurvey(PrintWriter writer, String surveyName) {
      boolean succeeded = false;
      try {
         // A failed delete and a bridge exception both show the failure text; the survey is named
         // on the device side only.
         succeeded = AdbBridge.open(this.adbFile).deleteSurvey(surveyName);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.showAdbManager(writer, succeeded ? Ressources.texts.get("ADB_DELETE_SURVEY_SUCCEED") : Ressources.texts.get("ADB_DELETE_SURVEY_FAILED"));
   }

   /**
    * Builds an unregistered view with fixed respondent values, used for survey-wide work such as
    * collecting variables, answers and interview addresses.
    */
   public final HtmlSurveyPage createSurveyView(String surveyName, String[] whitelist, String language) {
      return new HtmlSurveyPage(this, "", surveyName, "9999", "99990001", "not_used", null, null);
   }

   private void handleAdbLicense(HttpServletRequest request, PrintWriter writer) {
      String key;
      String message;
      // An empty or missing key is refused without contacting the device.
      if ((key = request.getParameter("key")) != null && key.length() != 0) {
         boolean licensed = false;
         try {
            licensed = AdbBridge.open(this.adbFile).licenseApp(key);
         } catch (Exception e) {
            e.printStackTrace();
         }

         message = licensed ? Ressources.texts.get("MSG_APP_LICENSED") : Ressources.texts.get("ERR_LICENSING_APP");
      } else {
         message = Ressources.texts.get("TXT_INVALID_KEY");
      }

      this.showAdbManager(writer, message);
   }

   /**
    * Appends a script to gui/adbmanager.html that shows the connected device and the message. When
    * the bridge cannot be opened or queried, the device is reported as absent.
    */
   public final void showAdbManager(PrintWriter writer, String message) {
      ExportWriter html = this.resourceAccess.readFile(null, "gui/adbmanager.html");
      AndroidDevice device = new AndroidDevice();

      try {
         device = AdbBridge.open(this.adbFile).getConnectedDevice();
      } catch (Exception e) {
         device.noDevice = true;
      }

      device.errMsg = device.noDevice ? Ressources.texts.get("ADB_NO_DEVICE_CONNECTED") : "";
      html.addLine("  <script type='text/javascript'>");
      // The device is embedded as JSON, and the message is placed between double quotes in the
      // script call.
      html.addLine("    GUI.showAndroidDevice(" + JsonMapper.toJson(device) + ", \"" + message + "\");");
      html.addLine("  </script>");
      html.writeTo(writer);
   }

   /**
    * On failure only the first archiving error, or an empty text, reaches the error page.
    */
   private void handleArchiveSurvey(HttpServletResponse response, LoginID id, String surveyName) throws IOException {
      List<String> errors = new LinkedList<String>();
      if (!this.resourceAccess.archiveSurvey(surveyName, errors)) {
         this.pageSender.showArchiveError(response, id, surveyName, errors.isEmpty() ? "" : errors.get(0));
      } else {
         printMessage(Ressources.texts.get("MSG_SURVEY_ARCHIVED"), response.getWriter(), Ressources.PAGE.CONTENTFRAME, Ressources.MSG_TYPE.INFO);
      }

   }

   /**
    * Applies the quota form: for each quota, the parameter named by its key holds the new target,
    * key_qd_desc the description, and key_qd_current an amount added to the current count. Only
    * changed quotas are saved, and the page is redrawn in the view the form came from.
    */
   private void handleQuotaUpdate(HttpServletRequest request, PrintWriter writer, LoginID id, String surveyName) {
      Map changed = new HashMap();
      LinkedList<QuotaEntity> quotas = this.resourceAccess.getQuotas(surveyName, id);

      for (QuotaEntity quota : quotas) {
         String targetParam = request.getParameter(quota.getKey());
         String descParam = request.getParameter(quota.getKey() + "_qd_desc");
         String currentParam = request.getParameter(quota.getKey() + "_qd_current");
         int target;
         // A target parameter that converts to the stored target is no change: target 50 with "50"
         // is skipped, "60" sets 60.
         if (targetParam != null && (target = ScriptValueParser.toInt(targetParam)) != quota.target) {
            quota.target = target;
            // The map is keyed by quota name, so a quota changed in several fields is saved once.
            changed.put(quota.name, quota);
         }

         if (descParam != null && !descParam.equals(quota.desc)) {
            quota.desc = descParam;
            changed.put(quota.name, quota);
         }

         int added;
         // The current field is a delta, not an absolute value: current 10 with "5" becomes 15,
         // with "-2" becomes 8, and an empty field or 0 leaves it alone.
         if (!JsonMapper.isEmpty(new String[]{currentParam}) && (added = ScriptValueParser.toInt(currentParam)) != 0) {
            quota.current += added;
            changed.put(quota.name, quota);
         }
      }

      if (!changed.isEmpty()) {
         this.resourceAccess.saveQuotas(id, surveyName, changed);
      }

      String summary;
      // summary=qsum redraws the reporting quota page; anything else redraws the editable quota
      // section.
      if ((summary = request.getParameter("summary")) != null && summary.equals("qsum")) {
         this.writeQuotaPage(writer, id, surveyName);
      } else {
         this.writeQuotaSection(writer, id, surveyName);
      }

   }

   /**
    * Resets the survey's data for this login, then redraws the same quota view that sent the
    * request.
    */
   private void handleDataReset(HttpServletRequest request, PrintWriter writer, LoginID id, String surveyName) {
      this.resourceAccess.resetData(id, surveyName);
      String summary;
      if ((summary = request.getParameter("summary")) != null && summary.equals("qsum")) {
         this.writeQuotaPage(writer, id, surveyName);
      } else {
         this.writeQuotaSection(writer, id, surveyName);
      }

   }

   /**
    * Logs in only when all three values are present; a successful login is stored in the session
    * as "qlogin", so later requests of the session find it without credentials.
    */
   public static LoginID loginFromRequest(String company, String name, String password, HttpServletRequest request, RessourceAccess access) {
      LoginID id = null;
      if (company != null && name != null && password != null && (id = access.login(company, name, password)) != null) {
         request.getSession().setAttribute("qlogin", id);
      }

      return id;
   }

   /**
    * Runs a script check by building a view whose output goes into a line buffer, then renders a
    * summary and the full report. Lines starting with the localized error or warning text are
    * counted and listed; the screen count is taken only when there are no errors and shows "?"
    * when it is 0.
    */
   private void showScriptCheck(HttpServletRequest request, PrintWriter writer, String surveyName) {
      String whitelist = request.getParameter("whitelist");
      String[] defines = null;
      String definesParam = request.getParameter("defines");
      String definesText;
      if (!JsonMapper.isEmpty(new String[]{definesParam})) {
         // The defines are split on single whitespace characters and passed to the view; the text
         // box shows them with single quotes removed.
         defines = definesParam.split("\\s");
         definesText = definesParam.replaceAll("'", "");
      } else {
         definesText = "";
      }

      ExportWriter html;
      (html = new ExportWriter()).addLine("<div class=\"qGroup3\">");
      html.addLine("<h1>" + Ressources.texts.get("TITLE_SCRIPTCHECK") + " (" + escapeHtml(surveyName) + ")</h1>");
      ExportWriter report = new ExportWriter();
      ExportWriter problems = new ExportWriter();
      // Constructing the page parses the script, and its output lines land in report, which is
      // read from the start below.
      HtmlSurveyPage page = new HtmlSurveyPage(this, new SurveyOutput(new BufferedLineSink(report)), request.getServerName(), surveyName, "9999", "99990001", "not_used", defines, whitelist);
      int screens = 0;
      int errors = 0;
      int warnings = 0;
      report.rewind();

      String line;
      while(report.hasNextLine()) {
         if ((line = report.nextLine()).startsWith(Ressources.texts.get("TXT_ERROR"))) {
            ++errors;
            problems.addLine(line);
         } else if (line.startsWith(Ressources.texts.get("TXT_WARNING"))) {
            ++warnings;
            problems.addLine(line);
         }
      }

      // With errors the model may be incomplete, so the screen count is left at 0 and shown as
      // "?".
      if (errors == 0) {
         SurveyScript script = page.getSurveyModel();
         screens = script.mainBlock.getScreenCount();
      }

      Ressources.CSS_CLASS summaryClass = Ressources.CSS_CLASS.SUCCESS_MSG;
      Ressources.CSS_CLASS errorClass = Ressources.CSS_CLASS.SUCCESS_MSG;
      Ressources.CSS_CLASS warningClass = Ressources.CSS_CLASS.SUCCESS_MSG;
      String summaryText = Ressources.texts.get("SC_FINISHED_OK");
      if (warnings > 0) {
         warningClass = Ressources.CSS_CLASS.WARNING_MSG;
         summaryClass = Ressources.CSS_CLASS.WARNING_MSG;
         summaryText = Ressources.texts.get("SC_FINISHED_WARNING");
      }

      // Errors override warnings: a report with both shows the error summary and error color.
      if (errors > 0) {
         errorClass = Ressources.CSS_CLASS.ERROR_MSG;
         summaryClass = Ressources.CSS_CLASS.ERROR_MSG;
         summaryText = Ressources.texts.get("SC_FINISHED_ERROR");
      }

      html.addLine("<table class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.DEFAULT_TABLE, Ressources.CSS_CLASS.SCRIPTCHECK_TABLE) + "\">");
      html.addLine("  <tr>");
      html.addLine("    <th>" + Ressources.texts.get("TXT_SUMMARY") + "</th>");
      html.addLine("    <th>Defines: <input type='text' id='q-scriptcheck-defines' value='" + escapeHtml(definesText) + "'></th>");
      html.addLine("    <th><a class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.REFRESHABLE) + "\" onclick=\"GUI.scriptcheck.refresh('" + escapeHtml(escapeJsString(surveyName)) + "');\"></a></th>");
      html.addLine("  </tr>");
      html.addLine("  <tr>");
      html.addLine("    <th class=\"" + Ressources.cssClass(summaryClass) + "\" colspan=\"3\">");
      html.addLine("      " + summaryText);
      html.addLine("    </th>");
      html.addLine("  </tr>");
      html.addLine("  <tr>");
      html.addLine("    <th class=\"" + Ressources.cssClass(errorClass) + "\">" + Ressources.texts.get("TXT_ERRORS") + ": " + errors + "</th>");
      String screenCount = screens > 0 ? String.valueOf(screens) : "?";
      html.addLine("    <th>" + Ressources.texts.get("TXT_SCREENS") + ": " + screenCount + "</th>");
      html.addLine("    <th class=\"" + Ressources.cssClass(warningClass) + "\">" + Ressources.texts.get("TXT_WARNINGS") + ": " + warnings + "</th>");
      html.addLine("  </tr>");
      html.addLine("  <tr>");
      html.addLine("    <td colspan=\"3\">");
      // Short list: each error links to its anchor in the full report below.
      int errorLinkIndex = 0;
      problems.rewind();

      // Numbered in the same order as the anchors in the full report, so the nth error of the
      // short list links to the nth error below.
      while(problems.hasNextLine()) {
         if ((line = problems.nextLine()).startsWith(Ressources.texts.get("TXT_ERROR"))) {
            ++errorLinkIndex;
            line = Ressources.element(Ressources.DOM_ELEMENT.SPAN, "<a href='#err" + errorLinkIndex + "'>" + line + "</a>", Ressources.CSS_CLASS.SCRIPTCHECK_ERROR);
         } else if (line.startsWith(Ressources.texts.get("TXT_WARNING"))) {
            line = Ressources.element(Ressources.DOM_ELEMENT.SPAN, line, Ressources.CSS_CLASS.SCRIPTCHECK_WARNING);
         }

         html.addLine("      " + line);
      }

      html.addLine("    </td>");
      html.addLine("  </tr>");
      html.addLine("  <tr>");
      html.addLine("    <th colspan=\"3\">" + Ressources.texts.get("SC_FULL_REPORT") + "</th>");
      html.addLine("  </tr>");
      html.addLine("  <tr>");
      html.addLine("    <td colspan=\"3\">");
      // Counts errors again from the start of the full report, so anchor errN matches link errN in
      // the short list.
      int errorAnchorIndex = 0;
      report.rewind();

      while(report.hasNextLine()) {
         if ((line = report.nextLine()).startsWith(Ressources.texts.get("TXT_ERROR"))) {
            ++errorAnchorIndex;
            line = Ressources.element(Ressources.DOM_ELEMENT.SPAN, "<a name='err" + errorAnchorIndex + "'>" + line + "</a>", Ressources.CSS_CLASS.SCRIPTCHECK_ERROR);
         } else if (line.startsWith(Ressources.texts.get("TXT_WARNING"))) {
            line = Ressources.element(Ressources.DOM_ELEMENT.SPAN, line, Ressources.CSS_CLASS.SCRIPTCHECK_WARNING);
         }

         html.addLine("      " + line);
      }

      html.addLine("    </td>");
      html.addLine("  </tr>");
      html.addLine("</table>");
      html.addLine("</div>");
      html.writeTo(writer);
   }

   /**
    * Collects the texts of the survey, as CSV-style content when link is true, through a temporary
    * unregistered view.
    */
   public final ExportWriter buildPageContent(String surveyName, boolean link) {
      return this.createSurveyView(surveyName, null, null).collectAnswers(link);
   }

   /**
    * The presence of a csv parameter selects def_lang.csv, otherwise def_lang.lrs. The temporary
    * file name starts with the user name and the current milliseconds, so parallel downloads use
    * different files, and it is deleted after sending.
    */
   private void downloadLanguageFile(HttpServletRequest request, HttpServletResponse response, LoginID id, String surveyName) {
      boolean csv = request.getParameter("csv") != null;
      ExportWriter content = this.buildPageContent(surveyName, csv);
      String fileName = csv ? "def_lang.csv" : "def_lang.lrs";
      File tempFile = PathBuilder.build(new String[]{this.documentRoot, String.valueOf(id.getName()) + System.currentTimeMillis() + "_" + fileName});

      try {
         content.saveToFile(tempFile.getAbsolutePath(), "UTF-8");
         this.sendFileAttachment(response, tempFile, fileName);
      } catch (IOException e) {
         e.printStackTrace();
         this.sendDownloadError(response);
      } finally {
         if (tempFile.exists()) {
            tempFile.delete();
         }

      }

   }

   /**
    * Streams the survey archive and then deletes the archive's whole parent folder, so the archive
    * is expected in its own download folder. A missing archive sends download.error.
    */
   private void sendArchiveFile(HttpServletResponse response, String surveyName) {
      File archive;
      if ((archive = this.resourceAccess.getArchiveFile(surveyName)) != null && archive.exists()) {
         try {
            this.sendFileAttachment(response, archive, archive.getName());
         } catch (IOException e) {
            this.resourceAccess.log(LOGLEVEL.ERROR, surveyName, "Couldn't stream archive " + archive.getAbsolutePath());
            this.resourceAccess.log(LOGLEVEL.ERROR, "Couldn't stream archive " + archive.getAbsolutePath());
         } finally {
            try {
               FileUtils.deleteDirectory(archive.getParentFile());
            } catch (FileNotFoundException e) {
               this.resourceAccess.log(LOGLEVEL.ERROR, surveyName, "Couldn't delete download archivefolder " + archive.getParentFile().getAbsolutePath());
               this.resourceAccess.log(LOGLEVEL.ERROR, "Couldn't delete download archivefolder " + archive.getParentFile().getAbsolutePath());
            }

         }
      } else {
         this.sendDownloadError(response);
      }
   }

    /**
     * Serves the requested backup file and removes its download folder.
     */
    private void streamBackup(HttpServletRequest request, HttpServletResponse response, String surveyName) {

        // The folder holding the backup is deleted after the send attempt, whether streaming
        // succeeded or not.
        String filename = request.getParameter("filename");

        File backupFile = resourceAccess.getBackupFile(surveyName, filename);

        if (backupFile == null || !backupFile.exists()) {
            sendDownloadError(response);
            return;
        }

        try {
            sendFileAttachment(response, backupFile, backupFile.getName());
        } catch (IOException e) {
            resourceAccess.log(LOGLEVEL.ERROR, surveyName, "Couldn't stream backup " + backupFile.getAbsolutePath());
            resourceAccess.log(LOGLEVEL.ERROR, "Couldn't stream backup " + backupFile.getAbsolutePath());
        } finally {

            try {
                FileUtils.deleteDirectory(backupFile.getParentFile());
            } catch (FileNotFoundException e) {
                resourceAccess.log(LOGLEVEL.ERROR, surveyName, "Couldn't delete download backupfolder " + backupFile.getParentFile().getAbsolutePath());
                resourceAccess.log(LOGLEVEL.ERROR, "Couldn't delete download backupfolder " + backupFile.getParentFile().getAbsolutePath());
            }
        }
    }

    /**
     * Query the parameter filename and send the content of the corresponding
     * image file to the client.
     */
    private void sendImage(HttpServletRequest request, HttpServletResponse response, String surveyName) {

        // The content type is set before writing; when the image cannot be written the status
        // becomes 500, which only takes effect if nothing has been sent yet.
        String filename = request.getParameter("filename");

        response.setContentType("image/png");

        try {
            if (!resourceAccess.writeImage(surveyName, filename, response.getOutputStream())) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Process the commands coming from the quota view.
     */
    private void processQuotaDeletion(HttpServletRequest request, HttpServletResponse response, LoginID loginId, String surveyId) throws IOException {

        // An edit parameter opens the quota editor. Otherwise, with delete and confirm=yes, the
        // checked quota names var1 to var<num> are deleted, and the quota section is redrawn
        // either way.
        if (request.getParameter("edit") != null) {
            pageSender.showQuotaEditor(request, response, loginId, surveyId);
            return;
        }
        else {
            // num is the quota count written by buildQuotaTable; checkboxes that were not ticked
            // arrive as missing parameters and are skipped.
            int count = ScriptValueParser.parseInt(request.getParameter("num"));
            String deleteParam = request.getParameter("delete");
            String confirm = request.getParameter("confirm");

            if (confirm == null)
                confirm = "";

            if (deleteParam != null && confirm.equals("yes")) {

                ExportWriter varList = new ExportWriter();
                
                for (int i = 0; i < count; ++i) {

                    String var = request.getParameter("var" + (i + 1));

                    if (var != null) {
                        varList.addLine(var);
                    }
                }

                // deleteQuotas is skipped when no names arrived. The quota section is rendered
                // either way.
                if (varList.size() > 0) {
                    resourceAccess.deleteQuotas(loginId, surveyId, varList);
                }

            }

            writeQuotaSection(response.getWriter(), loginId, surveyId);
        }
    }

    /**
     * Expands the script, writes it to a temp file and delivers it as
     * attachment to the client
     */
    private void exportSkriptExpanded(HttpServletResponse response, LoginID loginId, String surveyName) {
        
        // The script is read through the expander completely before anything is sent; a read
        // failure sends download.error instead of a partial file.
        ExportWriter outputList = new ExportWriter();

        LineReader preprocessor = new ScriptExpander(resourceAccess.getScript(surveyName, logger), null);

        try {
            String ln;
            while ((ln = preprocessor.readLine()) != null) {
                outputList.addLine(ln);
            }
        } catch (Exception e) {
            // a script that can't be read whole is not sent in part
            e.printStackTrace();
            sendDownloadError(response);
            return;
        }

        // The temporary name carries user name and milliseconds so concurrent exports differ; the
        // client sees skript_expanded.q.
        String filepath = documentRoot + "/" + loginId.getName() + System.currentTimeMillis() + "_skript_expanded.q";

        File outfile = new File(filepath);

        try {
            outputList.saveToFile(outfile.getAbsolutePath(), "UTF-8");
            sendFileAttachment(response, outfile, "skript_expanded.q");

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outfile.exists())
                outfile.delete();
        }
    }

    /**
     * Receives the params:
     * cb_interviews ID Zustand
     * 
     * and calls completeSurvey() for the according cases
     */
    private void freezeInterviews(HttpServletRequest request, PrintWriter writer) {
        // Completes the interviews checked in the list. Each value must be two space-separated
        // parts, used as the first and second lookup argument. The message reports the number of
        // submitted values, not the number completed, followed by the failures.
        int cInterviews = 0;
        ExportWriter failedInterviews = new ExportWriter();
        String interviews[] = request.getParameterValues("cb_interviews");

        if (interviews != null) {

            cInterviews = interviews.length;

            for (final String aInterview : interviews) {
                String iIdAndIStatus[] = aInterview.split(" ");

                if (iIdAndIStatus.length == 2) {
                    String iId = iIdAndIStatus[0];
                    String iStatus = iIdAndIStatus[1];

                    // A missing view is skipped silently, and so is a value that does not split
                    // into exactly two parts.
                    HtmlSurveyPage page = activeCases.find(iId, iStatus, "");

                    if (page != null) {
                        try {
                            page.completeSurvey();
                        } catch (Exception e) {
                            failedInterviews.addLine(", failed: " + iId + " " + iStatus);
                        }
                    }
                }
            }
        }
        printMessage(
                cInterviews + " " + Ressources.texts.get("SA_INTERVIEWS_FROZEN") + " " + failedInterviews.toString(), writer,
                Ressources.PAGE.CONTENTFRAME, Ressources.MSG_TYPE.INFO);
    }

    /**
     * Sends a text or gtc export of the survey as attachment and deletes it afterwards.
     */
    private void downloadFile(HttpServletRequest request, HttpServletResponse response, String surveyName) {
        // Sends an export built from a file in the survey's text or gtc folder and deletes the
        // export afterwards. Any location other than gtc is treated as text.
        String filename = request.getParameter("filename");
        LOCATION location = null;

        try {
            location = LOCATION.valueOf(request.getParameter("location"));
        } catch (Exception e) {
        }

        if (location != LOCATION.gtc)
            location = LOCATION.text; // don't accept unknown parameters

        String surveysPath = resourceAccess.getSurveyPath();
        // The requested file must resolve inside the location folder: "report.txt" passes, "../x"
        // resolves outside, and the request ends without output.
        File temp = PathBuilder.build(new String[] { surveysPath, surveyName, location.name(), filename });
        File exportDir = PathBuilder.build(new String[] { surveysPath, surveyName, location.name() });

        if (!isInside(exportDir, temp)) {
            return;
        }

        File download;

        if (location == LOCATION.text) {
            download = resourceAccess.createTextExport(temp);
        } else {
            download = resourceAccess.createGtcExport(temp);
        }

        // When no export file exists, nothing is written to the response.
        if (!download.exists()) {
            return;
        }

        try {
            sendFileAttachment(response, download, download.getName());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {

            // A delete that fails is logged in the survey log.
            if (!download.delete()) {
                resourceAccess.log(LOGLEVEL.ERROR, surveyName, "Couldn't delete " + download.getAbsolutePath());
            }
        }
    }

    /**
     * Opens a survey or backup file with the default application of the server's desktop and then
     * redraws the listing it came from. An unknown location shows the unknown-error message.
     */
    private void openFile(HttpServletRequest request, HttpServletResponse response, String surveyName) throws IOException {
        String filename = request.getParameter("filename");
        LOCATION location;

        try {
            location = LOCATION.valueOf(request.getParameter("location"));
        } catch (Exception e) {
            printMessage(Ressources.texts.get("ERR_UNKNOWN"), response.getWriter(), Ressources.PAGE.CONTENTFRAME,
                    Ressources.MSG_TYPE.ERROR);
            return;
        }

        File openFile = null;
        File openBase = null;

        // Each location has its own base folder; backup uses basePath, while database, gtc and
        // text lie under the survey folder.
        switch (location) {
            case backup:
                openFile = PathBuilder.build(new String[] { basePath, filename });
                openBase = PathBuilder.build(new String[] { basePath });
                break;
            case database:
                openFile = PathBuilder.build(new String[] { resourceAccess.getSurveyPath(), surveyName, filename });
                openBase = PathBuilder.build(new String[] { resourceAccess.getSurveyPath(), surveyName });
                break;
            case gtc:
            case text:
                openFile = PathBuilder.build(new String[] { resourceAccess.getSurveyPath(), surveyName, location.name(), filename });
                openBase = PathBuilder.build(new String[] { resourceAccess.getSurveyPath(), surveyName, location.name() });
                break;
        }

        // A file outside its base folder is dropped, so nothing is opened and no page is redrawn.
        if (openFile != null && !isInside(openBase, openFile)) {
            openFile = null;
        }

        if (openFile != null && openFile.exists()) {
            String msg = "";

            try {
                // A failure to open, for example when no application is registered for the file
                // type, only sets the message shown on the redrawn page.
                Desktop.getDesktop().open(openFile);
            } catch (Exception e) {
                msg = Ressources.texts.get("MSG_DEFAULT_APP_FOR_FILETYPE");
            }

            switch (location) {
                case backup:
                    pageSender.showBackups(response);
                    break;
                case gtc:
                    PrintWriter gtcWriter = response.getWriter();
                    renderFileMenu(surveyName, gtcWriter, msg);

                    break;
                case text:
                    this.pageSender.showTexts(response, surveyName, msg, false);
                    break;
                // Opening a database file redraws nothing.
                case database:
                    break;
            }
        }
    }

    /**
     * Compares canonical paths, with the base ending in a separator. "/a/b/c.txt" is inside
     * "/a/b", "/a/bc.txt" is not, and "/a/b" itself is not. A null argument or an I/O error
     * returns false.
     */
    private static boolean isInside(File base, File file) {
        if (base == null || file == null) {
            return false;
        }
        try {
            String root = base.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the survey's case history to a temporary file named after user and milliseconds,
     * sends it as casehistory.log and deletes it afterwards.
     */
    private void exportCaseHistory(HttpServletResponse response, LoginID loginID, String surveyId) {
        ExportWriter caseHistory = resourceAccess.getCaseHistory(surveyId);

        String filepath = documentRoot + "/" + loginID.getName() + System.currentTimeMillis() + "_casehistory.log";

        File outfile = new File(filepath);

        try {
            caseHistory.saveToFile(outfile.getAbsolutePath(), "UTF-8");
            sendFileAttachment(response, outfile, "casehistory.log");

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outfile.exists())
                outfile.delete();
        }
    }

    /**
     * Gets the admin template resource, fills it with the given content and 
     * sends it to the client
     */
    public final void printMessage(String message, PrintWriter writer, Ressources.PAGE page, Ressources.MSG_TYPE type) {
        
        // MENUFRAME messages are written bare; every other page wraps the message in
        // admintempl.html.
        String adminTemplate;

        switch (page) {
            case MENUFRAME:
                adminTemplate = null;
                break;
            default:
                adminTemplate = "admintempl.html";
                break;
        }

        Ressources.CSS_CLASS cssClass = Ressources.CSS_CLASS.INFO_MSG;

        // INFO keeps the info class; only ERROR and WARNING change it.
        switch (type) {
            case ERROR:
                cssClass = Ressources.CSS_CLASS.ERROR_MSG;
                break;
            case INFO:
                break;
            case WARNING:
                cssClass = Ressources.CSS_CLASS.WARNING_MSG;
                break;
        }

        String html = Ressources.element(Ressources.DOM_ELEMENT.DIV, message, cssClass);

        // Compared with the localized texts: the session-timeout text adds a redirect to the login
        // page after 3000 ms, and the survey missing, deleted, archived and imported texts add a
        // redirect to the admin page.
        if (message.equals(Ressources.texts.get("ERR_SESSION_TIMEOUT"))) {
            html = Ressources.element(Ressources.DOM_ELEMENT.DIV, message, cssClass, "");
            html += "<script type=\"text/javascript\">setTimeout(\"window.location.href = '" + actionUrl
                    + "?action=login'\", 3000);</script>";
        }

        else if (message.equals(Ressources.texts.get("ERR_SURVEY_MISSING"))
                || message.equals(Ressources.texts.get("MSG_SURVEY_DELETED"))
                || message.equals(Ressources.texts.get("MSG_SURVEY_ARCHIVED"))
                || message.equals(Ressources.texts.get("MSG_SURVEY_IMPORTED"))) {

            html = Ressources.element(Ressources.DOM_ELEMENT.DIV, message, cssClass, "refresh_request");

            html += "<script type=\"text/javascript\">setTimeout(\"window.location.href = '" + actionUrl
                    + "?action=admin'\", 3000);</script>";
        }

        // print to no template
        if (adminTemplate == null) {

            writer.print(html);
        }
        // write to template
        else {

            ObjectRegistry registry = null;
            HtmlTemplate adminContent = new HtmlTemplate(resourceAccess.readFile(null, adminTemplate));

            registry = new ObjectRegistry();

            registry.add(new quabedex.base.DataEntity("@content", html));
            // The template is filled from this registry, so the placeholders @content and @dummy
            // must both be present; its other markers stay empty here.
            registry.add(new quabedex.base.DataEntity("@dummy", ""));
            for (String marker : new String[] { "@header", "@login", "@logout", "@body" })
                registry.add(new quabedex.base.DataEntity(marker, ""));

            // Template markers that have no entry in the registry would keep their raw text, so
            // each one is given a value here.
            adminContent.fill(registry).write(writer);
        }
    }

    /**
     * Build a login page and stream it out to the client
     */
    private void writeLoginForm(HttpServletRequest req, PrintWriter writer) {

        // Builds the login form, posting action initiallogin, and wraps it in the page template
        // with the session's login state.
        ExportWriter exp = new ExportWriter();

        exp.addLine("<div class=\"qGroup3\">");

        exp.addLine("<form action=\"" + actionUrl + "\" method=\"POST\" name=\"gess\">");
        exp.addLine("  <input type=\"hidden\" name=\"action\" value=\"initiallogin\">");
        exp.addLine("  <h1>" + Ressources.texts.get("TITLE_LOGIN") + "</h1>");
        exp.addLine(LoginID.getLoginFields());
        exp.addLine("  <input type=\"submit\" style=\"visibility:hidden; height:0px;\" value=\"...\" name=\"login\">");
        exp.addLine("  <a class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.MENU_BUTTON) + "\" onclick=\"getForm('gess').submit()\">"
                + Ressources.element(Ressources.DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_LOGIN"),
                        Ressources.CSS_CLASS.NONE) + "</a>");

        exp.addLine("</form>");
        exp.addLine("</div>");

        // An earlier login may still be in the session; the template then shows it as logged in.
        LoginID loginId = (LoginID) req.getSession().getAttribute("qlogin");

        writeLoginPage(loginId, exp, null, null, writer, false);
    }


  /**
   * Replaces the five HTML special characters with entities, for example "a<b & 'c'" becomes
   * "a&lt;b &amp; &#39;c&#39;". null stays null.
   */
  private static String escapeHtml(String s)
  {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray())
    {
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Builds the admin menu for a login: survey selection, survey buttons by right, reporting
   * entries by the survey's reporting filter, configuration entries and the license icon. Without
   * a login nothing is written.
   */
  private void writeAdminMenu(HttpServletRequest request, LoginID id, PrintWriter writer, String survey)
  {
    if (id == null)
    {
      // authentification failed ...
      return;
    }
    
    // fetch survey list
    this.resourceAccess.setSelectedSurvey(id.getId(), survey);
    String[] assignments = resourceAccess.getSurveys(id).getLines();

	// restricted limits the menu to the given survey, and only if it is among the user's
	// assignments; otherwise the no-assignment message shows.
	boolean restr = request.getParameter("restricted") != null;
    // check for empty assignment
    boolean noAssignment = assignments.length == 0;

    // check whether a restricted survey was selected
    if (restr)
    {
      noAssignment = true;
      for (String assignment : assignments)
        if (assignment.equals(survey))
          noAssignment = false;
    }

    // render menu html
    String sizes = Ressources.cssClass(Ressources.CSS_CLASS.MENU_BUTTON);
    LineBuffer menu = new LineBuffer();
    menu.addLine("<form action=\"" + this.actionUrl + "\" method=\"GET\" name=\"qmenu\">");
    menu.addLine("<input type=hidden name=action value=adminmenu>");

    String insurvey = survey;

    // display list of surveys
    if (!noAssignment)
    {
      SurveyOrder order = resourceAccess.getSurveyOrder();

      // display list of surveys:
      List<String> list = new LinkedList<String>();
      for (String k : assignments)
        list.add(k);

      // sort surveys:
      Collections.sort(list, new SurveyOrderComparator(order, id.getId()));

      menu.addLine("<table>");
      menu.addLine("  <tr><th>" + Ressources.texts.get("MENU_SURVEY") + "</th></tr>");
      menu.addLine("  <tr>");
      menu.addLine("    <td>");
      if (!restr)
      {
        // list with active/ inactive surveys:
        String defaultSurvey = null;
        List<String> active = new LinkedList<String>(),
            inactive = new LinkedList<String>();
        for (String k : list)
        {
          // scan each survey: use name & an additional title (if available)
          SurveySettings sjs = resourceAccess.getSurveySettings(k);
          String title = sjs.getTitle();
          title = JsonMapper.isEmpty( title) ? "" : " (" + title + ")";
          // The survey passed in is marked selected; when none was passed, the first active survey
          // is selected and also becomes the target of the reporting menu.
          String selected = (survey != null && survey.equals(k) ? " selected" : "");
          if (sjs.isActive() == true)
          {
            // active surveys:
            if (insurvey == null)
            {
              // preselect the first active survey if none was given
              insurvey = k;
              selected = " selected";
            }
            active.add(String.format("          <option value=\"%s\"%s>%s%s</option>", k, selected, k, title));
          }
          else
          {
            // inactive surveys:
            if (defaultSurvey == null)
              defaultSurvey = k;
            inactive.add(String.format("          <option value=\"%s\"%s>%s%s</option>", k, selected, k, title));
          }
        }
        // With no active survey, the first inactive one serves as the reporting target, but it is
        // not marked selected.
        if (insurvey == null)
          insurvey = defaultSurvey;

        // droplist for loading surveys
        menu.addLine("      <select class=\"survey_select\" name=\"survey\" onchange=\"refreshAdmin()\">");
        if (active.size() > 0)
        {
          // write active surveys
          menu.addLine("        <optgroup label=\"" + Ressources.texts.get("TXT_ACTIVE_SURVEYS") + "\">");
          menu.addLines(active);
          menu.addLine("        </optgroup>");
        }
        if (inactive.size() > 0)
        {
          // write inactive surveys
          menu.addLine("        <optgroup label=\"" + Ressources.texts.get("TXT_DISABLED_SURVEYS") + "\">");
          menu.addLines(inactive);
          menu.addLine("        </optgroup>");
        }
        menu.addLine("      </select>");
        menu.addLine("      <img id='survey_select_sort_icon' src='./css/qgui/icons/arrow_down.png' onclick='GUI.menu.select.toggleSort()'>");
      }
      else
      {
        // restricted: only the given survey
        menu.addLine("      <input type='text' value='" + escapeHtml(survey) + "' class=\"survey_select\" name=\"survey\" readonly>");
      }

      if (id.hasRight(USERRIGHT.editsurvey))
      {
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'start');\">"
            + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_START"), Ressources.CSS_CLASS.NONE) + "</a>");
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'edit');\">"
            + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_EDIT"), Ressources.CSS_CLASS.NONE) + "</a>");
        menu.addLine("      <a class=\"" + sizes + "\" " + "onclick=\"showInFrame('qmenu', 'sendsurvey');\"" + ">"
            + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_UPLOAD"), Ressources.CSS_CLASS.NONE) + "</a>");
      }
      // translation process:
      if (id.hasRole(USERROLE.translator))
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'translation');\">"
            + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_TRANSLATION"), Ressources.CSS_CLASS.NONE) + "</a>");
      if (RenderOptions.isLocal())
        RenderOptions.refresh();
      if (id.hasRight(USERRIGHT.exportdata, USERRIGHT.editdatasets))
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"GUI.menu.dataexport();\">"
            + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_DATA_EXPORT"), Ressources.CSS_CLASS.NONE) + "</a>");
      menu.addLine("    </td>");
      menu.addLine("  </tr>");
      menu.addLine("</table>");
    }
    else
    {
      // no assignment:
      menu.addLine(quabedex.base.Ressources.element(DOM_ELEMENT.DIV, quabedex.base.Ressources.texts.get("ERR_NO_ASSIGNMENT"),
          Ressources.CSS_CLASS.ERROR_MSG));
    }

    // reporting menu:
    ReportingUserFilter p = null;
    // The reporting table is shown only for a target survey, the viewreporting right and a filter
    // that enables at least one of quota, statistics, tables or overview; p is fetched inside the
    // condition.
    if (insurvey != null && id.hasRight(USERRIGHT.viewreporting)
        && ((p = resourceAccess.getReportingFilter(insurvey, id.getId())).showQuota() || p.showStatistics()
            || p.showTables() || p.showOverview()))
    {
      menu.addLine("<table>");
      menu.addLine("<tr><th>" + Ressources.texts.get("MENU_REPORTING") + "</th></tr>");
      menu.addLine("<tr><td>");
      if (p.showOverview())
        menu.addLine("<a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'surveyoverview')\">"
            + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_OVERVIEW"), Ressources.CSS_CLASS.NONE) + "</a>");
      if (p.showQuota())
        menu.addLine("<a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'summary')\">"
            + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_QUOTA"), Ressources.CSS_CLASS.NONE) + "</a>");
      if (p.showStatistics())
        menu.addLine(
            "<a class=\"" + sizes + "\" onclick=\"changeFormAction('qmenu', 'surveystats'); "
                + "showInFrame('qmenu', ''); changeFormAction('qmenu', 'adminmenu');\">"
                + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_STATISTICS"), Ressources.CSS_CLASS.NONE)
                + "</a>");
      if (p.showTables())
      {
        // Without accepted gtc terms the tables button is drawn inactive, with a tooltip and no
        // click action.
        String titleClass = resourceAccess.isGtcAccepted() ? "" : " tttitle=\"" + Ressources.texts.get("INFO_NO_GTC") + "\"";
        String newSizes = resourceAccess.isGtcAccepted()
            ? sizes
            : Ressources.cssClass(Ressources.CSS_CLASS.MENU_BUTTON_INACTIVE);
        String action = resourceAccess.isGtcAccepted() ? "onclick=\"GUI.menu.tables();\"" : "";
        menu.addLine(
            "<a" + titleClass + " class=\"" + newSizes + "\" " + action + ">"
                + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_TABLES"), Ressources.CSS_CLASS.NONE)
                + "</a>");
      }
      menu.addLine("</td></tr>");
      menu.addLine("</table>");
    }

    // configuration menu:
    if (id.hasRight(USERRIGHT.editsurvey, USERRIGHT.createsurvey, USERRIGHT.editusers, USERRIGHT.viewserverstatus))
    {
      menu.addLine("<table>");
      menu.addLine("  <tr><th>" + Ressources.texts.get("MENU_CONFIG") + "</th></tr>");
      menu.addLine("  <tr>");
      menu.addLine("    <td>");
      if (id.hasRight(USERRIGHT.editsurvey))
      {
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'overview')\">"
            + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_OVERVIEW"), Ressources.CSS_CLASS.NONE) + "</a>");
        if (RenderOptions.isLocal() && adbFileExists())
          menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'androidmenu')\">"
              + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_ANDROID"), Ressources.CSS_CLASS.NONE)
              + "</a>");
      }
      if (id.hasRight(USERRIGHT.createsurvey))
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'new')\">"
            + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_SURVEY_MANAGER"), Ressources.CSS_CLASS.NONE)
            + "</a>");
      if (id.hasRight(USERRIGHT.editusers))
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'userconfig')\">"
            + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_USER"), Ressources.CSS_CLASS.NONE) + "</a>");
      if (RenderOptions.isLocal())
      {
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'doc')\">"
            + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_DOC"), Ressources.CSS_CLASS.NONE) + "</a>");
      }
      if (id.hasRight(USERRIGHT.viewserverstatus))
        menu.addLine("      <a class=\"" + sizes
            + "\" onclick=\"GUI.setHttpPost('qmenu'); showInFrame('qmenu', 'status'); GUI"
            + ".setHttpGet('qmenu');\">"
            + Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_STATUS"), Ressources.CSS_CLASS.NONE) + "</a>");
      menu.addLine("    </td>");
      menu.addLine("  </tr>");
      menu.addLine("</table>");
    }

    menu.addLine("</form>");

    String licenseTitle;
    if (!licensed)
      licenseTitle = quabedex.base.Ressources.texts.get("TXT_VERSION_DEMO");
    else
    {
      licenseTitle = quabedex.base.Ressources.texts.get("TXT_VERSION_FULL");
      // Local installations also show the install id divided by one million: 3000123 gives "[ID
      // 3]".
      if (RenderOptions.isLocal())
        licenseTitle += " [ID " + (installId / 1000000) + "]";
      licenseTitle += "<br> -> " + formatExpiryDate(expiryTime);
      if (licensee != null)
        licenseTitle += "<br>" + licensee; 
    }

    // show licensing info:
    menu.addLine("<script type='text/javascript'>GUI.insertTooltips(); GUI.showLicensedIcon(" + id.hasRight(USERRIGHT.license) + ", "
        + licensed + ", \"" + licenseTitle + "\", \"" + quabedex.base.Ressources.texts.get("TXT_LICENSING_TITLE")
        + "\", \"" + quabedex.base.Ressources.texts.get("TXT_LICENSING") + "\")</script>");
    // The menu uses the admin template even in CAPI runtime, since unlimitedScreen is true.
    writeLoginPage((LoginID) request.getSession().getAttribute("qlogin"), menu, null, null, writer, true);
  }

  /**
   * writes pages or performs actions after user interaction with admin menu
   */
  private void dispatchAdminAction(HttpServletRequest request, LoginID id, HttpServletResponse response) throws IOException
  {
    // store user selection
    String survey = request.getParameter("survey");
    // The chosen survey is stored in the session before any branch, so later pages of the session
    // can read it. The first parameter that matches a branch the user has the right for decides
    // the page.
    request.getSession().setAttribute("survey", survey);

    if (id.hasRight(USERRIGHT.viewreporting))
    {
      // display dataset reports or quotas
      if (request.getParameter("summary") != null)
      {
        // Reporting pages come first, so summary or surveyoverview wins over any other parameter
        // sent along.
        this.writeQuotaPage(response.getWriter(), id, survey);
        return;
      }
      else if (request.getParameter("surveyoverview") != null)
      {
        this.writeSurveyOverview(request, id, response.getWriter(), survey);
        return;
      }
    }

    // display configuration menu elements:
    if (id.hasRight(USERRIGHT.editsurvey))
    {
      if (request.getParameter("start") != null)
      {
        this.pageSender.startSurvey(response, survey, this.headerText);
        return;
      }
      else if (request.getParameter("edit") != null)
      {
        this.pageSender.editSurvey(response, id, survey, null);
        return;
      }
      else if (request.getParameter("overview") != null)
      {
        PrintWriter writer = response.getWriter();
        if (id != null)
        {
          // Lists every assigned survey that is active; with no assignment at all, only an info
          // message is written.
          String[] assignments = this.resourceAccess.getSurveys(id).getLines();
          LineBuffer htmlcode = new LineBuffer();
          if (assignments.length == 0)
          {
            htmlcode.addLine("  " + Ressources.element(DOM_ELEMENT.DIV, Ressources.texts.get("OV_NO_ACTIVE_SURVEYS"),
                Ressources.CSS_CLASS.INFO_MSG));
            htmlcode.writeTo(writer);
            return;
          }
          htmlcode.addLine("<div class=\"qGroup3\">");
          htmlcode.addLine("<h1>" + Ressources.texts.get("TITLE_OVERVIEW") + "</h1>");
          // overview of all active surveys
          for (String k : assignments)
            if (this.resourceAccess.getSurveySettings(k).isActive())
              CapiActionHandler.writeOverviewRow(htmlcode, this.resourceAccess.getSurveyInfo(k), k);
          htmlcode.addLine("</div>");
          htmlcode.writeTo(writer);
          return;
        }
        return;
      }
      else if (request.getParameter("androidmenu") != null)
      {
        this.showAdbManager(response.getWriter(), "");
        return;
      }
      else if (request.getParameter("sendsurvey") != null)
      {
        this.writeUploadForm(request, id, response.getWriter(), survey);
        return;
      }
    }

    // translation mode:
    if (id.hasRight(USERRIGHT.translate))
    {
      if (request.getParameter("translation") != null)
      {
        this.pageSender.translateSurvey(response, survey, id);
        return;
      }
    }
    if (RenderOptions.isLocal())
      RenderOptions.refresh();

    // user can manage survey content and datasets related stuff:
    if (id.hasRight(USERRIGHT.exportdata, USERRIGHT.editdatasets))
    {
      // survey administration: export dataset:
      if (request.getParameter("exportdata") != null)
      {
        this.pageSender.exportData(request, response, id, survey, false, false);
        return;
      }
    }
    // display server status:
    if (id.hasRight(USERRIGHT.viewserverstatus) && request.getParameter("status") != null)
      this.pageSender.showStatus(response, id);
    else if (id.hasRight(USERRIGHT.createsurvey) && request.getParameter("new") != null)
      this.pageSender.surveyManager(request, response, id, false);
    else if (id.hasRight(USERRIGHT.editusers) && request.getParameter("userconfig") != null)
      this.writeUserTable(response.getWriter(), "");
    else if (request.getParameter("doc") != null)
      this.pageSender.showDocumentation(response);
  }

  /**
   * writes the qsum-page containing a quota table
   * 
   * @param writer PrintWriter ; output writer
   * @param id LoginID ; user access data
   * @param survey String ; the selected survey
   */
  private void writeQuotaPage(PrintWriter writer, LoginID id, String survey)
  {
    // Writes the reporting quota page. Users with the viewreporting right see only the quotas that
    // the reporting statistics assign to their id; when no statistics exist, every quota is shown.
    if (survey != null)
    {
      LineBuffer htmlcode = new LineBuffer();
      htmlcode.addLine("<div class=\"qGroup3\">");
      htmlcode.addLine("<h1>" + Ressources.texts.get("TITLE_QUOTA") + " (" + escapeHtml(survey) + ")" + "</h1>");

      QuotaStatus status = this.resourceAccess.getQuotaStatus(survey);
      String caption = status.active
          ? Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("TXT_ACTIVE"), Ressources.CSS_CLASS.ACTIVE)
          : Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("TXT_INACTIVE"), Ressources.CSS_CLASS.INACTIVE);
      htmlcode.addLine(Ressources.element(DOM_ELEMENT.DIV, Ressources.texts.get("TXT_STATUS") + ": " + caption,
          Ressources.CSS_CLASS.NONE));

      // write quota table
      Set<String> selectedElements = null;
      if (id.hasRight(USERRIGHT.viewreporting))
      {
        // collect the elements assigned to this user:
        LineBuffer stat = this.resourceAccess.getReportingStatistics(survey);
        if (stat != null)
        {
          String uid = id.getId();
          selectedElements = new HashSet<String>();
          stat.rewind();
          while (stat.hasNextLine())
          {
            String nextLine = stat.nextLine();
            // Each statistics line is an element followed by user ids: "Q1 u1 u2" makes Q1 visible
            // to u1 and u2.
            Token[] parts = Token.tokenize(nextLine);
            if (parts.length > 0)
            {
              String element = parts[0].getText();
              if (parts.length > 1)
                for (int k = 1; k < parts.length; k++)
                  if (parts[k].getText().equals(uid))
                    selectedElements.add(element);
            }
          }
        }
      }

      // Read-only table: no editing, no users column, and qsum as the summary value for the form.
      ExportWriter table = this.buildQuotaTable(id, false, false, "qsum", selectedElements, survey);
      htmlcode.append(table);
      htmlcode.addLine("</div>");
      htmlcode.writeTo(writer);
    }
  }

  /**
   * processes data entered data and prints a result-page with a new user table or the edit page again
   */
  private void handleUserEdit(HttpServletRequest request, HttpServletResponse response, LoginID id) throws IOException
  {
    // Validates the user form and saves the user, then redraws the user table with the save error,
    // if any. Every validation failure redraws the form with a message and the entered values.
    RessourceAccess ra = this.resourceAccess;
    // retrieve data
    String editedUid = request.getParameter("uidtoedit");
    // A non-empty uidtoedit means an existing user is edited; it is the id the stored user is
    // looked up and removed by.
    boolean isEdit = !JsonMapper.isEmpty(editedUid);

    // check if all entries have been filled
    String companyName = request.getParameter("ucompany");
    String userName = request.getParameter("uname");
    String uid = request.getParameter("uid");
    String password = request.getParameter("upassword");
    String accessName = request.getParameter("uaccess");
    String apiKey = request.getParameter("uapikey");
    USERROLE access = null;
    try
    {
      access = USERROLE.valueOf(accessName);
    }
    catch (Exception k)
    {
    }

    // build user from the form data:
    LoginID luid = new LoginID(companyName, userName, password, uid, apiKey, access);

    // Company, name and password are required; the role may be missing or unknown and then stays
    // null.
    if (JsonMapper.isEmpty(companyName) || JsonMapper.isEmpty(userName) || JsonMapper.isEmpty(password))
      writeEditUserForm(response.getWriter(), luid, Ressources.texts.get("MSG_USER_PROPS_MISSING"));
    else
    {
      // retrieve user from server (it is put back when the new data can't be saved)
      LoginID oldUser = isEdit ? ra.getUser(editedUid) : null;
      // password has not been changed
      if (isEdit && password.equals("*****"))
      {
        // and keep the stored password
        password = oldUser.getPassword();
        luid.setPassword(password);
      }

      // check permission, for the new role and for the user that is edited:
      if ((luid.isPrivileged() || oldUser != null && oldUser.isPrivileged()) && id.isPrivileged() == false)
      {
        writeEditUserForm(response.getWriter(), luid, Ressources.texts.get("ERR_NO_PERMISSION"));
        return;
      }

      // check syntax: only alpha-numeric characters are allowed:
      Pattern p = Pattern.compile("^[\\w]*$");
      if (!p.matcher(companyName).matches())
      {
        writeEditUserForm(response.getWriter(), luid, String.format("%s (%s)",
            Ressources.texts.get("MSG_CHAR_RESTRICTION"), companyName));
        return;
      }
      if (!p.matcher(userName).matches())
      {
        writeEditUserForm(response.getWriter(), luid, String.format("%s (%s)",
            Ressources.texts.get("MSG_CHAR_RESTRICTION"), userName));
        return;
      }
      // A value that already starts with "sha:" is a stored hash and skips the character check.
      if (!password.startsWith("sha:"))
      {
        if (!p.matcher(password).matches())
        {
          writeEditUserForm(response.getWriter(), luid, //
              String.format("%s (%s)", Ressources.texts.get("MSG_CHAR_RESTRICTION"), //
                  Ressources.texts.get("TXT_PASSWORD")));
          return;
        }
      }

      // readjust LoginId-object:
      if (uid == null || uid.length() <= 0)
      {
        // default uid: company_name
        uid = companyName + "_" + userName;
        luid.setUid(uid);
      }
      if (!p.matcher(uid).matches())
      {
        writeEditUserForm(response.getWriter(), luid, String.format("%s (%s)",
            Ressources.texts.get("MSG_CHAR_RESTRICTION"), uid));
        return;
      }

      // remove existing user:
      if (isEdit)
        ra.removeUser(editedUid);

      // add user with new data:
      // change password to hashcode if not already changed:
      if (password != null && !password.startsWith("sha:"))
      {
        // replace the password by its hash
        String hash = ScriptValueParser.hash(password);
        luid.setPassword("sha:" + hash);
      }

      // save user
      String error = this.resourceAccess.saveUser(luid);
      // When saving the new data fails, the previously stored user is saved again.
      if (error != null && oldUser != null)
        ra.saveUser(oldUser);
      // render user table
      this.writeUserTable(response.getWriter(), error);
    }
  }

	/**
	 * Replaces the survey's access list with all checked access values and saves the settings; no
	 * values leaves a null array for setAccess.
	 */
	private void saveAccessSettings(HttpServletRequest request, HttpServletResponse response, LoginID id, String qName){
		 String access[] = request.getParameterValues("access");
		 SurveySettings js = resourceAccess.getSurveySettings(qName);
		 js.setAccess(access);
		 resourceAccess.saveSurveySettings(qName, js);
		 pageSender.showMessage(response, id, qName, Ressources.texts.get("UA_SAVED"));
	}

	
	/**
	 * Fills the template with the content, the login state and a logout link. CAPI runtime uses
	 * capitempl.html unless unlimitedScreen asks for the admin template.
	 */
	private void writeLoginPage(LoginID id, ExportWriter htmlLayout, ExportWriter htmlHeader, ExportWriter htmlFooter, PrintWriter pw, boolean unlimitedScreen){
		final String template;
		
		if (RuntimeFlags.isCapi() && !unlimitedScreen){
			template = "capitempl.html";
		} else {
			template = "admintempl.html";
		}

		HtmlTemplate layout = new HtmlTemplate(resourceAccess.readFile(null, template)); 
		ObjectRegistry or = new ObjectRegistry();
		
		// write html
		ExportWriter tempWriter = new ExportWriter();
		tempWriter.append(htmlLayout);
		or.add(new DataEntity("@content", tempWriter.toString()));

		// login section
		String loggedString = Ressources.texts.get("TXT_LOGGED_OUT");
		if (id != null){
			or.add(new DataEntity("@logout", "<a href=\"" + actionUrl + "?action=logout\">" + Ressources.texts.get("TXT_LOGOUT") + "</a>"));
			loggedString = Ressources.texts.get("TXT_LOGGED_IN") + " (" + id.getName() + "/" + id.getCompany() + ")";
		} else {
			or.add(new DataEntity("@logout", ""));
		}
		
		or.add(new DataEntity("@login", loggedString));

		// dummies
		or.add(new DataEntity("@dummy", ""));
		or.add(new DataEntity("@header", ""));
		or.add(new DataEntity("@body", ""));
								
		layout.fill(or).write(pw);
	}

	
	/**
	 * A three-step upload form, all posting action sendsurvey. Step 1 picks the target: a server
	 * from the survey settings or, when enabled, a connected Android device. Step 2 asks that
	 * target whether it can take the survey and offers content options. Step 3 builds a zip of the
	 * chosen parts, uploads it, and reports the result.
	 */
	private void writeUploadForm(HttpServletRequest request, LoginID id, PrintWriter pw, String qName){
		ExportWriter exportWriter = new ExportWriter();
		exportWriter.addLine("<div class=\"qGroup3\">");
		exportWriter.addLine("<h1>" + Ressources.texts.get("TITLE_SERVER_UPLOAD") + " (" + escapeHtml(qName) + ")" + "</h1>");
		
		String target = request.getParameter("target");
		String mode = request.getParameter("mode");
		boolean isAndroid = request.getParameter("toAndroid") != null;
		
		int formMode = 1;
		
		// The parameters select the step: a target or toAndroid gives step 2, and a mode gives
		// step 3 even when a target is also present.
		if ((target != null && target.length() != 0) || isAndroid) {
			// show upload type
			formMode = 2;
		}

		if (mode != null && mode.length() > 0) {
			// mode chosen -> make upload to target
			formMode = 3;
		} 

		/*
		 * form mode 1 - target selection
		 */
		exportWriter.addLine("  <form id=\"sendsurvey\" action=\"" + actionUrl + "\" method=\"GET\" name=\"sendsurvey\">");
		exportWriter.addLine("    <input type=\"hidden\" name=\"survey\" value=\"" + escapeHtml(qName) + "\">");
		exportWriter.addLine("    <input type=\"hidden\" name=\"action\" value=\"sendsurvey\">");

		if (formMode == 1) {
			// target selection
			String targetServer = resourceAccess.getSurveySettings(qName).getUploadServer();
			exportWriter.addLine("    <table class=\"" + Ressources.cssClass(DEFAULT_TABLE) + "\">");
			exportWriter.addLine("      <tr>");
			exportWriter.addLine("        <th>" + Ressources.texts.get("SU_TARGET_SERVER") + "</th>");
			exportWriter.addLine("      </tr>");
			exportWriter.addLine("      <tr>");
			exportWriter.addLine("        <td style=\"height:100px;\">");
			if (id.isAdmin()) {
				exportWriter.addLine(Ressources.texts.get("MSG_SERVER_SELECT_ADMIN"));
			} else {
				exportWriter.addLine(Ressources.texts.get("MSG_SERVER_SELECT"));
			}
			if (!JsonMapper.isEmpty(targetServer)) {
				exportWriter.addLine("          <input type='hidden' name=\"target\" value=\"" + escapeHtml(targetServer) + "\">");
				exportWriter.addLine("          <div class='uploadserver'>" + escapeHtml(targetServer) + "</div>");
			}
			exportWriter.addLine("        </td>");
			exportWriter.addLine("      </tr>");

			if (!JsonMapper.isEmpty(targetServer)) {
				// enable next button only if target server given
				exportWriter.addLine("      <tr>");
				exportWriter.addLine("        <th><input type=\"button\" onclick=\"showInFrame('sendsurvey');\" value=\"" + Ressources.texts.get("BUTTON_NEXT") + "\"></th>");
				exportWriter.addLine("      </tr>");
			}
			exportWriter.addLine("    </table>");

			// The Android table appears only when Android support is enabled and the adb tool
			// exists; a failing bridge shows the no-device text and no next button.
			if(RuntimeFlags.isAndroidEnabled() && adbFileExists()){
				// android enabled
				// show the connected android device
				AndroidDevice device = new AndroidDevice();
				try{
					// try to catch an android device
					AdbBridge adb = AdbBridge.open(adbFile);
					device = adb.getConnectedDevice();
				} catch (Exception e){
					// android device could not be found
					device.noDevice = true;
				} 
							
				String deviceString = device.noDevice ? Ressources.texts.get("ADB_NO_DEVICE_CONNECTED") : device.getDescription();

				exportWriter.addLine("    <table class=\"" + Ressources.cssClass(DEFAULT_TABLE) + "\">");
				exportWriter.addLine("      <tr>");
				exportWriter.addLine("        <th colspan='2'>" + Ressources.texts.get("TITLE_ADB_DEVICE") + "</th>");
				exportWriter.addLine("      </tr>");

				exportWriter.addLine("      <tr>");
				exportWriter.addLine("        <td style=\"height:100px;\"><img style=\"height:85px;\" src=\"./css/qgui/icons/android_tablet.png\"></td>");
				exportWriter.addLine("        <td>" + deviceString + "</td>");
				exportWriter.addLine("      </tr>");

				if (!device.noDevice) {
					exportWriter.addLine("      <tr>");
					exportWriter.addLine("        <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('sendsurvey', 'toAndroid');\" value=\"" + Ressources.texts.get("BUTTON_NEXT") + "\"></th>");
					exportWriter.addLine("      </tr>");
				}
				exportWriter.addLine("    </table>");
			}
		}

		
		/*
		 * form mode 2 - upload settings
		 */
		if (formMode == 2) {
			// upload type
			String nextAction = "";
			String secondMessage = "";

			// NACK is the result when the check throws, which falls through to the connect-error
			// message below.
			Ressources.SU_RETURN_CODE returnCode = Ressources.SU_RETURN_CODE.NACK;

			if(isAndroid){
				// - android
				try {
					AdbBridge adb = AdbBridge.open(adbFile); 
					returnCode = adb.checkSurvey(qName);
				} catch (Exception e) { e.printStackTrace(); }
				

			} else {
				// ask target server for its upload status
				SurveyUploadCheckRequest sendRequest = new SurveyUploadCheckRequest(target, id.getName(), id.getCompany(), id.getPassword(), qName);
				
				try {
					sendRequest.setProxy(getProxy());
					returnCode = sendRequest.execute();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			switch (returnCode) {
				case NO_ACCESS:
					exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_ERR_NO_ACCESS")), ERROR_MSG));
					break;

				case SURVEY_ACTIVE:
					exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_SURVEY_ACTIVE")) , ERROR_MSG));
					break;

				case SURVEY_EXISTS:
					exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_SURVEY_EXISTS")), Ressources.CSS_CLASS.WARNING_MSG));
					if(isAndroid){
						exportWriter.addLine("    <input type=\"hidden\" name=\"toAndroid\">");
					}
					exportWriter.addLine("    <input type=\"hidden\" name=\"target\" value=\"" + escapeHtml(target) + "\">");
					nextAction = "<input type=\"button\" value=\"" + Ressources.texts.get("BUTTON_UPLOAD_SURVEY") + "\" onclick=\"GUI.setHttpPost('sendsurvey'); addAttrToForm('sendsurvey', 'mode', 'upload'); showInFrame('sendsurvey');\">";
					// When the survey already exists on the target, every option except backup
					// starts unchecked, so the user chooses what to overwrite.
					secondMessage = 
					"<input name=\"cb_gtcfolder\" id=\"cb_gtcfolder\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_GTCFOLDER")), NONE,  "cb_gtcfolder")   +
					"<br><input name=\"cb_textfolder\" id=\"cb_textfolder\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_TEXTFOLDER")), NONE,  "cb_textfolder") +
					"<br><input name=\"cb_mediafolder\"      id=\"cb_mediafolder\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_MEDIA")), NONE,  "cb_mediafolder")    +
					"<br><input name=\"cb_quota\"      id=\"cb_quota\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_QUOTA")), NONE,  "cb_quota")              +
					"<br><input name=\"cb_ids\"        id=\"cb_ids\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_IDS")), NONE, "cb_ids")                   +
					"<br><input name=\"cb_counter\"      id=\"cb_counter\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_COUNTER")), NONE,  "cb_counter")        +
					"<br><input name=\"cb_datasets\"   id=\"cb_datasets\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_DATA")), NONE,  "cb_datasets")            +
					"<br><input name=\"cb_configs\"    id=\"cb_configs\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_CONFIGS")), NONE,  "cb_configs")      +
					"<br><input name=\"cb_backup\" id=\"cb_backup\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_BACKUP")), NONE,  "cb_backup");
					break;

				case ACK:
					exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_SERVER_READY")), INFO_MSG));
					if(isAndroid){
						exportWriter.addLine("    <input type=\"hidden\" name=\"toAndroid\">");
					}
					exportWriter.addLine("    <input type=\"hidden\" name=\"target\" value=\"" + escapeHtml(target) + "\">");
					
					nextAction = "<input type=\"button\" value=\"" + Ressources.texts.get("BUTTON_UPLOAD_SURVEY") + "\" onclick=\"GUI.setHttpPost('sendsurvey'); addAttrToForm('sendsurvey', 'mode', 'upload'); showInFrame('sendsurvey');\">";
					// For a target that is ready, the options are pre-checked except datasets and
					// kept in a hidden block; only the info text is visible.
					secondMessage = 
					Ressources.texts.get("SU_AUTO_OPTIONS") + 
					"<" + 
					"div style='display:none;'>" + 
					"<" + 
					"input name=\"cb_gtcfolder\" id=\"cb_gtcfolder\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_GTCFOLDER")), NONE,  "cb_gtcfolder")   +
					"<br><input name=\"cb_textfolder\" id=\"cb_textfolder\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_TEXTFOLDER")), NONE,  "cb_textfolder") +
					"<br><input name=\"cb_mediafolder\"      id=\"cb_mediafolder\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_MEDIA")), NONE,  "cb_mediafolder")    +
					"<br><input name=\"cb_quota\"      id=\"cb_quota\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_QUOTA")), NONE,  "cb_quota")              +
					"<br><input name=\"cb_ids\"        id=\"cb_ids\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_IDS")), NONE, "cb_ids")                   +
					"<br><input name=\"cb_counter\"      id=\"cb_counter\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_COUNTER")), NONE,  "cb_counter")        +
					"<br><input name=\"cb_datasets\"   id=\"cb_datasets\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_DATA")), NONE,  "cb_datasets")            +
					"<br><input name=\"cb_configs\"    id=\"cb_configs\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_CONFIGS")), NONE,  "cb_configs")        +
					"</div>";

					break;

				default:
					exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("ERR_SERVER_CONNECT")), ERROR_MSG));
					break;
			}


			// The options table appears only when the target is ready or already has the survey;
			// for Android the options are replaced by one media checkbox.
			if (returnCode == Ressources.SU_RETURN_CODE.ACK || returnCode == Ressources.SU_RETURN_CODE.SURVEY_EXISTS) {
				
				if(isAndroid){
					secondMessage = Ressources.texts.get("SU_ANDROID_INFO") + 
					"<br><br>" +
					"<input name=\"cb_mediafolder\" id=\"cb_mediafolder\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_MEDIA")), NONE,  "cb_mediafolder");
				} 
				
				exportWriter.addLine("    <table class=\"" + Ressources.cssClass(DEFAULT_TABLE) + " " + Ressources.cssClass(SERVER_UPLOAD_TABLE) + "\">");
				exportWriter.addLine("      <tr>");
				exportWriter.addLine("        <th>" + Ressources.texts.get("SU_OPTIONS") + "</th>");
				exportWriter.addLine("      </tr>");
				exportWriter.addLine("      <tr><td style='text-align:center;'>" + secondMessage + "</td></tr>");
				exportWriter.addLine("      <tr>");
				exportWriter.addLine("        <th>" + nextAction + "</th>");
				exportWriter.addLine("      </tr>");
				exportWriter.addLine("    </table>");
				
			}
		}

		/*
		 * form mode 3 - file creation & upload
		 */
		if( formMode == 3){

			// A checkbox counts as selected when its parameter is present at all, which is how
			// browsers send checked boxes.
			boolean gtcSelected 	= request.getParameter("cb_gtcfolder") 	!= null;
			boolean textSelected	= request.getParameter("cb_textfolder") != null;
			boolean mediaSelected	= request.getParameter("cb_mediafolder") != null;
			boolean quotaSelected 	= request.getParameter("cb_quota") 		!= null;
			boolean idsSelected 	= request.getParameter("cb_ids") 		!= null;
			boolean dataSelected 	= request.getParameter("cb_datasets") 	!= null;
			boolean configSelected 	= request.getParameter("cb_configs") 	!= null;
			boolean counterSelected = request.getParameter("cb_counter") 	!= null;
			boolean backup 			= request.getParameter("cb_backup") 	!= null;

			/*
			 * create a zip file for upload
			 */
			if(isAndroid){
				/*
				 * adopt settings for android
				 */
				gtcSelected = false;
				textSelected = true;
				quotaSelected = true;
				configSelected = true;
				counterSelected = true;
				
				// additional settings for samples
				SurveySettings sd = resourceAccess.getSurveySettings(qName);
				CAPI_INTERVIEW_MODE eim = sd.getInterviewMode();
				boolean isSample = eim == CAPI_INTERVIEW_MODE.sample;
				idsSelected = isSample;
				dataSelected = false;
			} 

			ZipContentSelection zipfileCreator = new ZipContentSelection(qName, textSelected, gtcSelected, dataSelected, quotaSelected, idsSelected, configSelected, counterSelected);
			File zipFile = null;
			
			// check for files - an empty zip-file will cause error!
			if(zipfileCreator.isEmpty() && !mediaSelected){
				exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_NONE")), INFO_MSG));
			} else {
				String timestamp;
				
				// create and check new file
				do {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
					timestamp = sdf.format(new Date());
	
					zipFile = new File(resourceAccess.getTempPath() + "/" + qName + "_" + timestamp + ".zip");
				} while(zipFile.exists());
	
				boolean zipEmpty = false;
				
				try{
					// The zip is built in memory and then written to the temporary file; a
					// ZipException is reported as an empty zip, any other failure as a zip error.
					byte[] fileData = resourceAccess.createZip(qName, zipfileCreator, mediaSelected);
					try (FileOutputStream os = new FileOutputStream(zipFile)) { os.write(fileData); }
				} catch (ZipException zipEx){
					// zip could not be created -> empty folder
					zipEx.printStackTrace();
					zipEmpty = true;
				} catch (Exception ex) {
					ex.printStackTrace();
	
					// delete zip file if created badly
					if(zipFile.exists()){
						zipFile.delete();
					}
				}
	
				// zip file could not be written
				if(!zipFile.exists()){
					String errMsg = zipEmpty ? Ressources.texts.get("SU_ERR_ZIP_EMPTY") : Ressources.texts.get("SU_ERR_ZIP");
	
					exportWriter.addLine(Ressources.element(DIV, errMsg, ERROR_MSG));
	
				} else {
					// upload prepared - upload to server
					Ressources.SU_RETURN_CODE returnCode = Ressources.SU_RETURN_CODE.NACK;
										
					if(isAndroid){
						try {
							AdbBridge adb = AdbBridge.open(adbFile); 
							returnCode = adb.uploadSurvey(qName, zipFile);
						} catch (Exception e) {
							returnCode = Ressources.SU_RETURN_CODE.TRANSFER_ERROR;
						}

					} else {
						// send file, optionally with backup
						returnCode = companyService.upload(target, id, qName, zipFile, backup);
					}
					
					switch (returnCode) {
						case SURVEY_ACTIVE:
							exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_SURVEY_ACTIVE")), ERROR_MSG));
							break;
	
						case NO_ACCESS:
							exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_ERR_NO_ACCESS")), ERROR_MSG));
							break;
	
						case TARGET_ERROR:
							exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_ERR_TARGET")), ERROR_MSG));
							break;
	
						case ACK:
							exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_UPLOAD_SUCCESSFUL")), INFO_MSG));
							break;
	
						default:
							exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("ERR_SERVER_CONNECT")), ERROR_MSG));
							break;
					}

					// now delete the zip file
					if(zipFile.exists()){
						zipFile.delete();
					}
				}
			}
		}
		exportWriter.addLine("  </form>");
		exportWriter.addLine("</div>");

		exportWriter.writeTo(pw);
	}

  /**
   * Handles the survey settings form. With setsettings the posted values are saved. With reset and
   * sure the survey is reset: interviews are stopped, data is cleared when allowed, runtime data
   * is cleaned, and the previous active state is restored.
   */
  private void handleSettings(HttpServletRequest req, HttpServletResponse resp, LoginID id, String surveyName) {
    PageSender handler = pageSender;
    RessourceAccess access = resourceAccess;
    SurveySettings settings = access.getSurveySettings(surveyName);

    String submitted = req.getParameter("setsettings");

    if (submitted != null) {
      // Änderungen übernehmen
      if (ScriptValueParser.parseLong(req.getParameter("status")) == 1) {
        settings.setActive(true);
      } else {
        settings.setActive(false);
      }
      long version = ScriptValueParser.parseLong(req.getParameter("version"));
      // A version of 0, also the result for a missing value, keeps the stored version.
      if (version != 0) {
        settings.setVersion(version);
      }
      
      settings.setTitle(req.getParameter("title"));

      if (req.getParameter("idtestmode") != null)
        settings.setTestMode(true);
      else
        settings.setTestMode(false);

      if(req.getParameter("idunknown")!=null)
        settings.setIdUnknown(true);
      else
      settings.setIdUnknown(false);

      if (req.getParameter("usecookies") != null)
        settings.setUseCookies(true);
      else
        settings.setUseCookies(false);
      
      settings.setIdUrlName(req.getParameter("idurlname"));
      settings.setCapiMode(req.getParameter("capimode"));
      settings.setCapiSyncMode(req.getParameter("capisyncmode"));
      settings.setCapiSyncApiKey(req.getParameter("capisyncapikey"));
      
      // Only admins may change the server setting; for other users the posted value is ignored.
      if(id.isAdmin()) {
        settings.setServer(req.getParameter("server"));
      }
      
      settings.setTags(req.getParameter("tags"));
      
      access.saveSurveySettings(surveyName, settings);

      handler.sendMessage(resp, id, surveyName, 
          Ressources.texts.get("EDIT_STATE_SAVED"));
    }

    else if (req.getParameter("reset") != null) {

      String error = "";

      // Bearbeiter hat abbruch bestätigt
      if (req.getParameter("sure") != null) {
        boolean full = false;
        if (req.getParameter("backup") != null) {
          full = true;
        }
        String closeMsgs = "";
        boolean setActive = settings.isActive();

        // Umfrage zuvor deaktivieren
        settings.setActive(false);
        access.saveSurveySettings(surveyName, settings);

        // Geöffnete Sitzungen beenden
        List<HtmlSurveyPage> curr = activeCases.getActiveCases(surveyName);
        Iterator<HtmlSurveyPage> i = curr.iterator();

        while (i.hasNext()) {
          HtmlSurveyPage next = i.next();
          try {
            // Each open interview is completed on its own; failures are collected with their case
            // ids and appended to the result message.
            next.completeSurvey();
          } catch (Exception e) {
            closeMsgs += String.format("<br>%s [%s]",
                Ressources.texts.get("ERR_STOP_INTERVIEW"), next.getCaseId());
          }
        }

        // Form data is cleared for non-admins always, and for admins only when the backup box was
        // checked.
        if (!id.isAdmin() || full) {
          // Formular-Daten löschen

          try {
            access.clearSurveyData(surveyName);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // Laufzeitdaten immer löschen
        resourcesForSurveyName(surveyName).cleanup(id, surveyName);

        // Deaktivieren Wiederherstellen
        settings.setActive(setActive);
        access.saveSurveySettings(surveyName, settings);

        error = Ressources.texts.get("EDIT_SURVEY_RESET") + closeMsgs;
      }

      // Without the sure confirmation the message is empty and nothing was changed.
      handler.sendMessage(resp, id, surveyName, error);
    }
  }
  
  /**
   * Writes the editable quota table with a users column, followed by add, download and recount
   * links for the survey.
   */
  private void writeQuotaSection(PrintWriter out, LoginID id, String surveyName) {
    ExportWriter w = new ExportWriter();

    w.addLine("<div class=\"qGroup3\">");
    w.addLine("<h1>" + Ressources.texts.get("TITLE_QUOTA") + " (" + escapeHtml(surveyName) + ")</h1>");

    w.append(buildQuotaTable(id, true,  true, "", null, surveyName));
    
    w.addLine("<a class='" + Ressources.cssClass(CSS_CLASS.CLICKABLE_AREA) + "' " + 
        "style='background-image:url(./css/qgui/icons/add_area.png);' " + 
        "href=\"javascript:GUI.browse('" + this.actionUrl + "?survey="
        + encodeParam(surveyName) + "&action=addquota');\">" 
        + Ressources.texts.get("TXT_ADD") + "</a>");
    
    w.addLine("<a class='" + Ressources.cssClass(CSS_CLASS.CLICKABLE_AREA) + "' " + 
        "style='background-image:url(./css/qgui/icons/download.png);' "
        + "href=\"" + this.actionUrl + "?survey="
        + encodeParam(surveyName)  + "&action=downloadquota\">" 
        + Ressources.texts.get("TXT_DOWNLOAD") + "</a>");
    
    w.addLine("<a class='" + Ressources.cssClass(CSS_CLASS.CLICKABLE_AREA) + "' " + 
        "style='background-image:url(./css/qgui/icons/refresh.png);' " + 
        "href=\"javascript:GUI.browse('" + this.actionUrl + "?survey="
        + encodeParam(surveyName) + "&action=countquota', 'POST');\">" 
        + Ressources.texts.get("TXT_RECOUNT") + "</a>");
    
    w.addLine("</div>");

    w.writeTo(out);
  }
  
  /**
   * URL-encodes as UTF-8: "a b&c" becomes "a+b%26c". null stays null, and UTF-8 is always
   * available, so the wrapped exception is not expected.
   */
  private static String encodeParam(String s) {
    if (s == null) {
      return null;
    }
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Rebuilds the full request URL including the query string, used in memory-refusal log entries.
   */
  private static String getRequestUrl(HttpServletRequest req) {
    StringBuffer url = req.getRequestURL();

    String queryString = req.getQueryString();
    return queryString == null ? url.toString() : url.append('?')
        .append(queryString).toString();
  }

  /**
   * Writes the overview chart for a survey plus a form for its hour step and step count. Missing
   * or non-numeric values default to 6 hours and 12 steps.
   */
  private void writeSurveyOverview(HttpServletRequest req, LoginID id,
      PrintWriter out, String surveyName) {
    if (id == null || surveyName == null) {
      return;
    }

    RessourceAccess access = resourceAccess;

    int stepSize = parseIntOr(req.getParameter("stepsize"), 6);
    int steps = parseIntOr(req.getParameter("steps"), 12);

    ExportWriter w = new ExportWriter();

    w.addLine("<div class=\"qGroup3\">");

    w.addLine(("<h1>" + Ressources.texts.get("TITLE_SURVEY_OVERVIEW") + " (" + escapeHtml(surveyName) + ")</h1>"));

    
    boolean active = access.getSurveySettings(surveyName).isActive();
    if (!active) {
      w.addLine("  " + Ressources.element(Ressources.DOM_ELEMENT.SPAN, 
          Ressources.texts.get("SOV_DEACTIVATED"), 
          Ressources.CSS_CLASS.TITLE_INFO));
    }
    
    CapiActionHandler.writeOverviewChart(w, access.getOverviewData(surveyName), stepSize, steps, surveyName);

    // Parameter für Darstellung

    w.addLine("  <form action=\"" + this.actionUrl + "\" method=\"GET\" name=\"surveyoverview\">");
    w.addLine("    <input type=\"hidden\" name=\"survey\" value=\"" + escapeHtml(surveyName) + "\">");
    w.addLine("    <input type=\"hidden\" name=\"action\" value=\"surveyoverview\">");
    w.addLine("    <table>");
    w.addLine("      <tr>");
    w.addLine("        <td>");
    w.addLine("          " + Ressources.texts.get("TXT_HOURS") + ": ");
    w.addLine("          <select name=\"stepsize\">");
    w.addLine("            <option>1</option>");
    w.addLine("            <option>2</option>");
    w.addLine("            <option>4</option>");
    w.addLine("            <option>6</option>");
    w.addLine("            <option>8</option>");
    w.addLine("            <option>12</option>");
    w.addLine("            <option>24</option>");
    w.addLine("            <option>48</option>");
    w.addLine("          </select>");
    w.addLine("        </td>");
    w.addLine("        <td>");
    w.addLine("          " + Ressources.texts.get("TXT_STEPS") + ": ");
    w.addLine("          <select name=\"steps\">");
    w.addLine("            <option>1</option>");
    w.addLine("            <option>2</option>");
    w.addLine("            <option>3</option>");
    w.addLine("            <option>4</option>");
    w.addLine("            <option>5</option>");
    w.addLine("            <option>6</option>");
    w.addLine("            <option>8</option>");
    w.addLine("            <option>10</option>");
    w.addLine("            <option>12</option>");
    w.addLine("            <option>14</option>");
    w.addLine("            <option>21</option>");
    w.addLine("            <option>24</option>");
    w.addLine("          </select>");
    w.addLine("        </td>");
    w.addLine("        <td><a class=\"" + Ressources.cssClass(CSS_CLASS.REFRESHABLE) 
        + "\" onclick=\"showInFrame('surveyoverview');\"></a></td>");
    w.addLine("      </tr>");
    w.addLine("    </table>");
    w.addLine("  </form>");
    w.addLine("  <script type=\"text/javascript\">");
    // The selects are set by script to the values in use, which also covers values that are not
    // among the listed options.
    w.addLine("    $(\"select[name='stepsize']\").val(" + stepSize + ")");
    w.addLine("    $(\"select[name='steps']\").val(" + steps + ")");
    w.addLine("  </script>");

    w.addLine("</div>");

    w.writeTo(out);
  }

  /**
   * Liest die Quoten aus dem Parameter "filecontent" und speichert sie.
   * @param req The HTTP request
   * @param out The HTTP response's output writer
   * @param id The {@link LoginID} describing the user who issued the
   * action
   * @param surveyName The name of the current 
   * survey the user has currently selected
   */
  private void importQuotas(HttpServletRequest req, PrintWriter out, LoginID id,
      String surveyName) {
    // Parses quota lines from filecontent and, unless a line is malformed, saves them. A line
    // holds a name and a target, optionally followed by a description and a fourth field: "Q1 50
    // women" creates Q1 with target 50, current 0 and that description.
    Map<String , QuotaEntity> entities = new LinkedHashMap<>(); 
    String content = req.getParameter("filecontent");
    boolean success = true;

    if (surveyName != null && content != null) {

      String[] lines = ScriptValueParser.split(content, '\n');

      for (int i = 0; i < lines.length; i++) {
        Token[] t = Token.parse(lines[i]);

        if (t.length == 2) {
          QuotaEntity entity = new QuotaEntity(t[0].getText(), 
              0, 
              ScriptValueParser.parseLong(t[1].getText()), "", "");
          // The map keeps the file order, and a quota listed twice keeps its last line.
          entities.put(entity.getKey(), entity);

        } else if (t.length == 3) {
          QuotaEntity entity = new QuotaEntity(t[0].getText(), 
              0,
              ScriptValueParser.parseLong(t[1].getText()), t[2].getText(), "");
          entities.put(entity.getKey(), entity);
        } else if (t.length == 4) {
          QuotaEntity entity = new QuotaEntity(t[0].getText(), 
              0,
              ScriptValueParser.parseLong(t[1].getText()), t[2].getText(), 
              t[3].getText());
          entities.put(entity.getKey(), entity);
        } else if (t.length != 0) {
          printMessage(Ressources.texts.get("QUOTA_SYNTAX_ERROR"), out, Ressources.PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
          success = false;
        }

      }
    }

    if (success) {
      RessourceAccess access = resourceAccess;
      access.saveQuotas(id, surveyName, entities);

      writeQuotaSection(out, id, surveyName);

    }
  }
  
  
  /**
   * Lists all users in a form whose buttons post edituserconfig with add, delete or edit; message,
   * when non-empty, is shown above the table.
   */
  private void writeUserTable(PrintWriter out, String message) {
    ExportWriter w = new ExportWriter();
    RessourceAccess access = resourceAccess;
    LinkedList<LoginID> users = access.getUsers();
    
    w.addLine("<div class=\"qGroup3\">");
    w.addLine("<h1>" + Ressources.texts.get("TITLE_USER_ASSIGN") + "</h1>");
    
    
    if(message!=null && message.length()>0) {
      w.addLine("  " + Ressources.element(Ressources.DOM_ELEMENT.SPAN, 
          message, 
          Ressources.CSS_CLASS.TITLE_INFO));
    }
    
    w.addLine("<form action=\"" + this.actionUrl + "\" method=\"GET\" name=\"edituserconfig\">");
    w.addLine("  <input type=\"hidden\" name=\"action\" value=\"edituserconfig\">");
    
    w.addLine("  <table class=\"" + 
                  Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE, Ressources.CSS_CLASS.USER_TABLE) + "\">");
    w.addLine("    <tr>");
    w.addLine("      <th></th>");
    w.addLine("      <th>" + Ressources.texts.get("TXT_COMPANY") + "</th>");
    w.addLine("      <th>" + Ressources.texts.get("TXT_NAME") + "</th>");
    w.addLine("      <th>" + Ressources.texts.get("TXT_PASSWORD") + "</th>");
    w.addLine("      <th>" + Ressources.texts.get("TXT_ID") + "</th>");
    w.addLine("      <th>" + Ressources.texts.get("TXT_USERROLE") + "</th>");
    w.addLine("      <th>" + Ressources.texts.get("TXT_API_KEY") + "</th>"); 
    w.addLine("    </tr>");
    
    for (LoginID user : users) {
      String pw = user.getPassword();
      // Hashed passwords are shown as "*****", the same mask handleUserEdit recognizes to keep
      // them.
      if(pw.startsWith("sha:"))
        pw = "*****";
      
      w.addLine("    <tr>");
      w.addLine("      <td><input type=\"radio\" name=\"selectuser\" "
          + "id=\"" + user.getId() + "\" value=\"" + user.getId() + "\"></td>");
      w.addLine("      <td>" 
        + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, escapeHtml(user.getCompany()), 
            Ressources.CSS_CLASS.NONE, user.getId())
        + "</td>");
      w.addLine("      <td>" 
          + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, escapeHtml(user.getName()), 
              Ressources.CSS_CLASS.NONE, user.getId())  + "</td>");
      w.addLine("      <td>" 
          + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, pw, 
                Ressources.CSS_CLASS.NONE, user.getId()) + "</td>");
      w.addLine("      <td>" 
        + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, user.getId(), 
            Ressources.CSS_CLASS.NONE, user.getId())  + "</td>");
      
      String roleLabel;
      if(user.getRole() == null) {
    	  roleLabel="unknown";
      } else {
    	  roleLabel=user.getRole().getDescription();
      }
      w.addLine("      <td>" 
              + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, roleLabel,
                  Ressources.CSS_CLASS.NONE, user.getId()) + "</td>");
      w.addLine("      <td>" 
              + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, 
                  (user.getApiKey()==null ? "" : user.getApiKey()),
                  Ressources.CSS_CLASS.NONE, user.getId()) + "</td>");
      
      w.addLine("    </tr>");
      
      
    }

    
    // Auswahl hinzufügen
    w.addLine("    <tr>");
    w.addLine("      <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('edituserconfig', 'add');\" value=\"" 
      + Ressources.texts.get("USER_NEW") + "\"></th>");
    
    // Auswahl löschen
    w.addLine("      <th colspan=\"3\"><input type=\"button\" onclick=\"GUI.setHttpPost('edituserconfig'); showInFrame('edituserconfig', 'delete');\" value=\"" 
        + Ressources.texts.get("USER_REMOVE") + "\"></th>");
    
    // Auswahl bearbeiten
    w.addLine("      <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('edituserconfig', 'edit');\" value=\"" 
        + Ressources.texts.get("USER_EDIT") + "\"></th>");
    
    w.addLine("    </tr>");

    w.addLine("  </table>");
    
    w.addLine("</form>");
    w.addLine("</div>");
    w.writeTo(out);
  }
  
  
  
  /**
   * Builds the quota table for a survey. Editing rights add a checkbox column and wrap the table
   * in a form that posts editquota, with the quota count in num. onlyVisible, when not null,
   * limits the rows to the listed quota keys.
   */
  private ExportWriter buildQuotaTable(LoginID id, boolean editAllowed, 
      boolean showUsers, String summary, Set<String> onlyVisible, String surveyName) {
    

    boolean canEditQuota = id.hasRight(USERRIGHT.editquota);
    RessourceAccess access = resourceAccess;
    List<QuotaEntity> entities = access.getQuotas(surveyName, id);
    Ressources.CSS_CLASS css;

    ExportWriter w = new ExportWriter();

    // Tabelle generieren
    if (entities.size() > 0) {
      // Counts columns for the button colspans: 5 data columns, plus one for checkboxes with edit
      // rights, plus one for users when they are shown.
      int totalcols = 5;
      if (canEditQuota) {
        totalcols++;
        // Checkbox column
        
        
        // -------------------------------------------
        // ---------- Öffne <form> Tag ---------------
        // -------------------------------------------
        
        if(showUsers) {
          totalcols++;
          // Benutzer-Spalte
        } 
        
        w.addLine("<form action=\"" + this.actionUrl + "\" method=\"POST\" name=\"test\">");
        w.addLine("<input type=\"hidden\" name=\"survey\" value=\"" + escapeHtml(surveyName) + "\">");
        
        w.addLine("<input type=\"hidden\" name=\"action\" value=\"editquota\">");
        w.addLine("<input type=\"hidden\" name=\"num\" value=\"" + entities.size() + "\">");
      }
      
      w.addLine("<table class=\"" + Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE) + "\">");
      w.addLine("  <tr>");
      if (canEditQuota) {
        w.addLine("    <th></th>");
      }
      w.addLine("    <th>" + Ressources.texts.get("TXT_NAME") + "</th>");
      w.addLine("    <th>" + Ressources.texts.get("TXT_DESCRIPTION") + "</th>");
      w.addLine("    <th>" + Ressources.texts.get("TXT_CURRENT") + "</th>");
      w.addLine("    <th>" + Ressources.texts.get("TXT_TARGET") + "</th>");
      w.addLine("    <th></th>");
      if (canEditQuota && showUsers) {
        w.addLine("    <th>" + Ressources.texts.get("TXT_USER_WITH_ACCESS") + "</th>");
        
      }
      w.addLine("  </tr>");

      Iterator<QuotaEntity> i = entities.iterator();
      int num = 0;

      while (i.hasNext()) {
        QuotaEntity next = i.next();
        boolean addRow = true;
        
        if(onlyVisible != null) {
          addRow = onlyVisible.contains(next.getKey());
        }
        
        if(addRow) {
          css = Ressources.CSS_CLASS.QUOTA_UNDERFULL;
          
          // The count's color class is underfull by default, full when current equals target, and
          // overfull above target.
          if (next.current == next.target)
            css = Ressources.CSS_CLASS.QUOTA_FULL;
          
          if (next.current > next.target)
            css = Ressources.CSS_CLASS.QUOTA_OVERFULL;
          
          // Prozentwert, 10% Puffer
          int per = 0;
          // The bar width is current over target in percent, capped at 110 as a 10% margin: 55 of
          // 50 gives 110, 60 of 50 is cut to 110, and any count above 0 with a target of 0 or less
          // also gives 110. No count gives 0.
          if (next.current > 0 && (next.target <= 0 || ((per = (next.current * 100) / next.target) > 110 || per < 0)))  {
            per = 110;
          }
          
          // Checkboxes are named var1, var2 and so on, in row order; processQuotaDeletion reads
          // them back the same way.
          num++;
          String nam = "var" + num;
          
          String desc = "";
          if(next.desc!=null)
            desc = escapeHtml(next.desc);
          
          if(desc.length()==0)
            desc = "&nbsp;";
          
          String users = next.getUsers();
          if(users.length()==0)
            users = "&nbsp;";
          
          w.addLine("  <tr>");
          if(canEditQuota) {
            w.addLine("<td><input type=\"checkbox\" name=\"" + nam  
                + "\" value=\"" + escapeHtml(next.name) + "\"></td>");
          }
          w.addLine("    <td class=\"" + Ressources.cssClass(CSS_CLASS.QUOTA_ID) + "\">"  
              + escapeHtml(next.name) + "</td>");
          
          w.addLine("    <td class=\"" + Ressources.cssClass(CSS_CLASS.QUOTA_DESC) + "\">"  
            + desc + "</td>");
          
          w.addLine("    <td class=\"" + Ressources.cssClass(css) + "\">"  
            + next.current + "</td>");
          
          w.addLine("    <td class=\"" + Ressources.cssClass(CSS_CLASS.QUOTA_TARGET) + "\">"  
            + next.target + "</td>");
          
          w.addLine("    <td class=\"" + Ressources.cssClass(CSS_CLASS.QUOTA_BAR) + "\">");
          String frontDiv = "<div class='" + Ressources.cssClass(CSS_CLASS.QUOTA_BAR_FRONT) 
          + "' style='width:" + per + "%;'></div>";
          w.addLine("      " + Ressources.element(Ressources.DOM_ELEMENT.DIV, frontDiv, 
              Ressources.CSS_CLASS.QUOTA_BAR_BACK));
          w.addLine("    </td>");
          
          // Show users
          if(canEditQuota && showUsers) {
            w.addLine("    <td>" + users + "</td>");
          }
          
          w.addLine("  </tr>");
        }
      }

      if (canEditQuota) {
        // Bearbeiten Button
        
        int bEdit = totalcols;
        int bDel = totalcols;
        
        // With editing allowed, the button row is split between edit and delete: 7 columns give 3
        // and 4, while 6 give 3 and 3; otherwise the edit button spans the whole row.
        if(editAllowed) {
          bEdit = (totalcols / 2);
          bDel = bEdit;
          if((totalcols % 2) != 0)
            bDel++;
        }
        
        w.addLine("  <tr>");
        w.addLine("    <th colspan=\"" + bEdit + "\">");
        w.addLine("      <input type=\"hidden\" name=\"summary\" value=\""
          + summary + "\">");
        w.addLine("      <input type=\"button\" onclick=\"showInFrame('test', 'edit');\" value=\"" 
            + Ressources.texts.get("TXT_EDIT_SELECTED") + "\">");
        w.addLine("    </th>");
        
        if(editAllowed) {
          // DELETE button 
          w.addLine("    <th colspan=\"" + bDel + "\">");
          w.addLine("      <input type=\"button\" onclick=\"showInFrame('test', 'delete');\" value=\"" 
              + Ressources.texts.get("TXT_DELETE_SELECTED") + "\">");
          w.addLine("      <input type=\"checkbox\" id=\"confirm\" name=\"confirm\" value=\"yes\">" 
              + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL,
                    Ressources.texts.get("TXT_YES_SURE"), 
                    Ressources.CSS_CLASS.NONE, "confirm"));
          w.addLine("    </th>");
        }
        w.addLine("  </tr>");
        

      }

      w.addLine("</table>");
      w.addLine("</form>");
      
    } else {
      w.addLine(Ressources.element(Ressources.DOM_ELEMENT.DIV, Ressources.texts.get("LABEL_NO_QUOTA"), 
          Ressources.CSS_CLASS.TITLE_INFO));
    }

    return w;
  }


    /**
     * Writes one statistics table with absolute and percent columns. For the completed-after and
     * cancelled-after statistics it also adds a pie chart cell and the script call that draws it.
     */
    private static void writeStatsTable(String statsname,
                                        Iterator<StatEntry> statsEntries,
                                        int total,
                                        ExportWriter writer,
                                        boolean printFrequences)
      {
        int pieCount = 0;
        String pieID = "";

        if (statsname.equals(Ressources.texts.getText("STAT_COMPLETED_AFTER_Q")))
        {
          pieCount = 1;
          pieID = "cmplPieChart";
        }
        else
        if (statsname.equals(Ressources.texts.getText("STAT_CANCELLED_AFTER_Q")))
        {
          pieCount = 1;
          pieID = "cancelPieChart";
        }

        DecimalFormat df = new DecimalFormat("0.0");
        LinkedList<StatEntry> entries = new LinkedList<StatEntry>();
        String pieData = "";

        while(statsEntries.hasNext())
          {
            StatEntry entry = statsEntries.next();
            entries.add(entry);

            // Each entry becomes a JavaScript pair with the label escaped for a string literal and
            // '<' written as \x3c.
            pieData += String.format("['%s',%d],", escapeJsString(entry.getLabel()).replace("<", "\\x3c"), entry.getCount());
          }

        if (pieData.endsWith(","))
          {
            pieData = pieData.substring(0, pieData.length() - 1);
          }

        // Entries A with 3 and B with 5 give [[['A',3],['B',5]]], the triple nesting that the
        // chart call receives.
        pieData = String.format("[%s]", "[" + pieData + "]");

        // No entries means no chart, even for the two pie statistics.
        if (entries.size() == 0)
          pieCount = 0;

        writer.addLine(new StringBuilder("<table class=\"").append(Ressources.cssClass(CSS_CLASS.STATISTICS_TABLE,
                                                                              CSS_CLASS.DEFAULT_TABLE)).append("\">").toString());

        // Table-Header
        writer.addLine("  <tr>");
        writer.addLine(new StringBuilder("    <th>").append(statsname).append("</th>").toString());
        writer.addLine("    <th>#</th>");
        writer.addLine("    <th>%</th>");

        if (pieCount != 0)
          writer.addLine(new StringBuilder("    <th rowspan=\"").append(entries.size() + 3).append("\"><div class=\"statspiechart\" id=\"").append(pieID).append("\"></div></th>").toString());

        writer.addLine("  </tr>");

        // Total-Row
        if (printFrequences)
          {
            writer.addLine("  <tr>");
            writer.addLine(new StringBuilder("    <td class=\"").append(Ressources.cssClass(CSS_CLASS.STATISTICS_DESC)).append("\">").append(Ressources.texts.getText("TXT_TOTAL")).append("</td>").toString());
            writer.addLine(new StringBuilder("    <td class=\"").append(Ressources.cssClass(CSS_CLASS.STATISTICS_ABSOLUTE)).append("\">").append(total).append("</td>").toString());
            writer.addLine(new StringBuilder("    <td class=\"").append(Ressources.cssClass(CSS_CLASS.STATISTICS_PERCENT)).append("\">").append(df.format((100l))).append("%</td>").toString());
            writer.addLine("  </tr>");
          }

        // Rows
        Iterator<StatEntry> iterator = entries.iterator();

        while(iterator.hasNext())
          {
            StatEntry entry = iterator.next();
            int freq = entry.getCount();
            // Percent of total with one decimal: 5 of 20 gives 25.0%; a total of 0 gives 0.0% for
            // every row.
            double rel = (total == 0) ? 0.0 : (freq *100.0 / total);
            String desc = escapeHtml(entry.getLabel());

            writer.addLine("  <tr>");
            writer.addLine(new StringBuilder("    <td class=\"").append(Ressources.cssClass(CSS_CLASS.STATISTICS_DESC)).append("\">").append(desc).append("</td>").toString());
            writer.addLine(new StringBuilder("    <td class=\"").append(Ressources.cssClass(CSS_CLASS.STATISTICS_ABSOLUTE)).append("\">").append(freq).append("</td>").toString());
            writer.addLine(new StringBuilder("    <td class=\"").append(Ressources.cssClass(CSS_CLASS.STATISTICS_PERCENT)).append("\">").append(df.format((rel))).append("%</td>").toString());
            writer.addLine("  </tr>");
          }

        // EMPTY-Row
        writer.addLine("  <tr>");
        writer.addLine("    <td colspan=\"3\" style=\"height:auto;\"></td>");
        writer.addLine("  </tr>");
        writer.addLine("</table>");

        if (pieCount != 0)
          {
            writer.addLine("<script type=\"text/javascript\">");
            writer.addLine(new StringBuilder("  wi_printStatsPie(\"").append(pieID).append("\", ").append(pieData).append(");").toString());
            writer.addLine("</script>");
          }
      }  // writeStatsTable

    /**
     * Handles the user table buttons: add opens an empty form; edit and delete need a selected,
     * existing user. Only a super user may act on another super user.
     */
    private void handleUserAction(HttpServletRequest request, HttpServletResponse response, LoginID id) throws IOException
    {
      String userid = null;
      boolean add = request.getParameter("add") != null;
      
      if (add) 
      {
        this.writeEditUserForm(response.getWriter(), new LoginID(), Ressources.texts.getText("MSG_CHAR_RESTRICTION"));
        return;
      }
      
      userid = request.getParameter("selectuser");
      
      if(userid == null || userid.length() == 0)
      {
        this.writeUserTable(response.getWriter(), Ressources.texts.getText("ERR_NO_SELECTION"));
        return;
      }

      LoginID user = this.resourceAccess.getUser(userid);

      if( user == null)
      {
        this.writeUserTable(response.getWriter(), Ressources.texts.getText("ERR_UNKNOWN_USER"));
        return;
      }

      if (user.isSuperUser() && !id.isSuperUser())
      {
        this.writeUserTable(response.getWriter(), Ressources.texts.getText("ERR_NO_PERMISSION"));
        return;
      }

      if(request.getParameter("edit") != null)
        this.writeEditUserForm(response.getWriter(), user, Ressources.texts.getText("MSG_CHAR_RESTRICTION"));
      else
      if(request.getParameter("delete") != null)
      {
        this.resourceAccess.removeUser(user.getId());
        this.writeUserTable(response.getWriter(), Ressources.texts.getText("USER_REMOVED"));
      }
    }
    /**
     * Fills the user form with escaped values; a hashed password is shown as "*****". An existing
     * user also gets a hidden uidtoedit field, so saving edits instead of adding.
     */
    private void writeEditUserForm(PrintWriter writer, LoginID user, String info) 
    { 
      String company = (user.getCompany() == null) ? "" : escapeHtml(user.getCompany());
      String name = (user.getName() == null) ? "" : escapeHtml(user.getName());
      String password = (user.getPassword() == null) ? "" : escapeHtml(user.getPassword());
      
      if(password.startsWith("sha:"))
        password = "*****";
      
      String userid = (user.getId() == null) ? "" : escapeHtml(user.getId());
      String apiKey = (user.getApiKey() == null) ? "" : escapeHtml(user.getApiKey());
      
      ExportWriter html = new ExportWriter();
      
      USERROLE[] userroles = null;
      
      html.addLine("<div class=\"qGroup3\">");
      html.addLine(new StringBuilder("<h1>").append(Ressources.texts.getText("TITLE_EDIT_USER")).append("</h1>").toString());
      
      if(info != null && info.length() > 0)
        html.addLine(new StringBuilder("  ").append(Ressources.element(DOM_ELEMENT.SPAN, info, CSS_CLASS.TITLE_INFO)).toString());
      
      html.addLine(new StringBuilder("<form action=\"").append(this.actionUrl).append("\" method=\"POST\" name=\"edituser\">").toString());
      html.addLine("  <input type=\"hidden\" name=\"action\" value=\"saveuser\">");
      
      if(userid.length() > 0)
        html.addLine(new StringBuilder("  <input type=\"hidden\" name=\"uidtoedit\" value=\"").append(userid).append("\">").toString());
      
      html.addLine(new StringBuilder("  <table class=\"").append(Ressources.cssClass(CSS_CLASS.DEFAULT_TABLE)).append("\">").toString());
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <th colspan=\"2\">").append(Ressources.texts.getText("TITLE_EDIT_USER")).append("</th>").toString());
      html.addLine("    </tr>");
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <td>").append(Ressources.texts.getText("TXT_COMPANY")).append("*</td>").toString());
      html.addLine(new StringBuilder("      <td><input type=\"text\" name=\"ucompany\" value=\"").append(company).append("\"></td>").toString());
      html.addLine("    </tr>");
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <td>").append(Ressources.texts.getText("TXT_NAME")).append("*</td>").toString());
      html.addLine(new StringBuilder("      <td><input type=\"text\" name=\"uname\" value=\"").append(name).append("\"></td>").toString());
      html.addLine("    </tr>");
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <td>").append(Ressources.texts.getText("TXT_PASSWORD")).append("*</td>").toString());
      html.addLine(new StringBuilder("      <td><input type=\"text\" name=\"upassword\" value=\"").append(password).append("\"></td>").toString());
      html.addLine("    </tr>");
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <td>").append(Ressources.texts.getText("TXT_ID")).append("</td>").toString());
      html.addLine(new StringBuilder("      <td><input type=\"text\" name=\"uid\" value=\"").append(userid).append("\"></td>").toString());
      html.addLine("    </tr>");
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <td>").append(Ressources.texts.getText("TXT_USERROLE")).append("*</td>").toString());
      html.addLine("      <td>");
      html.addLine("        <select name=\"uaccess\">");
      userroles = USERROLE.values();
      String template = "          <option%s name=\"uaccess\" value=\"%s\">%s</option>";
      
      int len = userroles.length;
      
      for(int i=0;i<len;i++)
      {
        USERROLE current = userroles[i];
        // The user's current role is preselected; a user without a role gets no selected option.
        String selected = user.getRole() == current ? " selected" : "";
        html.addLine(String.format(template, selected, current.name(), current.getDescription()));
      }
      
      html.addLine("        </select>");
      html.addLine("      </td>");
      html.addLine("    </tr>");
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <td>").append(Ressources.texts.getText("TXT_API_KEY")).append("</td>").toString());
      html.addLine(new StringBuilder("      <td><input type=\"text\" name=\"uapikey\" value=\"").append(apiKey).append("\"> <input type=\"button\" onclick=\"GUI.users.generateApiKey(this);\" value=\"").append(Ressources.texts.getText("TXT_GENERATE")).append("\"></td>").toString());
      html.addLine("    </tr>");
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('edituser', 'saveuser');\" value=\"").append(Ressources.texts.getText("TXT_SAVE")).append("\"></th>").toString());
      html.addLine("    </tr>");
      html.addLine("  </table>");
      html.addLine("</form>");
      html.addLine("</div>");
      html.writeTo(writer);
    }
    /**
     * Deletes a survey only after the login is entered again: the typed company, name and password
     * must equal the current login. The data is cleared before the survey is deleted, and a failed
     * clear stops the deletion with its message.
     */
    private void deleteSurveyWithLogin(HttpServletRequest request, LoginID expected, PrintWriter writer, String surveyname)
    {
      String name = request.getParameter("name");
      String company = request.getParameter("company");
      String pass = request.getParameter("password");
      
      LoginID actual = new LoginID(company, name, pass);
      
      if(!expected.equals(actual))
      {
        this.printMessage(Ressources.texts.getText("ERR_LOGIN_INCORRECT"), writer, PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
        return;
      }
      
      if(surveyname == null || surveyname.length() == 0)
        this.printMessage(Ressources.texts.getText("ERR_SURVEY_MISSING"), writer, PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
      else
      {
        try 
        {
          this.resourceAccess.clearSurveyData(surveyname);
        }
        catch(Exception ex) 
        {
          ex.printStackTrace();
          this.printMessage(String.valueOf(ex.getMessage()), writer, PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
          return;
        }
        this.resourceAccess.deleteSurvey(surveyname);
        this.printMessage(Ressources.texts.getText("MSG_SURVEY_DELETED"), writer, PAGE.CONTENTFRAME, MSG_TYPE.INFO);
      }
    }

    /**
     * Returns the whole content of the named part as a string in the platform's default charset,
     * or null when the part is missing.
     */
    private String readPartAsString(Map<String, Part> parts, String partName) throws IOException
      {
        Part part;

        if ((part = parts.get(partName)) != null)
          {
            Part filePart = part;
            byte[] dataBuffer;
            try (InputStream in = filePart.getInputStream()) { dataBuffer = in.readAllBytes(); }

            return new String(dataBuffer);
          }

        return null;
      }

    /**
     * Extracts the file name from the content-disposition header: "form-data; name=\"file\";
     * filename=\"a.png\"" gives "a.png". Returns null when no filename entry is found.
     */
    public static String getFileName(Part part)
      {
        String fileName = null;

        String[] dispositionParts;
        int j = (dispositionParts = part.getHeader("content-disposition").split(";")).length;

        for (int i = 0; i < j; i++)
          {
            String content = dispositionParts[i];

            if (content.trim().startsWith("filename"))
              {
                fileName = content.substring(content.indexOf('=') + 1).trim().replace("\"", "");
              } // if

          } // for content:

        return fileName;
      }

    /**
     * Handles multipart uploads by the transfer type in the part named by
     * FileTransferType.getParameterName. Returns false when the type or the file part is missing,
     * the type is not handled, or reading fails, and true when handled; data imports and restores
     * answer "valid" or "invalid" in the body.
     */
    public final boolean handleUpload(HttpServletRequest request, HttpServletResponse response)
      {
        Map<String, Part> parts;

        // create a map containing all parts of the request for later use
        parts = new TreeMap<String, Part>();
        // A failure to read the parts leaves the map empty, which the check below answers with
        // false.
        try
          {
            for (Part part : request.getParts())
              parts.put(part.getName(), part);
          }
        catch (Exception e2)
          {
            e2.printStackTrace();
          }

        // Read POST-data
        try
          {
            boolean isBackup = false;
            String filename = "";
            String action = readPartAsString(parts, FileTransferType.getParameterName());
            Part filePart = parts.get("file");

            if (action == null || filePart == null)
              return false;

            String surveyname = readPartAsString(parts, "surveyname");

            FileTransferType fileTxType = FileTransferType.fromString(action);

            filename = readPartAsString(parts, "filename");

            
            switch (fileTxType)
              {
                case LOAD_DATA_FILE: // Fill File with given String from POST-Data and read it into database
                  {
                    byte[] zipContent;
                    try (InputStream in = filePart.getInputStream()) { zipContent = in.readAllBytes(); }

                    String backuplfd = readPartAsString(parts, "lfd");
                    // The upload is written to basePath/<survey>/<survey>_<lfd>_upload.zip; a name
                    // resolving outside basePath is answered "invalid".
                    File destFile = PathBuilder.build(new String[]  { this.resourceAccess.getBasePath(), surveyname, String.format("%s_%s_upload.zip", surveyname, backuplfd)});
                    PrintWriter writer = response.getWriter();

                    if (!isInside(new File(this.resourceAccess.getBasePath()), destFile))
                    {
                      writer.write("invalid");
                      return true;
                    }
                    // An existing file of the same name is replaced, and the file is deleted again
                    // after the import, success or not.
                    if (destFile.exists())
                      destFile.delete();
                    destFile.getParentFile().mkdirs();

                    try
                     {
                        try (FileOutputStream out = new FileOutputStream(destFile)) { out.write(zipContent); }

                        String message = this.resourceAccess.importUploadedData(surveyname, backuplfd, destFile) ? "valid" : "invalid";
                        writer.write(message);
                     }
                    catch(Exception ex)
                    {
                      writer.write("invalid");
                      ex.printStackTrace();
                    }

                    if (destFile.exists())
                     destFile.delete();

                    return true;
                  }
                case HOTSPOT_COORDS: // Store the uploaded file for the survey
                  {
                    byte[] imgContent;
                    try (InputStream in = filePart.getInputStream()) { imgContent = in.readAllBytes(); }
                    String imgName = getFileName(filePart);

                    this.resourceAccess.storeHotspotFile(surveyname, imgName, imgContent);

                    return true;
                  }

                case PAGE_IMG:       // Store the uploaded page image for the survey
                  {
                    byte[] imgContent;
                    try (InputStream in = filePart.getInputStream()) { imgContent = in.readAllBytes(); }
                    String imgName = getFileName(filePart);

                    this.resourceAccess.storePageImage(surveyname, imgName, imgContent);
                    // Breaks out to the final return true, unlike the other handled types, which
                    // return inside their case.
                    break;
                  }
                case RESTORE_FILE:   // Write the uploaded file under an unused name and restore the survey from it
                  {
                    String backupFlag;
                    // The backup part must equal "backup" to restore in backup mode.
                    isBackup = ((backupFlag = readPartAsString(parts, "backup")) != null && backupFlag.equals("backup"));

                    byte[] dataContent;
                    try (InputStream in = filePart.getInputStream()) { dataContent = in.readAllBytes(); }
                    String path = this.resourceAccess.getBasePath() + "/" + filename;

                    if (!isInside(new File(this.resourceAccess.getBasePath() + "/"), new File(path)))
                    {
                      response.getWriter().write("invalid");
                      return true;
                    }

                    // An existing name gets underscores prepended until it is free: "x.zip"
                    // becomes "_x.zip", then "__x.zip".
                    while(new File(path).exists())
                    {
                      filename = "_"+filename;
                      path = this.resourceAccess.getBasePath() + "/" + filename;
                    }
                    boolean valid = false;

                    try
                     {
                       new File(this.resourceAccess.getBasePath()).mkdirs();
                       try (FileOutputStream out = new FileOutputStream(path)) { out.write(dataContent); }
                       File file = new File(path);
                       // Any exception while writing or restoring answers "invalid".
                       valid = this.resourceAccess.restoreSurvey(file, surveyname, isBackup);
                     }
                    catch (Exception ex)
                    {
                      valid = false;
                      ex.printStackTrace();
                    }

                    String message = valid ? "valid" : "invalid";
                    response.getWriter().write(message);
                    return true;
                  }
                default:
                  return false;
              }
          }
        catch (IOException e1)
          {
            e1.printStackTrace();
            return false;
          }

        return true;
      } // handleUpload(...)


    /**
     * Dispatches a servlet request to the handler of its action, checking login, SSL and user rights on the way.
     */
    public final void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Dispatches one request. The order is: maintenance, login lookup, CATI and mail clients,
        // action lookup and delegation, public interview actions, the secure-request check,
        // login-free admin actions, the login requirement, and finally actions grouped by user
        // right. The first matching case handles the request and returns; a logged-in user with no
        // matching right gets the function-disabled page.
        final long lStart = System.currentTimeMillis();

        // In maintenance mode every request gets maintenance.html, or the maintenance message when
        // that file is missing.
        if(!maintenanceState.isAvailable())
        {
            PrintWriter writer = response.getWriter();
            ExportWriter message;
            if((message = getResources().readFile(null, "maintenance.html")) == null)
            {
                printMessage(Ressources.element(DOM_ELEMENT.DIV, Ressources.messages.get("MSG_MAINTENANCE"), CSS_CLASS.ERROR_MSG), writer, PAGE.ADMINTEMPL, MSG_TYPE.INFO);
                return;
            }

            message.writeTo(writer);
            return;
        }

        // The login is taken from the session first, then an API key, then lcompany/lname/lpass,
        // then company/clientname/clientpass; only the API key login is stored here, while
        // loginFromRequest stores its own.
        LoginID lid = (LoginID)request.getSession().getAttribute("qlogin");

        if(lid == null)
        {
            lid = getResources().loginByApiKey(request.getParameter("apiAccessKey"));

            if(lid != null)
                request.getSession().setAttribute("qlogin", lid);

            if(lid == null)
            {
                String company = request.getParameter("lcompany");

                if (company != null)
                    lid = loginFromRequest(company, request.getParameter("lname"), request.getParameter("lpass"), request, getResources());

                if (lid == null && (company = request.getParameter("company")) != null)
                    lid = loginFromRequest(company, request.getParameter("clientname"), request.getParameter("clientpass"), request, getResources());
            }
        }

        String client = request.getParameter("client");
        // The CATI and mail clients get the login resolved so far, possibly null, and bypass all
        // action handling.
        if(client != null && client.equals("webcati"))
        {
        	webCati.handleRequest(request, response, lid);
        	return;
        }
        
        if(client != null && client.equals("emaildispatcher"))
        {
        	mailDispatcher.handle(request, response, lid);
        	return;
        }
        
        SERVLET_ACTION action = SERVLET_ACTION.unknown;
        // An absent or unknown action parameter becomes unknown, which no case below handles.
        SERVLET_ACTION requestedAction = actionsByName.get(request.getParameter("action"));
        
        if (requestedAction != null)
            action = requestedAction;

        // With delegation enabled, the view properties may answer the request first.
        if(RenderOptions.isDelegationEnabled())
            if(QViewProperties.handle(action, request, response))
            	return;

        // In JSON mode only changelang, next and startsurvey answer as JSON.
        if(RenderOptions.isJsonMode())
        	if(action == SERVLET_ACTION.changelang || action == SERVLET_ACTION.next || action == SERVLET_ACTION.startsurvey)
                response.setContentType("application/json");

        // the case labels are the action's position in SERVLET_ACTION, counted from 1
        switch(servletActionSwitchTable()[action.ordinal()])
        {
            case 23:
                handleCaptureMediaUpload(request, response);
                return;

            case 24:
                handleLanguageChange(request, response, response.getWriter());
                return;

            case 36:
            {
                String survey = request.getParameter("survey");
                String lfd = request.getParameter("lfd");
                String openq = request.getParameter("openq");

                // Action deletemediaupload: clears the stored data of an upload question and, when
                // the case can be opened, also resets the question in the view. The answer is the
                // JSON result of the clear.
                if (!JsonMapper.isEmpty(new String[]{survey}) && !JsonMapper.isEmpty(new String[]{lfd})
                        && !JsonMapper.isEmpty(new String[]{openq}))
                {
                    boolean removed;
                    if (removed = getResources().clearQuestionData(survey, lfd, openq))
                    {
                        HtmlSurveyPage view = openSurvey(request, response);
                        Question question = null;

                        if (view != null)
                            question = view.getSurveyModel().getQuestion(openq);

                        if (question != null && question instanceof UploadQuestion)
                            question.reset();
                    }

                    PageSender.sendJson(response, Boolean.valueOf(removed));
                    return;
                }

                PageSender.sendJson(response, Boolean.valueOf(false));
                return;
            }

            case 69:
            {
                // Action feedback: stores a message with an uploaded screenshot; every failure
                // answers a JSON message with a short marker naming the failed step.
                FeedbackResponse feedbackResponse = new FeedbackResponse();

                if (!isMultipart(request))
                {
                    feedbackResponse.setMessage(Ressources.messages.get("TXT_FEEDBACK_ERROR") + " (!multipart)");
                    PageSender.sendJson(response, feedbackResponse);
                    return;
                }

                Part part;
                if ((part = getUploadPart(request)) == null)
                {
                    feedbackResponse.setMessage(Ressources.messages.get("TXT_FEEDBACK_ERROR") + " (!file)");
                    PageSender.sendJson(response, feedbackResponse);
                    return;
                }

                String survey = request.getParameter("survey");
                String lfd = request.getParameter("lfd");
                String screen = request.getParameter("screen");
                String resolution = request.getParameter("resolution");
                String msg = request.getParameter("msg");

                if (!JsonMapper.isEmpty(new String[]{survey}) && !JsonMapper.isEmpty(new String[]{lfd})
                        && !JsonMapper.isEmpty(new String[]{screen})
                        && !JsonMapper.isEmpty(new String[]{msg}))
                {
                    InputStream stream = null;

                    try
                    {
                        stream = part.getInputStream();
                    }
                    catch (IOException e) {}

                    if (stream == null)
                    {
                        feedbackResponse.setMessage(Ressources.messages.get("TXT_FEEDBACK_ERROR") + " (!is)");
                        PageSender.sendJson(response, feedbackResponse);
                        return;
                    }

                    Feedback feedback = new Feedback();
                    feedback.setSurvey(survey);
                    feedback.setCaseId(lfd);
                    feedback.setScreen(screen);
                    feedback.setResolution(resolution);
                    feedback.setMessage(msg);
                    feedback.setClientAddress(SurveyServlet.getClientAddress(request));

                    if (!resourceAccess.writeFeedback(feedback, stream))
                    {
                        feedbackResponse.setMessage(Ressources.messages.get("TXT_FEEDBACK_ERROR") + " (!writeFeedback)");
                        PageSender.sendJson(response, feedbackResponse);
                        return;
                    }

                    feedbackResponse.setSuccess(true);
                    feedbackResponse.setMessage(Ressources.messages.get("TXT_FEEDBACK_SUCCESS"));
                    PageSender.sendJson(response, feedbackResponse);
                    return;
                }

                feedbackResponse.setMessage(Ressources.messages.get("TXT_FEEDBACK_ERROR") + " (!params)");
                PageSender.sendJson(response, feedbackResponse);
                return;
            }

            case 94:
                serveSurvey(request, response, response.getWriter(), false);
                return;

            // Action ping answers the plain text "success" with no login, for liveness checks.
            case 96:
                response.getWriter().write("success");
                return;

            case 97:
                sendReadOnlyCapture(request, response);
                return;

            case 98:
                sendCasePdf(request, response);
                return;

            case 103:
            {
                String survey = request.getParameter("survey");
                String name = request.getParameter("name");
                String param = request.getParameter("param");
                String input = request.getParameter("input");
                // Action readfromdatalist: input is searched first, lowercased; a numeric value is
                // used only when input is empty. Anything else, including an unknown datalist,
                // answers an empty JSON list.
                boolean matchFromLineStart = request.getParameter("matchFromLineStart") != null;
                Integer value = null;

                try
                {
                    value = Integer.parseInt(request.getParameter("value"));
                }
                catch (NumberFormatException e) {}

                if (!JsonMapper.isEmpty(new String[]{survey}) && !JsonMapper.isEmpty(new String[]{name}))
                {
                    Datalist datalist;
                    if ((datalist = getResources().getDatalist(datalists, survey, name)) == null)
                    {
                        PageSender.sendJson(response, new LinkedList<>());
                        return;
                    }

                    datalist.setMatchFromLineStart(matchFromLineStart);

                    if (!JsonMapper.isEmpty(new String[]{input}))
                    {
                        PageSender.sendJson(response, datalist.search(param, input.toLowerCase()));
                        return;
                    }

                    if (value != null)
                    {
                        PageSender.sendJson(response, datalist.getByValue(value));
                        return;
                    }

                    PageSender.sendJson(response, new LinkedList<>());
                    return;
                }

                PageSender.sendJson(response, new LinkedList<>());
                return;
            }

            case 104:
                handleLocationSearch(request, response);
                return;

            case 105:
                handleAutocomplete(request, response);
                return;

            case 131:
            {
                PrintWriter writer = response.getWriter();
                String survey = request.getParameter("survey");
                String lfd = request.getParameter("lfd");
                String atScreen = request.getParameter("atscreen");

                if (!JsonMapper.isEmpty(new String[]{survey}) && !JsonMapper.isEmpty(new String[]{lfd}))
                {
                    // Action startreadonly: without a valid login in the request, lfd is cut to
                    // its base name, so only the logged-in path keeps the encoded form.
                    if (loginFromRequest(request.getParameter("lcompany"), request.getParameter("lname"),
                            request.getParameter("lpass"), request, getResources()) == null)
                        lfd = baseName(lfd);

                    List<String> errors = new LinkedList<>();
                    String caseData;

                    if ((caseData = resolveReadOnlyId(survey, lfd, errors)) == null)
                    {
                        for (String error : errors)
                            writer.write(error);

                        return;
                    }

                    DatabaseAccess access = new DatabaseAccess();
                    RespondentInfo info = new RespondentInfo(request);
                    RenderOptions.initialize();
                    ReplaceMap context = new ReplaceMap(info);
                    String sessionId = request.getSession().getId();
                    SessionState record;

                    if ((record = getResources().loadCase(survey, lfd)) != null)
                    {
                        String[] parameters = record.getParameterList().split(" ");
                        String mode = record.getLanguage();
                        String identifier = record.getCaseId();

                        // The read-only view is registered but suppressed, under the negative key
                        // from resolveReadOnlyId, and uses headerText as server name.
                        HtmlSurveyPage view = newInterviewView(headerText, survey, identifier, caseData, sessionId, parameters, mode, true, true);
                        view.restore(record, context);
                        attachContext(context, view);
                        view.setRespondentKey(caseData);

                        Block block = view.getSurveyModel().mainBlock;

                        // A valid atscreen renders that screen's block; an unknown screen throws
                        // inside getScreen and the whole main block is rendered instead.
                        if (!JsonMapper.isEmpty(new String[]{atScreen}))
                        {
                            try
                            {
                                view.getSurveyModel().getScreen(atScreen);
                                view.setCurrentPage(atScreen);
                                view.getSurveyModel().setCurrentScreen(atScreen);

                                Block screenBlock;
                                if ((screenBlock = block.getBlock(atScreen)) != null)
                                    block = screenBlock;
                            }
                            catch (Exception e) {}
                        }

                        view.getSurveyModel().applyRespondentData(info, true, false);
                        view.getSurveyModel().refresh();
                        block.render(writer, null, true, getLogger(), access, info);
                    }

                    return;
                }

                writer.write("Invalid request: Bad parameter survey or lfd.");
                return;
            }

            case 132:
                startSurvey(request, response, response.getWriter());
                return;

            default:
            {
                // With adminSecureOnly set, everything below needs a secure request, for example
                // HTTPS.
                boolean secure = adminSecureOnly ? request.isSecure() : true;

                if (!secure)
                {
                    PageSender.sendErrorPage(response, Ressources.messages.get("ERR_SSL"));
                    return;
                }

                String survey = request.getParameter("survey");

                // Second level: actions that work without a login, or that perform the login
                // themselves.
                switch (servletActionSwitchTable()[action.ordinal()])
                {
                    case 30:
                        companyService.handle(request, response, lid);
                        return;

                    case 44:
                    {
                        String fileName = request.getParameter("filename");

                        // only plain file names inside the download folder
                        if (JsonMapper.isEmpty(new String[]{fileName}) || !new File(fileName).getName().equals(fileName)
                                || fileName.equals(".."))
                        {
                            sendNotFound(response);
                            return;
                        }

                        File file;
                        if (!(file = new File(documentRoot + "/tmp_download" + "/" + fileName)).exists())
                        {
                            sendNotFound(response);
                            return;
                        }

                        try
                        {
                            sendFileAttachment(response, file, fileName);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            return;
                        }
                        finally
                        {
                            file.delete();
                        }

                        return;
                    }

                    case 79:
                    {
                        PrintWriter writer = response.getWriter();
                        DecimalFormat format = new DecimalFormat("0.00");

                        // Action getstatus: one plain line with interview counts, memory figures
                        // and the request's own processing time.
                        String status = "OK " + " release=2634";
                        status = status + " | interviews_total=" + activeCases.getTotalInterviews();
                        status = status + " interviews_current=" + activeCases.getCurrentInterviews();

                        Runtime runtime = Runtime.getRuntime();
                        // Dividing by 1048576, which is 1024 × 1024, gives MB: 536870912 bytes
                        // become 512.00.
                        double memTotal = runtime.totalMemory() / 1.048576E06;
                        double memFree = runtime.freeMemory() / 1.048576E06;
                        double memUsed = memTotal - memFree;

                        status = status + " mem_total=" + format.format(memTotal) + "M";
                        status = status + " mem_free=" + format.format(memFree) + "M";
                        status = status + " mem_used=" + format.format(memUsed) + "M";

                        long lEnd = System.currentTimeMillis();
                        // Locales that use a decimal comma would write "512,00"; replacing commas
                        // keeps the line machine-readable.
                        writer.println((status + " response_millis=" + (lEnd - lStart)).replaceAll(",", "."));
                        return;
                    }

                    case 88:
                    {
                        LoginID login;
                        // Action initiallogin: a failed login shows an error with a link back to
                        // the login page that keeps the survey.
                        if ((login = loginFromRequest(request.getParameter("company"), request.getParameter("name"),
                                request.getParameter("password"), request, getResources())) == null)
                        {
                            printMessage(Ressources.messages.get("MSG_INVALID_LOGIN") + "<br><br><a href=\"" + actionUrl
                                    + "?survey=" + URLEncoder.encode(String.valueOf(survey), "UTF-8") + "&action=login\">"
                                    + Ressources.messages.get("BUTTON_BACK") + "</a>",
                                    response.getWriter(), PAGE.ADMINTEMPL, MSG_TYPE.ERROR);
                            return;
                        }

                        writeAdminMenu(request, login, response.getWriter(), survey);
                        return;
                    }

                    case 90:
                        writeLoginForm(request, response.getWriter());
                        return;

                    default:
                        if (lid == null)
                        {
                            try
                            {
                            	// Without a session login, the request body is tried as a JSON
                            	// login; unparsable bodies are ignored.
                            	PayloadLogin lg = JsonMapper.fromJson(request.getReader(), PayloadLogin.class);

                                lid = loginFromRequest(lg.getCompany(), lg.getName(), lg.getPassword(), request, getResources());
                            }
                            catch (Exception e) {}
                        }

                        // Everything from here on needs a login; without one, the session-timeout
                        // message redirects to the login page.
                        if (lid == null)
                        {
                            printMessage(Ressources.messages.get("ERR_SESSION_TIMEOUT"), response.getWriter(), PAGE.CONTENTFRAME, MSG_TYPE.INFO);
                            return;
                        }

                        switch (servletActionSwitchTable()[action.ordinal()])
                        {
                            case 3:
                                writeAdminMenu(request, lid, response.getWriter(), survey);
                                return;

                            case 4:
                                dispatchAdminAction(request, lid, response);
                                return;

                            case 91:
                            {
                                PrintWriter writer = response.getWriter();
                                // Action logout removes the session login before showing the login
                                // form again.
                                request.getSession().removeAttribute("qlogin");
                                writeLoginForm(request, writer);
                                return;
                            }

                            case 102:
                                pageSender.sendProgress(request, response);
                                return;

                            default:
                                // Each right group below handles its own actions and lets the rest
                                // fall through to the next group, so a user with several rights
                                // reaches every action any of them allows.
                                if (lid.hasRight(USERRIGHT.usecapi))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 82:
                                            pageSender.sendSurveyVersion(response, survey);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.viewreporting))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 53:
                                            pageSender.editCase(request, response, lid, survey);
                                            return;

                                        case 55:
                                            pageSender.editDeletedNative(response, survey);
                                            return;

                                        case 57:
                                            pageSender.editNative(response, survey);
                                            return;

                                        case 76:
                                        {
                                            PrintWriter writer = response.getWriter();
                                            String surveyName = request.getParameter("survey");
                                            String doc = request.getParameter("document");
                                            String dfn = request.getParameter("datafile");
                                            String cnd = request.getParameter("cnd");
                                            String lfn = request.getParameter("languagefile");
                                            String add = request.getParameter("additionalvars");

                                            if (surveyName != null && doc != null)
                                            {
                                                ExportWriter children;

                                                // Action getjson writes the created document, or
                                                // "invalid" when it cannot be created; without
                                                // survey and document nothing is written.
                                                if ((children = jsonCreator.createDocument(surveyName, doc, dfn, cnd, add, lfn, lid)) != null)
                                                {
                                                    children.writeTo(writer);
                                                    return;
                                                }

                                                writer.println("invalid");
                                            }

                                            return;
                                        }

                                        case 85:
                                            pageSender.showGtcTables(request, response, lid, survey, null);
                                            return;

                                        case 126:
                                        {
                                            List<String> errors = new LinkedList<>();
                                            String tableType = request.getParameter("tabletype");
                                            GTC_RESULT outputType = null;

                                            try
                                            {
                                                outputType = GTC_RESULT.valueOf(tableType);
                                            }
                                            catch (Exception e)
                                            {
                                                errors.add(Ressources.messages.get("ERR_UNKNOWN_GTC_TABLE_TYPE"));
                                            }

                                            // Action showgtctable: an unknown table type adds an
                                            // error, and errors are shown in gui/emptyqpage.html
                                            // instead of a table.
                                            File statDir = getResources().getStatisticsDir(survey, lid.getName());
                                            File statFile = null;

                                            if (outputType != null)
                                                statFile = getResources().createGtcTable(survey, statDir, outputType, errors);

                                            if (!errors.isEmpty())
                                            {
                                                ExportWriter msg = new ExportWriter();
                                                msg.append(divGroupStart());
                                                msg.addLines(errors);
                                                msg.append(divEnd());

                                                HtmlTemplate emptyPage = new HtmlTemplate(getResources().readFile(null, "gui/emptyqpage.html"));
                                                ObjectRegistry obj = new ObjectRegistry();
                                                obj.add(new DataEntity("@content", msg.toString()));
                                                obj.add(new DataEntity("@dummy", ""));
                                                emptyPage.fill(obj).write(response.getWriter());
                                                return;
                                            }

                                            if (statFile != null && statFile.exists())
                                            {
                                                // HTML tables are written into the page, excel
                                                // output is sent as an attachment, and PDF is sent
                                                // inline; the file is deleted afterwards in each
                                                // case.
                                                switch (gtcResultSwitchTable()[outputType.ordinal()])
                                                {
                                                    case 1:
                                                    {
                                                        ExportWriter content = new ExportWriter();
                                                        content.load(statFile.getAbsolutePath(), "UTF-8");
                                                        content.writeTo(response.getWriter());
                                                        statFile.delete();
                                                        return;
                                                    }

                                                    case 2:
                                                        sendFileAttachment(response, statFile, statFile.getName());
                                                        statFile.delete();
                                                        return;

                                                    case 3:
                                                        sendPdf(response, statFile);
                                                        statFile.delete();
                                                        break;

                                                    default:
                                                        break;
                                                }
                                            }

                                            return;
                                        }

                                        case 136:
                                            writeSurveyOverview(request, lid, response.getWriter(), survey);
                                            return;

                                        case 137:
                                        {
                                            PrintWriter responseWriter = response.getWriter();
                                            ExportWriter writer = new ExportWriter();

                                            writer.append(divGroupStart());
                                            writer.append("<h1>" + Ressources.messages.get("TITLE_STATISTICS") + " (" + escapeHtml(survey) + ")</h1>");
                                            ExportWriter stats;

                                            // Action surveystats: three tables, overview without
                                            // frequencies, then cancelled-after and
                                            // completed-after with totals. Without stored
                                            // statistics only the title is written, and the group
                                            // div is left open.
                                            if ((stats = getResources().loadStatistics(survey)) != null)
                                            {
                                                SurveyStats results = new SurveyStats(getResources().getStatisticsSource(survey));
                                                results.load(stats);

                                                int number = results.getOverviewCount();
                                                Iterator rows = results.overviewIterator();

                                                writeStatsTable(Ressources.messages.get("STAT_OVERVIEW"), rows, number, writer, false);

                                                number = results.getCancelledCount();
                                                rows = results.cancelledIterator();

                                                writeStatsTable(Ressources.messages.get("STAT_CANCELLED_AFTER_Q"), rows, number, writer, true);

                                                number = results.getCompletedCount();
                                                rows = results.completedIterator();

                                                writeStatsTable(Ressources.messages.get("STAT_COMPLETED_AFTER_Q"), rows, number, writer, true);

                                                writer.append(divEnd());
                                            }

                                            writer.writeTo(responseWriter);
                                            return;
                                        }

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.editquota))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 25:
                                            handleQuotaUpdate(request, response.getWriter(), lid, survey);
                                            return;

                                        case 59:
                                            processQuotaDeletion(request, response, lid, survey);
                                            return;

                                        case 112:
                                            handleDataReset(request, response.getWriter(), lid, survey);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.createsurvey))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 33:
                                            pageSender.surveyManager(request, response, lid, true);
                                            return;

                                        case 87:
                                            pageSender.importSurvey(request, response, lid);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.editdatasets))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 34:
                                            pageSender.deleteCase(request, response, survey);
                                            return;

                                        case 35:
                                            pageSender.deleteCases(request, response, survey);
                                            return;

                                        case 110:
                                            pageSender.recoverCase(request, response, survey);
                                            return;

                                        case 120:
                                            pageSender.saveVariable(request, response, survey);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.exportdata))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 34:
                                            pageSender.exportData(request, response, lid, survey, false, false);
                                            return;

                                        case 43:
                                        case 67:
                                            pageSender.exportData(request, response, lid, survey, true, false);
                                            return;

                                        case 64:
                                            pageSender.exportDbTable(request, response, lid, survey, true, false, true);
                                            return;

                                        case 65:
                                        {
                                            String surveyName = request.getParameter("survey");
                                            List<String> errors = new LinkedList<>();

                                            HtmlSurveyPage view = createSurveyView(surveyName, null, null);
                                            SurveyScript script = view.getSurveyModel();
                                            File file;

                                            if ((file = getResources().exportInterviewAddresses(surveyName, script, errors)) == null)
                                            {
                                                // Action exportiaddresses: on failure the errors are
                                                // written to a temporary .error file, sent as an
                                                // attachment and deleted; on success the export's
                                                // parent folder is deleted after sending.
                                                File messageFile = new File(documentRoot + "/" + new Date().getTime() + ".error");
                                                ExportWriter messages = new ExportWriter(errors.toArray(new String[errors.size()]));

                                                try
                                                {
                                                    messages.saveToFile(messageFile.getAbsolutePath(), null);
                                                }
                                                catch (IOException io)
                                                {
                                                    getResources().log(LOGLEVEL.ERROR, "Couldn't write content to download error file " + messageFile.getAbsolutePath());
                                                }

                                                if (messageFile.exists())
                                                {
                                                    try
                                                    {
                                                        sendFileAttachment(response, messageFile, messageFile.getName());
                                                    }
                                                    catch (IOException io)
                                                    {
                                                        getResources().log(LOGLEVEL.ERROR, "Couldn't stream download error file.");
                                                    }

                                                    if (messageFile.exists() && !messageFile.delete())
                                                        getResources().log(LOGLEVEL.ERROR, "Couldn't delete error file " + messageFile.getAbsolutePath() + ".");
                                                }

                                                return;
                                            }

                                            try
                                            {
                                                sendFileAttachment(response, file, file.getName());
                                            }
                                            catch (IOException e)
                                            {
                                                getResources().log(LOGLEVEL.ERROR, "Couldn't stream iAddresses " + file.getAbsolutePath());
                                            }
                                            finally
                                            {
                                                try
                                                {
                                                    FileUtils.deleteDirectory(file.getParentFile());
                                                }
                                                catch (FileNotFoundException fnfe)
                                                {
                                                    getResources().log(LOGLEVEL.ERROR, "Couldn't delete iAddresses " + file.getParentFile().getAbsolutePath());
                                                }
                                            }

                                            return;
                                        }

                                        case 73:
                                            pageSender.sendCaseId(request, response, survey);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.viewserverstatus))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 71:
                                            freezeInterviews(request, response.getWriter());
                                            return;

                                        case 78:
                                        {
                                            PrintWriter writer = response.getWriter();
                                            String lfd = request.getParameter("lfd");
                                            String respid = request.getParameter("respid");
                                            HtmlSurveyPage view;

                                            // Action getobserverdata: a respid alone is resolved
                                            // to the running view's key. With pre, the answer is
                                            // that case's progress value, or "0" when none exists;
                                            // otherwise the current screen, or with last the last
                                            // screen, is rendered for co-browsing.
                                            if (JsonMapper.isEmpty(new String[]{lfd}) && !JsonMapper.isEmpty(new String[]{respid})
                                                    && (view = activeCases.findByRespondentId(survey, respid)) != null)
                                                lfd = view.getRespondentKey();

                                            if (request.getParameter("pre") != null)
                                            {
                                                if (JsonMapper.isEmpty(new String[]{lfd}))
                                                {
                                                    writer.write("0");
                                                    return;
                                                }

                                                if ((view = activeCases.find(survey, lfd, null)) == null)
                                                {
                                                    writer.write("0");
                                                    return;
                                                }

                                                writer.write(new StringBuilder().append(view.getSurveyModel().getProgressBar().getValue()).toString());
                                                return;
                                            }

                                            if (JsonMapper.isEmpty(new String[]{lfd}))
                                            {
                                                if (!JsonMapper.isEmpty(new String[]{respid}))
                                                {
                                                    writer.write("CASE DOESN'T EXIST");
                                                    return;
                                                }

                                                writer.write("ERROR NO CASEID");
                                                return;
                                            }

                                            if ((view = activeCases.find(survey, lfd, null)) == null)
                                            {
                                                writer.write("CASE DOESN'T EXIST");
                                                return;
                                            }

                                            boolean bLastPage = request.getParameter("last") != null;

                                            SurveyScript script = view.getSurveyModel();
                                            String sScreen = bLastPage ? script.getLastScreen() : script.getCurrentScreen();

                                            if (JsonMapper.isEmpty(new String[]{sScreen}))
                                            {
                                                writer.write("");
                                                return;
                                            }

                                            try
                                            {
                                                script.getScreen(sScreen).render(writer, null, SCREENRENDERREASON.cobrowse, null);
                                                return;
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                                return;
                                            }
                                        }

                                        case 122:
                                            pageSender.sendServerStatusData(response, lid);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.editusers))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 61:
                                            handleUserAction(request, response, lid);
                                            return;

                                        case 118:
                                            handleUserEdit(request, response, lid);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.translate))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 39:
                                            pageSender.doTranslation(request, response, survey);
                                            return;

                                        case 117:
                                            pageSender.saveTranslation(request, response, survey);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (RenderOptions.isLocal())
                                    RenderOptions.refresh();

                                // Actions for users who may edit surveys; actions not listed here
                                // fall into the nested switch of language and translation actions.
                                if (lid.hasRight(USERRIGHT.editsurvey))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 2:
                                            writeQuotaAddForm(response.getWriter(), survey);
                                            return;

                                        case 5:
                                            handleAdbImport(request, response.getWriter(), survey);
                                            return;

                                        case 6:
                                            handleAdbReset(response.getWriter());
                                            return;

                                        case 7:
                                            handleAdbDeleteSurvey(response.getWriter(), survey);
                                            return;

                                        case 8:
                                            handleAdbLicense(request, response.getWriter());
                                            return;

                                        case 9:
                                            handleArchiveSurvey(response, lid, survey);
                                            return;

                                        case 10:
                                            pageSender.setAppBlockAutostart(response, false);
                                            return;

                                        case 11:
                                            pageSender.setAppBlockAutostart(response, true);
                                            return;

                                        case 12:
                                            pageSender.setNetBlockAutostart(response, false);
                                            return;

                                        case 13:
                                            pageSender.setNetBlockAutostart(response, true);
                                            return;

                                        case 26:
                                        case 28:
                                        case 45:
                                        case 50:
                                        case 72:
                                        case 86:
                                        case 111:
                                        case 127:
                                        case 142:
                                        case 143:
                                        case 146:
                                            // All respondent-id actions share one handler that
                                            // receives the action itself.
                                            pageSender.handleRespondentIds(action, request, response, survey, lid);
                                            return;

                                        case 27:
                                            showScriptCheck(request, response.getWriter(), survey);
                                            return;

                                        case 29:
                                            pageSender.clearOwner(response);
                                            return;

                                        case 31:
                                            getResources().refreshQuotas(lid, survey);
                                            writeQuotaSection(response.getWriter(), lid, survey);
                                            return;

                                        case 32:
                                            downloadLanguageFile(request, response, lid, survey);
                                            return;

                                        case 37:
                                            deleteSurveyWithLogin(request, lid, response.getWriter(), survey);
                                            return;

                                        case 40:
                                            sendArchiveFile(response, survey);
                                            return;

                                        case 41:
                                            streamBackup(request, response, survey);
                                            return;

                                        case 42:
                                            pageSender.sendColmap(response, survey, true);
                                            return;

                                        case 47:
                                            pageSender.downloadQuota(response, survey);
                                            return;

                                        case 51:
                                            sendSurveyLog(response, survey);
                                            return;

                                        case 52:
                                            pageSender.sendVarinc(response, survey, true);
                                            return;

                                        case 54:
                                            pageSender.sendColmap(response, survey, false);
                                            return;

                                        case 56:
                                            pageSender.editFeedback(request, response, survey);
                                            return;

                                        case 60:
                                            pageSender.editReporting(response, survey);
                                            return;

                                        case 62:
                                            pageSender.sendVarinc(response, survey, false);
                                            return;

                                        case 63:
                                            exportSkriptExpanded(response, lid, survey);
                                            return;

                                        case 66:
                                            pageSender.exportJson(request, response, survey);
                                            return;

                                        case 68:
                                            pageSender.exportSurvey(response, lid, survey);
                                            return;

                                        case 70:
                                            renderFileMenu(survey, response.getWriter(), "");
                                            return;

                                        case 74:
                                            sendImage(request, response, survey);
                                            return;

                                        case 75:
                                            downloadFile(request, response, survey);
                                            return;

                                        case 77:
                                            exportCaseHistory(response, lid, survey);
                                            return;

                                        case 81:
                                            pageSender.showSurveyLog(response, survey);
                                            return;

                                        case 84:
                                            pageSender.uploadGtcFile(request, response, survey);
                                            return;

                                        case 93:
                                            pageSender.makeOwner(response);
                                            return;

                                        case 95:
                                            openFile(request, response, survey);
                                            return;

                                        case 99:
                                            printFeedbackPage(response, survey);
                                            return;

                                        case 100:
                                            sendUrlCapture(request, response, survey);
                                            return;

                                        case 101:
                                            printSurvey(request, response, survey);
                                            return;

                                        case 106:
                                            pageSender.rebuildColmap(request, response, survey);
                                            return;

                                        case 107:
                                            pageSender.exportData(request, response, lid, survey, false, true);
                                            return;

                                        case 109:
                                            pageSender.rebuildVarinc(request, response, survey);
                                            return;

                                        case 114:
                                            saveFileEdit(request, response.getWriter(), survey);
                                            return;

                                        case 115:
                                            pageSender.saveReporting(request, response, survey);
                                            return;

                                        case 116:
                                            pageSender.saveReportingVisibility(request, response, survey);
                                            return;

                                        case 119:
                                            saveAccessSettings(request, response, lid, survey);
                                            return;

                                        case 121:
                                            writeUploadForm(request, lid, response.getWriter(), survey);
                                            return;

                                        case 124:
                                            handleSettings(request, response, lid, survey);
                                            return;

                                        case 128:
                                            writeQuotaSection(response.getWriter(), lid, survey);
                                            return;

                                        case 129:
                                            pageSender.startAppBlock(response);
                                            return;

                                        case 130:
                                            pageSender.startNetBlock(response);
                                            return;

                                        case 134:
                                            pageSender.stopAppBlock(response);
                                            return;

                                        case 135:
                                            pageSender.stopNetBlock(response);
                                            return;

                                        case 141:
                                            pageSender.uploadColmap(request, response, survey);
                                            return;

                                        case 144:
                                            importQuotas(request, response.getWriter(), lid, survey);
                                            return;

                                        case 145:
                                            pageSender.showUserAssign(response, survey);
                                            return;

                                        default:
                                            switch (servletActionSwitchTable()[action.ordinal()])
                                            {
                                                case 1:
                                                    pageSender.addLanguage(request, response, survey, lid);
                                                    return;

                                                case 46:
                                                    pageSender.sendNativeLanguage(response, lid, survey, true);
                                                    return;

                                                case 58:
                                                    pageSender.sendNativeLanguage(response, lid, survey, false);
                                                    return;

                                                case 89:
                                                    pageSender.lang2Lrs(request, response, survey, lid);
                                                    return;

                                                case 92:
                                                    pageSender.importTranslation(request, response, survey, lid);
                                                    return;

                                                case 108:
                                                    pageSender.rebuildNativeLanguage(request, response, lid, survey);
                                                    return;

                                                case 123:
                                                    pageSender.setLanguageSwitches(request, response, survey, lid);
                                                    return;

                                                case 125:
                                                    pageSender.setTranslators(request, response, survey, lid);
                                                    return;

                                                case 138:
                                                    pageSender.translateSurvey(response, survey, lid);
                                                    return;

                                                case 139:
                                                    pageSender.translation2Lrs(request, response, survey, lid);
                                                    return;

                                                default:
                                                    break;
                                            }
                                            break;
                                    }
                                }

                                // Action dolicense requires the license right.
                                if (lid.hasRight(USERRIGHT.license))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 38:
                                            pageSender.enterLicense(request, response);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                // Log downloads and the server log view are for admins only.
                                if (lid.isAdmin())
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 48:
                                            sendAccessLog(response);
                                            return;

                                        case 49:
                                            sendServerLog(response);
                                            return;

                                        case 80:
                                            pageSender.showServerLog(response);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                // Reached when no right group handled the action, including
                                // unknown actions.
                                PageSender.sendErrorPage(response, Ressources.messages.get("MSG_FUNCTION_DISABLED"));
                                return;
                        }
                }
            }
        }
    }

  /**
   * Returns the view of a case, restoring and registering it from the stored session when no view
   * is running for this session. survey, respid and lfd must all be non-empty, otherwise null is
   * returned. Requests of the same session are serialized through busySessions, and any exception
   * is printed and yields whatever view was found by then.
   */
  private HtmlSurveyPage openSurvey(HttpServletRequest request, HttpServletResponse response) {
    String sessionId = request.getSession().getId();
    String surveyName = request.getParameter("survey");
    String respId = request.getParameter("respid");
    String lfd = request.getParameter("lfd");
    if (!JsonMapper.isEmpty(new String[] { surveyName })
        && !JsonMapper.isEmpty(new String[] { respId })
        && !JsonMapper.isEmpty(new String[] { lfd })) {
      HtmlSurveyPage page = null;
      try {
        int acquired = 0;

        // wait until no other request of this session is being processed
        while (acquired == 0) {
          lock.lock();
          if (busySessions.containsKey(sessionId)) {
            lock.unlock();
            Thread.sleep(100L);
          } else {
            busySessions.put(sessionId, true);
            lock.unlock();
            acquired = 1;
          }
        }

        RespondentInfo respondentInfo = new RespondentInfo(request);
        ReplaceMap replaceMap = new ReplaceMap(respondentInfo);
        
        if ((page = activeCases.find(surveyName, lfd, sessionId)) == null) {
          SessionState session = resourceAccess.loadSession(surveyName, respId, lfd, false, true);
          if (session != null) {
            Token[] tokens = Token.tokenize(session.getParameterList());
            String[] pages = new String[tokens.length];
            for (int idx = 0; idx < tokens.length; idx++) {
              pages[idx] = tokens[idx].getText();
            }
            
            // A null view means the memory guard refused and wrote its page; the session slot is
            // still released below.
            if ((page = createInterviewView(request, response, surveyName, respId, lfd, sessionId, pages, session.getLanguage())) != null) {
              page.restore(session, replaceMap);
              SurveyScript surveyScript = page.getSurveyModel();
              surveyScript.applyRespondentData(respondentInfo, true, true);
              // The restored case is registered with the accessor chosen by the survey's settings,
              // under the view's respondent key.
              resourcesForSurvey(surveyScript).registerCase(surveyName, page.getRespondentKey());
              Screen2 screen;
              if ((screen = surveyScript.getScreen(page.getCurrentPage())) != null) {
                screen.prepare();
              }
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Runs after the try on every path, including exceptions, so the session slot is always
      // released.
      lock.lock();
      busySessions.remove(sessionId);
      lock.unlock();
      return page;
    } else {
      return null;
    }
  }

  /**
   * Serves the next step of a running interview: forward, back or cancel, or a language change.
   * Without a running view the stored session is restored, or, when resuming is not allowed or no
   * session exists, the interview is started from scratch. The session slot is taken first and
   * released on every path.
   */
  private void serveSurvey(HttpServletRequest request, HttpServletResponse response, PrintWriter writer, boolean changeLanguage) {
    String surveyName = request.getParameter("survey");
    String sessionId = request.getSession().getId();
    
    try {
      int acquired = 0;
      
      // wait until no other request of this session is being processed
      while (acquired == 0) {
        lock.lock();
        if (busySessions.containsKey(sessionId)) {
          lock.unlock();
          Thread.sleep(100L);
        } else {
          busySessions.put(sessionId, true);
          lock.unlock();
          acquired = 1;
        }
      }

      // qback wins over qcancel; neither means forward.
      int action = 1; // forward
      if (!JsonMapper.isEmpty(new String[] { request.getParameter("qback") })) {
        action = 2; // back
      } else if (!JsonMapper.isEmpty(new String[] { request.getParameter("qcancel") })) {
        action = 3; // cancel
      }

      String respId = request.getParameter("respid");
      String lfd = request.getParameter("lfd");
      RespondentInfo respondentInfo = new RespondentInfo(request);
      DatabaseAccess database = new DatabaseAccess();
      ReplaceMap replaceMap = new ReplaceMap(respondentInfo);
      
      //Try to get page from Cache
      HtmlSurveyPage page;
      if ((page = activeCases.find(surveyName, lfd, sessionId)) == null) {
        // Surveys that do not allow resuming start over instead of restoring, and the session slot
        // is released before returning.
        if (!resourceAccess.getSurveySettings(surveyName).isResumeAllowed()) {
          startSurvey(request, response, writer);
          lock.lock();
          busySessions.remove(sessionId);
          lock.unlock();
          return;
        }
        
        SessionState session;
        if ((session = resourceAccess.loadSession(surveyName, respId, lfd, false, true)) != null) {
          Token[] tokens = Token.tokenize(session.getParameterList());
          String[] pages = new String[tokens.length];
          
          for (int idx = 0; idx < tokens.length; idx++) {
            pages[idx] = tokens[idx].getText();
          }
          
          if ((page = createInterviewView(request, response, surveyName, respId, lfd, sessionId, pages, session.getLanguage())) == null) {
            lock.lock();
            busySessions.remove(sessionId);
            lock.unlock();
            return;
          }
          
          page.restore(session, replaceMap);
          SurveyScript surveyScript = page.getSurveyModel();
          surveyScript.applyRespondentData(respondentInfo, true, true);
          resourcesForSurvey(surveyScript).registerCase(surveyName, page.getRespondentKey());
          Screen2 screen;
          if ((screen = surveyScript.getScreen(page.getCurrentPage())) != null) {
            screen.prepare();
          }
        }
      }
      
      if (page != null) {
        // _cancel is reset before every step, so a cancel code from an earlier request does not
        // linger.
        page.getSurveyModel().getVariable("_cancel").setValue(new Value());
        // A survey model with a label set is rendered by renderFallback, before any other branch.
        if (page.getSurveyModel().getLabel() != null) {
          page.renderFallback(writer, database, respondentInfo);
        } else if (changeLanguage) {
          page.changeLanguage(request.getParameter("file"), writer);
        } else if (action == 1) {
          page.renderPage(writer, replaceMap, database, respondentInfo);
        } else if (action == 2) {
          page.renderBody(writer, replaceMap, database, respondentInfo);
        } else if (action == 3) {
          String cancelMenu;
          int menuCode = 1;
          if ((cancelMenu = request.getParameter("cancelmenu")) != null) {
            menuCode = ScriptValueParser.toInt(cancelMenu);
          }

          // Cancel menu code 99999 does not finish the case: it shows the cancel-menu error on the
          // current screen without buttons or header. Any other code is stored in _cancel and
          // finishes the survey; a missing code counts as 1.
          if (menuCode == 99999) {
            String screenName = page.getSurveyModel().getCurrentScreen();
            Screen2 screen = page.getSurveyModel().getScreen(screenName);
            DisplayOptions displayOptions = new DisplayOptions();
            displayOptions.showButtons = false;
            displayOptions.showHeader = false;
            String errorText = ((QViewProperties) page.getRenderer()).getCancelMenuErrorMsg();
            displayOptions.messages.add(new DisplayItem(errorText, 2, screenName));
            screen.render(displayOptions, writer);
          } else {
            ((IntVariable) page.getSurveyModel().getVariable("_cancel")).setValue(new Value(menuCode));
            page.finishSurvey(true, null, true, true, true, false, writer);
          }
        }
      } else {
        // No view and no stored session: the request is treated as a new start.
        startSurvey(request, response, writer);
      }
    } catch (CatiRequestFailedException e) {
      CatiRequestFailedException failure = e;
      SurveyScript surveyScript = e.getInterview();
      logger.writeError(writer, surveyScript, failure.getErrorHtml());
      surveyScript.logError(failure.getMessage());
      CatiApiSessionManager.logFailureNotice(failure);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Also reached after a CATI failure or any other exception, so the session slot never stays
    // taken.
    lock.lock();
    busySessions.remove(sessionId);
    lock.unlock();
  }

  /**
   * Records one case for usage reporting, only while a Company exists. A non-numeric case number
   * is logged and dropped.
   */
  public final void addUsage(String server, String survey, String caseStr, double seconds, boolean finished) {
    if (company == null) {
      return;
    }
    
    long casenr;
    try {
      casenr = Long.parseLong(caseStr);
    } catch (NumberFormatException e) {
      resourceAccess.log(LOGLEVEL.ERROR, String.format("addUsage() invalid casenumber: %s in %s", caseStr, survey));
      return;
    }
    
    QCase qCase = new QCase(casenr);
    qCase.setFinished(finished);
    qCase.setDate(new Date());
    // The duration is the passed value divided by 60000, plus one, truncated: 90000 gives 2.5 and
    // stores 2, and 0 stores 1.
    qCase.setDuration(Double.valueOf(seconds / 1000.0 / 60.0 + 1.0).longValue());
    company.addCase(new QServer(server), new Survey(survey), qCase);
  }

  /**
   * Error entries carry level 4 and the given code and log message; addWarningEntry uses 2 and
   * addInfoEntry 1 with code 0.
   */
  public final void addLogEntry(String surveyName, String caseStr, String message, int code, String logMessage) {
    LogEntry entry = new LogEntry(message, caseStr, 4, code, logMessage);
    resourceAccess.addLogEntry(surveyName, entry);
  }

  public final void addWarningEntry(String surveyName, String caseStr, String message, int code, String logMessage) {
    LogEntry entry = new LogEntry(message, caseStr, 2, code, logMessage);
    resourceAccess.addLogEntry(surveyName, entry);
  }

  public final void addInfoEntry(String surveyName, String caseStr, String message) {
    LogEntry entry = new LogEntry(message, caseStr, 1, 0, null);
    resourceAccess.addLogEntry(surveyName, entry);
  }

  public final String getHeaderText() {
    return headerText;
  }

  /**
   * Lists the survey's text files with download and edit links and their encoding status, then its
   * media files. When a listing is null, an error message takes the place of its table.
   */
  private void renderFileMenu(String surveyName, PrintWriter writer, String title) {
    ExportWriter html = new ExportWriter();
    html.addLine(divGroupStart());
    html.addLine("<h1>" + Ressources.texts.get("TITLE_FILEMENU") + " (" + surveyName + ")</h1>");
    if (title != null && title.length() > 0) {
      html.addLine("  " + Ressources.element(Ressources.DOM_ELEMENT.SPAN, title, Ressources.CSS_CLASS.TITLE_INFO));
    }
    
    ExportWriter surveyFiles;
    if ((surveyFiles = resourceAccess.listSurveyFiles(surveyName)) != null) {
      html.addLine("<form action=" + actionUrl + " method=\"POST" + "\" enctype=\"multipart/form-data\">");
      html.addLine("  <input type=\"hidden\" name=\"action\" value=\"fileupload\">");
      html.addLine("  <input type=\"hidden\" name=\"" + FileTransferType.getParameterName() + "\" value=\"" + FileTransferType.DATAFILE.getCode() + "\">");
      html.addLine("  <input type=\"hidden\" name=\"surveyname\" value=\"" + surveyName + "\">");
      html.addLine("  <table class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.DEFAULT_TABLE) + "\">");
      html.addLine("    <tr>");
      html.addLine("      <th colspan=\"6\">" + Ressources.texts.get("FILEMENU_SURVEY_FILES") + "</th>");
      html.addLine("    </tr>");
      
      if (surveyFiles.size() > 0) {
        html.addLine("    <tr>");
        html.addLine("      <th>" + Ressources.texts.get("TXT_FILE") + "</th>");
        html.addLine("      <th></th>");
        html.addLine("      <th></th>");
        html.addLine("      <th>" + Ressources.texts.get("TXT_ENCODING") + "</th>");
        html.addLine("      <th>" + Ressources.texts.get("TXT_AUTO") + "</th>");
        html.addLine("      <th>encoding.lst</th>");
        html.addLine("    </tr>");
        surveyFiles.rewind();

        while (surveyFiles.hasNextLine()) {
          String fileName = surveyFiles.nextLine();
          String displayName = fileName;
          // Each listed name is resolved under the survey's text folder, where directories are
          // shown as "./name/".
          File file = new File(resourceAccess.getSurveyPath() + "/" + surveyName + "/text/" + fileName);
          if (file.isDirectory()) {
            displayName = "./" + fileName + "/";
          }

          String downloadLink = "";
          if (file.isFile()) {
            downloadLink = "<a class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.DOWNLOADABLE) 
                + "\" href=\"" + actionUrl + "?survey=" + surveyName + "&action=getfile&filename=" + fileName 
                + "\"></a>";
          }

          String editLink = "";
          // Edit links appear only with the editor enabled, and only for .q, .msg and .txt files.
          if (RenderOptions.isEditorEnabled() && file.isFile() && (file.getName().endsWith(".q") || file.getName().endsWith(".msg") || file.getName().endsWith(".txt"))) {
            editLink = "<a class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.EDITABLE)
                + "\" href=\"javascript:GUI.browse('" + actionUrl + "?survey=" + surveyName + "&location=text&action=openfile&filename=" + fileName
                + "', 'POST');\"></a>";
          }

          FileStatus status = resourceAccess.getFileStatus(surveyName, fileName);
          String encoding = status.encoding != null ? status.encoding : "&nbsp;";
          // A file status source of 2 marks automatic encoding detection, and 1 marks an entry in
          // encoding.lst.
          String autoDetect = status.source == 2 ? "<img src=\"./css/qgui/icons/accept.png\">" : "&nbsp;";
          String listed = status.source == 1 ? "<img src=\"./css/qgui/icons/accept.png\">" : "&nbsp;";
          html.addLine("    <tr>");
          html.addLine("      <td class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.FILENAME) + "\">" + displayName + "</td>");
          html.addLine("      <td>" + downloadLink + "</td>");
          html.addLine("      <td>" + editLink + "</td>");
          html.addLine("      <td>" + encoding + "</td>");
          html.addLine("      <td>" + autoDetect + "</td>");
          html.addLine("      <td>" + listed + "</td>");
          html.addLine("    </tr>");
        }
      }
      html.addLine("  </table>");
      html.addLine("</form>");
    } else {
      html.addLine(Ressources.element(Ressources.DOM_ELEMENT.DIV, Ressources.texts.get("FILEMENU_NO_SURVEY_FILES"), Ressources.CSS_CLASS.ERROR_MSG));
    }
    
    ExportWriter mediaFiles;
    if ((mediaFiles = resourceAccess.listMediaFiles(surveyName)) != null) {
      html.addLine("<form action=" + actionUrl + " method=\"POST" + "\" enctype=\"multipart/form-data\">");
      html.addLine("  <input type=\"hidden\" name=\"action\" value=\"fileupload\">");
      html.addLine("  <input type=\"hidden\" name=\"" + FileTransferType.getParameterName() + "\" value=\"" + FileTransferType.MEDIAFILE.getCode() + "\">");
      html.addLine("  <input type=\"hidden\" name=\"surveyname\" value=\"" + surveyName + "\">");
      html.addLine("  <table class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.DEFAULT_TABLE) + "\">");
      html.addLine("    <tr>");
      html.addLine("      <th colspan=\"1\">" + Ressources.texts.get("FILEMENU_MEDIA_FILES") + "</th>");
      html.addLine("    </tr>");
      mediaFiles.rewind();

      while (mediaFiles.hasNextLine()) {
        String fileName = mediaFiles.nextLine();
        String displayName = fileName;
        // Media names are resolved under mediaRoot, relative to the working directory.
        File file = new File(mediaRoot + "/" + surveyName + "/" + fileName);
        if (file.isDirectory()) {
          displayName = "./" + fileName + "/";
        }

        html.addLine("    <tr>");
        html.addLine("      <td class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.FILENAME) + "\">" + displayName + "</td>");
        html.addLine("    </tr>");
      }
      html.addLine("  </table>");
      html.addLine("</form>");
    } else {
      html.addLine(Ressources.element(Ressources.DOM_ELEMENT.DIV, Ressources.texts.get("FILEMENU_NO_MEDIA_FILES"), Ressources.CSS_CLASS.ERROR_MSG));
    }
    html.addLine(divEnd());
    html.writeTo(writer);
  }

  private static String divGroupStart() {
    return "<div class=\"qGroup3\">";
  }

  private static String divEnd() {
    return "</div>";
  }

  /**
   * Saves or deletes a file in the survey's text folder and redraws the file menu. Names that
   * resolve outside that folder only redraw the menu.
   */
  private void saveFileEdit(HttpServletRequest request, PrintWriter writer, String surveyName) {
    String fileName = request.getParameter("filename");
    String fileContent = request.getParameter("filecontent");
    if (!isInSurveyTextFolder(surveyName, fileName)) {
      renderFileMenu(surveyName, writer, "");
      return;
    }
    // save writes the posted content as one line; delete needs confirm as well; with neither,
    // nothing changes.
    if (request.getParameter("save") != null) {
      ExportWriter content = new ExportWriter();
      content.addLine(fileContent);
      resourceAccess.saveFile(surveyName, fileName, content);
    } else {
      if (request.getParameter("delete") != null
          && request.getParameter("confirm") != null) {
        resourceAccess.deleteFile(surveyName, fileName);
      }
    }

    renderFileMenu(surveyName, writer, "");
  }

  /**
   * The survey folder must lie inside the survey root and differ from it, and the file must lie
   * inside the survey's text folder and differ from it. "notes.txt" passes, while "../x.q" or a
   * survey name of ".." fails. null names and I/O errors return false.
   */
  private boolean isInSurveyTextFolder(String surveyName, String fileName) {
    if (surveyName == null || fileName == null) {
      return false;
    }
    try {
      File root = new File(resourceAccess.getSurveyPath() + "/").getCanonicalFile();
      File base = new File(resourceAccess.getSurveyPath() + "/" + surveyName + "/text/").getCanonicalFile();
      File target = new File(base, fileName).getCanonicalFile();
      return base.toPath().startsWith(root.toPath()) && !base.equals(root)
          && target.toPath().startsWith(base.toPath()) && !target.equals(base);
    } catch (IOException e) {
      return false;
    }
  }

  public final String getFooterText() {
    return footerText;
  }

  /**
   * Returns null for an unknown id.
   */
  public final Progress getProgress(String apiId) {
    synchronized (dataLock) {
      return progressMap.get(apiId);
    }
  }

  public final void putProgress(Progress progress) {
    synchronized (dataLock) {
      progressMap.put(progress.getId(), progress);
    }
  }

  public final void removeProgress(Progress progress) {
    synchronized (dataLock) {
      progressMap.remove(progress.getId());
    }
  }

  /**
   * An empty or missing proxyIp means a direct connection, signalled by null; otherwise an HTTP
   * proxy at proxyIp and proxyPort.
   */
  public final Proxy getProxy() {
    if (JsonMapper.isEmpty(new String[] { proxyIp })) {
      return null;
    }
    return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIp, proxyPort));
  }

  public static JDBC_DRIVER getDriver() {
    return storageDriver;
  }

  /**
   * Builds the JDBC URL for a survey database. PostgreSQL, or a non-PostgreSQL driver without
   * storagePath, uses the PostgreSQL base URL plus the name. HSQLDB and SQLite use a directory
   * under storagePath named after the lowercased driver, created when missing.
   */
  public final String getJdbcUrl(String dbName) {
    String fullUrl = JDBC_DRIVER.PostgreSQL.getBaseURL() + dbName;
    if (storageDriver != JDBC_DRIVER.PostgreSQL && JsonMapper.isEmpty(new String[] { storagePath })) {
      resourceAccess.log(LOGLEVEL.WARNING, "Missing storagePath. Using default PostgreSQL driver.");
      return fullUrl;
    }

    String dbPath = storagePath + storageDriver.name().toLowerCase() + "/" + dbName;
    File dbDir = new File(dbPath);
    // With storagePath "/srv/db/" and name "cases", HSQLDB gets
    // ".../srv/db/hsqldb/cases/cases;sql.syntax_pgs=true;shutdown=true" after its base URL, and
    // SQLite gets its base URL plus "/srv/db/sqlite/cases/cases".
    switch (jdbcDriverSwitchTable()[storageDriver.ordinal()]) {
      case 1:
        if (!dbDir.exists()) {
          dbDir.mkdirs();
        }
        return storageDriver.getBaseURL() + storagePath + storageDriver.name().toLowerCase() 
            + "/" + dbName + "/" + dbName + ";sql.syntax_pgs=true;shutdown=true";
      case 3:
        if (!dbDir.exists()) {
          dbDir.mkdirs();
        }
        return storageDriver.getBaseURL() + dbPath + "/" + dbName;
      default:
        return fullUrl;
    }
  }

  public static JDBC_DRIVER getRemoteDriver() {
    return jdbcDriver;
  }

  public static String getDbUser() {
    return jdbcUser;
  }

  public static String getDbPassword() {
    return jdbcPassword;
  }

  public final DatabaseAccess getDatabaseAccess() {
    return databaseAccess;
  }

  public final RessourceAccess getResources() {
    return resourceAccess;
  }

  public final RessourceAccess resourcesForSurveyName(String survey) {
    SurveySettings settings = resourceAccess.getSurveySettings(survey);
    return resourcesForSettings(settings);
  }

  public final RessourceAccess resourcesForSurvey(SurveyScript surveyScript) {
    SurveySettings settings = surveyScript.getSurveySettings();
    return resourcesForSettings(settings);
  }

  /**
   * Null settings and every id source other than database use the normal accessor.
   */
  public final RessourceAccess resourcesForSettings(SurveySettings settings) {
    if (settings != null 
        && settings.getIdSource() == ID_SOURCE.database) {
      return archiveAccess;
    }
    return resourceAccess;
  }

    // Lazily built lookup tables mapping enum ordinals to switch case indices
    private static int[] locationSwitchTable()
    {
        // Slots of constants that no longer exist at run time stay 0, which matches no case label;
        // the cached array is published without locking, and two threads may build equal copies.
        int table[];
        if((table = locationOrdinals) == null)
        {
            table = new int[LOCATION.values().length];
            try
            {
                table[LOCATION.doc.ordinal()] = 1;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[LOCATION.gtc.ordinal()] = 2;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[LOCATION.surveyroot.ordinal()] = 3;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[LOCATION.text.ordinal()] = 4;
            }
            catch(NoSuchFieldError ignored) { }
            locationOrdinals = table;
        }
        return table;
    }

    private static int[] gtcResultSwitchTable()
    {
        // Labels used by handleRequest for showgtctable: html is 1, exceloutashtml 2, printfilepdf
        // 3.
        int table[];
        if((table = gtcResultOrdinals) == null)
        {
            table = new int[GTC_RESULT.values().length];
            try
            {
                table[GTC_RESULT.exceloutashtml.ordinal()] = 2;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[GTC_RESULT.html.ordinal()] = 1;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[GTC_RESULT.printfilepdf.ordinal()] = 3;
            }
            catch(NoSuchFieldError ignored) { }
            gtcResultOrdinals = table;
        }
        return table;
    }

    private static int[] pageSwitchTable()
    {
        // Follows the same lazy pattern as the other tables: build once, cache, and return the
        // cached array afterwards.
        int table[];
        if((table = pageOrdinals) == null)
        {
            table = new int[Ressources.PAGE.values().length];
            try
            {
                table[Ressources.PAGE.ADMINTEMPL.ordinal()] = 1;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources.PAGE.CONTENTFRAME.ordinal()] = 2;
            }
            catch(NoSuchFieldError ignored) { }
            pageOrdinals = table;
        }
        return table;
    }

    private static int[] msgTypeSwitchTable()
    {
        // Same pattern for message types: ERROR 1, INFO 2, WARNING 3.
        int table[];
        if((table = msgTypeOrdinals) == null)
        {
            table = new int[Ressources.MSG_TYPE.values().length];
            try
            {
                table[Ressources.MSG_TYPE.ERROR.ordinal()] = 1;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources.MSG_TYPE.INFO.ordinal()] = 2;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources.MSG_TYPE.WARNING.ordinal()] = 3;
            }
            catch(NoSuchFieldError ignored) { }
            msgTypeOrdinals = table;
        }
        return table;
    }

    private static int[] suReturnCodeSwitchTable()
    {
        // Same pattern for upload return codes; each missing constant leaves a 0 slot.
        int table[];
        if((table = suReturnCodeOrdinals) == null)
        {
            table = new int[Ressources.SU_RETURN_CODE.values().length];
            try
            {
                table[Ressources.SU_RETURN_CODE.ACK.ordinal()] = 7;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources.SU_RETURN_CODE.NACK.ordinal()] = 8;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources.SU_RETURN_CODE.NEXT_CASE.ordinal()] = 2;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources.SU_RETURN_CODE.NO_ACCESS.ordinal()] = 1;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources.SU_RETURN_CODE.SURVEY_ACTIVE.ordinal()] = 4;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources.SU_RETURN_CODE.SURVEY_EXISTS.ordinal()] = 3;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources.SU_RETURN_CODE.TRANSFER_ERROR.ordinal()] = 5;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[Ressources.SU_RETURN_CODE.TRANSFER_FINISHED.ordinal()] = 6;
            }
            catch(NoSuchFieldError ignored) { }
            suReturnCodeOrdinals = table;
        }
        return table;
    }

    private static int[] fileTransferTypeSwitchTable()
    {
        // Same pattern for file transfer types.
        int table[];
        if((table = fileTransferTypeOrdinals) == null)
        {
            table = new int[FileTransferType.values().length];
            try
            {
                table[FileTransferType.CAPI_DATAFILE.ordinal()] = 1;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[FileTransferType.COLMAP.ordinal()] = 2;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[FileTransferType.DATAFILE.ordinal()] = 3;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[FileTransferType.MEDIAFILE.ordinal()] = 4;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[FileTransferType.SURVEYZIP.ordinal()] = 5;
            }
            catch(NoSuchFieldError ignored) { }
            try
            {
                table[FileTransferType.UNKNOWN.ordinal()] = 6;
            }
            catch(NoSuchFieldError ignored) { }
            fileTransferTypeOrdinals = table;
        }
        return table;
    }


  /**
   * Lazily builds the map from SERVLET_ACTION ordinals to switch case labels.
   */
  private static int[] servletActionSwitchTable() {
    // Every switch in handleRequest uses these numbers as case labels, so an action renumbered or
    // added here must get the same number there. Actions whose constant is missing at run time
    // keep 0 and reach only default branches.
    int[] tmp = servletActionSwitchTable;
    if (tmp != null) {
      return tmp;
    }
    tmp = new int[SERVLET_ACTION.values().length];
    try {
      tmp[SERVLET_ACTION.addlanguage.ordinal()] = 1;
    } catch (NoSuchFieldError localNoSuchFieldError) {
    }
    try {
      tmp[SERVLET_ACTION.addquota.ordinal()] = 2;
    } catch (NoSuchFieldError localNoSuchFieldError1) {
    }
    try {
      tmp[SERVLET_ACTION.admin.ordinal()] = 3;
    } catch (NoSuchFieldError localNoSuchFieldError2) {
    }
    try {
      tmp[SERVLET_ACTION.adminmenu.ordinal()] = 4;
    } catch (NoSuchFieldError localNoSuchFieldError3) {
    }
    try {
      tmp[SERVLET_ACTION.androidadbimport.ordinal()] = 5;
    } catch (NoSuchFieldError localNoSuchFieldError4) {
    }
    try {
      tmp[SERVLET_ACTION.androidappreset.ordinal()] = 6;
    } catch (NoSuchFieldError localNoSuchFieldError5) {
    }
    try {
      tmp[SERVLET_ACTION.androiddeletesurvey.ordinal()] = 7;
    } catch (NoSuchFieldError localNoSuchFieldError6) {
    }
    try {
      tmp[SERVLET_ACTION.androidlicensing.ordinal()] = 8;
    } catch (NoSuchFieldError localNoSuchFieldError7) {
    }
    try {
      tmp[SERVLET_ACTION.archivesurvey.ordinal()] = 9;
    } catch (NoSuchFieldError localNoSuchFieldError8) {
    }
    try {
      tmp[SERVLET_ACTION.autostartappblockoff.ordinal()] = 10;
    } catch (NoSuchFieldError localNoSuchFieldError9) {
    }
    try {
      tmp[SERVLET_ACTION.autostartappblockon.ordinal()] = 11;
    } catch (NoSuchFieldError localNoSuchFieldError10) {
    }
    try {
      tmp[SERVLET_ACTION.autostartnetblockoff.ordinal()] = 12;
    } catch (NoSuchFieldError localNoSuchFieldError11) {
    }
    try {
      tmp[SERVLET_ACTION.autostartnetblockon.ordinal()] = 13;
    } catch (NoSuchFieldError localNoSuchFieldError12) {
    }
    try {
      tmp[SERVLET_ACTION.capidelete.ordinal()] = 14;
    } catch (NoSuchFieldError localNoSuchFieldError13) {
    }
    try {
      tmp[SERVLET_ACTION.capidownloadsurvey.ordinal()] = 15;
    } catch (NoSuchFieldError localNoSuchFieldError14) {
    }
    try {
      tmp[SERVLET_ACTION.capigetserversurveylist.ordinal()] = 16;
    } catch (NoSuchFieldError localNoSuchFieldError15) {
    }
    try {
      tmp[SERVLET_ACTION.capiinterviewerlogin.ordinal()] = 17;
    } catch (NoSuchFieldError localNoSuchFieldError16) {
    }
    try {
      tmp[SERVLET_ACTION.capilogin.ordinal()] = 18;
    } catch (NoSuchFieldError localNoSuchFieldError17) {
    }
    try {
      tmp[SERVLET_ACTION.capisaveserversettings.ordinal()] = 19;
    } catch (NoSuchFieldError localNoSuchFieldError18) {
    }
    try {
      tmp[SERVLET_ACTION.capiserverlogin.ordinal()] = 20;
    } catch (NoSuchFieldError localNoSuchFieldError19) {
    }
    try {
      tmp[SERVLET_ACTION.capisurveymainmenu.ordinal()] = 21;
    } catch (NoSuchFieldError localNoSuchFieldError20) {
    }
    try {
      tmp[SERVLET_ACTION.capiuploaddata.ordinal()] = 22;
    } catch (NoSuchFieldError localNoSuchFieldError21) {
    }
    try {
      tmp[SERVLET_ACTION.capturemediaupload.ordinal()] = 23;
    } catch (NoSuchFieldError localNoSuchFieldError22) {
    }
    try {
      tmp[SERVLET_ACTION.changelang.ordinal()] = 24;
    } catch (NoSuchFieldError localNoSuchFieldError23) {
    }
    try {
      tmp[SERVLET_ACTION.changequota.ordinal()] = 25;
    } catch (NoSuchFieldError localNoSuchFieldError24) {
    }
    try {
      tmp[SERVLET_ACTION.changerespidstate.ordinal()] = 26;
    } catch (NoSuchFieldError localNoSuchFieldError25) {
    }
    try {
      tmp[SERVLET_ACTION.checkskript2.ordinal()] = 27;
    } catch (NoSuchFieldError localNoSuchFieldError26) {
    }
    try {
      tmp[SERVLET_ACTION.clearid.ordinal()] = 28;
    } catch (NoSuchFieldError localNoSuchFieldError27) {
    }
    try {
      tmp[SERVLET_ACTION.clearowner.ordinal()] = 29;
    } catch (NoSuchFieldError localNoSuchFieldError28) {
    }
    try {
      tmp[SERVLET_ACTION.clientrequest.ordinal()] = 30;
    } catch (NoSuchFieldError localNoSuchFieldError29) {
    }
    try {
      tmp[SERVLET_ACTION.countquota.ordinal()] = 31;
    } catch (NoSuchFieldError localNoSuchFieldError30) {
    }
    try {
      tmp[SERVLET_ACTION.createlrs.ordinal()] = 32;
    } catch (NoSuchFieldError localNoSuchFieldError31) {
    }
    try {
      tmp[SERVLET_ACTION.createsurvey.ordinal()] = 33;
    } catch (NoSuchFieldError localNoSuchFieldError32) {
    }
    try {
      tmp[SERVLET_ACTION.deletecase.ordinal()] = 34;
    } catch (NoSuchFieldError localNoSuchFieldError33) {
    }
    try {
      tmp[SERVLET_ACTION.deletecases.ordinal()] = 35;
    } catch (NoSuchFieldError localNoSuchFieldError34) {
    }
    try {
      tmp[SERVLET_ACTION.deletemediaupload.ordinal()] = 36;
    } catch (NoSuchFieldError localNoSuchFieldError35) {
    }
    try {
      tmp[SERVLET_ACTION.deletesurvey.ordinal()] = 37;
    } catch (NoSuchFieldError localNoSuchFieldError36) {
    }
    try {
      tmp[SERVLET_ACTION.dolicense.ordinal()] = 38;
    } catch (NoSuchFieldError localNoSuchFieldError37) {
    }
    try {
      tmp[SERVLET_ACTION.dotranslation.ordinal()] = 39;
    } catch (NoSuchFieldError localNoSuchFieldError38) {
    }
    try {
      tmp[SERVLET_ACTION.downloadarchive.ordinal()] = 40;
    } catch (NoSuchFieldError localNoSuchFieldError39) {
    }
    try {
      tmp[SERVLET_ACTION.downloadbackup.ordinal()] = 41;
    } catch (NoSuchFieldError localNoSuchFieldError40) {
    }
    try {
      tmp[SERVLET_ACTION.downloadcolmap.ordinal()] = 42;
    } catch (NoSuchFieldError localNoSuchFieldError41) {
    }
    try {
      tmp[SERVLET_ACTION.downloaddata.ordinal()] = 43;
    } catch (NoSuchFieldError localNoSuchFieldError42) {
    }
    try {
      tmp[SERVLET_ACTION.downloadfile.ordinal()] = 44;
    } catch (NoSuchFieldError localNoSuchFieldError43) {
    }
    try {
      tmp[SERVLET_ACTION.downloadmultis.ordinal()] = 45;
    } catch (NoSuchFieldError localNoSuchFieldError44) {
    }
    try {
      tmp[SERVLET_ACTION.downloadnativelang.ordinal()] = 46;
    } catch (NoSuchFieldError localNoSuchFieldError45) {
    }
    try {
      tmp[SERVLET_ACTION.downloadquota.ordinal()] = 47;
    } catch (NoSuchFieldError localNoSuchFieldError46) {
    }
    try {
      tmp[SERVLET_ACTION.downloadrequestlog.ordinal()] = 48;
    } catch (NoSuchFieldError localNoSuchFieldError47) {
    }
    try {
      tmp[SERVLET_ACTION.downloadserverlog.ordinal()] = 49;
    } catch (NoSuchFieldError localNoSuchFieldError48) {
    }
    try {
      tmp[SERVLET_ACTION.downloadsingles.ordinal()] = 50;
    } catch (NoSuchFieldError localNoSuchFieldError49) {
    }
    try {
      tmp[SERVLET_ACTION.downloadsurveylog.ordinal()] = 51;
    } catch (NoSuchFieldError localNoSuchFieldError50) {
    }
    try {
      tmp[SERVLET_ACTION.downloadvarinc.ordinal()] = 52;
    } catch (NoSuchFieldError localNoSuchFieldError51) {
    }
    try {
      tmp[SERVLET_ACTION.editcase.ordinal()] = 53;
    } catch (NoSuchFieldError localNoSuchFieldError52) {
    }
    try {
      tmp[SERVLET_ACTION.editcolmap.ordinal()] = 54;
    } catch (NoSuchFieldError localNoSuchFieldError53) {
    }
    try {
      tmp[SERVLET_ACTION.editdeletednative.ordinal()] = 55;
    } catch (NoSuchFieldError localNoSuchFieldError54) {
    }
    try {
      tmp[SERVLET_ACTION.editfeedback.ordinal()] = 56;
    } catch (NoSuchFieldError localNoSuchFieldError55) {
    }
    try {
      tmp[SERVLET_ACTION.editnative.ordinal()] = 57;
    } catch (NoSuchFieldError localNoSuchFieldError56) {
    }
    try {
      tmp[SERVLET_ACTION.editnativelang.ordinal()] = 58;
    } catch (NoSuchFieldError localNoSuchFieldError57) {
    }
    try {
      tmp[SERVLET_ACTION.editquota.ordinal()] = 59;
    } catch (NoSuchFieldError localNoSuchFieldError58) {
    }
    try {
      tmp[SERVLET_ACTION.editreporting.ordinal()] = 60;
    } catch (NoSuchFieldError localNoSuchFieldError59) {
    }
    try {
      tmp[SERVLET_ACTION.edituserconfig.ordinal()] = 61;
    } catch (NoSuchFieldError localNoSuchFieldError60) {
    }
    try {
      tmp[SERVLET_ACTION.editvarinc.ordinal()] = 62;
    } catch (NoSuchFieldError localNoSuchFieldError61) {
    }
    try {
      tmp[SERVLET_ACTION.expandskript.ordinal()] = 63;
    } catch (NoSuchFieldError localNoSuchFieldError62) {
    }
    try {
      tmp[SERVLET_ACTION.exportdbtable.ordinal()] = 64;
    } catch (NoSuchFieldError localNoSuchFieldError63) {
    }
    try {
      tmp[SERVLET_ACTION.exportiaddresses.ordinal()] = 65;
    } catch (NoSuchFieldError localNoSuchFieldError64) {
    }
    try {
      tmp[SERVLET_ACTION.exportjson.ordinal()] = 66;
    } catch (NoSuchFieldError localNoSuchFieldError65) {
    }
    try {
      tmp[SERVLET_ACTION.exportopenmedia.ordinal()] = 67;
    } catch (NoSuchFieldError localNoSuchFieldError66) {
    }
    try {
      tmp[SERVLET_ACTION.exportsurvey.ordinal()] = 68;
    } catch (NoSuchFieldError localNoSuchFieldError67) {
    }
    try {
      tmp[SERVLET_ACTION.feedback.ordinal()] = 69;
    } catch (NoSuchFieldError localNoSuchFieldError68) {
    }
    try {
      tmp[SERVLET_ACTION.filemenu.ordinal()] = 70;
    } catch (NoSuchFieldError localNoSuchFieldError69) {
    }
    try {
      tmp[SERVLET_ACTION.freezeinterviews.ordinal()] = 71;
    } catch (NoSuchFieldError localNoSuchFieldError70) {
    }
    try {
      tmp[SERVLET_ACTION.generateids.ordinal()] = 72;
    } catch (NoSuchFieldError localNoSuchFieldError71) {
    }
    try {
      tmp[SERVLET_ACTION.getcaseid.ordinal()] = 73;
    } catch (NoSuchFieldError localNoSuchFieldError72) {
    }
    try {
      tmp[SERVLET_ACTION.getfeedbackscreenshot.ordinal()] = 74;
    } catch (NoSuchFieldError localNoSuchFieldError73) {
    }
    try {
      tmp[SERVLET_ACTION.getfile.ordinal()] = 75;
    } catch (NoSuchFieldError localNoSuchFieldError74) {
    }
    try {
      tmp[SERVLET_ACTION.getjson.ordinal()] = 76;
    } catch (NoSuchFieldError localNoSuchFieldError75) {
    }
    try {
      tmp[SERVLET_ACTION.getlogfile.ordinal()] = 77;
    } catch (NoSuchFieldError localNoSuchFieldError76) {
    }
    try {
      tmp[SERVLET_ACTION.getobserverdata.ordinal()] = 78;
    } catch (NoSuchFieldError localNoSuchFieldError77) {
    }
    try {
      tmp[SERVLET_ACTION.getserverlog.ordinal()] = 80;
    } catch (NoSuchFieldError localNoSuchFieldError78) {
    }
    try {
      tmp[SERVLET_ACTION.getstatus.ordinal()] = 79;
    } catch (NoSuchFieldError localNoSuchFieldError79) {
    }
    try {
      tmp[SERVLET_ACTION.getsurveylog.ordinal()] = 81;
    } catch (NoSuchFieldError localNoSuchFieldError80) {
    }
    try {
      tmp[SERVLET_ACTION.getsurveyversion.ordinal()] = 82;
    } catch (NoSuchFieldError localNoSuchFieldError81) {
    }
    try {
      tmp[SERVLET_ACTION.getvotingclients.ordinal()] = 83;
    } catch (NoSuchFieldError localNoSuchFieldError82) {
    }
    try {
      tmp[SERVLET_ACTION.gtcfileupload.ordinal()] = 84;
    } catch (NoSuchFieldError localNoSuchFieldError83) {
    }
    try {
      tmp[SERVLET_ACTION.gtctables.ordinal()] = 85;
    } catch (NoSuchFieldError localNoSuchFieldError84) {
    }
    try {
      tmp[SERVLET_ACTION.idspagedatatable.ordinal()] = 86;
    } catch (NoSuchFieldError localNoSuchFieldError85) {
    }
    try {
      tmp[SERVLET_ACTION.importsurvey.ordinal()] = 87;
    } catch (NoSuchFieldError localNoSuchFieldError86) {
    }
    try {
      tmp[SERVLET_ACTION.importtranslation.ordinal()] = 92;
    } catch (NoSuchFieldError localNoSuchFieldError87) {
    }
    try {
      tmp[SERVLET_ACTION.initiallogin.ordinal()] = 88;
    } catch (NoSuchFieldError localNoSuchFieldError88) {
    }
    try {
      tmp[SERVLET_ACTION.lang2lrs.ordinal()] = 89;
    } catch (NoSuchFieldError localNoSuchFieldError89) {
    }
    try {
      tmp[SERVLET_ACTION.login.ordinal()] = 90;
    } catch (NoSuchFieldError localNoSuchFieldError90) {
    }
    try {
      tmp[SERVLET_ACTION.logout.ordinal()] = 91;
    } catch (NoSuchFieldError localNoSuchFieldError91) {
    }
    try {
      tmp[SERVLET_ACTION.makeowner.ordinal()] = 93;
    } catch (NoSuchFieldError localNoSuchFieldError92) {
    }
    try {
      tmp[SERVLET_ACTION.next.ordinal()] = 94;
    } catch (NoSuchFieldError localNoSuchFieldError93) {
    }
    try {
      tmp[SERVLET_ACTION.openfile.ordinal()] = 95;
    } catch (NoSuchFieldError localNoSuchFieldError94) {
    }
    try {
      tmp[SERVLET_ACTION.ping.ordinal()] = 96;
    } catch (NoSuchFieldError localNoSuchFieldError95) {
    }
    try {
      tmp[SERVLET_ACTION.printcase.ordinal()] = 97;
    } catch (NoSuchFieldError localNoSuchFieldError96) {
    }
    try {
      tmp[SERVLET_ACTION.printcasepdf.ordinal()] = 98;
    } catch (NoSuchFieldError localNoSuchFieldError97) {
    }
    try {
      tmp[SERVLET_ACTION.printfeedback.ordinal()] = 99;
    } catch (NoSuchFieldError localNoSuchFieldError98) {
    }
    try {
      tmp[SERVLET_ACTION.printinterview.ordinal()] = 100;
    } catch (NoSuchFieldError localNoSuchFieldError99) {
    }
    try {
      tmp[SERVLET_ACTION.printquestionnaire.ordinal()] = 101;
    } catch (NoSuchFieldError localNoSuchFieldError100) {
    }
    try {
      tmp[SERVLET_ACTION.progress.ordinal()] = 102;
    } catch (NoSuchFieldError localNoSuchFieldError101) {
    }
    try {
      tmp[SERVLET_ACTION.readfromdatalist.ordinal()] = 103;
    } catch (NoSuchFieldError localNoSuchFieldError102) {
    }
    try {
      tmp[SERVLET_ACTION.readfrommiddb.ordinal()] = 104;
    } catch (NoSuchFieldError localNoSuchFieldError103) {
    }
    try {
      tmp[SERVLET_ACTION.readfrommildb.ordinal()] = 105;
    } catch (NoSuchFieldError localNoSuchFieldError104) {
    }
    try {
      tmp[SERVLET_ACTION.rebuildcolmap.ordinal()] = 106;
    } catch (NoSuchFieldError localNoSuchFieldError105) {
    }
    try {
      tmp[SERVLET_ACTION.rebuilddata.ordinal()] = 107;
    } catch (NoSuchFieldError localNoSuchFieldError106) {
    }
    try {
      tmp[SERVLET_ACTION.rebuildnativelang.ordinal()] = 108;
    } catch (NoSuchFieldError localNoSuchFieldError107) {
    }
    try {
      tmp[SERVLET_ACTION.rebuildvarinc.ordinal()] = 109;
    } catch (NoSuchFieldError localNoSuchFieldError108) {
    }
    try {
      tmp[SERVLET_ACTION.recovercase.ordinal()] = 110;
    } catch (NoSuchFieldError localNoSuchFieldError109) {
    }
    try {
      tmp[SERVLET_ACTION.removerespid.ordinal()] = 111;
    } catch (NoSuchFieldError localNoSuchFieldError110) {
    }
    try {
      tmp[SERVLET_ACTION.resetquota.ordinal()] = 112;
    } catch (NoSuchFieldError localNoSuchFieldError111) {
    }
    try {
      tmp[SERVLET_ACTION.resetvoting.ordinal()] = 113;
    } catch (NoSuchFieldError localNoSuchFieldError112) {
    }
    try {
      tmp[SERVLET_ACTION.savefile.ordinal()] = 114;
    } catch (NoSuchFieldError localNoSuchFieldError113) {
    }
    try {
      tmp[SERVLET_ACTION.savereporting.ordinal()] = 115;
    } catch (NoSuchFieldError localNoSuchFieldError114) {
    }
    try {
      tmp[SERVLET_ACTION.savereportingvisibility.ordinal()] = 116;
    } catch (NoSuchFieldError localNoSuchFieldError115) {
    }
    try {
      tmp[SERVLET_ACTION.savetranslation.ordinal()] = 117;
    } catch (NoSuchFieldError localNoSuchFieldError116) {
    }
    try {
      tmp[SERVLET_ACTION.saveuser.ordinal()] = 118;
    } catch (NoSuchFieldError localNoSuchFieldError117) {
    }
    try {
      tmp[SERVLET_ACTION.saveuserassign.ordinal()] = 119;
    } catch (NoSuchFieldError localNoSuchFieldError118) {
    }
    try {
      tmp[SERVLET_ACTION.savevariable.ordinal()] = 120;
    } catch (NoSuchFieldError localNoSuchFieldError119) {
    }
    try {
      tmp[SERVLET_ACTION.sendsurvey.ordinal()] = 121;
    } catch (NoSuchFieldError localNoSuchFieldError120) {
    }
    try {
      tmp[SERVLET_ACTION.serverstatusdata.ordinal()] = 122;
    } catch (NoSuchFieldError localNoSuchFieldError121) {
    }
    try {
      tmp[SERVLET_ACTION.setlanguageswitches.ordinal()] = 123;
    } catch (NoSuchFieldError localNoSuchFieldError122) {
    }
    try {
      tmp[SERVLET_ACTION.setsurveysettings.ordinal()] = 124;
    } catch (NoSuchFieldError localNoSuchFieldError123) {
    }
    try {
      tmp[SERVLET_ACTION.settranslators.ordinal()] = 125;
    } catch (NoSuchFieldError localNoSuchFieldError124) {
    }
    try {
      tmp[SERVLET_ACTION.showgtctable.ordinal()] = 126;
    } catch (NoSuchFieldError localNoSuchFieldError125) {
    }
    try {
      tmp[SERVLET_ACTION.showid.ordinal()] = 127;
    } catch (NoSuchFieldError localNoSuchFieldError126) {
    }
    try {
      tmp[SERVLET_ACTION.showquota.ordinal()] = 128;
    } catch (NoSuchFieldError localNoSuchFieldError127) {
    }
    try {
      tmp[SERVLET_ACTION.startappblock.ordinal()] = 129;
    } catch (NoSuchFieldError localNoSuchFieldError128) {
    }
    try {
      tmp[SERVLET_ACTION.startnetblock.ordinal()] = 130;
    } catch (NoSuchFieldError localNoSuchFieldError129) {
    }
    try {
      tmp[SERVLET_ACTION.startreadonly.ordinal()] = 131;
    } catch (NoSuchFieldError localNoSuchFieldError130) {
    }
    try {
      tmp[SERVLET_ACTION.startsurvey.ordinal()] = 132;
    } catch (NoSuchFieldError localNoSuchFieldError131) {
    }
    try {
      tmp[SERVLET_ACTION.startvoting.ordinal()] = 133;
    } catch (NoSuchFieldError localNoSuchFieldError132) {
    }
    try {
      tmp[SERVLET_ACTION.stopappblock.ordinal()] = 134;
    } catch (NoSuchFieldError localNoSuchFieldError133) {
    }
    try {
      tmp[SERVLET_ACTION.stopnetblock.ordinal()] = 135;
    } catch (NoSuchFieldError localNoSuchFieldError134) {
    }
    try {
      tmp[SERVLET_ACTION.surveyoverview.ordinal()] = 136;
    } catch (NoSuchFieldError localNoSuchFieldError135) {
    }
    try {
      tmp[SERVLET_ACTION.surveystats.ordinal()] = 137;
    } catch (NoSuchFieldError localNoSuchFieldError136) {
    }
    try {
      tmp[SERVLET_ACTION.translation.ordinal()] = 138;
    } catch (NoSuchFieldError localNoSuchFieldError137) {
    }
    try {
      tmp[SERVLET_ACTION.translation2lrs.ordinal()] = 139;
    } catch (NoSuchFieldError localNoSuchFieldError138) {
    }
    try {
      tmp[SERVLET_ACTION.unknown.ordinal()] = 140;
    } catch (NoSuchFieldError localNoSuchFieldError139) {
    }
    try {
      tmp[SERVLET_ACTION.uploadcolmap.ordinal()] = 141;
    } catch (NoSuchFieldError localNoSuchFieldError140) {
    }
    try {
      tmp[SERVLET_ACTION.uploadids.ordinal()] = 142;
    } catch (NoSuchFieldError localNoSuchFieldError141) {
    }
    try {
      tmp[SERVLET_ACTION.uploadpreloads.ordinal()] = 143;
    } catch (NoSuchFieldError localNoSuchFieldError142) {
    }
    try {
      tmp[SERVLET_ACTION.uploadquota.ordinal()] = 144;
    } catch (NoSuchFieldError localNoSuchFieldError143) {
    }
    try {
      tmp[SERVLET_ACTION.userassign.ordinal()] = 145;
    } catch (NoSuchFieldError localNoSuchFieldError144) {
    }
    try {
      tmp[SERVLET_ACTION.validateids.ordinal()] = 146;
    } catch (NoSuchFieldError localNoSuchFieldError145) {
    }
    servletActionSwitchTable = tmp;

    return servletActionSwitchTable;
  }

  /**
   * Lazily builds the map from JDBC_DRIVER ordinals to switch case labels.
   */
  private static int[] jdbcDriverSwitchTable() {
    // getJdbcUrl uses label 1 for HSQLDB and 3 for SQLite; PostgreSQL's 2 falls into its default
    // branch.
    int[] tmp = jdbcDriverSwitchTable;
    if (tmp != null) {
      return tmp;
    }
    tmp = new int[JDBC_DRIVER.values().length];
    try {
      tmp[JDBC_DRIVER.HSQLDB.ordinal()] = 1;
    } catch (NoSuchFieldError localNoSuchFieldError) {
    }
    try {
      tmp[JDBC_DRIVER.PostgreSQL.ordinal()] = 2;
    } catch (NoSuchFieldError localNoSuchFieldError1) {
    }
    try {
      tmp[JDBC_DRIVER.SQLite.ordinal()] = 3;
    } catch (NoSuchFieldError localNoSuchFieldError2) {
    }
    jdbcDriverSwitchTable = tmp;

    return jdbcDriverSwitchTable;
  }

  /**
   * Rethrows any Throwable without declaring it: T is inferred as an unchecked type at the call
   * site, and the cast is erased at run time.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(
      Throwable t) throws T {
    throw (T) t;
  }

    // maps SURVEYSTARTRESULT to the case labels of handleSurveyStart
    private static int[] startResultSwitchTable()
    {
        // Labels for handleSurveyStart: idclosed 3, idinvalidstate 5, inuse 6 and surveyclosed 8
        // select their own messages, while the other results keep the invalid-id text.
        int table[];
        if((table = startResultOrdinals) == null)
        {
            table = new int[SURVEYSTARTRESULT.values().length];
            table[SURVEYSTARTRESULT.brokenlink.ordinal()] = 1;
            table[SURVEYSTARTRESULT.idclosed.ordinal()] = 3;
            table[SURVEYSTARTRESULT.idinvalid.ordinal()] = 4;
            table[SURVEYSTARTRESULT.idinvalidstate.ordinal()] = 5;
            table[SURVEYSTARTRESULT.inuse.ordinal()] = 6;
            table[SURVEYSTARTRESULT.success.ordinal()] = 7;
            table[SURVEYSTARTRESULT.surveyclosed.ordinal()] = 8;
            startResultOrdinals = table;
        }
        return table;
    }

    private static void sendNotFound(HttpServletResponse response) throws IOException
    {
        // Sends a plain 404 through the container's error handling.
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    // applies the replacements of the request to the script of a restored view
    private void attachContext(ReplaceMap context, HtmlSurveyPage view)
    {
        // Applies the request's replacements to the view's script; startreadonly calls it after
        // restoring a case.
        view.getSurveyModel().applyExtensions(context);
    }
}
