package quabedex.base.enums;

/** Where a survey file lies: the backup folder, the survey folder, or one of its subfolders. */
public enum LOCATION {
	backup, database, doc, gtc, surveyroot, text;
}
