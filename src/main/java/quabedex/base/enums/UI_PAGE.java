/*
 * Page names that Base carries to choose the CAPI view shown.
 */
package quabedex.base.enums;

public enum UI_PAGE {
	capilogin, capiserverlogin, capiserversurveylist;
}
