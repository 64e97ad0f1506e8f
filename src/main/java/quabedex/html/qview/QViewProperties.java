/*
 * Collects the HTML presentation settings of a survey script and serves them to the page renderer.
 * setStringSource must run first: it gives every setting its default value, stamped with the
 * inherited counter, and creates the registry for free-form properties, so until then the setting
 * fields are null. processTokens then reads the commands of "html" token lists; each accepted
 * change raises the counter by one and stores the new value under that number. The getters hand a
 * counter back to each value's getValue, in most cases one the caller supplies, and getProperty
 * reads the free-form properties the same way.
 */
package quabedex.html.qview;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import de.jalvivan.q.capi.CapiActionHandler;
import quabedex.base.DataSource;
import quabedex.base.ExportWriter;
import quabedex.base.Logger;
import quabedex.base.ObjectRegistry;
import quabedex.base.Property;
import quabedex.base.PropertyValue;
import quabedex.base.RenderOptions;
import quabedex.base.ScriptValueParser;
import quabedex.base.SurveyScript;
import quabedex.base.TextElement;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;

/**
 * Each presentation setting is a PropertyValue rather than a plain field, so it can carry values
 * stamped with different counter positions. Only the finishedScreen string, the settings map and
 * the layout are plain references with no counter attached.
 */
public final class QViewProperties extends DataSource{

	// qSpec properties
	private PropertyValue continueButtonText;
	/**
	 * The button captions and the image sources below hold strings. The setters store whatever
	 * parseValue returns, and the getters cast the stored value back to String.
	 */
	private PropertyValue backButtonText;
	private PropertyValue cancelButtonText;
	private PropertyValue singleQClass;
	private PropertyValue multiQClass;
	private PropertyValue numQClass;
	private PropertyValue openQClass;
	private PropertyValue singleGridQClass;
	private PropertyValue multiGridQClass;
	private PropertyValue singleQSelectStyle;
	private PropertyValue gridErrorColor;

	/**
	 * titlePreText, titlePostText and the fp1 to fp10 slots all default to an empty string. Each
	 * slot is changed only by the command that has its own lower-cased name.
	 */
	private PropertyValue titlePreText;
	private PropertyValue titlePostText;
	private PropertyValue fp1;
	private PropertyValue fp2;
	private PropertyValue fp3;
	private PropertyValue fp4;
	private PropertyValue fp5;
	private PropertyValue fp6;
	private PropertyValue fp7;
	private PropertyValue fp8;
	private PropertyValue fp9;
	private PropertyValue fp10;
	/**
	 * Unlike the other texts, this value holds a TextElement registered in the string source under
	 * the key "_browsermsg". getBrowserMessage turns it back into a String with toString.
	 */
	private PropertyValue browserMessage;
	private PropertyValue singleMultiTrClass;
	private PropertyValue cssLayoutName;
	private PropertyValue cssLayoutIndex;
	/**
	 * Only "deactivate" (the default) and "deselect" are ever stored here. processTokens rejects
	 * every other value.
	 */
	private PropertyValue javascriptSingleMode;
	private PropertyValue errorPreText;
	private PropertyValue errorPostText;
	private PropertyValue cancelMenuDefault;
	private PropertyValue cancelMenuErrorMsg;
	private PropertyValue gridItemWidth;
	private PropertyValue gridItemHeight;
	private PropertyValue gridButtonWidth;
	private PropertyValue gridInsetWidth;
	private PropertyValue textAreaCols;
	private PropertyValue textAreaRows;
	private PropertyValue openFieldSize;
	/**
	 * Holds a format code rather than a name: 1 for "standard" (the default), 2 for "table" and 3
	 * for "select".
	 */
	private PropertyValue singleQFormat;
	/**
	 * Integer.MAX_VALUE is the default. The script word "default" also stores it, which means no
	 * practical limit on labels per column.
	 */
	private PropertyValue maxLabelsPerCol;
	private PropertyValue singleMultiTableWidth;
	private PropertyValue singleMultiCellPadding;
	private PropertyValue singleMultiCellSpacing;
	private PropertyValue singleMultiButtonColWidth;
	private PropertyValue input;
	private PropertyValue showSingleQValues;
	private PropertyValue showQuestionName;
	private PropertyValue singleQAutoSubmit;
	private PropertyValue continueButton;
	private PropertyValue backButton;
	private PropertyValue cancelButton;
	private PropertyValue selectLanguage;
	private PropertyValue highlightTable;
	private PropertyValue highlightColor;
	private PropertyValue numQTable;
	private PropertyValue highlightGridError;
	private PropertyValue javascriptSingleCheck;
	private PropertyValue writeQText;
	private PropertyValue writeTitle;
	private PropertyValue writePreText;
	private PropertyValue writePostText;
	private PropertyValue labelSpan;
	private PropertyValue singleValuesAlwaysActivated;
	private PropertyValue singleQTableLabelsFirst;
	private PropertyValue showIndividualErrors;
	/**
	 * Starts as null. The gridbgcolors command replaces it with an ExportWriter built from the
	 * listed colour strings.
	 */
	private PropertyValue gridBgColors;
	private PropertyValue cancelButtonSrc;
	private PropertyValue continueButtonSrc;
	private PropertyValue backButtonSrc;
	private PropertyValue pbarWidth;

	/**
	 * Starts as null. The cancelmenu command sets it to a List of TextElements, one for each menu
	 * entry.
	 */
	private PropertyValue cancelMenu;
	/**
	 * A null condition is the default. A script value of exactly "none" also stores null, so these
	 * three getters can return null.
	 */
	private PropertyValue continueButtonCnd;
	private PropertyValue backButtonCnd;
	private PropertyValue cancelButtonCnd;

	/**
	 * The string table that setStringSource receives. processTokens uses it to re-register the
	 * browser navigation message.
	 */
	private SurveyScript stringSource;
	/**
	 * The settings map from the constructor. The class only hands it out again through getSettings
	 * and never reads or changes it.
	 */
	private Map<String, String> settings;
	/**
	 * A plain string with no counter stamp, so the last finishedscreen command processed wins for
	 * every page. It stays null when the command never appears.
	 */
	private String finishedScreen;

	// object properties
	private ObjectRegistry properties;

	//others
	private HtmlTemplate layout; 

	/**
	 * Only stores the settings map and sets the counter to 1. The setting fields stay null until
	 * setStringSource runs.
	 */
	public QViewProperties(Map<String, String> settings) {
		this.settings = settings;
		// Every default created in setStringSource is stamped with this starting value, unless the
		// counter has moved in between. The first accepted command therefore stamps its value with
		// 2.
		counter = 1;
	}

	/**
	 * Builds every default from scratch at the current counter, and also replaces the property
	 * registry. Calling it a second time drops all free-form properties defined before, and all
	 * counter-stamped changes to the built-in settings.
	 */
	@Override
	public final void setStringSource(SurveyScript stringSource) {
		this.stringSource = stringSource;

		continueButtonText = new PropertyValue("weiter", counter);
		backButtonText = new PropertyValue("zurück", counter);
		cancelButtonText = new PropertyValue("abbrechen", counter);
		cancelButtonSrc = new PropertyValue("", counter);
		continueButtonSrc = new PropertyValue("", counter);
		backButtonSrc = new PropertyValue("", counter);

		String msgSrc = "Bitte benutzen Sie zum Navigieren nicht die Browser-Buttons!";
		// Registers the default message text under "_browsermsg". The browsernavigationmessage
		// command later registers its own text under the same key.
		TextElement te = this.stringSource.addTextElement("_browsermsg", msgSrc);
		browserMessage = new PropertyValue(te, counter);

		singleQClass = new PropertyValue("default", counter);
		multiQClass = new PropertyValue("default", counter);
		numQClass = new PropertyValue("default", counter);
		openQClass = new PropertyValue("default", counter);
		singleGridQClass = new PropertyValue("default", counter);
		multiGridQClass = new PropertyValue("default", counter);
		singleQSelectStyle = new PropertyValue("", counter);
		gridErrorColor = new PropertyValue("FF0000", counter);
		titlePreText = new PropertyValue("", counter);
		titlePostText = new PropertyValue("", counter);
		fp1 = new PropertyValue("", counter);
		fp2 = new PropertyValue("", counter);
		fp3 = new PropertyValue("", counter);
		fp4 = new PropertyValue("", counter);
		fp5 = new PropertyValue("", counter);
		fp6 = new PropertyValue("", counter);
		fp7 = new PropertyValue("", counter);
		fp8 = new PropertyValue("", counter);
		fp9 = new PropertyValue("", counter);
		fp10 = new PropertyValue("", counter);
		// The CSS layout name has no default (null). The index beside it defaults to 2.
		cssLayoutName = new PropertyValue(null, counter);
		singleMultiTrClass = new PropertyValue("none", counter);
		javascriptSingleMode = new PropertyValue("deactivate", counter);
		errorPreText = new PropertyValue("", counter);
		errorPostText = new PropertyValue("", counter);
		cancelMenuDefault = new PropertyValue("---", counter);
		cancelMenuErrorMsg = new PropertyValue("Fehler bei cancelMenu", counter);

		// Code 1 stands for the "standard" single-question format. See the singleqformat branch in
		// processTokens.
		singleQFormat = new PropertyValue(new Integer(1), counter);
		cssLayoutIndex = new PropertyValue(new Integer(2), counter);
		gridItemWidth = new PropertyValue(new Integer(200), counter);;
		gridItemHeight = new PropertyValue(new Integer(100), counter);;
		gridButtonWidth = new PropertyValue(new Integer(120), counter);;
		gridInsetWidth = new PropertyValue(new Integer(40), counter);;
		textAreaCols = new PropertyValue(new Integer(60), counter);
		textAreaRows = new PropertyValue(new Integer(8), counter);
		openFieldSize = new PropertyValue(new Integer(20), counter);		
		pbarWidth = new PropertyValue(new Integer(200), counter);
		// No column limit by default. The same value is stored when a script writes "default".
		maxLabelsPerCol = new PropertyValue(new Integer(Integer.MAX_VALUE), counter);
		singleMultiTableWidth = new PropertyValue(new Integer(0), counter);
		singleMultiCellPadding = new PropertyValue(new Integer(1), counter);
		singleMultiCellSpacing = new PropertyValue(new Integer(1), counter);
		singleMultiButtonColWidth = new PropertyValue(new Integer(0), counter);		
		// The flags from here on are stored as Boolean objects. The is-getters unbox them, and
		// most start false, except input, continueButton, numQTable, the write flags,
		// singleValuesAlwaysActivated and singleQTableLabelsFirst.
		showSingleQValues = new PropertyValue(new Boolean(false), counter);
		showQuestionName = new PropertyValue(new Boolean(false), counter);
		singleQAutoSubmit = new PropertyValue(new Boolean(false), counter);
		input = new PropertyValue(new Boolean(true), counter);
		continueButton = new PropertyValue(new Boolean(true), counter);
		backButton = new PropertyValue(new Boolean(false), counter);
		cancelButton = new PropertyValue(new Boolean(false), counter);
		selectLanguage = new PropertyValue(new Boolean(false), counter);
		highlightTable = new PropertyValue(new Boolean(false), counter);
		numQTable = new PropertyValue(new Boolean(true), counter);
		highlightGridError = new PropertyValue(new Boolean(false), counter);
		javascriptSingleCheck = new PropertyValue(new Boolean(false), counter);
		writeQText = new PropertyValue(new Boolean(true), counter);
		writeTitle = new PropertyValue(new Boolean(true), counter);
		writePreText = new PropertyValue(new Boolean(true), counter);
		writePostText = new PropertyValue(new Boolean(true), counter);
		labelSpan = new PropertyValue(new Boolean(false), counter);
		singleValuesAlwaysActivated = new PropertyValue(new Boolean(true), counter);
		singleQTableLabelsFirst = new PropertyValue(new Boolean(true), counter);
		showIndividualErrors = new PropertyValue(new Boolean(false), counter);
		highlightColor = new PropertyValue("FFFFFF", counter);

		// These five start null, and their getters return null until a script command sets them.
		continueButtonCnd = new PropertyValue(null, counter);
		backButtonCnd = new PropertyValue(null, counter);
		cancelButtonCnd = new PropertyValue(null, counter);
		cancelMenu = new PropertyValue(null, counter);
		gridBgColors = new PropertyValue(null, counter);

		//set null
		finishedScreen = null;
		// A fresh, empty registry for the addProperty, changeProperty and setProperty commands.
		// getProperty returns null for any name missing from it.
		properties = new ObjectRegistry();
	}

	/**
	 * Walks the token list once, in order, so a later command for the same setting gets a higher
	 * counter than an earlier one. Command names are matched after lower-casing. Each accepted
	 * branch raises the counter by one before it stores its value, so one command moves the
	 * counter by exactly one, and a rejected command usually leaves the counter unchanged. The
	 * stringtab argument is used only for cancel menu entries; the browser message goes to the
	 * stored stringSource.
	 */
	@Override
	public final void processTokens(List<Token> list,String command,Logger logger,SurveyScript stringtab){
		// Token lists for any other command are ignored completely. Nothing is logged and
		// the counter does not change.
		if(!(command.equals("html")))
			return;// /!\ exit
		// Reset for each token. A branch sets it only when it accepted the command, and the check
		// at the end of the loop body reads it to decide whether to report an invalid property.
		boolean valid;
		String name;
		Token [] targs;
		Token firstArg;
		// Uses a raw Iterator, so each element is cast to Token by hand. Tokens whose type is not
		// 1 are skipped without any log entry.
		for (Iterator iter = list.iterator(); iter.hasNext(); ) {
			Token token = (Token)iter.next();
			valid = false;
			// token type 1: command with arguments
			if (token.getType()==1) {
				// The cast is valid only because type 1 is taken to mean a GroupToken. Its first
				// child is the command name, and the remaining children are the arguments.
				targs = ((GroupToken)token).getChildren();
				// A group with no children is skipped silently: no name is read, the counter does
				// not move and no error is logged.
				if (targs.length > 0) {
					firstArg = targs[0];
					// Lower-casing makes command names case-insensitive. For example,
					// ContinueButtonText and continuebuttontext reach the same branch.
					name = firstArg.getText().toLowerCase();

					logger.debug("html: " + name);

					// This test stands on its own, outside the else-if chain below. A
					// continuebuttontext match still runs through that chain, which matches
					// nothing further, so valid stays true and the counter rises only once.
					if (name.equals("continuebuttontext")) {
						++counter;
						continueButtonText.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					}
					if (name.equals("browsernavigationmessage")) {
						++counter;
						// Registers the new text under the same "_browsermsg" key that
						// setStringSource used. The resulting TextElement is what gets stored, not
						// the raw string.
						TextElement te = this.stringSource.addTextElement("_browsermsg", ScriptValueParser.parseValue(targs, logger));
						browserMessage.setValue(te,counter);
						valid = true;
					} else if (name.equals("backbuttontext")) {
						++counter;
						backButtonText.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("cancelbuttontext")) {
						++counter;
						cancelButtonText.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("cancelbuttonsrc")) {
						++counter;
						cancelButtonSrc.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("continuebuttonsrc")) {
						++counter;
						continueButtonSrc.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("backbuttonsrc")) {
						++counter;
						backButtonSrc.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("singleqclass")) {
						++counter;
						singleQClass.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("multiqclass")) {
						++counter;
						multiQClass.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("numqclass")) {
						++counter;
						numQClass.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("openqclass")) {
						++counter;
						openQClass.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("singlegridqclass")) {
						++counter;
						singleGridQClass.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("multigridqclass")) {
						++counter;
						multiGridQClass.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("singleqselectstyle")) {
						++counter;
						singleQSelectStyle.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;						
					} else if (name.equals("griderrorcolor")) {
						++counter;
						gridErrorColor.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("titlepretext")) {
						++counter;
						titlePreText.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("titleposttext")) {
						++counter;
						titlePostText.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("fp1")) {
						++counter;
						fp1.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("fp2")) {
						++counter;
						fp2.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("fp3")) {
						++counter;
						fp3.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("fp4")) {
						++counter;
						fp4.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("fp5")) {
						++counter;
						fp5.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("fp6")) {
						++counter;
						fp6.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("fp7")) {
						++counter;
						fp7.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("fp8")) {
						++counter;
						fp8.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("fp9")) {
						++counter;
						fp9.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("singlemultitrclass")) {
						++counter;
						singleMultiTrClass.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("csslayout")) {
						++counter;
						// extractCssArg is called twice on the same tokens, once for the name
						// (argument 1) and once for the index (argument 2). With a malformed
						// argument list, each call logs its own error while checks are on, and the
						// branch still counts as valid.
						cssLayoutName.setValue(QViewProperties.extractCssArg(targs, 1, logger), counter);
						// The index arrives as token text and goes through parseInt before it is
						// wrapped. For example, csslayout(main, 3) stores the name "main" and the
						// index 3 under the same counter value.
						cssLayoutIndex.setValue(new Integer(ScriptValueParser.parseInt(QViewProperties.extractCssArg(targs, 2, logger))), counter);
						valid = true;
					} else if (name.equals("numqinputtype")) {
						if (logger.isCheckEnabled()) {
							logger.warning("NumQInputType is obsolete.");
						}
						valid = true;
					} else if (name.equals("javascriptsinglemode")) {
						// The value is lower-cased before the test, so "Deselect" is stored as
						// "deselect". Any other word leaves valid false, does not move the
						// counter, and is reported at the end of the loop body.
						String value = ScriptValueParser.parseValue(targs, logger).toLowerCase();
						if (value.equals("deactivate") || value.equals("deselect")) {
							++counter;
							javascriptSingleMode.setValue(value, counter);
							valid = true;
						}
					} else if (name.equals("errorpretext")) {
						++counter;
						errorPreText.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("errorposttext")) {
						++counter;
						errorPostText.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("cancelmenudefault")) {
						++counter;
						cancelMenuDefault.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("cancelmenuerrormsg")) {
						++counter;
						cancelMenuErrorMsg.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("fp10")) {
						++counter;
						fp10.setValue(ScriptValueParser.parseValue(targs, logger), counter);
						valid = true;
					} else if (name.equals("pbarwidth")) {
						++counter;
						// Integer settings run the parsed value text through parseInt and wrap the
						// result in an Integer, because the getters cast it back to Integer.
						pbarWidth.setValue(new Integer(ScriptValueParser.parseInt(ScriptValueParser.parseValue(targs, logger))), counter);
						valid = true;
					} else if (name.equals("textareacols")) {
						++counter;
						textAreaCols.setValue(new Integer(ScriptValueParser.parseInt(ScriptValueParser.parseValue(targs, logger))), counter);
						valid = true;
					} else if (name.equals("textarearows")) {
						++counter;
						textAreaRows.setValue(new Integer(ScriptValueParser.parseInt(ScriptValueParser.parseValue(targs, logger))), counter);
						valid = true;
					} else if (name.equals("openfieldsize")) {
						++counter;
						openFieldSize.setValue(new Integer(ScriptValueParser.parseInt(ScriptValueParser.parseValue(targs, logger))), counter);
						valid = true;
					} else if (name.equals("maxlabelspercol")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						Integer maxLabels;
						// The "default" keyword is checked without regard to case and maps to
						// Integer.MAX_VALUE. Any other text must be a number for parseInt.
						if (value.toLowerCase().equals("default")) {
							maxLabels = new Integer(Integer.MAX_VALUE);
						} else {
							maxLabels = new Integer(ScriptValueParser.parseInt(value));
						}  
						maxLabelsPerCol.setValue(maxLabels, counter);
						valid = true;
					} else if (name.equals("singlemulticellpadding")) {
						++counter;
						singleMultiCellPadding.setValue(new Integer(ScriptValueParser.parseInt(ScriptValueParser.parseValue(targs, logger))), counter);
						valid = true;
					} else if (name.equals("singlemulticellspacing")) {
						++counter;
						singleMultiCellSpacing.setValue(new Integer(ScriptValueParser.parseInt(ScriptValueParser.parseValue(targs, logger))), counter);
						valid = true;
					} else if (name.equals("singlemultitablewidth")) {
						++counter;
						singleMultiTableWidth.setValue(new Integer(ScriptValueParser.parseInt(ScriptValueParser.parseValue(targs, logger))), counter);
						valid = true;
					} else if (name.equals("singlemultibuttoncolwidth")) {
						++counter;
						singleMultiButtonColWidth.setValue(new Integer(ScriptValueParser.parseInt(ScriptValueParser.parseValue(targs, logger))), counter);
						valid = true;
					} else if (name.equals("showquestionname")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						showQuestionName.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("showsingleqvalues") || name.equals("showlabelvalues")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						showSingleQValues.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
						if (logger.isCheckEnabled()) {
							if (name.equals("showsingleqvalues")) {
								logger.warning("ShowSingleQValues is obsolete. Use ShowLabelValues instead.");
							}
						}
					} else if (name.equals("singleqautosubmit")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						singleQAutoSubmit.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("input")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						input.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("continuebutton")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						continueButton.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("backbutton")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						backButton.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("cancelbutton")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						cancelButton.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("selectlanguage")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						selectLanguage.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("htmltable")) {
						// Raises the counter and counts as valid but stores nothing. A script that
						// uses it still shifts the counter numbers of every later setting by one.
						++counter;
						valid = true;
						if (logger.isCheckEnabled()) {
							logger.warning(name + " is obsolete");
						}
					} else if (name.equals("highlighttable")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						highlightTable.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("numqtable")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						numQTable.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("highlightgriderror")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						highlightGridError.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("javascriptsinglecheck")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						javascriptSingleCheck.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("singlevaluesalwaysactivated")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						singleValuesAlwaysActivated.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("singleqtablelabelsfirst")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						singleQTableLabelsFirst.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("showindividualerrors")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						showIndividualErrors.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("writeqtext")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						writeQText.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("writetitle")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						writeTitle.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("writepretext")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						writePreText.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("writeposttext")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						writePostText.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("labelspan")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						labelSpan.setValue(new Boolean(ScriptValueParser.parseBoolean(value, logger)), counter);
						valid = true;
					} else if (name.equals("highlightcolor")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						// The colour is stored as the raw parsed text, with no parsing or case
						// change, unlike the boolean and integer settings around it.
						highlightColor.setValue(value, counter);
						valid = true;
					} else if (name.equals("continuebuttoncnd")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						// The test against "none" is exact and case-sensitive. "None" would be
						// stored as a literal condition string.
						if (value.equals("none")) {
							value = null;
						}
						continueButtonCnd.setValue(value, counter);
						valid = true;
					} else if (name.equals("backbuttoncnd")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						if (value.equals("none")) {
							value = null;
						}
						backButtonCnd.setValue(value, counter);
						valid = true;
					} else if (name.equals("cancelbuttoncnd")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						if (value.equals("none")) {
							value = null;
						}
						cancelButtonCnd.setValue(value, counter);
						valid = true;
					} else if (name.equals("singleqformat")) {
						++counter;
						String value = ScriptValueParser.parseValue(targs, logger);
						// Only the three exact words set a code. Any other word still raises the
						// counter and counts as valid, but keeps the previous format.
						if (value.equals("standard")) {
							singleQFormat.setValue(new Integer(1), counter);
						} else if (value.equals("table")) {
							singleQFormat.setValue(new Integer(2), counter);
						} else if (value.equals("select")) {
							singleQFormat.setValue(new Integer(3), counter);
						}
						valid = true;
					} else if (name.equals("addproperty")) { // deprecated. Use 'setProperty' instead.
						if (logger.isCheckEnabled()) {
							logger.warning("deprecated command: " + name + ". Use 'setProperty' instead.");
						}
						// @html(addProperty(name, value))
						Token [] args;
						// Accepts only the form addProperty(name, value): two children, of which
						// the second has type 4 and holds exactly two children. Any other form
						// falls through to the invalid-property report, and the counter does not
						// move.
						if (targs.length == 2 && targs[1].getType() == 4 && (args = ((GroupToken)targs[1]).getChildren()).length == 2) {
							String propertyName = args[0].getText();
							String value = args[1].getText();
							if (logger.isCheckEnabled()) {
								// The duplicate check runs only while script checks are on. It only
								// reports the duplicate and never stops the add below.
								if (properties.contains(propertyName)) {
									logger.error("duplicate property: " + propertyName);
								}
								if (propertyName.equalsIgnoreCase("maxNumAnswers") || propertyName.equalsIgnoreCase("minNumAnswers")) {
									logger.warning("deprecated property " + propertyName + ". Use HTML parameter instead.");
								}
							}
							++counter;
							// The new property is stamped with the counter just raised. When
							// checks are off, a duplicate name goes to the registry without any
							// report.
							Property prop = new Property(propertyName, value, counter);
							properties.add(prop);
							valid = true;
						}
					} else if (name.equals("changeproperty")) { // deprecated. Use 'setProperty' instead.
						if (logger.isCheckEnabled()) {
							logger.warning("deprecated command: " + name + ". Use 'setProperty' instead.");
						}
						// @html(changeProperty(name, value))
						Token [] args;
						if (targs.length == 2 && targs[1].getType() == 4 && (args = ((GroupToken)targs[1]).getChildren()).length == 2) {
							String propertyName = args[0].getText();
							String value = args[1].getText();
							// changeProperty only updates a property that already exists. An
							// unknown name leaves valid false, so it is reported twice while
							// checks are on: once here and once as an invalid html property.
							Property prop = (Property)properties.get(propertyName);
							if (logger.isCheckEnabled() && prop == null) {
								logger.error("unknown property: " + propertyName);
							}
							if (prop != null) {
								// The counter is raised only when the property exists, so a failed
								// change leaves the counter numbers of later settings unchanged.
								++counter;
								prop.setValue(value, counter);
								valid = true;
							}
						}
					} else if (name.equals("setproperty")) { // defined or change property
						Token [] args;
						// Same two-argument form as addProperty. setProperty neither warns about
						// duplicates nor rejects unknown names.
						if (targs.length == 2 && targs[1].getType() == 4 && (args = ((GroupToken)targs[1]).getChildren()).length == 2) {
							String propertyName = args[0].getText();
							String value = args[1].getText();
							// Raised before the lookup, so a new property and an updated one both
							// get the same next counter value.
							++counter;
							Property prop = (Property)properties.get(propertyName);
							if (prop == null) {
								// An unknown name creates the property at this counter. A known
								// name gets the new value added through setValue instead.
								properties.add(new Property(propertyName, value, counter));
							} else {
								prop.setValue(value, counter);
							}
							valid = true;
							if (propertyName.equalsIgnoreCase("sl_image")) {
								if (logger.isCheckEnabled()) {
									logger.warning("deprecated property 'sl_slider'. Use @slider() in labeltext instead.");
								}
							}
						}
					} else if (name.equals("cancelmenu")) {
						// Expects a type-8 token followed by a group token whose children are the
						// menu entries. Any other shape is reported as an invalid html property,
						// and the counter does not move.
						if (targs.length == 3 && targs[1].getType() == 8 && targs[2] instanceof GroupToken) {
							Token [] args = ((GroupToken)targs[2]).getChildren();
							List<TextElement> menuItems = new LinkedList<TextElement>();
							for (int i = 0; i < args.length; ++i) {
								String msgSrc = args[i].getText();
								// Each entry is registered in the stringtab argument under "_cm_"
								// plus its position. For example, three entries become "_cm_0",
								// "_cm_1" and "_cm_2".
								menuItems.add(stringtab.addTextElement("_cm_" + i, msgSrc));
							}
							// The counter is raised once for the whole menu, after all entries are
							// registered, so the list is stored as one value.
							++counter;
							cancelMenu.setValue(menuItems, counter);
							valid = true;
						}
					} else if (name.equals("griditemwidth")) {
						++counter;
						gridItemWidth.setValue(new Integer(ScriptValueParser.parseInt(ScriptValueParser.parseValue(targs, logger))), counter);
						valid = true;
					} else if (name.equals("griditemheight")) {
						++counter;
						gridItemHeight.setValue(new Integer(ScriptValueParser.parseInt(ScriptValueParser.parseValue(targs, logger))), counter);
						valid = true;
					} else if (name.equals("gridbuttonwidth")) {
						++counter;
						gridButtonWidth.setValue(new Integer(ScriptValueParser.parseInt(ScriptValueParser.parseValue(targs, logger))), counter);
						valid = true;
					} else if (name.equals("gridinsetwidth")) {
						++counter;
						gridInsetWidth.setValue(new Integer(ScriptValueParser.parseInt(ScriptValueParser.parseValue(targs, logger))), counter);
						valid = true;
					} else if (name.equals("gridbgcolors")) {
						// Unlike most branches, the counter is raised before the form check. A
						// malformed gridbgcolors command therefore moves the counter even though
						// it is reported as invalid and stores nothing.
						++counter;
						if (targs.length == 3 && targs[1].getType() == 8 && targs[2].getType() == 4) {
							Token [] args;
							args = ((GroupToken)targs[2]).getChildren();
							// The array has one slot for each child token, so an empty list of
							// colours gives an empty array.
							String [] colors = new String[args.length];
							for (int i = 0; i < args.length; ++i) {
								colors[i] = args[i].getText();
							}
							gridBgColors.setValue(new ExportWriter(colors), counter);
							valid = true;
						}
						
					} else if (name.equals("finishedscreen")) {
						// Switches on the finished screen in RenderOptions as a side effect,
						// before the value is read. The info message is logged whether or not
						// checks are enabled.
						RenderOptions.useFinishedScreen();
						logger.info("FinishedScreen is deprecated. Please use file finished.msg instead.");
						// Stored as a plain string with no counter stamp. Each later
						// finishedscreen command overwrites it.
						finishedScreen = ScriptValueParser.parseValue(targs, logger);
						valid = true;
					}
					// Every command that matched nothing, or matched but failed its form check,
					// lands here. The error is logged only while script checks are on.
					if (!valid) {
						if (logger.isCheckEnabled()) {
							logger.error("invalid html property");
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the map given to the constructor as it is, so a caller sees the same map object.
	 */
	public final Map<String, String> getSettings() { return settings; }

	/**
	 * Like the other counter-taking getters, it passes the caller's counter to getValue instead of
	 * the current one. The caller therefore decides which stamped value it reads.
	 */
	public final String getContinueButtonText(int realCounter){
		return (String)continueButtonText.getValue(realCounter);
	}
	
	public final String getBrowserMessage(int realCounter) {
		// The stored object is the TextElement registered under "_browsermsg". Its toString
		// supplies the text returned here.
		return ((TextElement)browserMessage.getValue(realCounter)).toString();
	}

	public final String getBackButtonText(int realCounter){
		return (String)backButtonText.getValue(realCounter);
	}

	/**
	 * Reads with the current counter rather than a caller's counter. The same holds for
	 * getErrorPostText, getCancelMenuDefault and getCancelMenuErrorMsg.
	 */
	public final String getErrorPreText(){
		return (String)errorPreText.getValue(counter);
	}

	public final String getCancelButtonText(int realCounter){
		return (String)cancelButtonText.getValue(realCounter);
	}

	public final String getCancelMenuDefault(){
		return (String)cancelMenuDefault.getValue(counter);
	}

	public final String getCancelButtonSrc(int realCounter){
		return (String)cancelButtonSrc.getValue(realCounter);
	}

	public final String getCancelMenuErrorMsg(){
		return (String)cancelMenuErrorMsg.getValue(counter);
	}

	public final String getContinueButtonSrc(int realCounter){
		return (String)continueButtonSrc.getValue(realCounter);
	}

	public final String getErrorPostText(){
		return (String)errorPostText.getValue(counter);
	}

	public final String getBackButtonSrc(int realCounter){
		return (String)backButtonSrc.getValue(realCounter);
	}

	/**
	 * Null unless a finishedscreen command was processed. The value does not depend on any
	 * counter.
	 */
	public final String getFinishedScreen(){ return finishedScreen;
	}

	public final String getHighlightColor(int realCounter){
		return (String)highlightColor.getValue(realCounter);
	}
	
	/**
	 * Null until setLayout has been called, because neither the constructor nor setStringSource
	 * sets it.
	 */
	public final HtmlTemplate getLayout(){ return layout;}

	/**
	 * Returns null both by default and after the script value "none".
	 */
	public final String getContinueButtonCnd(int realCounter){
		return (String)continueButtonCnd.getValue(realCounter);
	}

	public final String getBackButtonCnd(int realCounter){
		return (String)backButtonCnd.getValue(realCounter);
	}

	public final String getCancelButtonCnd(int realCounter){
		return (String)cancelButtonCnd.getValue(realCounter);
	}

	public final String getSingleQClass(int realCounter){
		return (String)singleQClass.getValue(realCounter);
	}

	public final String getMultiQClass(int realCounter){
		return (String)multiQClass.getValue(realCounter);
	}

	public final String getNumQClass(int realCounter){
		return (String)numQClass.getValue(realCounter);
	}

	public final String getSingleGridQClass(int realCounter){
		return (String)singleGridQClass.getValue(realCounter);
	}

	public final String getMultiGridQClass(int realCounter){
		return (String)multiGridQClass.getValue(realCounter);
	}

	public final String getSingleQSelectStyle(int realCounter){
		return (String)singleQSelectStyle.getValue(realCounter);
	}
	
	public final String getGridErrorColor(int realCounter){
		return (String)gridErrorColor.getValue(realCounter);
	}

	public final String getTitlePreText(int realCounter){
		return (String)titlePreText.getValue(realCounter);
	}

	public final String getTitlePostText(int realCounter){
		return (String)titlePostText.getValue(realCounter);
	}

	public final String getSingleMultiTrClass(int realCounter){
		return (String)singleMultiTrClass.getValue(realCounter);
	}

	public final String getCssLayoutName(int realCounter){
		return (String)cssLayoutName.getValue(realCounter);
	}

	public final String getJavascriptSingleMode(int realCounter){
		return (String)javascriptSingleMode.getValue(realCounter);
	}

	/**
	 * Unboxes the stored Integer. A value that was never set would make the cast or the unboxing
	 * fail, so setStringSource must have run before any getter.
	 */
	public final int getCssLayoutIndex(int realCounter) {
		return ((Integer)cssLayoutIndex.getValue(realCounter)).intValue();
	}

	public final int getGridItemWidth(int realCounter) {
		return ((Integer)gridItemWidth.getValue(realCounter)).intValue();
	}

	public final int getGridItemHeight(int realCounter) {
		return ((Integer)gridItemHeight.getValue(realCounter)).intValue();
	}

	public final int getGridButtonWidth(int realCounter) {
		return ((Integer)gridButtonWidth.getValue(realCounter)).intValue();
	}

	public final int getGridInsetWidth(int realCounter) {
		return ((Integer)gridInsetWidth.getValue(realCounter)).intValue();
	}

	public final int getTextAreaCols(int realCounter) {
		return ((Integer)textAreaCols.getValue(realCounter)).intValue();
	}

	public final int getTextAreaRows(int realCounter) {
		return ((Integer)textAreaRows.getValue(realCounter)).intValue();
	}

	public final int getOpenFieldSize(int realCounter) {
		return ((Integer)openFieldSize.getValue(realCounter)).intValue();
	}

	/**
	 * Returns the code rather than the word: 1 for standard, 2 for table, 3 for select.
	 */
	public final int getSingleQFormat(int realCounter) {
		return ((Integer)singleQFormat.getValue(realCounter)).intValue();
	}

	public final int getPbarWidth(int realCounter) {
		return ((Integer)pbarWidth.getValue(realCounter)).intValue();
	}

	/**
	 * Returns Integer.MAX_VALUE unless a script gave a number. This holds both by default and
	 * after the keyword "default".
	 */
	public final int getMaxLabelsPerCol(int realCounter) {
		return ((Integer)maxLabelsPerCol.getValue(realCounter)).intValue();
	}

	public final int getSingleMultiTableWidth(int realCounter) {
		return ((Integer)singleMultiTableWidth.getValue(realCounter)).intValue();
	}

	public final int getSingleMultiCellPadding(int realCounter) {
		return ((Integer)singleMultiCellPadding.getValue(realCounter)).intValue();
	}

	public final int getSingleMultiCellSpacing(int realCounter) {
		return ((Integer)singleMultiCellSpacing.getValue(realCounter)).intValue();
	}

	public final int getSingleMultiButtonColWidth(int realCounter) {
		return ((Integer)singleMultiButtonColWidth.getValue(realCounter)).intValue();
	}

	/**
	 * Boolean getters unbox the stored Boolean created by the matching command's parseBoolean call
	 * or by the default in setStringSource.
	 */
	public final boolean isInput(int realCounter) {
		return ((Boolean)input.getValue(realCounter)).booleanValue();
	}

	public final boolean isShowQuestionName(int realCounter) {
		return ((Boolean)showQuestionName.getValue(realCounter)).booleanValue();
	}

	public final boolean isShowSingleQValues(int realCounter) {
		return ((Boolean)showSingleQValues.getValue(realCounter)).booleanValue();
	}

	public final boolean isSingleQAutoSubmit(int realCounter) {
		return ((Boolean)singleQAutoSubmit.getValue(realCounter)).booleanValue();
	}

	public final boolean isContinueButton(int realCounter) {
		return ((Boolean)continueButton.getValue(realCounter)).booleanValue();
	}

	public final boolean isBackButton(int realCounter) {
		return ((Boolean)backButton.getValue(realCounter)).booleanValue();
	}

	public final boolean isCancelButton(int realCounter) {
		return ((Boolean)cancelButton.getValue(realCounter)).booleanValue();
	}

	public final boolean isHighlightTable(int realCounter) {
		return ((Boolean)highlightTable.getValue(realCounter)).booleanValue();
	}

	public final boolean isNumQTable(int realCounter) {
		return ((Boolean)numQTable.getValue(realCounter)).booleanValue();
	}

	public final boolean isHighlightGridError(int realCounter) {
		return ((Boolean)highlightGridError.getValue(realCounter)).booleanValue();
	}

	public final boolean isJavascriptSingleCheck(int realCounter) {
		return ((Boolean)javascriptSingleCheck.getValue(realCounter)).booleanValue();
	}

	public final boolean isSingleQTableLabelsFirst(int realCounter) {
		return ((Boolean)singleQTableLabelsFirst.getValue(realCounter)).booleanValue();
	}

	public final boolean isShowIndividualErrors(int realCounter) {
		return ((Boolean)showIndividualErrors.getValue(realCounter)).booleanValue();
	}

	public final boolean isWriteQText(int realCounter) {
		return ((Boolean)writeQText.getValue(realCounter)).booleanValue();
	}

	public final boolean isWriteTitle(int realCounter) {
		return ((Boolean)writeTitle.getValue(realCounter)).booleanValue();
	}

	public final boolean isWritePreText(int realCounter) {
		return ((Boolean)writePreText.getValue(realCounter)).booleanValue();
	}

	public final boolean isWritePostText(int realCounter) {
		return ((Boolean)writePostText.getValue(realCounter)).booleanValue();
	}

	public final boolean isLabelSpan(int realCounter) {
		return ((Boolean)labelSpan.getValue(realCounter)).booleanValue();
	}

	/**
	 * Null until a well-formed gridbgcolors command runs, so callers must handle null.
	 */
	public final ExportWriter getGridBgColors(int realCounter) { return (ExportWriter)gridBgColors.getValue(realCounter); };

	/**
	 * The cast to List<TextElement> is unchecked. It holds because the cancelmenu branch is the
	 * only place that stores a value here, and the value is null by default.
	 */
	public final List<TextElement> getCancelMenu(int realCounter) {
		return (List<TextElement>)cancelMenu.getValue(realCounter);
	}

	/**
	 * Returns null for a name that was never added, instead of failing. A found property is read
	 * with the caller's counter like the built-in settings.
	 */
	public final String getProperty(String name, int realCounter) {
		String value = null;
		Property prop = (Property)properties.get(name);
		if (prop != null) {
			// The cast holds because all three property commands store the token text as a String.
			value = (String)prop.getValue(realCounter);
		}
		return value;
	}

	// expects the form csslayout(name, index); which = 1 returns the name, which = 2 the index
	private static String extractCssArg(Token [] targs, int which, Logger logger) {
		String result = null;
		boolean valid = false;
		// Exactly five tokens: the command name, then tokens of types 8, 3, 7 and 2 in that order.
		// The name comes from position 2 and the index from position 4.
		if (targs.length == 5 && targs[1].getType() == 8 && targs[2].getType() == 3 && targs[3].getType() == 7 && targs[4].getType() == 2) {
			// Any which value other than 1 or 2 returns null even when the form matched, because
			// no case sets the result.
			switch (which) {
			case 1:
				result = targs[2].getText();
				break;
			case 2:
				result = targs[4].getText();
				break;
			}
			valid = true;
		}
		// On a mismatch, the error message is only the command's own text from the first token,
		// and it is logged only while checks are on.
		if (logger.isCheckEnabled() && !valid) {
			logger.error(targs[0].getText());
		}
		return result;
	}

	/**
	 * Replaces any earlier layout. getLayout returns whatever was set last, or null when nothing
	 * was set.
	 */
	public final void setLayout(HtmlTemplate layout) {
		this.layout = layout;
		
	}

	/**
	 * Hands an action that the main dispatch has no case for (the capi* actions) on to the CAPI
	 * handler. True when the request was served there.
	 */
	public static boolean handle(SERVLET_ACTION action, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Passes the enum constant's name as a plain string, so the handler matches on that name.
		// Any IOException from the handler reaches the caller.
		return CapiActionHandler.handle(action.name(), request, response);
	}
	
}
