/*
 * Parses a survey definition script into an in-memory interview and then serves that interview at
 * run time. The constructor first registers built-in messages and system variables. It then reads
 * commands one by one from a DefinitionReader, dispatches each on its SCRIPT_COMMAND into
 * variables, questions, screens, blocks, quotas, connections and settings, and finally initialises
 * everything in a fixed order starting from the variables. Many commands act on the most recently
 * added variable or depend on state left by earlier lines, such as open filters, quota groups or
 * an address-data section, so the order of lines in a script matters. Afterwards, callers drive an
 * interview through writeOutput, restore, changeLanguage, the run…Block methods and the export
 * builders, which work on the same variable, question and screen maps.
 */
package quabedex.base;

import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.webcati.enums.CATIHEADER;
import de.jalvivan.q.webcati.model.CatiSysVariables;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import quabedex.base.enums.BROWSER;
import quabedex.base.enums.GRIDERRORTYPE;
import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.OCCURENCE;
import quabedex.base.enums.OS;
import quabedex.base.enums.POSTEDIT;
import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.SCRIPT_ACTION;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.enums.VARSTATE;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.reporting.JDataObject;
import quabedex.base.misc.JsonMapper;
import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.Tokenizer;
import quabedex.html.qview.QViewProperties;
import quabedex.html.server.AdminActionHandler;

public final class SurveyScript
{	
	private Integer missingOverride;
	/**
	 * Names recorded at run time through addExportedName, restore and reloadDependents, and
	 * exposed by getExportedNames. It is separate from exportNames, which holds the export names
	 * declared while the script is parsed.
	 */
	private List<String> exportedNames = new LinkedList<String>();
	/**
	 * Stack of open setfilter sections: setfilter pushes a FilterMerger and endfilter pops the
	 * innermost one. Anything still on the stack after parsing gives a warning in check mode.
	 */
	private LinkedList<FilterMerger> filterStack = new LinkedList<FilterMerger>();
	private String label;
	/**
	 * Set by the exportblacklist command; while it is present, buildColmap gives no column to any
	 * variable it contains.
	 */
	private ExportBlacklist exportBlacklist;
	/**
	 * Maps a source export name to its target name, filled by exportmapping. The first mapping for
	 * a source is kept and later ones for the same source are ignored.
	 */
	private Map<String, String> exportMapping = new HashMap<String, String>();
	/**
	 * Export names declared during parsing; addExportName uses it to spot duplicates and
	 * checkExportMapping uses it to validate mappings.
	 */
	private Set<String> exportNames = new HashSet<String>();
	private SurveySettings surveySettings;
	/**
	 * Keyword tables filled once by the static initializer. Lookups are exact HashMap matches on
	 * the token text, so they are case-sensitive.
	 */
	private static HashMap<String, SCRIPT_ACTION> actionsByName = null;
	private static HashMap<String, SCRIPT_COMMAND> commandsByName = null;
	private String surveyId;
	private CustomSurveyObject customModule;
	private boolean writeRescueData;
	private POSTEDIT postEdit;
	private boolean postEditSet = false;
	private boolean reloaded = false;
	/**
	 * Controls which screens record viewing time: none disables it, otherwise viewingFiltered and
	 * viewingScreens narrow it down, see isViewingScreen.
	 */
	private OCCURENCE viewingOccurence;
	private List<String> viewingScreens;
	private boolean viewingFiltered = false;
	private boolean viewingTimeSet = false;
	/**
	 * Number formatting characters, defaulting to ',' for decimals and '.' for grouping; the
	 * script can override each one with a single character.
	 */
	private char decimalSeparator;
	private char groupingSeparator;
	private boolean defaultNoMissing;
	private boolean gridOpenNoMissing;
	private boolean filterOnly;
	private boolean autoChangePbar;
	private boolean clearOnFilter;
	/**
	 * Start parameters handed to the constructor. They may be null, which isSelectedName and
	 * getSurveyLanguagesJoined both treat as an empty set.
	 */
	private String[] selectedNames;
	private HashMap<String, DatabaseConnection> databaseConnections;
	private HashMap<String, Mailbox> mailboxes;
	private HashMap<String, SimpleDatabaseConnection> simpleDatabases;
	// category identifier, list of values
	private HashMap<Integer, List<String>> categoryLists;
	// category identifier, category name
	private HashMap<Integer, String> categoryNames;
	/**
	 * Last id handed out by addCategory; ids start at 1 and grow by one for each new category
	 * name.
	 */
	private int categoryCounter;
	/**
	 * Every language passed to changeLanguage, in call order, including repeats.
	 */
	private LinkedList<String> languageHistory;
	/**
	 * Run-time next-screen overrides; removeNextScreenJumps drops every entry for a given screen
	 * name.
	 */
	private LinkedList<NextScreenJump> nextScreenJumps;
	private String funcName;
	/**
	 * Names of blocks, screens and questions left out because the whitelist does not list them.
	 */
	private ElementList removedElements;
	/**
	 * Loaded only when a non-empty whitelist file name is given; while it is null nothing is
	 * filtered out.
	 */
	private ElementList whitelist;
	private String whitelistFile;
	/**
	 * Passed to every question defined after the multiexportlimit command; it defaults to
	 * Integer.MAX_VALUE.
	 */
	private int multiExportLimit;
	/**
	 * Screen shown before the current one; setCurrentScreen updates it only when the screen
	 * actually changes.
	 */
	private String lastScreen;
	/**
	 * The block named main. It stays out of blockRegistry until parsing ends, and when it is
	 * absent the constructor stops before any init step.
	 */
	public Block mainBlock;
	public SurveyRepository repository;
	private DurationVariable durationTimer;
	private DurationVariable durationPpTimer;
	/**
	 * Holds the space-separated list of languages applied so far, extended by changeLanguage along
	 * with languageHistory.
	 */
	private TextVariable languagesVar;
	private LinkedList<TextElement> textElements;
	private QuotaGroup currentQuotaGroup;
	private boolean clearScreenOnBack;
	private boolean saveOnBack;
	/**
	 * Most recently added variable. The export, exporttext, exporttitle, json and untranslatable
	 * commands act on it, so they must directly follow the definition they modify.
	 */
	private Variable2 lastVariable;
	private DataSource screenRenderer;
	private ObjectRegistry blockRegistry;
	private boolean saveIp;
	private boolean textReplace;
	private boolean enableKeyboard;
	private boolean disableExitOnAssert;
	private boolean feedback;
	private boolean ignoreFilter;
	private boolean ignoreAssert;
	private boolean ignoreNoMissing;
	/**
	 * Progress bar with width 200; its maximum is fixed at the end of the constructor from pbarMax
	 * or the screen count.
	 */
	private ProgressBar progressBar;
	/**
	 * A value of -1, or any value up to 0, means the progress bar maximum is taken from the main
	 * block's screen count.
	 */
	private int pbarMax;
	/**
	 * 1 initialises new arrays as missing and 2 initialises them by position. It is read when an
	 * array command is parsed, so it affects only arrays defined after the arrayinitmode line.
	 */
	private int arrayInitMode;
	private int maxNumAnswers;
	private int minNumAnswers;
	private GRIDERRORTYPE gridErrorType = GRIDERRORTYPE.nomissing;
	/**
	 * Set by the missingvalue command. When it is non-null, loaded values equal to it are marked
	 * missing and buildColmap writes a __missing line.
	 */
	private Integer missingValue = null;
	private Logger logger;
	private FinishForward finishForward;
	/**
	 * Defaults to 1 and is changed only by completedexitcode.
	 */
	private int completedExitCode;
	private ActionBlock changeLanguageBlock;
	private ActionBlock completeBlock;
	private ActionBlock globalBackBlock;
	private ActionBlock globalContinueBlock;
	private ActionBlock globalInitBlock;
	private ActionBlock globalPreAssertBlock;
	private ActionBlock resumeBlock;
	private ActionBlock startBlock;
	private ActionBlock timeoutBlock;
	private boolean initQuotaInstantly;
	private boolean createDefaultSortId;
	private boolean createLabelOpenValidation;
	private TextElement invalidSingleMsg;
	private TextElement surveyClosedMsg;
	private TextElement idClosedMsg;
	private TextElement caseInUseMsg;
	private TextElement invalidIdMsg;
	private TextElement invalidStateMsg;
	private TextElement invalidNavMsg;
	private TextElement printPdfMsg;
	/**
	 * Insertion-ordered map, so system variables come first and script variables follow in
	 * definition order. buildColmap assigns columns and writeVarInc lists definitions in that same
	 * order.
	 */
	private LinkedHashMap<String, Variable2> variables;
	private boolean showHelpText;
	private boolean showInterviewerHelpText;
	private HELPTEXT_POSITION helpTextPosition;
	private boolean helpTextPositionSet = false;
	private boolean exportDone;
	private boolean untranslatableDone;
	private LinkedHashMap<String, Screen2> screens;
	private LinkedHashMap<String, Question> questions;
	private LinkedHashMap<String, QuotaGroup> quotaGroups;
	private ObjectRegistry actionBlocks;
	private ObjectRegistry openNumFormats;
	private ObjectRegistry arraySortOrders;
	private ObjectRegistry components;
	private Map<String, VarArray> varArrays;
	private Map<String, QuotaVar> quotaVars;
	private Map<String, PreQuotaVar> preQuotaVars;
	private String missingText;
	private String itemMissingText;
	private String noAnswerLabel;
	private String labelOpenError;
	/**
	 * Backing variable _breakcount. writeOutput sets it to 0, and increment/decrementBreakCount
	 * change it.
	 */
	private IntVariable breakCount;
	/**
	 * Each of the three conditions starts as the default built in the constructor and is replaced
	 * only by its own script command.
	 */
	private Condition dataWriteCondition;
	private Condition quotaWriteCondition;
	private Condition dataSendCondition;
	/**
	 * Per-question appearance counters kept in a TreeMap sorted by name, so the notices and
	 * warnings from recordScreenCheck come in alphabetical order.
	 */
	private Map<String, QuestionCount> questionCounts;
	private CatiSysVariables catiVars;
	/**
	 * Null until catiaddressdata begin is seen, true inside a begin/end pair and false after end.
	 * Only true makes compute and textelement names get the address prefix.
	 */
	private Boolean catiAddressActive;

	// keywords that clash with Java keywords carry a trailing underscore in the enums
	static {
		// The null checks make each table fill only once. Every enum constant is first registered
		// under its own name before the keyword fixes below.
		if (actionsByName == null) {
			actionsByName = new HashMap<String, SCRIPT_ACTION>();
			for (SCRIPT_ACTION action : SCRIPT_ACTION.values()) {
				actionsByName.put(action.name(), action);
			}
			// The underscore forms are removed, so a script reaches these constants only through
			// the plain keywords put back below; 'if_' written in a script resolves to unknown.
			actionsByName.remove(SCRIPT_ACTION.if_.name());
			actionsByName.remove(SCRIPT_ACTION.for_.name());
			actionsByName.remove(SCRIPT_ACTION.foreach_.name());
			actionsByName.remove(SCRIPT_ACTION.while_.name());

			actionsByName.put("if", SCRIPT_ACTION.if_);
			actionsByName.put("for", SCRIPT_ACTION.for_);
			actionsByName.put("foreach", SCRIPT_ACTION.foreach_);
			actionsByName.put("while", SCRIPT_ACTION.while_);
		}
		if (commandsByName == null) {
			commandsByName = new HashMap<String, SCRIPT_COMMAND>();
			for (SCRIPT_COMMAND command : SCRIPT_COMMAND.values()) {
				commandsByName.put(command.name(), command);
			}
			// Same treatment for commands: assert_ and if_ are reachable only as assert and if.
			commandsByName.remove(SCRIPT_COMMAND.assert_.name());
			commandsByName.remove(SCRIPT_COMMAND.if_.name());

			commandsByName.put("assert", SCRIPT_COMMAND.assert_);
			commandsByName.put("if", SCRIPT_COMMAND.if_);
		}
	}

	/**
	 * Builds the whole interview from the reader. The body runs inside one try block, so any
	 * exception is logged and printed, and every step after the failing one is skipped, which
	 * leaves a partly built object.
	 */
	public SurveyScript(SurveyRepository repository, DataSource screenRenderer,
			String[] selectedNames, String whitelistFile, String surveyName, String respid, String caseid, String sessionId, DefinitionReader reader, String userInput, Logger logger) {

		try {
			this.repository = repository;
			this.logger = logger;
			// surveyId keeps the raw userInput and is what getScriptId returns, while getSurveyId
			// asks the repository instead.
			this.surveyId = userInput;
			arrayInitMode = 1;
			questions = new LinkedHashMap<String, Question>();
			screens = new LinkedHashMap<String, Screen2>();
			variables = new LinkedHashMap<String, Variable2>();
			quotaVars = new LinkedHashMap<String, QuotaVar>();
			preQuotaVars = new LinkedHashMap<String, PreQuotaVar>();
			quotaGroups = new LinkedHashMap<String, QuotaGroup>();
			actionBlocks = new ObjectRegistry();
			openNumFormats = new ObjectRegistry();
			arraySortOrders = new ObjectRegistry();
			components = new ObjectRegistry();
			textElements = new LinkedList<TextElement>();
			varArrays = new HashMap<String, VarArray>();
			this.screenRenderer = screenRenderer;
			// The renderer gets this script as its string source before any texts or screens
			// exist.
			this.screenRenderer.setStringSource(this);
			languageHistory = new LinkedList<String>();
			databaseConnections = new HashMap<String, DatabaseConnection>();
			mailboxes = new HashMap<String, Mailbox>();
			simpleDatabases = new HashMap<String, SimpleDatabaseConnection>();
			categoryLists = new HashMap<Integer, List<String>>();
			categoryNames = new HashMap<Integer, String>();
			categoryCounter = 0;
			nextScreenJumps = new LinkedList<NextScreenJump>();
			groupingSeparator = '.';
			decimalSeparator = ',';
			clearOnFilter = true;
			this.defaultNoMissing = true;
			this.gridOpenNoMissing = false;
			filterOnly = false;
			autoChangePbar = false;
			// Default validation texts are German and stay in effect unless itemmissingtext,
			// labelopenerrormessage or missingtext replace them.
			itemMissingText = "Bitte antworten Sie auf alle Kategorien.";
			labelOpenError = "Bitte antworten Sie vollst\u00e4ndig samt Texteingaben.";
			missingText = "Bitte beantworten Sie die Frage.";
			// By default there is no bound: minNumAnswers 0 and maxNumAnswers Integer.MAX_VALUE
			// stay until the script sets them.
			multiExportLimit = Integer.MAX_VALUE;
			maxNumAnswers = Integer.MAX_VALUE;
			minNumAnswers = 0;
			noAnswerLabel = "Keine Angabe";
			this.selectedNames = selectedNames;
			// Survey settings are fetched by survey name before parsing; after parsing they are
			// used again to look up the preload variables.
			this.surveySettings = this.repository.getResourceAccess().getSurveySettings(surveyName);
			removedElements = new ElementList();
			// The whitelist is loaded only for a non-empty file name, and the name is kept for
			// getWhitelistFile.
			if (!JsonMapper.isEmpty(new String[] { whitelistFile })) {
				this.whitelistFile = whitelistFile;
				whitelist = this.repository.getResourceAccess().loadWhitelist(surveyName, whitelistFile);
			}
			// textReplace is true at this point, so the built-in messages below become
			// ReplacingTextElement objects. A later enabletextreplace affects only elements
			// created after it.
			textReplace = true;
			showHelpText = true;
			showInterviewerHelpText = true;
			helpTextPosition = HELPTEXT_POSITION.template;
			questionCounts = new TreeMap<String, QuestionCount>();
			// Each built-in message is registered under an underscore name, so a translation file
			// can replace it in changeLanguage and the matching …msg command can override its
			// text.
			invalidSingleMsg = addTextElement("_singlemsg", "Labels unstimmig");
			idClosedMsg = addTextElement("_idclosed",
					"Invalid respondent ID.<br>This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), is not registered to participate or has already been used.");
			caseInUseMsg = addTextElement("_caseinuse", "The requested case is currently in use. Please try again later.");
			invalidIdMsg = addTextElement("_invalidrespid",
					"Invalid respondent ID.<br>This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), is not registered to participate or has already been used.");
			invalidStateMsg = addTextElement("_invalidstate",
					"Invalid respondent ID.<br>This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), is not registered to participate or has already been used.");
			invalidNavMsg = addTextElement("_invalidnavigation", "This navigation is not possible.");
			surveyClosedMsg = addTextElement("_surveyclosed",
					"The survey is currently inactive. Please try again in a few minutes. If this messages still appears the survey might already have been closed.");
			printPdfMsg = addTextElement("_printpdf", "An unexpected error occured while printing the PDF.");

			// system variables
			StringVariable idModeVar = new StringVariable("_idmode", this);
			idModeVar.setInputRange(null);
			addVariable(idModeVar);
			durationTimer = new DurationVariable("_duration", this);
			durationTimer.setExport(true);
			// addVariableChecked with true also registers the export name for the duplicate and
			// mapping checks. Plain addVariable does not, even for variables flagged with
			// setExport(true) such as _randomid.
			addVariableChecked(durationTimer, true);
			durationPpTimer = new DurationVariable("_durationpp", this);
			durationPpTimer.setExport(RenderOptions.isTimingEnabled());
			addVariableChecked(durationPpTimer, true);
			IntVariable caseIdVar = new IntVariable("_caseid", this);
			caseIdVar.setInputRange(new InputRange(1, 30, "0"));
			caseIdVar.setValue(caseid);
			caseIdVar.setExport(true);
			addVariableChecked(caseIdVar, true);
			StringVariable respIdVar = new StringVariable("_respid", this);
			respIdVar.setInputRange(new InputRange(1, 64, "text"));
			respIdVar.setValue(respid);
			respIdVar.setExport(true);
			addVariableChecked(respIdVar, true);
			StringVariable randomIdVar = new StringVariable("_randomid", this);
			// A fresh 20-character random id is generated for every script that is constructed.
			randomIdVar.setValue(ScriptValueParser.randomString(20));
			randomIdVar.setInputRange(new InputRange(1, 30, "text"));
			randomIdVar.setExport(true);
			addVariable(randomIdVar);
			StringVariable sessionIdVar = new StringVariable("_jsessionid", this);
			sessionIdVar.setInputRange(new InputRange(1, 40, "text"));
			sessionIdVar.setValue(sessionId);
			sessionIdVar.setExport(true);
			addVariable(sessionIdVar);
			StringVariable uniqueKeyVar = new StringVariable("_uniquekey", this);
			uniqueKeyVar.setInputRange(new InputRange(1, 40, "text"));
			uniqueKeyVar.setExport(true);
			addVariable(uniqueKeyVar);
			StringVariable currentScreenVar = new StringVariable("_currentScreen", this);
			currentScreenVar.setInputRange(new InputRange(1, 40, "text"));
			currentScreenVar.setExport(true);
			addVariableChecked(currentScreenVar, true);
			StringVariable surveyNameVar = new StringVariable("_surveyname", this);
			surveyNameVar.setInputRange(new InputRange(1, 40, "text"));
			surveyNameVar.setValue(surveyName);
			surveyNameVar.setExport(true);
			addVariable(surveyNameVar);
			languagesVar = new TextVariable("_languages", this, false);
			languagesVar.setInputRange(null);
			addVariable(languagesVar);
			TextVariable quotaErrorVar = new TextVariable("_quotaerrormsg", this);
			quotaErrorVar.setInputRange(null);
			addVariable(quotaErrorVar);
			// Creates the eight text variables template1 to template8, since i runs from 1 to 8.
			for (int i = 1; i < 9; i++) {
				String templateName = "template" + i;
				TextVariable templateVar = new TextVariable(templateName, this, true);
				templateVar.setInputRange(null);
				addVariable(templateVar);
			}
			IntVariable finishedVar = new IntVariable("_finished", this);
			finishedVar.setNumericValue(new Value());
			finishedVar.setInputRange(new InputRange(1, 10, "0"));
			finishedVar.setExport(true);
			addVariableChecked(finishedVar, true);
			IntVariable missingVar = new IntVariable("_missing", this);
			// _missing starts as a missing value holding 0.0.
			missingVar.setNumericValue(new Value(0.0, VARSTATE.missing));
			missingVar.setInputRange(null);
			addVariable(missingVar);
			IntVariable revisionVar = new IntVariable("_revision", this);
			revisionVar.setInputRange(null);
			addVariable(revisionVar);
			revisionVar.setNumericValue(new Value(2634.0));
			IntVariable cancelVar = new IntVariable("_cancel", this);
			cancelVar.setNumericValue(new Value());
			cancelVar.setInputRange(null);
			addVariable(cancelVar);
			IntVariable resumeVar = new IntVariable("_resume", this);
			resumeVar.setNumericValue(new Value());
			resumeVar.setInputRange(new InputRange(1, 1, "0"));
			resumeVar.setExport(true);
			addVariable(resumeVar);
			IntVariable timeoutVar = new IntVariable("_timeoutts", this);
			timeoutVar.setNumericValue(new Value());
			timeoutVar.setInputRange(null);
			addVariable(timeoutVar);
			DateVariable startDate = new DateVariable("_startdate", false, this);
			startDate.setExport(true);
			addVariableChecked(startDate, true);
			TimeVariable startTime = new TimeVariable("_starttime", false, this);
			startTime.setExport(true);
			addVariableChecked(startTime, true);
			DateVariable finishDate = new DateVariable("_finishdate", true, this);
			finishDate.setExport(true);
			addVariableChecked(finishDate, true);
			TimeVariable finishTime = new TimeVariable("_finishtime", true, this);
			finishTime.setExport(true);
			addVariableChecked(finishTime, true);
			DateVariable currentDate = new DateVariable("_currentdate", true, this);
			currentDate.setInputRange(null);
			addVariable(currentDate);
			TimeVariable currentTime = new TimeVariable("_currenttime", true, this);
			currentTime.setInputRange(null);
			addVariable(currentTime);
			MillisVariable currentMillis = new MillisVariable("_currentmillis", true, this);
			currentMillis.setInputRange(null);
			addVariable(currentMillis);
			DayOfWeekVariable startDayOfWeek = new DayOfWeekVariable("_startdayofweek", false, this);
			startDayOfWeek.setExport(true);
			addVariable(startDayOfWeek);
			breakCount = new IntVariable("_breakcount", this);
			breakCount.setNumericValue(new Value());
			breakCount.setInputRange(new InputRange(1, 10, "0"));
			breakCount.setExport(true);
			addVariableChecked(breakCount, true);
			StringVariable ipVar = new StringVariable("_ip", this);
			ipVar.setInputRange(new InputRange(1, 40, "text"));
			ipVar.setExport(true);
			addVariable(ipVar);
			StringVariable userAgentVar = new StringVariable("_useragent", this);
			userAgentVar.setInputRange(null);
			addVariable(userAgentVar);
			IntVariable browserVar = new IntVariable("_browser", this);
			browserVar.setInputRange(new InputRange(1, 3, "0"));
			browserVar.setExport(true);
			addVariableChecked(browserVar, true);
			IntVariable osVar = new IntVariable("_os", this);
			osVar.setInputRange(new InputRange(1, 3, "0"));
			osVar.setExport(true);
			addVariableChecked(osVar, true);
			// Creates thirty external parameters, ext1 to ext30. Only ext1 to ext10 get an input
			// range and export, and ext11 to ext30 stay internal. applyExtensions fills all thirty
			// on each call, and restore reloads ext21 to ext30.
			for (int i = 1; i < 31; i++) {
				String extName = "ext" + i;
				StringVariable extVar = new StringVariable(extName, this);
				if (i < 11) {
					extVar.setInputRange(new InputRange(1, 64, "text"));
					extVar.setExport(true);
				} else {
					extVar.setInputRange(null);
				}
				addVariable(extVar);
			}
			RenderOptions.isTimingEnabled();

			RessourceAccess access = this.repository.getResourceAccess();
			// quota entities known to the repository, used to validate quotavar definitions
			ObjectRegistry quotaRegistry = new ObjectRegistry();
			// The repository's quota list is read only in check mode, because quotaRegistry is
			// consulted only for the check-mode warning in the quotavar case.
			if (this.logger.isCheckEnabled()) {
				for (Object entity : access.getQuotas(getSurveyId())) {
					quotaRegistry.add((NamedObject) entity);
				}
			}
			// conditions stay false until the script defines them
			Token[] defaultCondition = new Tokenizer("1 eq 2", null).tokenize();
			// All three conditions share the same parsed token array until a script command
			// replaces one of them.
			dataWriteCondition = new Condition(defaultCondition);
			quotaWriteCondition = new Condition(defaultCondition);
			dataSendCondition = new Condition(defaultCondition);
			// These flags track whether the script set the two conditions, for the check-mode
			// notices after parsing.
			boolean dataWriteConditionSet = false;
			boolean quotaWriteConditionSet = false;
			this.writeRescueData = false;
			initQuotaInstantly = false;
			// Default library function name built from the repository survey id; javalibclass
			// replaces it.
			funcName = "Func_" + repository.getSurveyId();
			blockRegistry = new ObjectRegistry();
			completedExitCode = 1;
			postEdit = POSTEDIT.none;
			viewingOccurence = OCCURENCE.none;
			progressBar = new ProgressBar();
			progressBar.setWidth(200);
			pbarMax = -1;

			// Main parse loop. Each definition is tokenized, null or empty results are skipped,
			// and the first token selects the command. Any case that leaves handled false ends
			// with an 'Unknown command' error, and that includes known commands whose arguments do
			// not match the expected token pattern.
			while (reader.hasNext()) {
				Token[] tokens;
				if ((tokens = reader.next().tokenize()) != null && tokens.length > 0) {
					// textName is only used by the textelement case.
					String textName = "";
					boolean handled = false;
					String commandName = tokens[0].getText();
					this.logger.trace("command:" + commandName);
					// Unrecognised names come back as SCRIPT_COMMAND.unknown. That value falls to
					// the default case, so the line is reported as an unknown command.
					SCRIPT_COMMAND command = parseCommand(commandName);
					switch (command) {
						case actionblock:
							// Expected shape: the command, a type 2 name, a type 8 token and a
							// type 6 group holding the action's tokens.
							if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8 && tokens[3].getType() == 6) {
								String name = tokens[1].getValue();
								checkVarName(name);
								// A duplicate name logs an error and leaves handled false, so the
								// unknown-command error is logged as well; the first definition
								// stays.
								if (getActionBlock(name) != null) {
									this.logger.error("ActionBlock " + name + " already exists!");
									break;
								}
								actionBlocks.add(new ActionBlock(name, ((GroupToken) tokens[3]).getTokens(), this));
								handled = true;
							}
							break;
						case array: {
							Token[] inner;
							String size;
							// The type 5 group must hold exactly one token, and it must be an
							// integer. For example, a group holding 5 gives an ArrayVariable of
							// size 5, initialised with the arrayInitMode in force at this line.
							if (tokens.length == 3 && tokens[1].getType() == 2 && tokens[2].getType() == 5
									&& (inner = ((GroupToken) tokens[2]).getTokens()).length == 1 && inner[0].getType() == 2
									&& ScriptValueParser.isInteger(size = inner[0].getValue())) {
								String name = tokens[1].getValue();
								checkVarName(name);
								addVariable(new ArrayVariable(name, ScriptValueParser.parseInt(size), this, false, arrayInitMode, Variable.VARTYPE.QARRAY));
								handled = true;
							}
							break;
						}
						case arrayinitmode: {
							String mode;
							// Matching ignores case. Any value other than missing or position
							// leaves the mode unchanged and the command unhandled.
							if ((mode = ScriptValueParser.parseValue(tokens, this.logger)).equalsIgnoreCase("missing")) {
								arrayInitMode = 1;
								handled = true;
								break;
							}
							if (mode.equalsIgnoreCase("position")) {
								arrayInitMode = 2;
								handled = true;
							}
							break;
						}
						case arraysortorder:
							// The array named by the last token must already be defined. A name
							// that exists but is not an array is left unhandled without a warning,
							// while an unknown name also warns in check mode.
							if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8 && tokens[3].getType() == 2) {
								String arrayName = tokens[3].getValue();
								Variable2 array;
								if ((array = getVariable(arrayName)) != null) {
									if (array.isArray()) {
										String name = tokens[1].getValue();
										checkVarName(name);
										arraySortOrders.add(new ArraySortOrder(name, (ArrayVariable) array));
										handled = true;
									}
									break;
								}
								if (this.logger.isCheckEnabled()) {
									this.logger.warning("ArraySortOrder definition " + arrayName + " not found");
								}
							}
							break;
						case autochangepbar:
							// All boolean settings follow this pattern: parseValue reads the
							// argument, parseBoolean converts it, and the command always counts as
							// handled.
							autoChangePbar = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case block: {
							// Only the four-token form gets past this test: a type 2 command and
							// name, a type 8 token and a type 4 group with the block body. Every
							// other shape breaks with handled false.
							if (tokens.length != 4 && (tokens.length != 5 || tokens[4].getType() != 2) || tokens[0].getType() != 2
									|| tokens[1].getType() != 2 || tokens[2].getType() != 8 || tokens[3].getType() != 4 || tokens.length != 4) {
								break;
							}
							handled = true;
							String name = tokens[1].getValue();
							checkVarName(name);
							// Blocks share one name space with variables and screens. A clash only
							// warns, only in check mode, and the block is still created.
							if (this.logger.isCheckEnabled()) {
								Object existing;
								if ((existing = getVariable(name)) == null) {
									existing = screens.get(name);
								}
								if (existing == null) {
									existing = blockRegistry.get(name);
								}
								if (existing != null) {
									this.logger.warning("An object named '" + name + "' already exists");
								}
							}
							// The block is built before the whitelist test, so a block that is
							// left out is still constructed from its tokens and the reader; it is
							// just not registered.
							Block block = new Block(name, ((GroupToken) tokens[3]).getTokens(), this, blockRegistry, reader, this.repository, this.logger,
									removedElements);
							// main bypasses both the whitelist and the registry here; it is added
							// to blockRegistry after the loop.
							if (name.equals("main")) {
								this.mainBlock = block;
								break;
							}
							if (whitelist != null && !whitelist.containsBlock(name)) {
								removedElements.addBlock(name);
								if (this.logger.isCheckEnabled()) {
									this.logger.notice("Block " + name + " removed due to whitelist");
								}
								break;
							}
							blockRegistry.add(block);
							break;
						}
						case caseinusemsg:
							// Each …msg command sets the text of the matching built-in message
							// created at the start of the constructor.
							caseInUseMsg.setText(ScriptValueParser.parseValue(tokens, this.logger), this);
							handled = true;
							break;
						case catiaddressdata:
							// Handles begin and end. A begin while a section is open logs
							// 'Expected end', and a begin after a finished section logs
							// 'Overriding definition'. An end without an open section logs an
							// error. All of these still count as handled.
							if (tokens.length == 2 && tokens[1].getType() == 2) {
								if (tokens[1].getText().equals("begin")) {
									if (catiAddressActive != null) {
										String message = catiAddressActive.booleanValue() ? "CatiAddressData: Expected end"
												: "CatiAddressData: Overriding definition";
										this.logger.error(message);
									}
									catiAddressActive = true;
									handled = true;
									break;
								}
								if (tokens[1].getText().equals("end")) {
									if (catiAddressActive == null || !catiAddressActive) {
										this.logger.error("CatiAddressData: Missing CatiAddressData begin");
									}
									catiAddressActive = false;
									handled = true;
								}
							}
							break;
						case changelanguageactionblock:
							// All …actionblock commands follow this pattern: parseActionBlock
							// returning null leaves handled false, and a second definition
							// replaces the first after a check-mode notice.
							if (this.logger.isCheckEnabled() && changeLanguageBlock != null) {
								this.logger.notice("changeLanguageActionBlock defined multiple times");
							}
							changeLanguageBlock = ScriptValueParser.parseActionBlock(tokens, this);
							handled = changeLanguageBlock != null;
							break;
						// obsolete commands are accepted but ignored
						case checksum:
						case clearfilteredquestions:
						case computemissingaszero:
						case defaultlanguage:
						case gtcdataexportcondition:
						case gtcreplaceexistingcases:
						case numqdecimalseparators:
						case presetfromlast:
						case writeobserverfiles:
							if (this.logger.isCheckEnabled()) {
								this.logger.notice(String.valueOf(Ressources.texts.get("TXT_COMMAND_OBSOLETE")) + " [" + command.name() + "]");
							}
							handled = true;
							break;
						case clearonflt:
							clearOnFilter = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case clearscreenonback:
							clearScreenOnBack = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case cmplactionblock:
							if (this.logger.isCheckEnabled() && completeBlock != null) {
								this.logger.notice("cmplActionBlock defined multiple times");
							}
							completeBlock = ScriptValueParser.parseActionBlock(tokens, this);
							handled = completeBlock != null;
							break;
						case completedexitcode:
							// Needs the command, a type 8 token and the number, which is parsed as
							// an int.
							if (tokens.length == 3 && tokens[1].getType() == 8) {
								completedExitCode = ScriptValueParser.parseInt(tokens[2].getValue());
								handled = true;
							}
							break;
						case component:
							if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8) {
								components.add(new Component(tokens[1].getValue(), tokens[3].getValue()));
								handled = true;
							}
							break;
						case compute:
							// Inside a catiaddressdata section the name must be lowercase and
							// becomes cati.address.<name>; for example, zip becomes
							// cati.address.zip. Such a variable has no input range and is neither
							// exported nor saved.
							if (tokens.length > 3 && tokens[1].getType() == 2 && tokens[2].getType() == 8) {
								String name = tokens[1].getValue();
								if (isCatiAddressActive()) {
									checkLowerVarName(name);
									name = addressVarName(name);
								} else {
									checkVarName(name);
								}
								Token[] expression = Token.subArray(tokens, 2);
								ComputeVariable computeVar = new ComputeVariable(name, expression, this, Variable.VARTYPE.COMPUTE);
								if (isCatiAddressActive()) {
									computeVar.setInputRange(null);
									computeVar.setExport(false);
									computeVar.setSaveable(false);
								}
								addVariable(computeVar);
								handled = true;
							}
							break;
						case createdefaultsortid:
							createDefaultSortId = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case createlabelopenvalidation:
							createLabelOpenValidation = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case customsurveyobject:
							// Needs exactly three tokens. loadCustomModule returns false on any
							// failure, so a module that cannot be loaded is also reported as an
							// unknown command.
							if (tokens.length == 3) {
								handled = loadCustomModule(ScriptValueParser.parseValue(tokens, logger), surveyName, access);
							}
							break;
						case databaseconnection:
							// handled is set as soon as the outer shape matches, so duplicate,
							// syntax and name errors are reported only by their own messages. The
							// group may hold table, type 7 token and column group, or database,
							// type 7, table, type 7 and column group.
							if (Token.matches(tokens, 2, 2, 8, 4)) {
								handled = true;
								String name = tokens[1].getValue();
								checkVarName(name);
								if (databaseConnections.get(name) != null) {
									this.logger.error("DatabaseConnection " + name + " already exists!");
									break;
								}
								String databaseName = null;
								Token[] definition;
								String tableName;
								Token[] columns;
								if (Token.matches(definition = ((GroupToken) tokens[3]).getTokens(), 3, 7, 4)) {
									tableName = definition[0].getValue();
									columns = ((GroupToken) definition[2]).getTokens();
								} else {
									if (!Token.matches(definition, 3, 7, 3, 7, 4)) {
										this.logger.error("DatabaseConnection " + name + " with invalid syntax!");
										break;
									}
									databaseName = definition[0].getValue();
									tableName = definition[2].getValue();
									columns = ((GroupToken) definition[4]).getTokens();
								}
								// Table and optional database names must start with a letter and
								// continue with letters, digits or underscores; for example,
								// orders_2 passes and 2orders is rejected.
								if (!tableName.isEmpty() && tableName.matches("[a-zA-Z][a-zA-Z0-9_]*")) {
									if (databaseName != null && (databaseName.isEmpty() || !databaseName.matches("[a-zA-Z][a-zA-Z0-9_]*"))) {
										this.logger.error(String.format("DatabaseConnection %s: Invalid database name '%s'", name,
												databaseName));
										break;
									}
									DatabaseConnection connection = new DatabaseConnection(this, name, databaseName, tableName, columns);
									databaseConnections.put(name, connection);
									// Each connection's table name is recorded under the
									// connection's source name in the category lists, see
									// addCategory.
									addCategory(connection.getSourceName(), tableName);
									break;
								}
								this.logger.error(String.format("DatabaseConnection %s: Invalid table name '%s'", name, tableName));
							}
							break;
						case datasendcondition:
							// Needs more than two tokens. The replacement condition is built from
							// Token.subArray(tokens, 1) and is resolved against the script only in
							// the init phase after parsing.
							if (tokens.length > 2) {
								dataSendCondition = new Condition(Token.subArray(tokens, 1));
								handled = true;
							}
							break;
						case datawritecondition:
							if (tokens.length > 2) {
								dataWriteCondition = new Condition(Token.subArray(tokens, 1));
								handled = true;
								// Records that the script supplied a write condition, which
								// suppresses the check-mode notice after parsing.
								dataWriteConditionSet = true;
							}
							break;
						case decimalformat:
							if (tokens.length > 3 && tokens[1].getType() == 2 && tokens[2].getType() == 8 && tokens[3].getType() == 4) {
								String name = tokens[1].getValue();
								checkVarName(name);
								Token[] format = ((GroupToken) tokens[3]).getTokens();
								addVariable(new DecimalFormatVariable(name, format, this));
								handled = true;
							}
							break;
						case decimalSeparator: {
							String separator;
							// Exactly one character is accepted. Longer or empty values keep the
							// current separator and leave the command unhandled.
							if ((separator = ScriptValueParser.parseValue(tokens, this.logger)).length() == 1) {
								decimalSeparator = separator.charAt(0);
								handled = true;
							}
							break;
						}
						case decisionvar:
							if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8 && tokens[3].getType() == 4) {
								String name = tokens[1].getValue();
								checkVarName(name);
								addVariable(new DecisionVariable(name, ((GroupToken) tokens[3]).getTokens(), this));
								handled = true;
							}
							break;
						case defaultnomissing:
							this.defaultNoMissing = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case dictfilevar:
							// The group must hold three tokens: a file name, a ',' token and the
							// name of a key variable. That key variable must already be defined,
							// otherwise the line stays unhandled.
							if (tokens.length == 4 && tokens[2].getType() == 8 && tokens[3].getType() == 4) {
								String name = tokens[1].getValue();
								checkVarName(name);
								Token[] args;
								if ((args = ((GroupToken) tokens[3]).getTokens()).length == 3 && args[1].is(",")) {
									String fileName = args[0].getValue();
									Variable2 keyVar;
									if ((keyVar = getVariable(args[2].getValue())) != null) {
										addVariable(new DictFileVariable(name, fileName, keyVar, this.repository.getSurveyId(), this.repository.getResourceAccess(), this));
										handled = true;
									}
								}
							}
							break;
						case disableexitonassert:
							disableExitOnAssert = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case enablekeyboard:
							enableKeyboard = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case enabletextreplace:
							textReplace = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case endfilter:
							// Accepts a bare endfilter or one with a type 2 name. In check mode it
							// warns when nothing is open or the name does not match the innermost
							// open filter, but the innermost filter is popped either way.
							if (tokens.length != 1 && (tokens.length != 2 || tokens[1].getType() != 2)) {
								break;
							}
							if (this.logger.isCheckEnabled()) {
								String filterName = tokens.length == 2 ? tokens[1].getValue() : null;
								if (this.filterStack.isEmpty()) {
									this.logger.warning(String.format("endfilter %s without previous setfilter",
											filterName != null ? filterName : ""));
								} else if (!this.filterStack.peek().matches(filterName)) {
									String openName;
									if ((openName = this.filterStack.peek().getName()) == null) {
										openName = "without name";
									}
									this.logger.warning(String.format("endfilter %s doesn't fit to setfilter %s",
											filterName != null ? filterName : "", openName));
								}
							}
							if (!this.filterStack.isEmpty()) {
								this.filterStack.pop();
							}
							handled = true;
							break;
						case export:
							// Only the bare command is accepted; the work is done by applyExport
							// on lastVariable.
							if (tokens.length == 1) {
								applyExport();
								handled = true;
							}
							break;
						case exportblacklist:
							// The repeat error comes before the syntax check, so even a malformed
							// second definition reports overriding.
							if (this.exportBlacklist != null) {
								this.logger.error("multiple, overriding definition of ExportBlacklist.");
							}
							if (Token.matches(tokens, 2, 8, 3)) {
								this.exportBlacklist = new ExportBlacklist(tokens[2].getValue());
								handled = true;
							}
							break;
						case exportmapping:
							// Both names must be type 3 tokens. addExportMapping ignores empty
							// names and keeps the first mapping for a source.
							if (tokens.length == 3 && tokens[1].getType() == 3 && tokens[2].getType() == 3) {
								addExportMapping(tokens[1].getValue(), tokens[2].getValue());
								handled = true;
							}
							break;
						case exporttext:
							// handled is set unconditionally here; applyExportText logs its own
							// errors.
							applyExportText(tokens);
							handled = true;
							break;
						case exporttitle:
							applyExportTitle(tokens);
							handled = true;
							break;
						case feedback:
							feedback = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case finishforward:
							// As with exportblacklist, the repeat error is logged before the
							// syntax is checked.
							if (this.finishForward != null) {
								this.logger.error("multiple, overriding definition of FinishForward.");
							}
							if (tokens.length == 3 && tokens[1].getType() == 8 && tokens[2].getType() == 6) {
								this.finishForward = new FinishForward(((GroupToken) tokens[2]).getTokens(), this);
								handled = true;
							}
							break;
						case generalheader: {
							Component component;
							// The component must already have been defined by an earlier component
							// command, otherwise the line stays unhandled.
							if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8
									&& (component = (Component) components.get(tokens[1].getValue())) != null) {
								component.setHeader(tokens[3].getValue());
								handled = true;
							}
							break;
						}
						case globalbackactionblock:
							if (this.logger.isCheckEnabled() && globalBackBlock != null) {
								this.logger.notice("globalBackActionBlock defined multiple times");
							}
							globalBackBlock = ScriptValueParser.parseActionBlock(tokens, this);
							handled = globalBackBlock != null;
							break;
						case globalcontinueactionblock:
							if (this.logger.isCheckEnabled() && globalContinueBlock != null) {
								this.logger.notice("globalContinueActionBlock defined multiple times");
							}
							globalContinueBlock = ScriptValueParser.parseActionBlock(tokens, this);
							handled = globalContinueBlock != null;
							break;
						case globalinitactionblock:
							if (this.logger.isCheckEnabled() && globalInitBlock != null) {
								this.logger.notice("globalInitActionBlock defined multiple times");
							}
							globalInitBlock = ScriptValueParser.parseActionBlock(tokens, this);
							handled = globalInitBlock != null;
							break;
						case globalpreassertionactionblock:
							if (this.logger.isCheckEnabled() && globalPreAssertBlock != null) {
								this.logger.notice("globalPreAssertionActionBlock defined multiple times");
							}
							globalPreAssertBlock = ScriptValueParser.parseActionBlock(tokens, this);
							handled = globalPreAssertBlock != null;
							break;
						case griderrortype: {
							String value = ScriptValueParser.parseValue(tokens, this.logger);
							try {
								// The value is lowercased before it is matched to the enum. An
								// unknown value falls back to all and still counts as handled,
								// unlike helptextposition.
								gridErrorType = GRIDERRORTYPE.valueOf(value.toLowerCase());
							} catch (Exception e) {
								gridErrorType = GRIDERRORTYPE.all;
								this.logger.error("Invalid value for GridErrorType: " + value);
							}
							handled = true;
							break;
						}
						case gridopennomissing:
							this.gridOpenNoMissing = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case group: {
							String name = ScriptValueParser.parseName(tokens, this.logger);
							checkVarName(name);
							addVariable(new GroupVariable(name, reader, this));
							handled = true;
							break;
						}
						case groupingSeparator: {
							String separator;
							if ((separator = ScriptValueParser.parseValue(tokens, this.logger)).length() == 1) {
								groupingSeparator = separator.charAt(0);
								handled = true;
							}
							break;
						}
						case helptextposition:
							// An unknown position falls back to template but leaves handled false,
							// so the unknown-command error is logged too. Only valid repeats
							// trigger the overriding error.
							if (Token.matches(tokens, 2, 8, 2)) {
								try {
									helpTextPosition = HELPTEXT_POSITION.valueOf(tokens[2].getValue().toLowerCase());
									handled = true;
								} catch (Exception e) {
									helpTextPosition = HELPTEXT_POSITION.template;
								}
								if (handled) {
									if (helpTextPositionSet) {
										this.logger.error("HelptextPosition: Multiple, overriding definitions.");
									}
									helpTextPositionSet = true;
								}
							}
							break;
						case html:
							if (tokens.length == 2) {
								if (this.screenRenderer == null) {
									handled = true;
									break;
								}
								// A type 6 group is passed whole to the renderer's processTokens
								// together with the command name.
								if (tokens[1].getType() == 6) {
									this.screenRenderer.processTokens(((GroupToken) tokens[1]).getContent(), commandName, this.logger, this);
									handled = true;
								}
							}
							break;
						case idclosedmsg:
							idClosedMsg.setText(ScriptValueParser.parseValue(tokens, this.logger), this);
							handled = true;
							break;
						case ignoreassert:
							ignoreAssert = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case ignorefilter:
							ignoreFilter = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case ignorenomissing:
							ignoreNoMissing = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case initquotainstantly:
							// Takes no arguments. Quota variables are then evaluated once at the
							// end of the constructor by calling getValue on each one.
							if (tokens.length == 1) {
								initQuotaInstantly = true;
								handled = true;
							}
							break;
						case intrandom:
							// Five tokens: the command, the name, a type 8 token, and then the
							// minimum and maximum, both parsed as integers.
							if (tokens.length == 5 && tokens[1].getType() == 2 && tokens[2].getType() == 8) {
								String name = tokens[1].getValue();
								checkVarName(name);
								int minValue = ScriptValueParser.parseInt(tokens[3].getValue());
								int maxValue = ScriptValueParser.parseInt(tokens[4].getValue());
								addVariable(new IntRandomVariable(name, minValue, maxValue, this));
								handled = true;
							}
							break;
						case invalididmsg:
							invalidIdMsg.setText(ScriptValueParser.parseValue(tokens, this.logger), this);
							handled = true;
							break;
						case invalidstatemsg:
							invalidStateMsg.setText(ScriptValueParser.parseValue(tokens, this.logger), this);
							handled = true;
							break;
						case invalidnavmsg:
							invalidNavMsg.setText(ScriptValueParser.parseValue(tokens, this.logger), this);
							handled = true;
							break;
						case invalidsinglemsg:
							invalidSingleMsg.setText(ScriptValueParser.parseValue(tokens, this.logger), this);
							handled = true;
							break;
						case itemmissingtext:
							itemMissingText = ScriptValueParser.parseValue(tokens, this.logger);
							handled = true;
							break;
						case javalibclass:
							// Replaces the default Func_<survey id> name that getFuncName returns.
							funcName = ScriptValueParser.parseValue(tokens, this.logger);
							handled = true;
							break;
						case json:
							applyJson(tokens);
							handled = true;
							break;
						case labelopenerrormessage:
							labelOpenError = ScriptValueParser.parseValue(tokens, this.logger);
							handled = true;
							break;
						case mailbox:
							if (Token.matches(tokens, 2, 2, 8, 4)) {
								handled = true;
								String name = tokens[1].getValue();
								checkVarName(name);
								if (mailboxes.get(name) != null) {
									this.logger.error("Mailbox " + name + " already exists!");
									break;
								}
								Token[] definition;
								// Five-value definitions take the user name from definition[2] and
								// the password from definition[4]; seven-value ones take them from
								// definition[4] and definition[6]. In both forms definition[0] and
								// definition[2] are the first two Mailbox values.
								if (!Token.matches(definition = ((GroupToken) tokens[3]).getTokens(), 3, 7, 3, 7,
										3) && !Token.matches(definition, 3, 7, 3, 7, 3, 7, 3)) {
									this.logger.error("Mailbox " + name + " with invalid syntax!");
									break;
								}
								String userName = definition[2].getValue();
								String password = definition[4].getValue();
								if (definition.length == 7) {
									userName = definition[4].getValue();
									password = definition[6].getValue();
								}
								Mailbox mailbox = new Mailbox(this, name, definition[0].getValue(), definition[2].getValue(), userName, password);
								mailboxes.put(name, mailbox);
							}
							break;
						case maxnumanswers: {
							String value = ScriptValueParser.parseValue(tokens, this.logger);
							// default restores the unlimited Integer.MAX_VALUE; any other value
							// goes through ScriptValueParser.parseNumber.
							maxNumAnswers = value.equalsIgnoreCase("default") ? Integer.MAX_VALUE : ScriptValueParser.parseNumber(value);
							handled = true;
							break;
						}
						case minnumanswers: {
							String value = ScriptValueParser.parseValue(tokens, this.logger);
							minNumAnswers = value.equalsIgnoreCase("default") ? 0 : ScriptValueParser.parseNumber(value);
							handled = true;
							break;
						}
						case missingtext:
							missingText = ScriptValueParser.parseValue(tokens, this.logger);
							handled = true;
							break;
						case missingvalue: {
							Token[] args;
							// Needs three compacted tokens with the number last. A value outside
							// the int range, or one that is not a number, warns in check mode and
							// leaves missingValue unchanged, but the line still counts as handled.
							if ((args = Token.compact(tokens)).length == 3 && args[1].getType() == 8) {
								try {
									missingValue = Integer.parseInt(args[2].getValue());
									if (this.logger.isCheckEnabled()) {
										this.logger.notice(String.valueOf(Ressources.texts.get("TXT_COMMAND_OBSOLETE")) + " [" + command.name()
												+ "] Only used for compatibility reasons");
									}
								} catch (Exception e) {
									if (this.logger.isCheckEnabled()) {
										this.logger.warning("Allowed range for missingvalue is from -2147483648 to 2147483647");
									}
								}
								handled = true;
							}
							break;
						}
						case multiexportlimit: {
							String value;
							int limit;
							// A limit of zero or less is rejected with an error and the previous
							// limit is kept; the line is still handled.
							if ((limit = ScriptValueParser.parseNumber(value = ScriptValueParser.parseValue(tokens, this.logger))) <= 0) {
								this.logger.error(String.format("%s (%s)", Ressources.texts.get("ERR_INVALID_VALUE"), value));
							} else {
								multiExportLimit = limit;
							}
							handled = true;
							break;
						}
						case multigridq:
							// Question commands all go through addQuestion, which reads the rest
							// of the definition from the reader. They always count as handled,
							// even when addQuestion rejects the question.
							addQuestion(tokens, QTYPE.multigridq, reader, questionCounts);
							handled = true;
							break;
						case multiq:
							addQuestion(tokens, QTYPE.multiq, reader, questionCounts);
							handled = true;
							break;
						case multiqtextinsert:
							if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8 && tokens[3].getType() == 4) {
								String name = tokens[1].getValue();
								checkVarName(name);
								addVariable(new MultiQTextInsert(name, ((GroupToken) tokens[3]).getTokens(), this));
								handled = true;
							}
							break;
						case noanswerlabel:
							noAnswerLabel = ScriptValueParser.parseValue(tokens, this.logger);
							handled = true;
							break;
						case numq:
							addQuestion(tokens, QTYPE.numq, reader, questionCounts);
							handled = true;
							break;
						case opennumformat: {
							Token[] args;
							// Ten compacted tokens: the name, a type 8 token, four integers for
							// the minimum and maximum digits before and after the separator, the
							// minimum and maximum values as decimals, and a type 3 string. For
							// example, 1 5 0 2 0 99999 gives digits {1,5,0,2} with the range
							// 0..99999.
							if ((args = Token.compact(tokens)).length == 10) {
								if (args[1].getType() == 2 && args[2].getType() == 8 && args[3].getType() == 2 && args[4].getType() == 2
										&& args[5].getType() == 2 && args[6].getType() == 2 && args[7].getType() == 2 && args[8].getType() == 2
										&& ScriptValueParser.isInteger(args[3].getValue()) && ScriptValueParser.isInteger(args[4].getValue())
										&& ScriptValueParser.isInteger(args[5].getValue()) && ScriptValueParser.isInteger(args[6].getValue())
										&& ScriptValueParser.isDecimal(args[7].getValue()) && ScriptValueParser.isDecimal(args[8].getValue())
										&& args[9].getType() == 3) {
									String name = args[1].getValue();
									checkVarName(name);
									int[] digits = new int[4];
									for (int i = 0; i < 4; i++) {
										digits[i] = ScriptValueParser.parseInt(args[i + 3].getValue());
									}
									double minValue = ScriptValueParser.parseDouble(args[7].getValue());
									double maxValue = ScriptValueParser.parseDouble(args[8].getValue());
									if (this.logger.isCheckEnabled()) {
										checkOpenNumFormat(name, digits, minValue, maxValue);
										// A duplicate name only warns in check mode, and the new
										// format is still added.
										if (openNumFormats.contains(name)) {
											this.logger.warning("OpenNumFormat namend " + name + " already exists");
										}
									}
									openNumFormats.add(new OpenNumFormat(name, digits, minValue, maxValue, args[9].getValue(), false, 0.0, this));
									handled = true;
								}
								break;
							}
							// The eleven-token form adds an integer option value before the string
							// and creates the format with its option flag set to true.
							if (args.length == 11 && args[1].getType() == 2 && args[2].getType() == 8 && args[3].getType() == 2
									&& args[4].getType() == 2 && args[5].getType() == 2 && args[6].getType() == 2 && args[7].getType() == 2
									&& args[8].getType() == 2 && args[9].getType() == 2 && ScriptValueParser.isInteger(args[3].getValue())
									&& ScriptValueParser.isInteger(args[4].getValue()) && ScriptValueParser.isInteger(args[5].getValue())
									&& ScriptValueParser.isInteger(args[6].getValue()) && ScriptValueParser.isDecimal(args[7].getValue())
									&& ScriptValueParser.isDecimal(args[8].getValue()) && ScriptValueParser.isInteger(args[9].getValue())
									&& args[10].getType() == 3) {
								String name = args[1].getValue();
								checkVarName(name);
								int[] digits = new int[4];
								for (int i = 0; i < 4; i++) {
									digits[i] = ScriptValueParser.parseInt(args[i + 3].getValue());
								}
								double minValue = ScriptValueParser.parseDouble(args[7].getValue());
								double maxValue = ScriptValueParser.parseDouble(args[8].getValue());
								double optionValue = ScriptValueParser.parseDouble(args[9].getValue());
								if (this.logger.isCheckEnabled()) {
									checkOpenNumFormat(name, digits, minValue, maxValue);
									if (openNumFormats.contains(name)) {
										this.logger.warning("OpenNumFormat namend " + name + " already exists");
									}
								}
								openNumFormats.add(new OpenNumFormat(name, digits, minValue, maxValue, args[10].getValue(), true, optionValue, this));
								handled = true;
							}
							break;
						}
						case openq:
							addQuestion(tokens, QTYPE.openq, reader, questionCounts);
							handled = true;
							break;
						case passwdq:
							addQuestion(tokens, QTYPE.passwordq, reader, questionCounts);
							handled = true;
							break;
						case pbarmax:
							if (tokens.length == 3 && tokens[1].getType() == 8) {
								// A value of 0 or less warns in check mode; at the end such a
								// value makes the progress bar use the screen count instead.
								pbarMax = ScriptValueParser.parseInt(tokens[2].getValue());
								if (this.logger.isCheckEnabled() && pbarMax <= 0) {
									this.logger.warning("Invalid pBarMax parameter");
								}
								handled = true;
							}
							break;
						case postedit:
							if (tokens.length == 3) {
								// postedit must come before the first question. After that it is
								// rejected with an error, but the line is handled so no
								// unknown-command error follows. An unknown value resets the
								// setting to none and leaves the line unhandled.
								if (!questions.isEmpty()) {
									this.logger.error("PostEdit: Parameter has to be set before defining Questions.");
									handled = true;
									break;
								}
								try {
									postEdit = POSTEDIT.valueOf(tokens[2].getValue().toLowerCase());
									handled = true;
								} catch (Exception e) {
									postEdit = POSTEDIT.none;
								}
								if (handled) {
									if (postEditSet && this.logger.isCheckEnabled()) {
										this.logger.warning("PostEdit: Multiple, overriding definitions.");
									}
									postEditSet = true;
								}
							}
							break;
						case prequotavar: {
							String[] parts;
							// The single argument must contain exactly one dot; for example,
							// region.zip gives PreQuotaVar(region, zip). Inside an open quotagroup
							// section the new variable also joins that group.
							if (tokens.length == 2 && (parts = tokens[1].getValue().split("\\.")).length == 2) {
								PreQuotaVar preQuotaVar = new PreQuotaVar(parts[0], parts[1], this);
								preQuotaVar.setInputRange(null);
								addVariable(preQuotaVar);
								preQuotaVars.put(preQuotaVar.getName(), preQuotaVar);
								handled = true;
								if (currentQuotaGroup != null) {
									currentQuotaGroup.addPreQuotaVar(preQuotaVar);
								}
							}
							break;
						}
						case printpdfmsg:
							printPdfMsg.setText(ScriptValueParser.parseValue(tokens, this.logger), this);
							handled = true;
							break;
						case quotagroup: {
							String name = "";
							// There are three forms. Name, a type 8 token and a type 4 token
							// define a group at once. Name plus begin opens a section that
							// collects later quotavar and prequotavar lines. end closes that
							// section. A second begin before end logs an error and replaces the
							// open section.
							if (tokens.length == 3 || tokens.length == 4) {
								name = tokens[1].getValue();
								checkVarName(name);
							}
							if (tokens.length == 4) {
								if (tokens[2].getType() == 8 && tokens[3].getType() == 4) {
									QuotaGroup quotaGroup = new QuotaGroup(name, tokens[3].getValue(), this);
									quotaGroups.put(name, quotaGroup);
									handled = true;
								}
								break;
							}
							if (tokens.length == 3) {
								if (tokens[1].getType() == 2 && tokens[2].getType() == 2 && tokens[2].getText().equals("begin")) {
									if (currentQuotaGroup != null) {
										this.logger.error("Missing end of QuotaGroup " + currentQuotaGroup.getName());
									}
									QuotaGroup quotaGroup = new QuotaGroup(this, name);
									quotaGroups.put(name, quotaGroup);
									currentQuotaGroup = quotaGroup;
									handled = true;
								}
								break;
							}
							if (tokens.length == 2 && tokens[1].getType() == 2 && tokens[1].getText().equals("end")) {
								handled = true;
								if (currentQuotaGroup == null) {
									this.logger.error("There is no QuotaGroup to 'end'");
								}
								currentQuotaGroup = null;
							}
							break;
						}
						case quotavar: {
							// Continues with more than four tokens, or with exactly four when the
							// last one is a type 4 token. QuotaVar parses the tokens itself, and
							// the name check runs only in check mode after the variable is
							// registered.
							if (tokens.length <= 4 && (tokens.length != 4 || tokens[3].getType() != 4)) {
								break;
							}
							QuotaVar quotaVar = new QuotaVar(tokens, this);
							addVariable(quotaVar);
							quotaVars.put(quotaVar.getName(), quotaVar);
							handled = true;
							if (currentQuotaGroup != null) {
								currentQuotaGroup.addQuotaVar(quotaVar);
							}
							if (this.logger.isCheckEnabled()) {
								String name = quotaVar.getName();
								checkVarName(name);
								// Warns when the repository's quota list has no entity with this
								// name.
								if (quotaRegistry.get(name) == null) {
									this.logger.warning("QuotaVar " + name + " definded in script, but missing in quota list");
								}
							}
							break;
						}
						case quotawritecondition:
							if (tokens.length > 2) {
								quotaWriteCondition = new Condition(Token.subArray(tokens, 1));
								handled = true;
								quotaWriteConditionSet = true;
							}
							break;
						case restrictvar:
							if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8 && tokens[3].getType() == 4) {
								String name = tokens[1].getValue();
								checkVarName(name);
								addVariable(new RestrictVariable(name, ((GroupToken) tokens[3]).getTokens(), this));
								handled = true;
							}
							break;
						case resumeactionblock:
							if (this.logger.isCheckEnabled() && resumeBlock != null) {
								this.logger.notice("resumeActionBlock defined multiple times");
							}
							resumeBlock = ScriptValueParser.parseActionBlock(tokens, this);
							handled = resumeBlock != null;
							break;
						case saveip:
							saveIp = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case saveonback:
							saveOnBack = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case screen:
							// Needs at least four tokens with a type 8 token in third place. The
							// screen is created through the logger's createScreen, which receives
							// the question map as it stands at this line.
							if (tokens.length >= 4 && tokens[2].getType() == 8) {
								if (this.logger.isCheckEnabled()) {
									String name = tokens[1].getValue();
									Object existing;
									if ((existing = getVariable(name)) == null) {
										existing = screens.get(name);
									}
									if (existing == null) {
										existing = blockRegistry.get(name);
									}
									if (existing != null) {
										this.logger.warning("An object named '" + name + "' already exists");
									}
								}
								String name = tokens[1].getValue();
								checkVarName(name);
								// Screens get a QuestionDefinition with no renderer,
								// defaultNoMissing false and Integer.MAX_VALUE, independent of the
								// script's current defaultnomissing and multiexportlimit settings.
								QuestionDefinition definition = new QuestionDefinition(name, QTYPE.screen, reader, this, null, false, 2, Integer.MAX_VALUE);
								Screen2 screen = this.logger.createScreen(name, definition, tokens, questions, this, access, this.screenRenderer);
								// A screen missing from the whitelist is still created but is only
								// recorded as removed. Kept screens are also wrapped in a Block in
								// blockRegistry, so block lookups find them.
								if (whitelist != null && !whitelist.containsScreen(name)) {
									removedElements.addScreen(name);
									this.logger.info("Screen " + name + " removed due to whitelist");
								} else {
									screens.put(screen.getName(), screen);
									blockRegistry.add(new Block(screen.getName(), screen, this.repository));
								}
								handled = true;
							}
							break;
						case setfilter: {
							List<Token[]> parts;
							Token[] header;
							// Token.splitAt(tokens, 8) must give exactly two parts. The header
							// then has one of four forms: setfilter alone, with a name, with the
							// word text and a type 3 string, or with a name, text and a string.
							// For example, a four-token header yields both filterName and
							// filterText, and a three-token one yields only filterText.
							if ((parts = Token.splitAt(tokens, 8)).size() == 2
									&& ((header = parts.get(0)).length == 1
									|| header.length == 2 && header[1].getType() == 2 || header.length == 3 && header[1].getType() == 2
									&& header[1].getValue().equalsIgnoreCase("text") && header[2].getType() == 3 || header.length == 4
									&& header[1].getType() == 2 && header[2].getType() == 2 && header[2].getValue().equalsIgnoreCase("text")
									&& header[3].getType() == 3)) {
								String filterName = null;
								String filterText = null;
								switch (header.length) {
									case 2:
										filterName = header[1].getValue();
										break;
									case 3:
										filterText = header[2].getValue();
										break;
									case 4:
										filterName = header[1].getValue();
										filterText = header[3].getValue();
										break;
									default:
										break;
								}
								// Filters nest: the new FilterMerger goes on top of the stack and
								// holds the second part of the split.
								this.filterStack.push(new FilterMerger(filterName, filterText, parts.get(1)));
								handled = true;
							}
							break;
						}
						case setfilteronly:
							filterOnly = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case settext:
							// The group must hold a variable name, a ',' token and the text at
							// index 2. The variable is cast to TextVariable, and an unknown name
							// logs an error while the line still counts as handled.
							if (tokens.length == 2 && tokens[1].getType() == 4) {
								Token[] args;
								String varName = (args = ((GroupToken) tokens[1]).getTokens())[0].getValue();
								String text = args[2].getValue();
								if (args[1].is(",")) {
									TextVariable textVar;
									if ((textVar = (TextVariable) getVariable(varName)) != null) {
										textVar.setValue(text);
									} else {
										this.logger.error("unknown text variable: " + varName);
									}
								}
								handled = true;
							}
							break;
						case showhelptext:
							showHelpText = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case showinterviewerhelptext:
							showInterviewerHelpText = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						case simpledatabaseconnection:
							// handled is set once the outer shape matches, so a duplicate name
							// reports only its own error. SimpleDatabaseConnection parses the
							// group contents itself.
							if (Token.matches(tokens, 2, 2, 8, 4)) {
								handled = true;
								String name = tokens[1].getValue();
								checkVarName(name);
								if (simpleDatabases.get(name) != null) {
									this.logger.error("SimpleDatabaseConnection " + name + " already exists!");
									break;
								}
								SimpleDatabaseConnection database = new SimpleDatabaseConnection(this, name, ((GroupToken) tokens[3]).getTokens());
								simpleDatabases.put(name, database);
							}
							break;
						case singlegridq:
							addQuestion(tokens, QTYPE.singlegridq, reader, questionCounts);
							handled = true;
							break;
						case singleq:
							addQuestion(tokens, QTYPE.singleq, reader, questionCounts);
							handled = true;
							break;
						case startactionblock:
							if (this.logger.isCheckEnabled() && startBlock != null) {
								this.logger.notice("startActionBlock defined multiple times");
							}
							startBlock = ScriptValueParser.parseActionBlock(tokens, this);
							handled = startBlock != null;
							break;
						case surveyclosedmsg:
							surveyClosedMsg.setText(ScriptValueParser.parseValue(tokens, this.logger), this);
							handled = true;
							break;
						case textarray:
							if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8) {
								String name = tokens[1].getValue();
								checkVarName(name);
								// A duplicate is reported here and again by addVariable, which
								// keeps the first definition.
								if (getVariable(name) != null) {
									this.logger.error("duplicate textArray: " + name);
								}
								// A type 6 group gives literal entries. A type 2 token names an
								// earlier choice question whose label texts are copied in label
								// order.
								if (tokens[3].getType() == 6) {
									addVariable(new TextArray(name, ((GroupToken) tokens[3]).getTokens(), this));
									handled = true;
									break;
								}
								if (tokens[3].getType() == 2) {
									Question question;
									if ((question = questions.get(tokens[3].getValue())) != null) {
										List<LabelEntry> labels;
										// The question is cast to ChoiceQuestion, and one
										// TextElement is taken per label; a question with three
										// labels yields a three-entry TextArray.
										TextElement[] texts = new TextElement[(labels = ((ChoiceQuestion) question).getLabelList().getLabels()).size()];
										int index = 0;
										Iterator<LabelEntry> iterator = labels.iterator();
										while (iterator.hasNext()) {
											texts[index] = iterator.next().getText();
											index++;
										}
										addVariable(new TextArray(name, texts, this));
										handled = true;
										break;
									}
									if (this.logger.isCheckEnabled()) {
										this.logger.warning("Question " + tokens[3].getValue() + " not found");
									}
								}
							}
							break;
						case textelement: {
							String text = null;
							boolean saved = false;
							// Accepted shapes are: the name only; the name, a type 8 token and a
							// type 3 text; or the same plus the keyword saved, which makes the
							// variable saved. Any other fifth word logs an error, but the element
							// is still created.
							if (tokens.length == 2) {
								textName = tokens[1].getValue();
								handled = true;
							} else if (tokens.length == 4 && tokens[2].getType() == 8 && tokens[3].getType() == 3) {
								textName = tokens[1].getValue();
								text = tokens[3].getValue();
								handled = true;
							} else if (tokens.length == 5 && tokens[2].getType() == 8 && tokens[3].getType() == 3 && tokens[4].getType() == 2) {
								textName = tokens[1].getValue();
								text = tokens[3].getValue();
								if (tokens[4].getValue().equals("saved")) {
									saved = true;
								} else {
									this.logger.error("invalid keyword '" + tokens[4].getValue() + "' in command " + commandName);
								}
								handled = true;
							}
							if (handled) {
								// Inside catiaddressdata, text elements follow the compute rules:
								// a lowercase name with the cati.address. prefix, not exportable,
								// no input range, not exported, and saved is rejected with an
								// error.
								if (isCatiAddressActive()) {
									checkLowerVarName(textName);
									textName = addressVarName(textName);
									if (saved) {
										this.logger.error("saved not allowed at variable " + textName);
									}
								} else {
									checkVarName(textName);
								}
								TextVariable textVar = new TextVariable(textName, this, saved);
								// The value is set only when the definition gave a text.
								if (text != null) {
									textVar.setValue(text);
								}
								if (isCatiAddressActive()) {
									textVar.setExportable(false);
									textVar.setInputRange(null);
									textVar.setExport(false);
								}
								addVariable(textVar);
							}
							break;
						}
						case textq:
							addQuestion(tokens, QTYPE.textq, reader, questionCounts);
							handled = true;
							break;
						case timeoutactionblock:
							if (this.logger.isCheckEnabled() && timeoutBlock != null) {
								this.logger.notice("timeoutActionBlock defined multiple times");
							}
							timeoutBlock = ScriptValueParser.parseActionBlock(tokens, this);
							handled = timeoutBlock != null;
							break;
						case untranslatable:
							if (tokens.length == 1) {
								applyUntranslatable();
								handled = true;
							}
							break;
						case uploadq:
							addQuestion(tokens, QTYPE.uploadq, reader, questionCounts);
							handled = true;
							break;
						case vararray:
							if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8 && tokens[3].getType() == 4) {
								String name = tokens[1].getValue();
								checkVarName(name);
								// A repeated name replaces the earlier VarArray in the map, with a
								// warning in check mode.
								if (this.logger.isCheckEnabled() && varArrays.get(name) != null) {
									this.logger.warning("duplicate varArray: " + name);
								}
								varArrays.put(name, new VarArray(name, ((GroupToken) tokens[3]).getTokens(), this));
								handled = true;
							}
							break;
						case writerescuedata:
							this.writeRescueData = ScriptValueParser.parseBoolean(ScriptValueParser.parseValue(tokens, this.logger), this.logger);
							handled = true;
							break;
						// Accepted and ignored.
						case writetimestamp:
							handled = true;
							break;
						case writeviewingtime:
							// Accepts the command, a type 8 token and the occurrence, optionally
							// followed by a type 4 screen list. The command must come before the
							// first screen definition.
							if (tokens.length != 3 && (tokens.length != 4 || tokens[3].getType() != 4) || tokens[1].getType() != 8) {
								break;
							}
							if (screens.size() > 0) {
								this.logger.error("WriteViewingTime: Parameter has to be set before defining Screens or Blocks.");
								handled = true;
								break;
							}
							try {
								// An unknown occurrence resets the setting to none and leaves
								// handled false; the screen list is read only for a valid
								// occurrence.
								viewingOccurence = OCCURENCE.valueOf(tokens[2].getValue().toLowerCase());
								handled = true;
							} catch (Exception e) {
								viewingOccurence = OCCURENCE.none;
							}
							viewingFiltered = false;
							if (handled && tokens.length == 4) {
								viewingFiltered = true;
								Token[] screenList = ((GroupToken) tokens[3]).getTokens();
								// Only type 2 tokens are accepted as screen names, and each repeat
								// is reported; for example, a list a b a keeps [a, b] and logs one
								// duplicate error. Names that are not defined are removed after
								// parsing in check mode.
								for (Token screenToken : screenList) {
									if (screenToken.getType() == 2) {
										if (viewingScreens == null) {
											viewingScreens = new LinkedList<String>();
										}
										String screenName = screenToken.getValue();
										if (!viewingScreens.contains(screenName)) {
											viewingScreens.add(screenName);
										} else {
											this.logger.error("WriteViewingTime: Duplicate token in screenlist [" + screenToken.getValue() + "]");
										}
									} else {
										this.logger.error("WriteViewingTime: Invalid token in screenlist [" + screenToken.getValue() + "]");
									}
								}
							}
							if (handled) {
								if (this.viewingTimeSet && this.logger.isCheckEnabled()) {
									this.logger.warning("WriteViewingTime: Multiple, overriding definitions.");
								}
								this.viewingTimeSet = true;
							}
							break;
						default:
							break;
					}
					if (!handled) {
						this.logger.error("Unknown command: " + commandName);
					}
				}
			}
			// Without a main block the constructor ends here, so no variable, block, condition or
			// connection gets initialised.
			if (this.mainBlock == null) {
				this.logger.error("Block main not found");
				return;
			}
			blockRegistry.add(this.mainBlock);
			// Rescue mode forces rescue data on, whatever writerescuedata said.
			if (RenderOptions.isRescueMode()) {
				this.writeRescueData = true;
			}
			// every address field referenced by a prequota gets a compute variable unless the script declares one
			Set<String> addressFields = new HashSet<String>();
			for (PreQuotaVar preQuotaVar : preQuotaVars.values()) {
				String field = preQuotaVar.getAddressField();
				if (!addressFields.contains(field)) {
					addressFields.add(field);
					checkLowerVarName(field);
					String varName = addressVarName(field);
					// If the script already declared this address variable, for example in a
					// catiaddressdata section, an error is logged instead of adding the default
					// compute of 0.
					if (getVariable(varName) == null) {
						ComputeVariable computeVar = new ComputeVariable(varName, GroupToken.tokenize("0"), this, Variable.VARTYPE.COMPUTE);
						computeVar.setSaveable(false);
						addVariable(computeVar);
						continue;
					}
					this.logger.error("Don't declare PreQuota as CatiAddressData: " + preQuotaVar.getName());
				}
			}
			// Initialisation order: variables, text elements and var arrays come first, then the
			// main block, the three conditions, each defined action block and finishForward. The
			// blocks and conditions are therefore initialised only after all variables and texts
			// are.
			for (Variable2 var : variables.values()) {
				var.init();
			}
			initTextElements();
			for (VarArray varArray : varArrays.values()) {
				varArray.init();
			}
			this.mainBlock.init(this);
			// The conditions are resolved against this script only now, after every variable
			// exists.
			dataWriteCondition.init(this);
			quotaWriteCondition.init(this);
			dataSendCondition.init(this);
			if (changeLanguageBlock != null) {
				changeLanguageBlock.init(this);
			}
			if (startBlock != null) {
				startBlock.init(this);
			}
			if (completeBlock != null) {
				completeBlock.init(this);
			}
			if (timeoutBlock != null) {
				timeoutBlock.init(this);
			}
			if (resumeBlock != null) {
				resumeBlock.init(this);
			}
			if (globalBackBlock != null) {
				globalBackBlock.init(this);
			}
			if (globalContinueBlock != null) {
				globalContinueBlock.init(this);
			}
			if (globalInitBlock != null) {
				globalInitBlock.init(this);
			}
			if (globalPreAssertBlock != null) {
				globalPreAssertBlock.init(this);
			}
			if (this.finishForward != null) {
				this.finishForward.init(this);
			}
			// Post-parse checks that only warn: missing conditions, an undefined finished screen,
			// unknown viewing screens, unclosed filters and quota groups, and preload variables
			// with no matching script variable.
			if (this.logger.isCheckEnabled()) {
				if (!dataWriteConditionSet) {
					this.logger.notice("dataWriteCondition missing in script");
				}
				if (!quotaWriteConditionSet) {
					this.logger.notice("quotaWriteCondition missing in script");
				}
				// Only a QViewProperties renderer can name a finished screen; a named screen that
				// the script does not define produces a warning.
				if (this.screenRenderer instanceof QViewProperties) {
					String finishedScreen = ((QViewProperties) this.screenRenderer).getFinishedScreen();
					if (!JsonMapper.isEmpty(new String[] { finishedScreen }) && getScreen(finishedScreen) == null) {
						this.logger.warning("Missing FinishedScreen: " + finishedScreen);
					}
				}
				if (viewingScreens != null) {
					List<String> unknownScreens = new LinkedList<String>();
					for (String screenName : viewingScreens) {
						if (this.mainBlock.findScreen(screenName) == null) {
							unknownScreens.add(screenName);
							this.logger.warning("WriteViewingTime: Unknown screen [" + screenName + "]");
						}
					}
					// Unknown viewing screens are dropped, so isViewingScreen no longer matches
					// them; this pruning runs only when checks are enabled.
					viewingScreens.removeAll(unknownScreens);
				}
				if (!this.filterStack.isEmpty()) {
					this.logger.warning("missing endfilter statement");
				}
				if (currentQuotaGroup != null) {
					this.logger.warning("Missing end of QuotaGroup " + currentQuotaGroup.getName());
				}
				String[] preloadVars;
				// Entry 0 of the preload variable list is skipped and only entries from index 1 on
				// are looked up, so a list of length 1 checks nothing.
				if ((preloadVars = this.repository.getResourcesForSettings(this.surveySettings).getPreloadVariables(surveyName)) != null && preloadVars.length > 1) {
					for (int i = 1; i < preloadVars.length; i++) {
						if (getVariable(preloadVars[i]) == null) {
							this.logger.warning(String.format("%s [%s]", Ressources.texts.get("ERR_PRELOADVAR_MISS"), preloadVars[i]));
						}
					}
				}
			}
			// Both calls return at once when checks are disabled.
			recordScreenCheck(questionCounts);
			checkExportMapping();
			// For example, pbarMax 20 fixes the maximum at 20, while the default -1 uses the main
			// block's screen count.
			if (pbarMax <= 0) {
				progressBar.setMaximum(this.mainBlock.getScreenCount());
			} else {
				progressBar.setMaximum(pbarMax);
			}
			// Calling getValue on every quota variable evaluates them now, as initquotainstantly
			// requested.
			if (initQuotaInstantly) {
				for (QuotaVar quotaVar : quotaVars.values()) {
					quotaVar.getValue();
				}
			}
			// Mailboxes and database connections are initialised last, after every variable and
			// block is in place.
			for (Mailbox mailbox : mailboxes.values()) {
				mailbox.init();
			}
			for (DatabaseConnection connection : databaseConnections.values()) {
				connection.init();
			}
			for (SimpleDatabaseConnection database : simpleDatabases.values()) {
				database.init();
			}
			return;
		} catch (Exception e) {			
			// Any failure ends construction with an error message and a printed stack trace, and
			// the object is still returned to the caller.
			this.logger.error(e.toString());
			e.printStackTrace();
			return;
		}
	}
	
	private boolean isCatiAddressActive() {
		// True only while inside a catiaddressdata begin/end section; null and false both give
		// false.
		if (this.catiAddressActive != null && this.catiAddressActive) {
			return true;
		}
		return false;
	}
	
	/**
	 * display a warning if a question doesn't appear in a screen or appears twice 
	 */
	private void recordScreenCheck(Map<String, QuestionCount> questionCount) {
		if (!logger.isCheckEnabled()) {
			return;
		}		
		// The main block fills the counts. A count of 0 gives a notice and more than one a
		// warning; a question placed on two screens reports 'appears 2 times'.
		mainBlock.countQuestions(questionCount);
		for (QuestionCount varCount : questionCount.values()) {
			if (varCount.getCount() == 0) {
				logger.notice("Question " + varCount.getName() + " doesn't appear");
				continue;
			}
			if (varCount.getCount() > 1) {
				logger.warning("Question " + varCount.getName() + " appears " + varCount.getCount() + " times");
			} 
		}	
	}

	/**
	 * Prepares a fresh interview pass and renders the main block into out. The request's ext
	 * values are applied, the break counter is set to 0, questions, screens and the main block are
	 * reset and prepared, and respondent data is applied with the start block run. Only then is
	 * the page rendered.
	 */
	public final void writeOutput(PrintWriter out, ReplaceMap replacements, DatabaseAccess conn, RespondentInfo info, boolean ignorePostEdit) {
		if (mainBlock == null) {
			logger.writeError(out, this, Ressources.texts.get("ERR_MISSING_MAINBLOCK"));
			return;
		}
		
		applyExtensions(replacements);
		
		// reset counters
		breakCount.setNumericValue(new Value(0.0));
		
		resetQuestionsAndScreens();
		
		mainBlock.reset();
		mainBlock.prepare();
		
		// atStart true and suspended false: the start block runs and the resume block does not.
		applyRespondentData(info, true, false);

		// With ignorePostEdit the state is prepared and the start block has run, but nothing is
		// written to out.
		if (ignorePostEdit) {
			return;
		}

		mainBlock.render(out, null, true, logger, conn, info);
	}
	
	private void addQuestion(Token[] tokens, QTYPE qtype, DefinitionReader reader, Map<String, QuestionCount> questionCount) {
		final String name = ScriptValueParser.parseName(tokens, logger);
	
		// The duplicate-name check across variables, screens and blocks only warns, and it runs
		// only in check mode.
		if (logger.isCheckEnabled()) {
			Object obj;
			logger.debug("Add Question " + name + "...");
			
			checkVarName(name);
			
			obj = getVariable(name);
			
			if (obj == null) {
				obj = screens.get(name);
			}
			
			if (obj == null) {
				obj = blockRegistry.get(name);				
			}
			if (obj != null) {
				logger.warning("An object named '" + name + "' already exists");
			}	
		}
		// Each question gets the current defaultNoMissing and multiExportLimit and has
		// gridOpenNoMissing as its flag, so those commands affect only questions defined after
		// them.
		QuestionDefinition qDef = new QuestionDefinition(name, qtype, reader, this, screenRenderer, defaultNoMissing, 1, multiExportLimit);
		qDef.setFlagged(gridOpenNoMissing);
								
		// A question missing from the whitelist is recorded as removed after its definition object
		// has already been built from the reader.
		if (whitelist != null && !whitelist.containsQuestion(name)) {
			removedElements.addQuestion(name);
			if (logger.isCheckEnabled()) {
				logger.notice("Question " + name + " removed due to whitelist");
			}
			// no item is added
			return;
		}
		
		Question q = null;
			
		// The passwdq command arrives as QTYPE.passwordq, and singlegridq is built as a
		// ScreenQuestion. Any other QTYPE leaves q null, and nothing is registered.
		switch (qtype) {
			case multiq:
				q = new MultiChoiceQuestion(qDef);
				break;
			case multigridq:		
				q = new MultiGridQuestion(qDef);
				break;				
			case numq:
				q = new NumericQuestion(qDef);
				break;
			case openq:
				q = new OpenQuestion(qDef);
				break;
			case passwordq:
				q = new PasswordQuestion(qDef);
				break;
			case singleq:				
				q = new SingleChoiceQuestion(qDef);
				break;
			case singlegridq:				
				q = new ScreenQuestion(qDef);
				break;
			case textq:
				q = new TextQuestion(qDef);
				break;
			case uploadq:
				q = new UploadQuestion(qDef);
				break;
			default:
				break;
		}
		
		// A repeated name logs an error and keeps the first question. A new name also gets a
		// QuestionCount, which recordScreenCheck later fills from the main block.
		if (q != null && q.getName() != null) {
			if (questions.containsKey(q.getName())) {
				logger.error("duplicate question name: " + name);
				return;
			}
			QuestionCount varCount = new QuestionCount(q.getName());
			questionCount.put(q.getName(), varCount);
			questions.put(q.getName(), q);			
		}
	}
	
	/**
	 * Applies name/value pairs through setValue and skips unknown names. When missingValue is set,
	 * a resulting value equal to it is marked missing; with missingvalue 99, a preloaded 99
	 * becomes missing.
	 */
	public final void setVariableValues(Map<String, String> values) {
		for (String varName : values.keySet()) {
			Variable2 v = getVariable(varName);			
			if (v != null) {
				v.setValue(values.get(varName));	
				Value val = v.getValue();
				if (missingValue != null && val.is(missingValue.intValue())) {
					val.setMissing();
				}
			}
		}
	}

	public final OpenNumFormat getOpenNumFormat(String numFormat) {
		return (OpenNumFormat) openNumFormats.get(numFormat);
	}

	/**
	 * Looks in three places: an arraysortorder with the full name, then the main block by the
	 * first part of the dotted name, then a question with that first part, which receives all
	 * parts. For q1.items it tries arraySortOrders[q1.items], the main block's q1 and then
	 * question q1. If none is found it logs an error and returns null.
	 */
	public final SortOrder getSortOrder(String name) {
		Token[] parts = Token.splitName(name, '.');
		SortOrder order;
		Question question;
		if ((order = (SortOrder) arraySortOrders.get(name)) == null && (order = mainBlock.getSortOrder(parts[0].getValue())) == null
				&& (question = questions.get(parts[0].getValue())) != null) {
			order = question.getSortOrder(parts);
		}
		if (order == null) {
			logger.error("sortOrder " + parts[0].getValue() + " not found");
		}
		return order;
	}

	private void resetQuestionsAndScreens() {
		// Resets every question and screen in the script maps, including ones the main block does
		// not reach.
		for (Question question : questions.values()) {
			question.reset();
		}
		for (Screen2 screen : screens.values()) {
			screen.reset();
		}
	}

	public final boolean isDisableExitOnAssert() {
		return disableExitOnAssert;
	}

	public final boolean isIgnoreAssert() {
		return ignoreAssert;
	}

	public final boolean isFeedback() {
		return feedback;
	}

	public final boolean isEnableKeyboard() {
		return enableKeyboard;
	}

	public final boolean isIgnoreFilter() {
		return ignoreFilter;
	}

	public final boolean isIgnoreNoMissing() {
		return ignoreNoMissing;
	}

	/**
	 * Writes the variable include: optional header comments, exported variables, .duration
	 * variables in their own section, and then the question definitions in the chosen style. A
	 * null type is treated as LEGACY, and a given language is applied first so the written texts
	 * use it.
	 */
	public final void writeVarInc(VarIncSettings settings, ExportWriter out, Colmap colmap, String language) {
		Ressources.VARINC_TYPE type = settings.getType() == null ? Ressources.VARINC_TYPE.LEGACY : settings.getType();
		if (language != null) {
			changeLanguage(language);
		}
		if (settings.isWriteComments()) {
			out.addLine("// " + Ressources.getSurveyHeader(getSurveyId()));
			out.addLine("// " + Ressources.getVersionLine());
			out.addLine("// " + Ressources.getDateLine());
		}
		out.addLine("");
		out.addLine("///////////////////////");
		out.addLine("// EXPORTED VARS");
		out.addLine("");
		List<Variable2> viewingTimes = new LinkedList<Variable2>();
		for (Variable2 var : variables.values()) {
			if (var.isExported()) {
				// Exported variables whose names end in .duration are held back and written under
				// VIEWING TIMES.
				if (var.name.endsWith(".duration")) {
					viewingTimes.add(var);
					continue;
				}
				out.write(var.getVarIncDefinition(colmap));
			}
		}
		out.addLine("");
		out.addLine("///////////////////////");
		out.addLine("// VIEWING TIMES ");
		out.addLine("");
		for (Variable2 var : viewingTimes) {
			out.write(var.getVarIncDefinition(colmap));
		}
		out.addLine("");
		out.addLine("///////////////////////");
		out.addLine("// QUESTIONS");
		out.addLine("");
		// LEGACY writes from the whole variable map and NORMAL walks the main block; any other
		// type writes no question entries.
		switch (type) {
			case LEGACY:
				ScriptValueParser.writeLegacyVarInc(variables.values(), out, colmap);
				return;
			case NORMAL:
				ScriptValueParser.writeVarInc(out, colmap, mainBlock);
				break;
			default:
				break;
		}
	}

	/**
	 * Renders each screen of the main block and collects its rendered items. A render exception is
	 * printed and the screen's items are collected anyway; the repository then writes the dump
	 * file.
	 */
	public final File createScreenDump() {
		List items = new LinkedList();
		for (Screen2 screen : mainBlock.getScreens().values()) {
			try {
				screen.render(false, SCREENRENDERREASON.other);
			} catch (Exception e) {
				e.printStackTrace();
			}
			items.addAll(screen.getRenderedItems());
		}
		return getRepository().writeScreens(this, getSurveyId(), items);
	}

	public final boolean shouldWriteData() {
		// The condition is evaluated against the current variable values on every call, so the
		// answer can change during an interview.
		if (dataWriteCondition != null && dataWriteCondition.evaluate()) {
			return true;
		}
		return false;
	}

	public final int getBreakCount() {
		// The counter is stored as a double in a Value, and the cast truncates; 2.0 gives 2.
		return (int) breakCount.getValue().value;
	}

	public final void decrementBreakCount() {
		// Each call stores a new Value one lower than the current one; incrementBreakCount does
		// the same one higher.
		breakCount.setNumericValue(new Value(breakCount.getValue().value - 1.0));
	}

	public final void incrementBreakCount() {
		breakCount.setNumericValue(new Value(breakCount.getValue().value + 1.0));
	}

	/**
	 * Applies a translation file for the language to the script-level text elements, then records
	 * the language and runs the change-language block. An empty language, or a missing or empty
	 * file, skips only the translation step; the history, _languages and the block still run.
	 */
	public final void changeLanguage(String language) {
		ExportWriter translations;
		if (!JsonMapper.isEmpty(new String[] { language }) && (translations = getRepository().readFile(getSurveyId(), language)) != null && !translations.isEmpty()) {
			// Only elements added through addTextElement are indexed here; screen text elements
			// are not in this registry.
			ObjectRegistry registry = new ObjectRegistry();
			for (NamedObject elem : textElements) {
				registry.add(elem);
			}
			translations.rewind();
			// each line holds the text element name, a space and the translated text
			while (translations.hasNextLine()) {
				String line;
				int indexOf;
				// For example, '_surveyclosed Closed for now' sets that element's text to 'Closed
				// for now'. Lines with no space, or starting with one, give an index not above 0
				// and are skipped, and unknown keys are ignored. Each changed element is
				// re-initialised at once.
				if ((indexOf = (line = translations.nextLine()).indexOf(32)) > 0) {
					String key = line.substring(0, indexOf);
					String text = line.substring(indexOf + 1);
					TextElement elem;
					if ((elem = (TextElement) registry.get(key)) != null) {
						elem.setText(text, this);
						elem.init(this);
					}
				}
			}
		}
		languageHistory.add(language);
		String languages;
		// _languages keeps a space-separated list: 'de' followed by a change to en becomes 'de
		// en', and the first language is written without a leading space.
		if (!(languages = languagesVar.getText()).isEmpty()) {
			languages = languages.concat(" ");
		}
		languagesVar.setValue(String.valueOf(languages) + language);
		if (changeLanguageBlock != null) {
			changeLanguageBlock.execute();
		}
	}

	/**
	 * Rebuilds an interview from a SessionState. It resets questions, screens and the main block,
	 * reloads variable values, block and question states, path, progress and screen order, and
	 * then replays languages and the question and screen bookkeeping. Values are loaded before
	 * changeLanguage runs, so the change-language block sees the restored values.
	 */
	public final void restore(SessionState data, ReplaceMap replacements) {
		resetQuestionsAndScreens();
		this.mainBlock.reset();
		for (DataEntity entity : data.getVariables()) {
			String name = entity.getName();
			String value = entity.getValue();
			Variable2 var;
			if ((var = getVariable(name)) != null) {
				var.loadValue(value);
				// Group variables are exempt from the missingValue check; other values equal to
				// missingValue become missing, as in setVariableValues.
				if (var.getType() != Variable.VARTYPE.GROUP) {
					Value val = var.getValue();
					if (missingValue != null && val.is(missingValue.intValue())) {
						val.setMissing();
					}
				}
			}
		}
		Iterator<DataEntity> blockStates = data.getBlockStates();
		while (blockStates.hasNext()) {
			DataEntity entity = blockStates.next();
			String name = entity.getName();
			String value = entity.getValue();
			// Each saved block name is resolved through the main block and each question state
			// through the question map, so those names must exist in the current script.
			this.mainBlock.getBlock(name).setState(value);
		}
		Iterator<DataEntity> questionStates = data.getQuestionStates();
		while (questionStates.hasNext()) {
			DataEntity entity = questionStates.next();
			String name = entity.getName();
			String value = entity.getValue();
			questions.get(name).restore(value, logger);
		}
		String path = data.getPath();
		if (!JsonMapper.isEmpty(new String[] { path })) {
			// A non-empty path is parsed and handed to the main block's setPath.
			Token[] pathTokens = Token.parse(path);
			this.mainBlock.setPath(Token.subArray(pathTokens, 0));
		}
		String progress = data.getProgress();
		Token[] progressTokens;
		Token[] progressValue;
		// Progress is accepted only as a single type 4 group holding one type 2 token; a group
		// around 7 sets the bar to 7. A value that is not an integer is ignored.
		if (!JsonMapper.isEmpty(new String[] { progress }) && (progressTokens = new Tokenizer(progress, null).tokenize()).length == 1
				&& progressTokens[0].getType() == 4 && (progressValue = ((GroupToken) progressTokens[0]).getTokens()).length == 1 && progressValue[0].getType() == 2) {
			try {
				progressBar.setValue(Integer.parseInt(progressValue[0].getValue()));
			} catch (Exception e) {}
		}
		String screenOrder = data.getScreenOrder();
		Token[] orderTokens;
		// Positions are applied to the main block's screens in iteration order, stopping at
		// whichever list runs out first. Each position is a plain token or a group holding a
		// number, or a type 10 token plus a number; a group of - and 3 gives order -3.
		if ((orderTokens = new Tokenizer(screenOrder, null).tokenize()).length == 1 && orderTokens[0].getType() == 4) {
			Token[] positions = ((GroupToken) orderTokens[0]).getTokens();
			Iterator<Screen2> screenIterator = this.mainBlock.getScreens().values().iterator();
			for (int i = 0; screenIterator.hasNext() && i <= positions.length - 1; i++) {
				String position = positions[i].getValue();
				if (positions[i].getType() == 4) {
					Token[] inner;
					if ((inner = ((GroupToken) positions[i]).getTokens()).length == 1 && inner[0].getType() == 2) {
						position = inner[0].getValue();
					}
					// a leading minus is tokenized separately
					if (inner.length == 2 && inner[0].getType() == 10 && inner[1].getType() == 2) {
						position = "-" + inner[1].getValue();
					}
				}
				Screen2 screen = screenIterator.next();
				screen.setOrder(ScriptValueParser.parseInt(position));
			}
		}
		// Only ext21 to ext30 are reloaded from the replacements here, and only for keys present;
		// ext1 to ext20 keep the values restored above.
		if (replacements != null) {
			for (int i = 21; i < 31; i++) {
				String extName = "ext" + i;
				String value;
				Variable2 var;
				if ((value = replacements.get(extName)) != null && (var = getVariable(extName)) != null) {
					var.loadValue(value);
				}
			}
		}
		// Each saved language is replayed through changeLanguage, which reapplies translations,
		// appends to the history and _languages, and runs the change-language block again.
		for (String language : data.getLanguages()) {
			changeLanguage(language);
		}
		// Question counts, answered flags, screen display counts and visited flags are restored
		// only for names this script still defines; other names are skipped.
		for (String name : data.getQuestionCounts().keySet()) {
			Question question;
			if ((question = getQuestion(name)) != null) {
				question.setCount(data.getQuestionCounts().get(name));
			}
		}
		for (String name : data.getAnsweredQuestions()) {
			Question question;
			if ((question = getQuestion(name)) != null) {
				question.setAnswered(true);
			}
		}
		for (String name : data.getScreenCounts().keySet()) {
			Screen2 screen;
			if ((screen = getScreen(name)) != null) {
				screen.setDisplayCount(data.getScreenCounts().get(name).intValue());
			}
		}
		for (String name : data.getVisitedScreens()) {
			Screen2 screen;
			if ((screen = getScreen(name)) != null) {
				screen.setVisited(true);
			}
		}
		for (NextScreenJump jump : data.getNextScreenJumps()) {
			// Each saved jump goes through getScreen, so its screen name must exist in this
			// script.
			getScreen(jump.getScreenName()).setNextScreen(jump.getNextScreen());
		}
		for (String name : data.getExportedNames()) {
			// Exported names are appended to the current list, not substituted for it.
			exportedNames.add(name);
		}
	}

	public void reloadDependents() {
		// Runs only when quotaWriteCondition holds. The names of active quota variables are then
		// appended to exportedNames and saved as this survey's prequota names; otherwise nothing
		// happens.
		if (quotaWriteCondition.evaluate()) {
			Set<String> preQNames = new HashSet<String>();
			for (QuotaVar var : quotaVars.values()) {
				if (var.isActive()) {
					addExportedName(var.name);
					preQNames.add(var.name);
				}
			}						
			this.getRepository().savePrequotaNames(getSurveyId(), preQNames.toArray(new String[0]));
			return;
		}
	}
	
	public final String getLabel() {
		return label;
	}
	
	public final void setLabel(String label) {
		this.label = label;
	}
		
	public final char getDecimalSeparator() {
		return decimalSeparator;
	}
	
	public final void setDecimalSeparator(char sep) {
		this.decimalSeparator = sep;
	}
	
	public final char getGroupingSeparator() {
		return groupingSeparator;
	}
	
	public final void setGroupingSeparator(char sep) {
		this.groupingSeparator = sep;
	}
			
	public final String getSurveyId() {
		return repository.getSurveyId();
	}
		
	public final DataSource getScreenRenderer() {
		return screenRenderer;
	}

	public final Map<String, QuotaVar> getQuotaVars() {
		return quotaVars;
	}

	public final List<String> getLanguageHistory() {
		return languageHistory;
	}
	
	public final HashMap<Integer, List<String>> getCategoryLists() {
		return categoryLists;
	}
	
	/**
	 * A new id is given only for an unseen category name; the value goes to the list of the
	 * named category.
	 */
	private void addCategory(String categoryName, String categoryValue) {
		Integer categoryId = null;
		// Scans the known names for a match; only an unseen name gets a new id. For example,
		// source S with table t1 gets id 1 and list [t1], S with t2 adds to list 1 giving [t1,
		// t2], and a new source T gets id 2.
		for (Map.Entry<Integer, String> entry : categoryNames.entrySet()) {
			if (entry.getValue().equals(categoryName)) {
				categoryId = entry.getKey();
			}
		}
		if (categoryId == null) {			
			categoryCounter++;
			categoryId = categoryCounter;
			categoryNames.put(categoryCounter, categoryName);
			categoryLists.put(categoryCounter, new LinkedList<String>());
		}			
		List<String> categoryList = categoryLists.get(categoryId);
		// A value already in the list is not added twice.
		if (!categoryList.contains(categoryValue)) {
			categoryList.add(categoryValue);	
		}
	}
	
	public final String getCategoryName(int id) {
		return categoryNames.get(id);
	}
	
	public final void addNextScreenJump(NextScreenJump jump) {
		this.nextScreenJumps.add(jump);
	}
	
	public final void removeNextScreenJumps(String screenName) {
		// Matches are collected first and removed afterwards, so the list is not changed while it
		// is being iterated.
		Set<NextScreenJump> remove = new HashSet<NextScreenJump>();
		for (NextScreenJump jump : this.nextScreenJumps) {
			if (jump.getScreenName().equals(screenName)) {
				remove.add(jump);
			}
		}
		this.nextScreenJumps.removeAll(remove);
	}
	
	public final LinkedList<NextScreenJump> getNextScreenJumps() {
		return this.nextScreenJumps;
	}

	public final List<String> getExportedNames() {
		return exportedNames;
	}

	public final String getCaseId() {
		// Relies on _caseid, which the constructor registers as an IntVariable.
		IntVariable caseIdVar = (IntVariable) getVariable("_caseid");
		return caseIdVar.getText();
	}

	public final void applyExtensions(ReplaceMap replacements) {
		// Every one of ext1 to ext30 is overwritten on each call, with the empty string when the
		// replacements hold no value, so ext values do not carry over between calls.
		for (int i = 1; i < 31; i++) {
			String value = replacements.get("ext" + i);
			Variable2 var;
			if ((var = getVariable("ext" + i)) != null) {
				var.setValue(value == null ? "" : value);
			}
		}
		String uniqueKey;
		// uniquekey and idmode overwrite their variables only when present.
		if ((uniqueKey = replacements.get("uniquekey")) != null) {
			getVariableChecked("_uniquekey").setValue(uniqueKey);
		}
		String idMode;
		if ((idMode = replacements.get("idmode")) != null) {
			getVariableChecked("_idmode").setValue(idMode);
		}
		// the CATI header the CATI system passes when it opens the interview; a later request without it keeps them
		Map<String, String> catiValues = new HashMap<String, String>();
		for (CATIHEADER header : CATIHEADER.values()) {
			if (replacements.get(header.name()) != null) {
				catiValues.put(header.name(), replacements.get(header.name()));
			}
		}
		if (replacements.get(CatiSysVariables.API_URL) != null) {
			catiValues.put(CatiSysVariables.API_URL, replacements.get(CatiSysVariables.API_URL));
		}
		// Builds a new CatiSysVariables on the first call or whenever at least one CATI value is
		// present. A request carrying only API_URL replaces the earlier set with one holding just
		// that value.
		if (catiVars == null || !catiValues.isEmpty()) {
			catiVars = new CatiSysVariables(catiValues);
		}
	}
	
	public final void logError(String text) {  
		// Keeps the text for getErrors and also logs it at ERROR level through the repository.
		errors.add(text);
		log(LOGLEVEL.ERROR, text);
	}  

	public final void log(LOGLEVEL level, String text) {
		getRepository().log(level, this, text);
	}

	public final boolean isShowHelpText() {
		return showHelpText;
	}

	public final boolean isShowInterviewerHelpText() {
		return showInterviewerHelpText;
	}
	
	public final void runCompleteBlock() {
		if (completeBlock != null) {
			completeBlock.execute();
		}
	}
	
	public final void applyRespondentData(RespondentInfo info, boolean atStart, boolean suspended) {
		// Looks up preload values by the current _respid and applies them through
		// setVariableValues. It then applies the respondent info and resets it, and runs the
		// resume block (suspended) before the start block (atStart).
		StringVariable respId = (StringVariable) getVariableChecked("_respid");
		
		Map<String, String> values = repository.getSurveyResources().loadPreloadValues(getSurveyId(), respId.getText());
		if (!values.isEmpty()) {
			setVariableValues(values);
		}
		
		if (info != null) {
			applyRespondentInfo(info);
			info.reset();
			RenderOptions.isTimingEnabled();
		}
		
		if (suspended && this.resumeBlock != null) {
			this.resumeBlock.execute();
		}
		
		if (atStart && this.startBlock != null) {
			this.startBlock.execute();
		}
	}
	
	public final void runBackBlock() {
		if (this.globalBackBlock != null) {
			this.globalBackBlock.execute();
		}
	}	
	
	public final void runContinueBlock() {
		if (this.globalContinueBlock != null) {
			this.globalContinueBlock.execute();
		}
	}
	
	public final void runInitBlock() {
		if (this.globalInitBlock != null) {
			this.globalInitBlock.execute();
		}
	}
	
	public final void runPreAssertBlock() {
		if (this.globalPreAssertBlock != null) {
			this.globalPreAssertBlock.execute();
		}
	}
	
	public final String getFuncName() {
		return this.funcName;
	}
	
	public final LinkedList<DataEntity> getDataEntities() {
		LinkedList<DataEntity> out = new LinkedList<DataEntity>();
		// Only questions that report a data entity are included, in question definition order.
		for (Question q : questions.values()) {
			if (q.hasDataEntity()) {
				out.add(new DataEntity(q.getName(), q.getDataString()));
			}
		}
		return out;
	}

	public final boolean isSelectedName(String name) {
		// Exact, case-sensitive match; false when no start parameters were given.
		if (selectedNames == null) {
			return false;
		}
		for (String selected : selectedNames) {
			if (selected.equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	public final Question getQuestion(String questionName) {
		return questions.get(questionName);
	}
	
	public final Screen2 getScreen(String screenName) {
		return screens.get(screenName);
	}
	
	public final Variable2 getVariableChecked(String varName) {		
		// Like getVariable, but an unknown name logs an error and still returns null, and a name
		// matching an inactive CATI header logs a deprecation note.
		Variable2 v = getVariable(varName);
		
		if (v == null) {
			logger.error("unknown variable: " + varName);
		}
		else {
			CATIHEADER catiHeader = CATIHEADER.fromName(varName);
			if (catiHeader != null && !catiHeader.isActive()) {
				logger.info(String.format("Use of variable is deprecated. [%s]", varName));
			}								
		}
		return v;
	}
	
	public final Variable2 getVariable(String varName) {		
		return variables.get(varName);
	}
	
	public final String getWhitelistFile() {
		return whitelistFile;
	}
	
	public final ElementList getWhitelist() {
		return whitelist;
	}
		
	/**
	 * Assigns data columns in variable definition order. Each variable's assignColumn gets the
	 * next free column, and when it returns a label, the label's line is added and the counter
	 * moves to its nextColumn.
	 */
	public final Colmap buildColmap() {
		List<String> excluded = new LinkedList<String>();		
		
		Colmap colmap = new Colmap();
		int col = 1;
		for (Variable2 var : variables.values()) {
			Label f = var.assignColumn(col);
			if (f != null) {
				// variables with a defined label but included in the name black list do not get a column
				if (exportBlacklist != null && exportBlacklist.contains(var.name)) {
					excluded.add(var.name);
					continue;
				}
				colmap.add(f.line);
				col = f.nextColumn;
			}
		}
		
		// The maximum column is the next free column plus 10; if the last label reported
		// nextColumn 57, this writes '__maxcol 67'.
		colmap.add("__maxcol " + (col + 10));
		
		if (this.missingValue != null) {			
			colmap.add("__missing " + this.missingValue);
		}
		
		// The excluded line is always added, even when no variable was excluded.
		colmap.add(Colmap.excludedLine(excluded));
			
		return colmap;
	}

	/**
	 * Plain output lists only script-level text elements. HTML output starts with the resource
	 * header and uses textElementMap, where screen texts win over script-level ones of the same
	 * name. Empty export lines are skipped in both cases.
	 */
	public final ExportWriter buildExportLines(boolean htmlOutput) {
		ExportWriter out;
		String copy;
		if (!htmlOutput) {
			out = new ExportWriter();
			for (TextElement elem : textElements) {				
				copy = elem.getExportLine(false);
				if (!JsonMapper.isEmpty(new String[] { copy })) {
					out.addLine(copy);
				}
			}					
			return out;
		}
		
		out = new ExportWriter();
		copy = Ressources.getHtmlHeader();
		if (copy != null) {
			out.addLine(copy);
		}

		// export html text
		for (TextElement elem : textElementMap().values()) {			
			String line = elem.getExportLine(true);
			if (!JsonMapper.isEmpty(new String[] { line })) {
				out.addLine(line);
			}
		}
		
		return out;
	}

	public final QuotaGroup getQuotaGroup(String name) {
		return quotaGroups.get(name);
	}
	
	public final Map<String, QuotaGroup> getQuotaGroups() {
		return quotaGroups;
	}

	public final void addVariable(Variable2 var) {
		addVariableChecked(var, false);
	}

	/**
	 * Registers a variable by name. Null variables and null names are ignored, a duplicate logs an
	 * error and keeps the first, and isExport also registers the export name. Every accepted
	 * variable becomes lastVariable.
	 */
	public void addVariableChecked(Variable2 var, boolean isExport) {
		if (var == null) {
			return;
		}
		String key = var.getName();
		if (key == null) {
			return;
		}
		if (variables.containsKey(key)) {
			logger.error("duplicate variable: " + var.getName());
			return;
		}
		if (isExport) {
			addExportName(var.getExportName());
		}
		variables.put(key, var);
		lastVariable = var;
	}
	
	public final ProgressBar getProgressBar() {
		return progressBar;
	}
	
	public final String getProgressText() {
		return progressBar.getText();
	}
    
    /**
     * @return a string as a list of reachable screens and their assignments
     */
    public final String getScreenAssignments() {
        // Produces one parenthesised group per screen, each followed by a space; two screens give
        // '(a1) (a2) '.
        StringBuilder screensPaths = new StringBuilder();
        for (Screen2 screen : mainBlock.getScreens().values()) {
            screensPaths.append("(" + screen.getAssignments() + ") ");
        }
        return screensPaths.toString();
    }
    
    public final ForwardTarget getFinishForwardTarget() {
    	ForwardTarget target = null;
    	if (finishForward != null) {
    		target = finishForward.getTarget();
    	}
    	return target;
    }
	
	public final void resetScreens() {
		// Resets visits only for screens of the main block, unlike resetQuestionsAndScreens, which
		// covers every screen in the map.
		for (Screen2 screen : mainBlock.getScreens().values()) {
			screen.resetVisits();
		}
	}

	public final VarArray getVarArray(String name) {
		return varArrays.get(name);
	}
	
	public final String getRandomId() {
		Variable2 random = getVariable("_randomid");
		if (random == null) {
			return null;
		}
		return random.getText();
	}
	
	public final void stopDurationTimer() {
		this.durationTimer.stop();
	}
	
	public final void stopDurationPpTimer() {
		this.durationPpTimer.stop();
	}
	
	public final TextElement addTextElement(String name, String text) {
		// The element type depends on textReplace at call time. An empty name still returns an
		// element, but it is not registered, so changeLanguage, initTextElements and the exports
		// never see it.
		TextElement elem = textReplace ? new ReplacingTextElement(name, text, this) : new PlainTextElement(name, text);
		if (!JsonMapper.isEmpty(new String[] { name })) {
			this.textElements.add(elem);
		}
		return elem;
	}
	
	private void initTextElements() {
		// Re-initialises each script-level text element; it runs once after parsing and again in
		// refresh.
		for (TextElement elem : textElements) {
			elem.init(this);
		}
	}
	
	public final Map<String, TextElement> textElementMap() {
		Map<String, TextElement> out = new LinkedHashMap<String, TextElement>();
		
		// question text is preferred
		for (Screen2 screen : screens.values()) {
			for (TextElement elem : screen.getTextElements()) {				
				out.put(elem.name, elem);
			}
		}		
		
		// Script-level elements are added only for names that no screen used already; a screen
		// element named q1 hides a script element q1.
		for (TextElement elem : textElements) {
			if (!out.containsKey(elem.name)) {
				out.put(elem.name, elem);
			}
		}
		
		return out;
	}
	
	public final RessourceAccess getRepository() {
		return repository.getResourceAccess();
	}
	
	public final boolean isCreateDefaultSortId() {
		return createDefaultSortId;
	}
	
	public final ActionBlock getActionBlock(String name) {
		// Finds only blocks defined with the actionblock command, not the global, start or other
		// special action blocks.
		return (ActionBlock) actionBlocks.get(name);
	}
	
	public static SCRIPT_ACTION parseActionKeyword(String name) {
		// Unknown keywords, including the underscore forms, give SCRIPT_ACTION.unknown rather than
		// null.
		SCRIPT_ACTION action = actionsByName.get(name);
		if (action == null) {
			return SCRIPT_ACTION.unknown;
		}
		return action;
	}
	
	public static SCRIPT_COMMAND parseCommand(String name) {
		// Unknown command names give SCRIPT_COMMAND.unknown rather than null, so the parse switch
		// can use the result directly.
		SCRIPT_COMMAND cmd = commandsByName.get(name);
		if (cmd == null) {
			return SCRIPT_COMMAND.unknown;
		}
		return cmd;
	}
	
	public final void setSessionId(String sessionId) {
		StringVariable var = (StringVariable) getVariable("_jsessionid");
		// Skipped without a message when _jsessionid is absent.
		if (var != null) {
			var.setValue(sessionId);
		}
	}

	/**
	 * Instantiates the named class by reflection through its no-argument constructor and adds one
	 * internal string variable per module variable, named _custom1 to _customN; a count of 3 adds
	 * _custom1, _custom2 and _custom3. Any exception is printed and yields false.
	 */
	private boolean loadCustomModule(String moduleName, String scriptId, RessourceAccess ra) {
		boolean loaded = false;
		try {
			customModule = (CustomSurveyObject) Class.forName(moduleName).newInstance();
	
			ExportWriter customconfig = ra.readFile(scriptId, "customconfig.txt");
			if (customconfig != null) {
				customconfig.toString();
			}
	
			int varCount = customModule.getVariableCount();
			for (int i = 0; i < varCount; i++) {
				StringVariable var = new StringVariable("_custom" + (i + 1), this);
				var.setInputRange(null);
				var.setValidator(null);
				addVariableChecked(var, false);
			}
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return loaded;
	}
	
	public final String getScriptId() {
		// Returns the userInput given to the constructor, which can differ from getSurveyId, since
		// that one asks the repository.
		return surveyId;
	}
	
	public final String getLastScreen() {
		return lastScreen;
	}
	
	public final LinkedList<FilterMerger> getFilterStack() {
		return filterStack;
	}
	
	public final CatiSysVariables getCatiSysVariables() {
		return catiVars;
	}
	
	public final int getCompletedExitCode() {
		return this.completedExitCode;
	}
	
	public final ElementList getRemovedElements() {
		return removedElements;
	}
	
	public final void runTimeoutBlock() {
		if (this.timeoutBlock != null) {
			this.timeoutBlock.execute();
		}
	}
	
	public final void setCurrentScreen(String screen) {
		StringVariable var = (StringVariable) getVariable("_currentScreen");
		if (var != null) {
			final String old = var.getText();
			// lastScreen changes only when a different screen is set, so setting the same screen
			// again keeps the earlier previous screen.
			if (!old.equals(screen)) {
				this.lastScreen = old;
			}
			var.setValue(screen);	
		}			
	}

	public final void applyRespondentInfo(RespondentInfo info) {
		if (info == null) {
			return;
		}
		String ip = info.getIp();
		StringVariable ipVar = (StringVariable) getVariable("_ip");
		// The IP is stored only when saveip is on. _browser and _os are derived from the user
		// agent, and only when a user agent is present.
		if (this.saveIp && ipVar != null && ip != null) {
			ipVar.setValue(ip);
		}
		String userAgent = info.getUserAgent();
		StringVariable userAgentVar;
		if ((userAgentVar = (StringVariable) getVariable("_useragent")) != null && userAgent != null) {
			userAgentVar.setValue(userAgent);
			IntVariable browserVar;
			if ((browserVar = (IntVariable) getVariable("_browser")) != null) {
				browserVar.setNumericValue(new Value(BROWSER.getInstance(userAgent).getValue()));
			}
			IntVariable osVar;
			if ((osVar = (IntVariable) getVariable("_os")) != null) {
				osVar.setNumericValue(new Value(OS.getInstance(userAgent).getValue()));
			}
		}
	}
	
	public final boolean isViewingScreen(String name) {
		// none disables recording. Without a screen list every screen records, with a list only
		// listed names do, and a null list matches nothing. With a list of s1 and s2, s1 gives
		// true and s3 gives false.
		if (this.viewingOccurence == OCCURENCE.none) {
			return false;
		}
		if (!this.viewingFiltered) {
			return true;
		}
		if (this.viewingScreens == null) {
			return false;
		}
		return this.viewingScreens.contains(name);
	}
	
	public final OCCURENCE getViewingOccurence() {
		return this.viewingOccurence;
	}
	
	public final POSTEDIT getPostEdit() {
		return this.postEdit;
	}
	
	public final boolean isReloaded() {
		return reloaded;
	}

	public final void reload(boolean bin) {
		// Marks the script as reloaded and stops the _durationpp timer while keeping its value:
		// the value text is read first and loaded back after the stop.
		reloaded = true;
		String duration = durationPpTimer.getValueText();
		durationPpTimer.stop();
		durationPpTimer.loadValue(duration);
	}
	
	public final HELPTEXT_POSITION getHelpTextPosition() {
		return this.helpTextPosition;
	}
	
	public final boolean isClearScreenOnBack() {
		return this.clearScreenOnBack;
	}
	
	public final boolean isSaveOnBack() {
		return this.saveOnBack;
	}
	
	public final String getCurrentScreen() {
		// Relies on _currentScreen, which the constructor always registers.
		StringVariable v = (StringVariable) getVariable("_currentScreen");
		return v.getText();
	}
	
	public final String getSurveyLanguagesJoined() {
		if (selectedNames == null) {
			return "";
		}
		// Joins the start parameters with single spaces and no trailing space; [a, b, c] gives 'a
		// b c', and null gives the empty string.
		String out = "";
		for (int i = 0; i < this.selectedNames.length; i++) {
			out = out.concat(this.selectedNames[i]);
			if (i + 1 < this.selectedNames.length) {
				out = out.concat(" ");
			}
		}
		return out;
	}
	
	public final void stopFinishTimers() {
		// Updates _finishtime and _finishdate, skipping either one if absent.
		TimeVariable time = (TimeVariable) getVariable("_finishtime");
		if (time != null) {
			time.update();
		}
		DateVariable date = (DateVariable) getVariable("_finishdate");
		if (date != null) {
			date.update();
		}
	}

	public final void checkVarName(String varName) {
		if (logger.isCheckEnabled() && varName != null) {
			// Only warns, and only in check mode. Names are trimmed before matching, so ' q1 '
			// passes while 1q and q-1 warn.
			if (!varName.trim().matches("[a-zA-Z][a-zA-Z0-9_]*")) {
				logger.warning(String.format("%s [%s]", Ressources.texts.get("ERR_INVALID_VARNAME"), varName));
			}
			return;
		}
	}

	private static String addressVarName(String suffix) {
		// For example, street becomes cati.address.street.
		return "cati.address." + suffix;
	}
	
	/**
	 * variable names must consist of lowercase letters, digits and underscores
	 */
	private void checkLowerVarName(String varName) {
		if (logger.isCheckEnabled() && varName != null) {
			// Like checkVarName it only warns in check mode; uppercase letters fail, so Zip warns
			// while zip passes.
			if (!varName.trim().matches("[a-z][a-z0-9_]*")) {
				logger.warning(String.format("%s [%s]", Ressources.texts.get("ERR_INVALID_VARNAME"), varName));
			}
			return;
		}
	}
	
	private void checkBlacklistedName(String varName) {
		// The lookup uses the lowercased name and only warns.
		if (AdminActionHandler.blacklist.contains(varName.toLowerCase())) {
			logger.warning(String.format("%s [%s]", Ressources.texts.get("ERR_BLACKLISTED_VARNAME"), varName));
		}
	}

	/**
	 * Unlike setVariableValues, values go through loadValue, unknown names are logged by
	 * getVariableChecked, and missingValue is not applied.
	 */
	public final void setVariables(Map<String, String> values) {
		for (String varName : values.keySet()) {
			Variable v = getVariableChecked(varName);			
			if (v != null) {
				v.loadValue(values.get(varName));
			}
		}
	}
		
	private void applyExport() {
		if (lastVariable == null) {
			logger.error("export: no variable defined");
			return;
		}
		// Allowed only on a variable that is neither read-only nor hidden and whose type is
		// COMPUTE, GROUP, QARRAY or TEXTELEMENT; text elements are also made exportable. The
		// variable then gets its default input range, the export flag and a registered export
		// name.
		if (!lastVariable.isReadOnly() && !lastVariable.isHidden()) {
			switch (lastVariable.type) {
				case COMPUTE:
				case GROUP:
				case QARRAY:
					break;
				case TEXTELEMENT:
					((TextVariable) lastVariable).setExportable(true);
					break;
				default:
					logger.error("export not allowed at variable " + lastVariable.getName());
					return;
			}
			lastVariable.setInputRange(lastVariable.getDefaultInputRange());
			lastVariable.setExport(true);
			addExportName(lastVariable.getExportName());
			return;
		}
		logger.error("export not allowed at variable " + lastVariable.getName());
	}
	
	private void applyUntranslatable() {
		if (lastVariable == null) {
			logger.error("untranslatable: no variable defined");
			return;
		}
		
		// Only GROUP and TEXTELEMENT variables can be marked untranslatable; any other type gets
		// an error.
		switch (lastVariable.type) {
			case GROUP:				
			case TEXTELEMENT:
				lastVariable.setTranslatable(false);
				return;
			default:
				logger.error("untranslatable not allowed at variable " + lastVariable.getName());
				return;
		}
	}
	
	private void applyJson(Token[] tokens) {
		if (lastVariable == null) {
			logger.error("json: no variable defined");
			return;
		}
		
		switch (lastVariable.type) {
			case COMPUTE:
			case GROUP:							
			case QARRAY:		
			case TEXTELEMENT: {
				// A repeat warns about overriding. The new value is stored before validation, so
				// invalid JSON is kept and only logged at info level.
				QuestionDefinition.warnOverriding(logger, "json", lastVariable.getJson());
				final String json = ScriptValueParser.parseValue(tokens, logger);			
				lastVariable.setJson(json);
				
				// log invalid JSON
				try {
					JsonMapper.fromJson(json, Map.class);
					return;
				} catch (Exception e) {
					logger.info("Invalid Json content: " + json);
					return;
				}
			}
			default:
				logger.error("json not allowed at variable " + lastVariable.getName());
				return;
		}
	}
	
	private void applyExportText(Token[] tokens) {
		if (lastVariable == null) {
			logger.error("ExportText: no variable defined");
			return;
		}
		
		switch (lastVariable.type) {
			case COMPUTE:
			case GROUP:			
			case QARRAY:				
			case TEXTELEMENT:
				// Allowed on the same four types as json; an existing export text is reported as
				// overridden and then replaced.
				QuestionDefinition.warnOverriding(logger, "exporttext", lastVariable.getExportText());
				lastVariable.setExportText(ScriptValueParser.parseValue(tokens, logger));
				return;
			default:
				logger.error("exporttext not allowed at variable " + lastVariable.getName());
				return;
		}
	}
	
	private void applyExportTitle(Token[] tokens) {
		if (lastVariable == null) {
			logger.error("ExportTitle: no variable defined");
			return;
		}
		
		switch (lastVariable.type) {
			case COMPUTE:
			case GROUP:
			case QARRAY:
			case TEXTELEMENT:
				// Same rule as exporttext: the four types only, with an overriding warning before
				// replacement.
				QuestionDefinition.warnOverriding(logger, "exporttitle", lastVariable.getExportTitle());
				lastVariable.setExportTitle(ScriptValueParser.parseValue(tokens, logger));
				return;
			default:
				logger.error("exporttitle not allowed at variable " + lastVariable.getName());
				return;
		}
	}

	public final String getNoAnswerLabel() {
		return noAnswerLabel;
	}

	public final boolean isExportDone() {
		return exportDone;
	}

	public final void markExportDone(boolean done) {
		this.exportDone = true;
	}

	public final boolean isUntranslatable() {
		return this.untranslatableDone;
	}

	public final void markUntranslatable(boolean untranslatable) {
		this.untranslatableDone = true;
	}
	
	public final JDataObject getJDataObject() {
		JDataObject out = new JDataObject();
		// Each question writes its own entries into one shared data map.
		for (Question question : questions.values()) {
			question.writeJson(out.getData());
		}
		return out;
	}
	
	public final List<DataEntity> getDataEntityList() {
		List<DataEntity> out = new LinkedList<DataEntity>();
		// Produces one entity per variable, in definition order, holding the variable's value
		// text.
		for (Variable2 variable : variables.values()) {
			DataEntity entity = new DataEntity();
			entity.setName(variable.getName());
			entity.setValue(variable.getValueText());
			out.add(entity);
		}
		return out;
	}
	
	public final Logger getLogger() {
		return logger;
	}
	
	public final LinkedHashMap<String, Question> getQuestions() {
		return questions;
	}
	
	public final LinkedHashMap<String, Screen2> getScreens() {
		return screens;
	}
	
	public final Collection<Variable2> getVariables() {
		return variables.values();
	}

	public final GRIDERRORTYPE getGridErrorType() {
		return gridErrorType;
	}
	
	public final int getMaxNumAnswers() {
		return maxNumAnswers;
	}
	
	public final int getMinNumAnswers() {
		return minNumAnswers;
	}
	
	public final String getMissingText() {
		return missingText;
	}
	
	public final String getItemMissingText() {
		return itemMissingText;
	}

	public final TextElement getInvalidSingleMsg() {
		return invalidSingleMsg;
	}
	
	public final TextElement getIdClosedMsg() {
		return idClosedMsg;
	}
	
	public final TextElement getCaseInUseMsg() {
		return caseInUseMsg;
	}
	
	public final TextElement getInvalidIdMsg() {
		return invalidIdMsg;
	}
	
	public final TextElement getInvalidStateMsg() {
		return invalidStateMsg;
	}
	
	public final TextElement getInvalidNavMsg() {
		return invalidNavMsg;
	}
	
	public final TextElement getSurveyClosedMsg() {
		return surveyClosedMsg;
	}
	
	public final TextElement getPrintPdfMsg() {
		return printPdfMsg;
	}

	public final DatabaseConnection getDatabaseConnection(String name) {
		return databaseConnections.get(name);
	}

	public final Mailbox getMailbox(String name) {
		return mailboxes.get(name);
	}

	public final SimpleDatabaseConnection getSimpleDatabase(String name) {
		return simpleDatabases.get(name);
	}
	
	public final boolean isCreateLabelOpenValidation() {
		return createLabelOpenValidation;
	}
	
	public final String getIncompleteTextMsg() {
		return labelOpenError;
	}

	/**
	 * Check-mode validation of an opennumformat that stops at the first warning or notice. With
	 * digits {1,3,0,2} and the range 0..999 every check passes: 3+2 does not exceed 15, the
	 * largest magnitude 999 has 3 digits matching maxBefore, and the smaller 0 prints as '0', one
	 * digit, matching minBefore.
	 */
	private void checkOpenNumFormat(String name, int[] digits, double minValue, double maxValue) {
		int minBefore = digits[0];
		int maxBefore = digits[1];
		int minAfter = digits[2];
		int maxAfter = digits[3];
		if (minBefore <= 0) {
			logger.warning(String.format("[%s] OpenNumFormat needs at least one digit before comma.", name));
			return;
		}
		// At most 15 digits in total before and after the separator.
		if (maxBefore + maxAfter > 15) {
			logger.warning(String.format("[%s] Max digits in total mustn't be bigger than 15.", name));
			return;
		}
		if (minBefore > maxBefore) {
			logger.warning(String.format("[%s] Min digits before comma mustn't be bigger than max digits before comma.", name));
			return;
		}
		if (minAfter > maxAfter) {
			logger.warning(String.format("[%s] Min digits after comma mustn't be bigger than max digits after comma.", name));
			return;
		}
		if (minValue > maxValue) {
			logger.warning(String.format("[%s] Min value mustn't be bigger than max value.", name));
			return;
		}
		double largest = Math.abs(minValue) > Math.abs(maxValue) ? Math.abs(minValue) : Math.abs(maxValue);
		// The integer part of the larger absolute bound must have exactly maxBefore digits; a
		// maximum of 1000 needs 4. A minus sign is not counted because absolute values are used.
		if (maxBefore != String.valueOf((int) largest).length()) {
			logger.notice(String.format("[%s] max #digits before comma (%d) doesn't fit to possible input (%f)", name,
					Integer.valueOf(maxBefore), Double.valueOf(largest)));
			return;
		}
		double smallest = Math.abs(minValue) < Math.abs(maxValue) ? Math.abs(minValue) : Math.abs(maxValue);
		// a range crossing zero allows fewer digits than the smaller bound has
		if ((minValue < 0.0) ^ (maxValue < 0.0)) {
			// With the range -50..100 the largest value is 100 (3 digits) and the smaller 50
			// prints as '50', so minBefore may be 1 or 2 but not 3. Without a sign change
			// minBefore must equal that length exactly.
			if (minBefore > String.format("%.0f", Double.valueOf(smallest)).length()) {
				logger.notice(String.format("[%s] min #digits before comma (%d) doesn't fit to possible input (%f)", name,
						Integer.valueOf(minBefore), Double.valueOf(smallest)));
				return;
			}
		} else if (minBefore != String.format("%.0f", Double.valueOf(smallest)).length()) {
			logger.notice(String.format("[%s] min #digits before comma (%d) doesn't fit to possible input (%f)", name,
					Integer.valueOf(minBefore), Double.valueOf(smallest)));
			return;
		}
	}

	public final boolean isWriteRescueData() {
		return writeRescueData;
	}
    
    public final Integer getMissingOverride() {
        return this.missingOverride;
    }    
	
	public final void setMissingOverride(Integer missingOverride) {
		this.missingOverride = missingOverride;
	}

	public final boolean isFilterOnly() {
		return this.filterOnly;
	}
	
	public final boolean isAutoChangePbar() {
		return autoChangePbar;
	}

	public final boolean isClearOnFilter() {
		return this.clearOnFilter;
	}

	public final SurveySettings getSurveySettings() {
		return this.surveySettings;
	}

	private void addExportMapping(String source, String target) {
		if (!JsonMapper.isEmpty(new String[] { source }) && !JsonMapper.isEmpty(new String[] { target })) {
			// The target is checked against the admin blacklist and, in check mode, against a
			// pattern that also allows German umlauts, ß and dots; a.b passes.
			checkBlacklistedName(target);
			if (logger.isCheckEnabled() && target != null
					&& !target.trim().matches("[a-zA-Z][a-zA-Z0-9\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df_\\.]*")) {
				logger.warning(String.format("%s [%s]", Ressources.texts.get("ERR_INVALID_VARNAME"), target));
			}
			// A second mapping for the same source is ignored, with a warning in check mode.
			if (exportMapping.containsKey(source)) {
				if (logger.isCheckEnabled()) {
					logger.warning(String.format("%s [%s]", Ressources.texts.get("ERR_OVERRIDING_EXPORT_MAPPING"), source));
				}
				return;
			}
			exportMapping.put(source, target);
			return;
		}
	}
	
	public final void addExportName(String name) {
		if (JsonMapper.isEmpty(new String[] { name })) {
			return;
		}
		// Empty names are ignored and a duplicate only warns, so each name is held once.
		if (exportNames.contains(name)) {
			if (logger.isCheckEnabled()) {
				logger.warning(String.format("%s [%s]", Ressources.texts.get("ERR_OVERRIDING_EXPORT_NAMES"), name));
			}
			return;
		}
		exportNames.add(name);
	}

	private void checkExportMapping() {
		if (!logger.isCheckEnabled()) {
			return;
		}
		// targetNames starts with every export name that is not itself remapped. Each mapping then
		// needs a declared source and a target not yet taken. With export names a and b, the
		// mapping a -> b warns because b keeps its own name, while a -> c is accepted and reserves
		// c.
		Set<String> targetNames = new HashSet<String>();
		for (String name : exportNames) {
			if (!exportMapping.containsKey(name)) {
				checkBlacklistedName(name);
				targetNames.add(name);
			}
		}
		for (String source : exportMapping.keySet()) {
			String target = exportMapping.get(source);
			if (!exportNames.contains(source)) {
				logger.notice(String.format("%s [%s -> %s]", Ressources.texts.get("ERR_EXPMAP_SRC_MISSING"), source, target));
				continue;
			}
			if (!targetNames.contains(target)) {
				checkBlacklistedName(target);
				targetNames.add(target);
				continue;
			}
			logger.warning(String.format("%s [%s -> %s]", Ressources.texts.get("ERR_EXPMAP_TARGET_EXISTING"), source, target));
		}
	}

	public final Map<String, String> getExportMapping() {
		return exportMapping;
	}
	
	public final String mapExportName(String original) {
		// Names without a mapping are returned unchanged.
		if (!this.exportMapping.containsKey(original)) {
			return original;
		}
		return this.exportMapping.get(original);
	}
	
	public final void addExportedName(String exportedName) {
		this.exportedNames.add(exportedName);
	}
	
	public final void removeExportedName(String exportedName) {
		// List.remove drops only the first occurrence, since the list can hold repeats.
		this.exportedNames.remove(exportedName);
	}

	/** The folder of the survey, which holds its script and data files. */
	public final File getDirectory() {
		return new File(getRepository().getSurveyPath(), getSurveyId());
	}

	private FinishResult exitResult;

	/** Script action exit: the interview ends with the exit code once the current step is done. */
	public final void exit(int exitCode) {
		// The entry records the exit code under index 0 with the name exit; a later exit call
		// replaces the whole result.
		exitResult = new FinishResult(exitCode);
		exitResult.entries.add(new ResultEntry(0, "exit", String.valueOf(exitCode)));
	}

	/** The result set by exit, or null. */
	public final FinishResult getExitResult() {
		return exitResult;
	}

	/** The start parameters (defines) the interview was built with; null if none. */
	public final String[] getSelectedNames() {
		return selectedNames;
	}

	private final List<String> errors = new LinkedList<String>();
	private SessionState restoredState;
	private boolean editMode;

	/** The encoding of the survey's script file, which its exports use as well. */
	public final String getEncoding() {
		FileStatus status = getRepository().getFileStatus(getSurveyId(), getSurveyId() + ".q");
		// Falls back to UTF-8 when the repository has no status, or no encoding, for the script
		// file named <survey id>.q.
		return status != null && status.encoding != null ? status.encoding : "UTF-8";
	}

	/** The errors logged through logError during this interview. */
	public final List<String> getErrors() {
		return errors;
	}

	/** Brings the texts of the script and its screens up to date, e.g. after a case was loaded. */
	public final void refresh() {
		// Text elements are re-initialised before each screen refreshes its language.
		initTextElements();
		for (Screen2 screen : screens.values()) {
			screen.refreshLanguage();
		}
	}

	/** Post-editing a case: passing the last screen does not finish the interview again. */
	public final void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public final boolean isEditMode() {
		return editMode;
	}

	/** Clears the per-interview state of questions, screens and blocks; restoreState brings it back. */
	public final void resetState() {
		// The snapshot is taken before anything is reset, so it holds the current screen and break
		// count along with whatever SessionState collects from this script.
		restoredState = new SessionState(this, getCurrentScreen(), "", "", null, getBreakCount(), false);
		resetQuestionsAndScreens();
		if (mainBlock != null) {
			mainBlock.reset();
		}
	}

	/** Restores the state that resetState saved. */
	public final void restoreState() {
		if (restoredState != null) {
			// Passes no replacements, so ext21 to ext30 are not reloaded. Without an earlier
			// resetState nothing happens.
			restore(restoredState, null);
		}
	}

	/**
	 * Prints the screens of the main block with the current answers (read-only) to a PDF file
	 * with headless chromium; null, with the reason in getErrors, if that fails.
	 */
	public final File createPdf() {
		if (mainBlock == null) {
			logError("createPdf: Block main not found");
			return null;
		}
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"><title>");
		html.append(getSurveyId()).append("</title></head>\n<body>\n");
		// Each main-block screen is rendered read-only and its items are appended in order;
		// exceptions from render are not caught here.
		for (Screen2 screen : mainBlock.getScreens().values()) {
			screen.render(false, SCREENRENDERREASON.other);
			for (String item : screen.getRenderedItems()) {
				html.append(item);
			}
		}
		html.append("</body>\n</html>\n");
		try {
			// The temporary HTML file lives in the system temp folder, and the PDF path is derived
			// by swapping the .html suffix, so S1_123.html becomes S1_123.pdf beside it.
			File source = File.createTempFile(getSurveyId() + "_", ".html");
			File pdf = new File(source.getParentFile(), source.getName().replace(".html", ".pdf"));
			java.nio.file.Files.write(source.toPath(), html.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			// A separate temporary profile folder is used for each run and deleted afterwards.
			File profile = java.nio.file.Files.createTempDirectory("chromium").toFile();
			Process process = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
					"--disable-background-networking", "--disable-component-update", "--disable-sync", "--user-data-dir=" + profile,
					"--print-to-pdf=" + pdf.getAbsolutePath(), source.toURI().toString()).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// The process gets up to 120 seconds. If it has not finished by then it is killed, and
			// the method goes on to check for a PDF.
			boolean done = process.waitFor(120, java.util.concurrent.TimeUnit.SECONDS);
			if (!done) {
				process.destroyForcibly();
			}
			// The HTML file and the profile are removed whether or not printing worked, and a
			// failure to delete the profile is ignored.
			source.delete();
			try {
				quabedex.base.misc.FileUtils.deleteDirectory(profile);
			} catch (java.io.IOException e) {
			}
			// Success is judged only by whether the PDF file exists.
			if (!pdf.isFile()) {
				logError("createPdf: chromium wrote no PDF");
				return null;
			}
			return pdf;
		} catch (java.io.IOException e) {
			logError("createPdf: " + e.getMessage());
			return null;
		} catch (InterruptedException e) {
			// Interruption restores the thread's interrupt flag and returns null without adding
			// anything to getErrors.
			Thread.currentThread().interrupt();
			return null;
		}
	}
}
