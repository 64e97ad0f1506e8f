/*
 * Two action names in lower case, getsurveylist and getidstates.
 */
package de.jalvivan.q.maildispatcher;

public enum MAILDISPATCHER_ACTION {
	getsurveylist, getidstates;
}
