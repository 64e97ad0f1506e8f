/*
 * The constants run in code-point order of their names. valueOf is exact and case-sensitive, so
 * valueOf("for") throws; text naming a Java keyword needs the trailing underscore first.
 */
package quabedex.base.enums;

/** Action keywords inside { } bodies; for_, foreach_, if_ and while_ stand for the Java keywords. */
public enum SCRIPT_ACTION {
	add, aesdecrypt, aesencrypt, aesrandomkey, appendtext, case2json, changepbar, clear,
	clearscreen, dec, decquota, dialerplaybackoff, dialerplaybackon, dialerrecordoff, dialerrecordon, exit,
	file2text, findmaxvalindex, findminvalindex, for_, foreach_, fromdb, getcountvalue, if_,
	inc, incquota, insertlabels, lalign, load, loadarray, loadarrayex, performhttprequest,
	postjson, preparecapiupload, print, printtext, ralign, readdatafile, readjsondatafile, readrawjsondatafile,
	readtextressource, remove, removeduplicates, replaceall, resetoncmpl, rotateleft, rsaencrypt, runapp,
	script, sendmail, set, setcurrentscreen, setdecimalseparator, setgroupingseparator, setnext, setnextscreen,
	/**
	 * unknown stands in its sorted place rather than at the end, so its ordinal is not the
	 * highest.
	 */
	settext, shuffle, strcutleft, strcutright, syncsort, todb, unknown, while_,
	writejsontosurvey;
}
