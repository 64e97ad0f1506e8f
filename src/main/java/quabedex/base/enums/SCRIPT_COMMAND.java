/*
 * One constant for each keyword that may open a top-level or question-definition line of a script.
 * valueOf matches only the exact, case-sensitive name, so a keyword read from a script must be
 * written as declared or be mapped first; assert_ and if_ carry a trailing underscore because the
 * bare words are reserved in Java and cannot name a constant.
 */
package quabedex.base.enums;

/** Top-level and question-definition script keywords; assert_ and if_ stand for the Java keywords. */
public enum SCRIPT_COMMAND {
	actionblock, addlabels, anchortext, array, arrayinitmode, arraysortorder, assert_, autochangepbar,
	backactionblock, bipolar, block, callprefunction, callproceedrequestfunction, caseinusemsg, catiaddressdata, changelanguageactionblock,
	checksum, clearfilteredquestions, clearonflt, clearscreenonback, cmplactionblock, completedexitcode, component, compute,
	computemissingaszero, continueactionblock, coordinates, createdefaultsortid, createlabelopenvalidation, css, customsurveyobject, databaseconnection,
	/**
	 * decimalSeparator, like groupingSeparator further down, has a capital S, so
	 * valueOf("decimalseparator") throws; only the mixed-case text finds these two constants.
	 */
	datalist, datasendcondition, datawritecondition, decimalSeparator, decimalformat, decisionvar, defaultlanguage, defaultnomissing,
	dictfilevar, disableexitonassert, enablekeyboard, enabletextreplace, endfilter, export, exportblacklist, exportmapping,
	exporttext, exporttitle, extensions, feedback, fileviolation, finishforward, flt, format,
	generalheader, globalbackactionblock, globalcontinueactionblock, globalinitactionblock, globalpreassertionactionblock, griderrortype, griditemrestrict, griditems,
	gridlabelfooter, gridlabelheader, gridlabelrestrict, gridlabels, gridopennomissing, group, groupingSeparator, gtcdataexportcondition,
	gtcreplaceexistingcases, helptextposition, html, htmllabels, htmlpostlabels, htmlposttext, htmlprelabels, htmlpretext,
	/**
	 * if_ and insertlabels also exist in SCRIPT_ACTION, as does settext; the same text gives a
	 * different constant depending on which enum it is looked up in.
	 */
	idclosedmsg, if_, ignoreassert, ignorefilter, ignorenomissing, initactionblock, initquotainstantly, insertlabels,
	intrandom, invalididmsg, invalidnavmsg, invalidsinglemsg, invalidstatemsg, itemmissingtext, javalibclass, javascript,
	jshandler, json, label, labelopenerrormessage, labelrepeat, labels, mailbox, maxfilesize,
	maxnumanswers, minnumanswers, missingtext, missingvalue, multiexportlimit, multigridq, multiq, multiqtextinsert,
	/**
	 * The command passwdq has no QTYPE of the same name, since QTYPE declares passwordq, so
	 * converting between the two enums by name() fails for it, while singleq, numq, screen and the
	 * other question commands match.
	 */
	noanswerlabel, nomissing, numq, numqdecimalseparators, opennumformat, openq, oversizearray, passwdq,
	pbarmax, postedit, posteditable, posthelptext, postinterviewerhelptext, preassertionactionblock, prehelptext, preinterviewerhelptext,
	prequotavar, presetfromlast, printpdfmsg, quotagroup, quotavar, quotawritecondition, random, repeatgridanchor,
	restrict, restrictvar, resumeactionblock, saveip, saveonback, screen, screentext, setfilter,
	setfilteronly, settext, sharelabels, showallerrors, showhelptext, showinterviewerhelptext, showmaxlabels, simpledatabaseconnection,
	singlegridq, singleq, sortid, sortorder, src1, src2, src3, src4,
	srcreplace, startactionblock, surveyclosedmsg, text, textarray, textelement, textq, timeoutactionblock,
	title, transpose, unknown, untranslatable, uploadq, vararray, writeobserverfiles, writerescuedata,
	writetimestamp, writeviewingtime;
}
