/*
 * Builds the definition of one question or screen by reading DefinitionEntry items from a
 * DefinitionReader, tokenizing each one and dispatching on the command named by its first token,
 * which stores a parsed value in a field. Reading stops at the first entry whose command is
 * unknown or badly shaped; that entry is pushed back onto the reader. When the survey has a filter
 * stack, the question's own filter is then merged into it. Getters expose the parsed values, and a
 * few derive theirs: wrapped CSS and JavaScript, qualified function names, and defaults for upload
 * settings.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.enums.TEXTFIELD;
import quabedex.base.json.model.Datalist;
import quabedex.base.misc.JsonMapper;
import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenizerException;

/**
 * Apart from flagged, every field is assigned only during construction, either in the constructor
 * or in parseInsertLabels, which it calls.
 */
public final class QuestionDefinition {

	//
	// DATA STRUCTURES
	// A question definition holds all the information on a question, a
	// screen, etc.
	//
	// read from the survey description file by this constructor
	private Logger logger;
	/**
	 * Several commands check this: action blocks warn at a screen, Coordinates needs openq,
	 * Datalist needs numq, and the upload settings need uploadq.
	 */
	private QTYPE type;
	private SurveyScript surveyScript;
	private DataSource dataSource;
	/**
	 * Starts at 1 and is incremented by every ASSERT and IF command before its shape is checked,
	 * so generated state names stay unique; a rejected assertion still uses up a number.
	 */
	private int assertCount = 1;
	private String questionName;
	private String surveyKey;
	// data for the question
	private String sortId;
	private String sortOrder;
	private TextFieldSpec exportText;
	private TextFieldSpec exportTitle;
	private String text;
	private String title;
	private String screenText;
	private NumberFormat numFormat;
	private Condition filter;
	/**
	 * Holds AssertBlock and IfAssertBlock entries in the order the commands appear.
	 */
	private LinkedList<AssertBlock> assertions;
	/**
	 * One block is appended per GridLabels command, in order, and none is ever replaced.
	 */
	private LinkedList<ScriptBlock> gridLabels;
	private ScriptBlock gridItems;
	private ScriptBlock addLabels;
	/**
	 * Stays null until an InsertLabels command is read; as a TreeMap keyed by start value, it
	 * iterates in ascending key order.
	 */
	private Map<Integer,ScriptBlock> insertedLabels;
	private int labelRepeat;
	private int index;
	/**
	 * Suffix for the next GridLabels id; it starts at 1, so ids run questionName_gl1,
	 * questionName_gl2 and so on.
	 */
	private int gridLabelCount;
	private int oversizeArray;
	/**
	 * Boxed so that null means unset; getMaxFileSize then returns 256.
	 */
	private Integer maxFileSize;
	/**
	 * Stays null until the first valid extension; entries are lower case with a leading dot.
	 */
	private List<String> extensions;
	private String fileViolation;
	/**
	 * Starts from the survey default passed to the constructor; a NoMissing command can set it
	 * either way.
	 */
	private boolean noMissing;
	/**
	 * No command sets this; only setFlagged changes it.
	 */
	private boolean flagged;
	private boolean random;
	private boolean bipolar;
	private boolean transpose;
	private boolean showAllErrors;
	private boolean repeatGridAnchor;
	private boolean postEditable;
	private Condition restriction;
	/**
	 * Keeps the raw inner tokens of the group; unlike restriction, no Condition is built from
	 * them.
	 */
	private Token[] gridLabelRestrict;
	/**
	 * File contents are read through the resource access while parsing, not when they are used.
	 */
	private ExportWriter src1Content;
	private ExportWriter src2Content;
	private ExportWriter src3Content;
	private ExportWriter src4Content;
	private String callPreFunction;
	private String callProceedRequestFunction;
	private String label;
	private String shareLabels;
	private int showMaxLabels;
	private String htmlPreLabels;
	private String htmlPostLabels;
	private String htmlPreText;
	private String htmlPostText;
	private String css;
	private String javascript;
	private String json;
	private Datalist datalist;
	private String preHelpText;
	private String postHelpText;
	private String preInterviewerHelpText;
	private String postInterviewerHelpText;
	private ScriptBlock htmlLabels;
	private ReplaceMap srcReplace;
	private ExportWriter gridLabelHeader;
	private ExportWriter gridLabelFooter;
	private String anchorText;
	private ActionBlock preAssertionActionBlock;
	private ActionBlock initActionBlock;
	private ActionBlock continueActionBlock;
	private ActionBlock backActionBlock;
	private String jsHandler;
	private boolean coordinates;
	/**
	 * Set to 30 in the constructor and changed only by a Coordinates command with a single integer
	 * argument.
	 */
	private int coordinatesSize;
	
	/**
	 * counter is passed on unchanged to every assertion block, and posPagebreak becomes index. The
	 * reader is consumed up to the first rejected entry.
	 */
	public QuestionDefinition(String name, QTYPE qtype, DefinitionReader reader, SurveyScript survey, DataSource dataSource, boolean defnoMissing, int counter, int posPagebreak) {
		this.surveyScript = survey;
		this.questionName = name;
		this.type = qtype;
		// The survey must be non-null, because its logger, id and repository are read at once.
		this.logger = this.surveyScript.getLogger();
		// Datalist validation and the Src1 to Src4 commands use this.
		RessourceAccess ra = this.surveyScript.repository.getResourceAccess();
		this.surveyKey = this.surveyScript.getSurveyId();
		assertions = new LinkedList<>();
		this.dataSource = dataSource;
		noMissing = defnoMissing;
		index = posPagebreak;
		gridLabels = new LinkedList<>();
		srcReplace = new ReplaceMap();
		gridLabelCount = 1;
		// This default stays in place when Coordinates is given without a size argument.
		coordinatesSize = 30;
		
		// the question definition consists of a list of parameters
		// read them one by one
		while (reader.hasNext()) {
			DefinitionEntry entry = reader.next();
			
			Token[] tokens = null;
			// An entry that fails to tokenize is logged only when checking is enabled. It is then
			// skipped with continue rather than pushed back, so reading goes on with the next
			// entry.
			try {
				tokens = entry.tokenize();
			} catch (TokenizerException e) {
				if (logger.isCheckEnabled()) {
					String msg = String.format("question definition %s: %s", questionName, e.getMessage());
					logger.error(msg);
				}
			}
			if (tokens == null)
				continue;

			/* skip if line has no tokens */
			if (tokens.length <= 0)
				continue;

			/* first token has to be a command */
			Token current = tokens[0];
			// The original spelling is kept for warnings and debug output, and the lower-case form
			// is used for the lookup.
			String commandName = current.getText();
			String commandNameLower = commandName.toLowerCase();
			
			// Each case sets this only when the tokens have the shape that case expects; if it
			// stays false, the loop ends after the switch.
			boolean commandOK = false;
			SCRIPT_COMMAND command = SurveyScript.parseCommand(commandNameLower);
			
			switch (command) {
			
				/* AddLabels[...] */
				case addlabels:
					// A second AddLabels replaces the first without an overriding warning, and the
					// command is accepted even when parsing returns null.
					this.addLabels = ScriptValueParser.parseLabels(tokens, this.questionName, this.surveyScript);
					if (this.addLabels != null) {
						this.addLabels.setQuestionName(this.questionName);
					}
					commandOK = true;
					break;

				/* Anchortext("...") */
				case anchortext:
					warnOverriding(logger, commandName, this.anchorText);
					this.anchorText = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;

				/* ASSERT(condition) */
				case assert_:
					// For question q5, the third assertion gets the state q5_assrt_3.
					String assertState = this.questionName + "_assrt_" + this.assertCount;
					this.assertCount++;
					// An assertion needs more than two tokens; a shorter one is not accepted and
					// ends the definition.
					if (tokens.length > 2) {
						Token[] condition = Token.unwrap(tokens, 0);
						this.assertions.add((new AssertBlock(assertState, condition, survey, counter, this.questionName, 2)));
						commandOK = true;
					}
					break;

				case backactionblock:
					// At a screen this only warns; the block is still parsed and stored.
					if (type == QTYPE.screen)
						logger.warning("BackActionBlock is not allowed at screen [" + this.questionName + "]");
					warnOverriding(logger, commandName, this.backActionBlock);
					this.backActionBlock = ScriptValueParser.parseActionBlock(tokens, this.surveyScript);
					// The command is accepted only when the parser returns a block.
					commandOK = (this.backActionBlock != null);
					break;
					
				/* BIPOLAR */
				case bipolar:
					// Flag commands are accepted only when bare; with any argument they end the
					// definition.
					if (tokens.length == 1) {
						bipolar = true;
						commandOK = true;
					}
					break;
				
				case callprefunction:
					// Needs exactly two tokens with the second of type 4; its text becomes the
					// function name that getQualifiedCallPreFunction prefixes.
					if (tokens.length != 2 || tokens[1].getType() != 4)
						break;
					callPreFunction = tokens[1].getText();
					commandOK = true;
					break;
					
				case callproceedrequestfunction:
					if (tokens.length != 2 || tokens[1].getType() != 4)
						break;
					callProceedRequestFunction = tokens[1].getText();
					commandOK = true;
					break;
					
				case continueactionblock:
					if (type == QTYPE.screen)
						logger.warning("ContinueActionBlock is not allowed at screen [" + this.questionName + "]");
					warnOverriding(logger, commandName, this.continueActionBlock);
					this.continueActionBlock = ScriptValueParser.parseActionBlock(tokens, this.surveyScript);
					commandOK = (this.continueActionBlock != null);
					break;
					
				/* COORDINATES (OPENQ ONLY */
				case coordinates:
					// For types other than openq the command is still accepted after the warning,
					// so reading continues but nothing is stored.
					if (this.type != QTYPE.openq) {
						this.logger.warning("coordinates works with OpenQ only");
					}
					else {
						this.coordinates = true;
						// The size changes only for a single integer inside a type-4 group; any
						// other argument keeps the default of 30 while still turning coordinates
						// on.
						if ((tokens.length == 2) && (tokens[1].getType() == 4)) {
							Token[] coordinatesParams = ((GroupToken)tokens[1]).getTokens();
							if ((coordinatesParams.length == 1) && ScriptValueParser.isInteger(coordinatesParams[0].getText())) {							
								this.coordinatesSize = ScriptValueParser.parseInt(coordinatesParams[0].getText());
							}
						}
					}
					commandOK = true;
					break;
					
				/* CSS("...") */
				case css:
					warnOverriding(logger, commandName, this.css);
					this.css = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;

				/* DATALIST */
				case datalist:
					// For types other than numq the command is noted and accepted, so reading
					// continues.
					if (this.type != QTYPE.numq) {
						this.logger.notice("datalist is applicable to GNumQ only");
					}
					else {
						warnOverriding(logger, commandName, this.datalist);
						String listDefn = ScriptValueParser.parseText(tokens, logger);
						try {
							// If the JSON fails to parse, datalist keeps whatever value it had
							// before, which is null unless an earlier Datalist succeeded.
							this.datalist = JsonMapper.fromJson(listDefn, Datalist.class);
						} catch (Exception e) {
							if (logger.isCheckEnabled()) {
								logger.error("Invalid datalist syntax: " + listDefn);
							}
						}

						// The datalist source is validated against the survey's resources only
						// when checking is enabled.
						if (this.datalist != null) {
							if (this.logger.isCheckEnabled()) {
								ra.validateResource(this.logger, this.surveyKey, this.datalist.getSource());
							}
						}
					}
					commandOK = true;
					break;
					
				/* EXPORTTEXT("...") */
				case exporttext:
					// No overriding warning is given here. Custom text is registered with the
					// survey under questionName_exporttext, and the spec then holds the value that
					// addTextElement returns.
					this.exportText = TextFieldSpec.parse(tokens, logger);
					if ((this.exportText != null) && (this.exportText.getFieldType() == TEXTFIELD.custom)) {
						this.exportText.setText(this.surveyScript.addTextElement(this.questionName + "_exporttext", this.exportText.getText()));
					}
					commandOK = true;
					break;
					
				case exporttitle:
					warnOverriding(logger, commandName, this.exportTitle);
					this.exportTitle = TextFieldSpec.parse(tokens, logger);
					if ((this.exportTitle != null) && (this.exportTitle.getFieldType() == TEXTFIELD.custom)) {
						this.exportTitle.setText(this.surveyScript.addTextElement(this.questionName + "_exporttitle", this.exportTitle.getText()));
					}
					commandOK = true;
					break;
					
				case extensions:
					warnOverriding(logger, commandName, this.extensions);
					// Types other than uploadq are not accepted and end the definition; the
					// overriding warning above is issued first regardless. Repeated Extensions
					// commands append to the same list rather than replacing it.
					if ((this.type == QTYPE.uploadq) && Token.matchesPattern(tokens, 2, 8, 3)) {
						String params = tokens[2].getText().toLowerCase();
						// Splits on single whitespace characters, so "PDF  jpg" gives pdf, an
						// empty string and jpg; the empty string fails the pattern and logs
						// "invalid extension: ".
						String[] list = params.split("\\s");
						for (String ext : list) {
							// Only plain letters pass, so ".pdf", ".jpg" are stored, while
							// "tar.gz" is rejected with a warning.
							if (ext.matches("^[a-z]+$")) {							
								if (this.extensions == null) 
									this.extensions = new LinkedList<String>();
								this.extensions.add("." + ext);
							}
							else
								this.logger.warning("invalid extension: " + ext);
						}
						commandOK = true;
					}
					break;
					
				case fileviolation:
					warnOverriding(logger, commandName, this.fileViolation);
					if (this.type == QTYPE.uploadq) {
						this.fileViolation = ScriptValueParser.parseText(tokens, logger);
						commandOK = true;
					}
					break;

				/* SetFilter(filter_condition) */
				case flt:
					// In a filter-only survey, SetFilter is reported as an error but still
					// accepted so reading continues, and no filter is stored.
					if (surveyScript.isFilterOnly()) {
						String msg = String.format(
								"screen/question %s: %s",
								questionName,
								Ressources.instance.get("ERR_SETFILTERONLY"));
						if (logger.isCheckEnabled())
							logger.error(msg);
						commandOK = true;
						break;
					}
					// Needs more than two tokens with the second of type 8; the Condition is built
					// from the whole token array.
					if (tokens.length > 2 && tokens[1].getType() == 8) {
						warnOverriding(logger, commandName, this.filter);
						this.filter = new Condition(tokens);
						commandOK = true;
					}
					break;

				/* FORMAT(...) */
				case format:
					// An unknown format name only warns and is accepted, leaving numFormat
					// unchanged.
					if (tokens.length == 2) {
						String formatName = tokens[1].getText();
						NumberFormat format = surveyScript.getOpenNumFormat(formatName);
						if (format != null) {
							this.numFormat = format;
						} else {
							logger
									.warning("OpenNumFormat " + formatName + " undefined");
						}
						commandOK = true;
					}
					break;

				/* GridItemRestrict("=") */
				/* GridItemRestrict(select_condition) */
				case restrict:
				// Both command names set the same restriction; no overriding warning is given, and
				// the command is rejected only when parseText returns null.
				case griditemrestrict:
					String condition;
					if ((condition = ScriptValueParser.parseText(tokens, logger)) != null) {
						restriction = new Condition(condition);
						commandOK = true;
					}
					break;
					

				/* InsertLabels[...] */
				case insertlabels:
					// The result decides acceptance; a malformed InsertLabels ends the definition.
					commandOK = this.parseInsertLabels(tokens);
					break;
				/* Labels("...",..,"...") */
				case labels:
					// Labels and GridItems both write gridItems, so either one warns when the
					// other came first.
					warnOverriding(logger, commandName, this.gridItems);
					this.gridItems = ScriptValueParser.parseLabels(tokens, this.questionName, this.surveyScript);
					if (this.gridItems != null) {
						this.gridItems.setQuestionName(this.questionName);
					}
					commandOK = true;
					break;

				/* GridItems("...",..,"...") */
				case griditems:
					warnOverriding(logger, commandName, this.gridItems);
					// Unlike Labels, this path does not call setQuestionName on the block.
					this.gridItems = ScriptValueParser.parseGridItems(tokens, this.questionName, this.surveyScript);
					commandOK = true;
					break;

				/* GridLabelFooter("...") */
				case gridlabelfooter:
					// Needs exactly three tokens: the second of type 8 and the third of type 4.
					// The text of each inner token is added in order to a new ExportWriter that
					// replaces any earlier footer.
					if (tokens.length == 3 && tokens[1].getType() == 8 && tokens[2].getType() == 4) {
						GroupToken group = (GroupToken) tokens[2];
						Token[] labels = group.getTokens();
						gridLabelFooter = new ExportWriter();
						for (int i = 0; i < labels.length; i++) {
							gridLabelFooter.addText(labels[i].getText());
						}
						commandOK = true;
					}
					break;
					
				/* GridLabelHeader("...") */
				case gridlabelheader:
					if (tokens.length == 3 && tokens[1].getType() == 8 && tokens[2].getType() == 4) {
						GroupToken group = (GroupToken) tokens[2];
						Token[] labels = group.getTokens();
						gridLabelHeader = new ExportWriter();
						for (int i = 0; i < labels.length; i++) {
							gridLabelHeader.addText(labels[i].getText());
						}
						commandOK = true;
					}
					break;

				/* GridLabelRestrict("...") */
				case gridlabelrestrict:
					if (tokens.length == 3 && tokens[1].getType() == 8 && tokens[2].getType() == 4) {
						GroupToken group = (GroupToken) tokens[2];
						// Stored as given; the tokens are not checked here.
						gridLabelRestrict = group.getTokens();
						commandOK = true;
					}
					break;

				/* GridLabels("...", "_", "...") */
				case gridlabels:
					// The block is appended and the counter advanced even when parsing yields
					// null.
					String labelQuestionId = questionName + "_gl" + gridLabelCount;
					ScriptBlock block = ScriptValueParser.parseLabelBlock(
							tokens, this.questionName, labelQuestionId, this.surveyScript);
					this.gridLabels.add(block);
					gridLabelCount++;
					commandOK = true;
					break;

				/* HTML Labels("...") */
				case htmllabels:
					// Every HtmlLabels command uses the same id, questionName_html_, and a later
					// one replaces the earlier block.
					String htmlQuestionId = questionName + "_html_";
					this.htmlLabels = ScriptValueParser.parseLabelBlock(
							tokens, this.questionName, htmlQuestionId, this.surveyScript);
					this.htmlLabels.setQuestionName(this.questionName);
					commandOK = true;
					break;

				/* HtmlPostLabels("...") */
				case htmlpostlabels:
					warnOverriding(logger, commandName, this.htmlPostLabels);
					this.htmlPostLabels = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;

				/* HtmlPostText("...") */
				case htmlposttext:
					warnOverriding(logger, commandName, this.htmlPostText);
					this.htmlPostText = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;

				/* HtmlPreLabels("...") */
				case htmlprelabels:
					warnOverriding(logger, commandName, this.htmlPreLabels);
					this.htmlPreLabels = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;

				/* HtmlPreText("...") */
				case htmlpretext:
					warnOverriding(logger, commandName, this.htmlPreText);
					this.htmlPreText = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;

				/* IF(condition, ASSERT(condition1), ASSERT(condition2)) */
				case if_:
					String aState = this.questionName + "_assrt_" + this.assertCount;
					this.assertCount++;
					// Needs more than four tokens, and the third token must read "assert" in any
					// case; the whole token array goes to IfAssertBlock.
					if (tokens.length > 4) {
						Token assertCommand = tokens[2];
						if (assertCommand.getText().toLowerCase().equals("assert")) {
							this.assertions.add(new IfAssertBlock(aState, tokens, survey,
									counter, this.questionName, 2));
							commandOK = true;
						}							
					}
					break;

				/* InitActionBlock("...") */
				case initactionblock:
					if (type == QTYPE.screen)
						logger.warning("InitActionBlock is not allowed at screen [" + this.questionName + "]");
					warnOverriding(logger, commandName, this.initActionBlock);
					this.initActionBlock = ScriptValueParser.parseActionBlock(tokens, this.surveyScript);
					commandOK = (initActionBlock != null);
					break;
					
				/* JavaScript("...") */
				case javascript:
					warnOverriding(logger, commandName, this.javascript);
					this.javascript = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;
					
				/* JsHandler("...") */
				case jshandler:
					warnOverriding(logger, commandName, this.jsHandler);
					this.jsHandler = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;
					
				/* Json("...") */
				case json:
					warnOverriding(logger, commandName, this.json);
					this.json = ScriptValueParser.parseText(tokens, logger);
					try {
						// The text is parsed into a Map only to validate it; the raw string is
						// kept even when it is invalid, which is logged as critical only when
						// checking is enabled.
						JsonMapper.fromJson(this.json, Map.class);
					} catch (Exception e) {
						if (logger.isCheckEnabled()) {
							logger.critical("Invalid Json content: " + this.json);
						}
					}
					commandOK = true;
					break;
					
				/* Label("...") */
				case label:
					this.label = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;

				/* LabelRepeat("0") */
				case labelrepeat:
					String params = ScriptValueParser.parseText(tokens, logger);
					// The argument text is converted by ScriptValueParser.parseInt, and the result
					// is stored whatever it is.
					this.labelRepeat = ScriptValueParser.parseInt(params);
					commandOK = true;
					break;

				/* MaxFileSize(256) */
				case maxfilesize:
					warnOverriding(logger, commandName, this.maxFileSize);
					// Accepted only for uploadq with a matching token shape and an integer value;
					// anything else ends the definition.
					if ((this.type == QTYPE.uploadq) && Token.matchesPattern(tokens, 2, 8, 2)) {
						String fsize = tokens[2].getText();
						if (ScriptValueParser.isInteger(fsize)) {
							this.maxFileSize = ScriptValueParser.parseInt(fsize);
							commandOK = true;
						}
					}
					break;
					
				/* NoMissing(...) */
				case nomissing:
					// A bare NoMissing sets true; with an argument, the parsed boolean replaces
					// the survey default passed in.
					if (tokens.length == 1) {
						this.noMissing = true;
						commandOK = true;
					} else {
						String missing = ScriptValueParser.parseText(tokens, logger);
						this.noMissing = ScriptValueParser.parseBoolean(missing, logger);
						commandOK = true;
					}
					break;
					
				/* OVERSIZEARRAY */
				case oversizearray:
					// Needs one type-4 group holding exactly one integer; otherwise the command is
					// rejected.
					if ((tokens.length == 2) && (tokens[1].getType() == 4)) {
						Token[] oversizeParams = ((GroupToken)tokens[1]).getTokens();
						if ((oversizeParams.length == 1) && ScriptValueParser.isInteger(oversizeParams[0].getText())) {							
							this.oversizeArray = ScriptValueParser.parseInt(oversizeParams[0].getText());
							commandOK = true;							
						}
					}
					break;
					
				/* PostEditable[] */
				case posteditable:
					if (tokens.length == 1) {
						this.postEditable = true;
						commandOK = true;
					}
					break;
					
				/* PostHelpText("...") */
				case posthelptext:
					warnOverriding(logger, commandName, this.postHelpText);
					this.postHelpText = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;
					
				case postinterviewerhelptext:
					warnOverriding(logger, commandName, this.postInterviewerHelpText);
					this.postInterviewerHelpText = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;
					
				case preassertionactionblock:
					if (type == QTYPE.screen)
						logger.warning("PreAssertionActionBlock is not allowed at screen [" + this.questionName + "]");
					warnOverriding(logger, commandName, this.preAssertionActionBlock);
					this.preAssertionActionBlock = ScriptValueParser.parseActionBlock(tokens, this.surveyScript);
					commandOK = (this.preAssertionActionBlock != null);
					break;
					
				/* PreHelpText("...") */
				case prehelptext:
					warnOverriding(logger, commandName, this.preHelpText);
					this.preHelpText = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;
					
				case preinterviewerhelptext:
					warnOverriding(logger, commandName, this.preInterviewerHelpText);
					this.preInterviewerHelpText = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;
					
				/* RANDOM */
				case random:
					if (tokens.length == 1) {
						this.random = true;
						commandOK = true;
					}
					break;

				case repeatgridanchor:
					if (tokens.length == 1) {
						this.repeatGridAnchor = true;
						commandOK = true;
					}
					break;

				/* ScreenText("...") */
				case screentext:
					screenText = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;
					
				/* ShareLabels("...") */
				case sharelabels:
					this.shareLabels = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;
					
				case showallerrors:
					if ((tokens.length == 1)) {
						this.showAllErrors = true;
						commandOK = true;
					}
					break;
					
				case showmaxlabels:
					// Reuses the params variable declared in the LabelRepeat case, which is legal
					// because a switch shares one scope.
					params = ScriptValueParser.parseText(tokens, logger);
					this.showMaxLabels = ScriptValueParser.parseInt(params);
					commandOK = true;
					break;
					
				case sortid:
					this.sortId = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;
					
				case sortorder:
					this.sortOrder = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;
					
				/* Src1("...") */
				case src1:
					// The file named by the argument is read for this survey key at once, and a
					// later Src1 replaces the content.
					this.src1Content = ra.readFile(this.surveyKey, ScriptValueParser.parseText(tokens, logger));
					commandOK = true;
					break;

				/* Src2("...") */
				case src2:
					this.src2Content = ra.readFile(this.surveyKey, ScriptValueParser.parseText(tokens, logger));
					commandOK = true;
					break;

				/* Src3("...") */
				case src3:
					this.src3Content = ra.readFile(this.surveyKey, ScriptValueParser.parseText(tokens, logger));
					commandOK = true;
					break;

				/* Src4("...") */
				case src4:
					this.src4Content = ra.readFile(this.surveyKey, ScriptValueParser.parseText(tokens, logger));
					commandOK = true;
					break;

				/* SrcReplace("<?file.xml?>", "<?anothername?>") */
				case srcreplace:
					// Needs exactly four tokens with the third of type 8; the text of token 1 maps
					// to the text of token 3, and repeated commands add further pairs.
					if (tokens.length == 4 && tokens[2].getType() == 8) {
						this.srcReplace.put(tokens[1].getText(), tokens[3].getText());
						commandOK = true;
					}
					break;

				/* Text("...") */
				case text:
					warnOverriding(logger, commandName, this.text);
					this.text = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;
					
				/* Title("...") */
				case title:
					warnOverriding(logger, commandName, this.title);
					this.title = ScriptValueParser.parseText(tokens, logger);
					commandOK = true;
					break;
										
				/* TRANSPOSE[] */
				case transpose:
					if (tokens.length == 1) {
						this.transpose = true;
						commandOK = true;
					}
					break;
					
				default:
					break;
			}

			// The rejected entry goes back onto the reader and the loop ends, so any later entries
			// for this definition are left for the reader's next consumer.
			if (!commandOK) {
				reader.pushBack();
				break;
			}
			logger.debug("   command:" + commandName);
		}
		// Runs once after reading. The question's own filter is bound to the survey before
		// merging, and the merged result replaces it; with an empty stack the filter stays as
		// parsed and unbound here.
		LinkedList<FilterMerger> parentFilters = surveyScript.getFilterStack();
		if (!parentFilters.isEmpty()) {
			if (this.filter != null)
				this.filter.bind(this.surveyScript);
			this.filter = FilterMerger.merge(parentFilters, this.filter);
		}
	}

	/**
	 * Logs an error when elm is already set and checking is enabled; it never blocks the
	 * assignment, so callers must call it before overwriting the field.
	 */
	public static void warnOverriding(Logger logger, String name, Object elm) {
		if (logger.isCheckEnabled()) {
			if (elm != null)
				logger.error(String.format("%s [%s]",Ressources.instance.get("ERR_OVERRIDING_DEFINITIONS"), name));
		}
	}

	public final String getSurveyName() {
		return this.surveyScript.getSurveyId();
	}
	
	/**
	 * For survey function name S1 and CallPreFunction init, this returns "S1@init"; it returns
	 * null when no function was given.
	 */
	public final String getQualifiedCallPreFunction() {
		if (this.callPreFunction == null)
			return null;
		else
			return this.surveyScript.getFuncName() + "@" + this.callPreFunction;
	}
	
	public final String getQualifiedCallProceedRequestFunction() {
		if (this.callProceedRequestFunction == null)
			return null;
		else
			return this.surveyScript.getFuncName() + "@" + this.callProceedRequestFunction;
	}
	
	// interpret InsertLabels[]
	private boolean parseInsertLabels(Token[] tokens) {
		// Each call replaces insertedLabels with a new empty map, so a later InsertLabels discards
		// the earlier one. When tokens[1] is not of type 8 or there are at most three tokens,
		// nothing is parsed and true is returned with the map empty.
		boolean result = true;
		insertedLabels = new TreeMap<>();
		/*
		 * InsertLabels[(count [label1] ...),(..)]
		 */
		if (tokens[1].getType() == 8 && tokens.length > 3) {
			// Walks pairs, each an integer token of type 2 followed by a type-4 group, starting at
			// index 2; the last token is never read as the start of a pair. For tokens [cmd, t8,
			// 3, grp, 7, grp, end], keys 3 and 7 are stored, then i = 6 stops the loop.
			int i = 2;
			while (i < tokens.length-1) {
				boolean ok = false;
				if (tokens[i].getType() == 2) {
					String valueString = tokens[i].getText();
					if (ScriptValueParser.isInteger(valueString)) {
						Integer startKey = ScriptValueParser.parseInt(valueString);
						// Lookup and insert both use Integer keys that compare by value, so two
						// equal start values count as a duplicate.
						if (insertedLabels.get(new Integer(valueString)) != null) {
							if (this.surveyScript.getLogger().isCheckEnabled()) {
								this.surveyScript.getLogger().error(
									"error in insertLabels: duplicate start label value: " +
									startKey);
							}
							// On a duplicate the method logs and returns at once. result is still
							// true at this point, so the command counts as accepted and the pairs
							// after it are dropped.
							return result;
						}	else {
							i++;
							// i was below length-1 before the increment, so this index is still
							// within the array.
							if (tokens[i].getType() == 4) {
								GroupToken grp = (GroupToken) tokens[i];
								Token[] tkns = grp.getTokens();
								ScriptBlock block = new ScriptBlock(this.questionName, tkns, this.questionName, this.surveyScript, null, false);
								insertedLabels.put(startKey, block);
								i++;
								ok = true;
							}
						}
					}					
				}
				// A pair that is not an integer followed by a group makes the whole command fail;
				// pairs stored before it stay in the map.
				if (!ok) {
					result = false; 
					if (this.surveyScript.getLogger().isCheckEnabled()) {
						this.surveyScript.getLogger().error(this.questionName
								+ ": invalid insertLabels statement");
					}
					break;
				}
			}
		}
		return result;
	}

	public final String getQuestionName() {
		return questionName;
	}

	public final String getText() {
		return text;
	}

	public final String getTitle() {
		return title;
	}

	/**
	 * Wraps the CSS in a style element unless raw output is on; null stays null.
	 */
	public final String getCss() {
		if (css == null)
			return null;
		else
			return RenderOptions.isRawOutput() ? css : String.format("<style type='text/css'>%s</style>", css);
	}

	/**
	 * Same as getCss, with a script element instead of a style element.
	 */
	public final String getJavascript() {
		if (javascript == null)
			return null;
		else
			return RenderOptions.isRawOutput() ? javascript : String.format("<script type='text/javascript'>%s</script>", javascript);
	}

	public final String getJson() {
		return json;
	}

	public final Datalist getDatalist() {
		return datalist;
	}

	public final String getScreenText() {
		return screenText;
	}

	public final ScriptBlock getGridItems() {
		return gridItems;
	}

	public final ScriptBlock getAddLabels() {
		return addLabels;
	}

	public final Condition getFilter() {
		return filter;
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public final LinkedList<AssertBlock> getAssertions() {
		return assertions;
	}

	public final QTYPE getType() {
		return type;
	}

	public final LinkedList<ScriptBlock> getGridLabels() {
		return gridLabels;
	}

	/**
	 * Null when no InsertLabels command was read.
	 */
	public final Map<Integer, ScriptBlock> getInsertedLabels() {
		return insertedLabels;
	}

	public final Token[] getGridLabelRestrict() {
		return gridLabelRestrict;
	}

	public final boolean isNoMissing() {
		return noMissing;
	}

	/**
	 * The one setter: flagged is never set while parsing.
	 */
	public final void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public final boolean isFlagged() {
		return flagged;
	}

	public final Condition getRestriction() {
		return restriction;
	}

	public final String getSortId() {
		return sortId;
	}

	public final String getSortOrder() {
		return sortOrder;
	}

	public final int getLabelRepeat() {
		return labelRepeat;
	}

	public final boolean isBipolar() {
		return bipolar;
	}

	public final NumberFormat getNumFormat() {
		return numFormat;
	}

	public final boolean isRandom() {
		return random;
	}

	public final boolean isTranspose() {
		return transpose;
	}

	public final ExportWriter getSrc1Content() {
		return src1Content;
	}

	public final ExportWriter getSrc2Content() {
		return src2Content;
	}

	public final ExportWriter getSrc3Content() {
		return src3Content;
	}

	public final ExportWriter getSrc4Content() {
		return src4Content;
	}

	public final String getLabel() {
		return label;
	}

	public final String getHtmlPreLabels() {
		return htmlPreLabels;
	}

	public final String getHtmlPostLabels() {
		return htmlPostLabels;
	}

	public final String getHtmlPreText() {
		return htmlPreText;
	}

	public final String getPreHelpText() {
		return preHelpText;
	}

	public final String getPostHelpText() {
		return postHelpText;
	}
	
	public final String getPreInterviewerHelpText() {
		return preInterviewerHelpText;
	}

	public final String getPostInterviewerHelpText() {
		return postInterviewerHelpText;
	}
	
	public final String getHtmlPostText() {
		return htmlPostText;
	}

	public final ScriptBlock getHtmlLabels() {
		return htmlLabels;
	}

	public final ReplaceMap getSrcReplace() {
		return srcReplace;
	}

	public final int getShowMaxLabels() {
		return showMaxLabels;
	}

	public final SurveyScript getSurvey() {
		return surveyScript;
	}

	public final ExportWriter getGridLabelFooter() {
		return gridLabelFooter;
	}

	public final ExportWriter getGridLabelHeader() {
		return gridLabelHeader;
	}

	public final String getAnchorText() {
		return anchorText;
	}

	public final boolean isCoordinates() {
		return coordinates;
	}

	public final int getCoordinatesSize() {
		return coordinatesSize;
	}

	public final ActionBlock getPreAssertionActionBlock() {
		return preAssertionActionBlock;
	}

	public final ActionBlock getInitActionBlock() {
		return initActionBlock;
	}

	public final ActionBlock getContinueActionBlock() {
		return continueActionBlock;
	}

	public final ActionBlock getBackActionBlock() {
		return backActionBlock;
	}

	public final DataSource getDataSource() {
		return dataSource;
	}

	public final String getJsHandler() {
		return jsHandler;
	}

	public final boolean isShowAllErrors() {
		return showAllErrors;
	}

	public final boolean isPostEditable() {
		return postEditable;
	}

	public final boolean isRepeatGridAnchor() {
		return repeatGridAnchor;
	}

	public final String getShareLabels() {
		return shareLabels;
	}

	public final int getOversizeArray() {
		return this.oversizeArray;
	}

	/**
	 * Returns the posPagebreak value passed to the constructor.
	 */
	public final int getIndex() {
		return index;
	}

	public final TextFieldSpec getExportText() {
		return this.exportText;
	}
	
	public final TextFieldSpec getExportTitle() {
		return this.exportTitle;
	}

	/**
	 * 256 when MaxFileSize was never accepted.
	 */
	public final int getMaxFileSize() {
		return this.maxFileSize == null ? 256 : this.maxFileSize;
	}

	/**
	 * With no extensions, a new empty list is returned each time, so adding to it changes nothing
	 * stored; otherwise the internal list itself is returned.
	 */
	public final List<String> getExtensions() {
		return this.extensions == null ? new LinkedList<String>() : this.extensions;
	}

	/**
	 * Falls back to the TXT_FILE_VIOLATION resource text when FileViolation was not given.
	 */
	public final String getFileViolation() {
		return this.fileViolation == null ? Ressources.instance.get("TXT_FILE_VIOLATION") : this.fileViolation;
	}
}
