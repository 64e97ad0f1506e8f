/*
 * Rights tested on a login; JSONCreator requires viewreporting before building data.
 */
package quabedex.base.enums;

public enum USERRIGHT {
	createsurvey, editdatasets, editquota, editsurvey, editusers, exportdata, license, translate, usecapi, viewallsurveys, viewreporting, viewserverstatus;
}
