/*
 * Seven constants naming the possible outcomes of starting a survey.
 */
package quabedex.base.enums;

public enum SURVEYSTARTRESULT {
	success, brokenlink, idclosed, idinvalid, idinvalidstate, inuse, surveyclosed;
}
