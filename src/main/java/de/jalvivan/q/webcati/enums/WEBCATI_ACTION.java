/*
 * The WebCATI request actions, each constant named in lower case.
 */
package de.jalvivan.q.webcati.enums;

public enum WEBCATI_ACTION {
	changequota, connectprojects, getcurrentinterviews, getsurveylist, getquota, getscreen, getscreenlist, getfinishcodes, postedit;
}
