/*
 * Bundles the server's storage and file operations behind one interface: logs, survey files and
 * folders, settings, exports, quotas, respondent ids, cases and sessions, users, licence data and
 * admin tables. Script actions reach it through SurveyScript.getRepository() or get it passed in;
 * readdatafile and readtextressource read survey files with readFile, and QuotaVar scans getQuotas
 * whenever its value is read. Surveys are passed as strings, cases by their lfd.
 */
package quabedex.base;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.jalvivan.q.capi.model.UploadEntry;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.CatiSettings;
import quabedex.base.json.model.Datalist;
import quabedex.base.json.model.Feedback;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.LicenseInformation;
import quabedex.base.zip.ZipContentSelection;
import quabedex.html.server.Datalists;

/**
 * Access to the files of the server and its surveys. FileRessourceAccess works on the folders named
 * in qonline.cfg, ArchiveRessourceAccess on the archive.
 */
public interface RessourceAccess
{
	// logging: server log and per-survey log

	void log(LOGLEVEL level, String message);

	void logRequest(String line);

	/**
	 * Survey-bound log entry with the survey given by name; the next overload takes the running
	 * script instead, and addLogEntry takes a prepared LogEntry.
	 */
	void log(LOGLEVEL level, String survey, String message);

	void log(LOGLEVEL level, SurveyScript script, String message);

	void addLogEntry(String survey, LogEntry entry);

	File getServerLog();

	File getRequestLog();

	File getSurveyLog(String survey);

	ExportWriter getCaseHistory(String survey);

	// folders and files

	String getSurveyPath();

	String getTempPath();

	String getBasePath();

	File getTempFile(String name);

	/**
	 * ReadDataFileAction reports a null or empty result as a missing file; ReadTextRessourceAction
	 * reports only null, so an empty file there changes no texts.
	 */
	ExportWriter readFile(String survey, String name);

	/**
	 * Counterpart of readFile with the same survey and name arguments; the content goes in as an
	 * ExportWriter of lines.
	 */
	boolean saveFile(String survey, String name, ExportWriter content);

	boolean deleteFile(String survey, String name);

	FileStatus getFileStatus(String survey, String name);

	ExportWriter listSurveyFiles(String survey);

	ExportWriter listMediaFiles(String survey);

	boolean validateResource(Logger logger, String survey, String name);

	DefinitionReader loadDefinition(String survey, Logger logger, String[] params);

	ExportWriter getScript(String survey, Logger logger);

	boolean writeImage(String survey, String name, OutputStream out);

	boolean storeHotspotFile(String survey, String name, byte[] content);

	boolean storePageImage(String survey, String name, byte[] content);

	boolean storeUpload(InputStream in, String survey, String lfd, String questionId, String path, UploadOptions options);

	File captureUrl(String url, File target, int delay, int width);

	boolean writeFeedback(Feedback feedback, InputStream screenshot);

	// surveys

	boolean hasSurvey(String survey);

	ExportWriter getSurveys(LoginID login);

	SurveySettings getSurveySettings(String survey);

	boolean saveSurveySettings(String survey, SurveySettings settings);

	boolean saveCatiSettings(String survey, CatiSettings settings);

	SurveyOrder getSurveyOrder();

	boolean setSelectedSurvey(String uid, String survey);

	ReportingConfig getReportingConfig(String survey);

	ReportingUserFilter getReportingFilter(String survey, String uid);

	ExportWriter getSurveyInfo(String survey);

	ExportWriter getOverviewData(String survey);

	/**
	 * Read and write a survey's install id as a long; RenderOptions.isInstallCheckEnabled decides
	 * whether surveys get it.
	 */
	long getInstallId(String survey);

	void setInstallId(String survey, long installId);

	void prepareVarInc(String survey, VarIncSettings settings);

	boolean saveExport(ExportWriter content, String survey, String encoding);

	File writeScreens(SurveyScript script, String survey, List<?> items);

	void savePrequotaNames(String survey, String[] names);

	Colmap getColmap(String survey);

	String[] getPreloadVariables(String survey);

	/**
	 * Gives name-to-value strings for one respondent, the same shape the data file actions pass to
	 * SurveyScript.setVariableValues.
	 */
	Map<String, String> loadPreloadValues(String survey, String respondentId);

	ElementList loadWhitelist(String survey, String name);

	Datalist getDatalist(Datalists datalists, String survey, String name);

	void clearCache(String survey);

	byte[] createZip(String survey, ZipContentSelection selection, boolean media);

	File createTextExport(File source);

	File createGtcExport(File source);

	File getBackupFile(String survey, String name);

	File getArchiveFile(String survey);

	boolean archiveSurvey(String survey, List<String> errors);

	boolean restoreSurvey(File file, String survey, boolean backup);

	boolean importUploadedData(String survey, String lfd, File file);

	void clearSurveyData(String survey);

	void cleanup(LoginID login, String survey);

	boolean deleteSurvey(String survey);

	// statistics and tables

	ExportWriter loadStatistics(String survey);

	ExportWriter getStatisticsSource(String survey);

	LineBuffer getReportingStatistics(String survey);

	File getStatisticsDir(String survey, String user);

	boolean isGtcAccepted();

	File createGtcTable(String survey, File dir, GTC_RESULT type, List<String> errors);

	File exportInterviewAddresses(String survey, SurveyScript script, List<String> errors);

	// quotas

	LinkedList<QuotaEntity> getQuotas(String survey);

	/**
	 * Variant for a login; each QuotaEntity keeps the blank-separated users who may see it in
	 * getUsers.
	 */
	LinkedList<QuotaEntity> getQuotas(String survey, LoginID login);

	QuotaStatus getQuotaStatus(String survey);

	/**
	 * Quotas come keyed by name; QuotaEntity's equals and hashCode also compare only the name.
	 */
	void saveQuotas(LoginID login, String survey, Map<String, QuotaEntity> quotas);

	/**
	 * The quotas to delete are given by name in an ExportWriter.
	 */
	void deleteQuotas(LoginID login, String survey, ExportWriter names);

	void refreshQuotas(LoginID login, String survey);

	void resetData(LoginID login, String survey);

	// respondent ids

	void assignId(String survey, IdAssignment assignment);

	String nextTestId(String survey);

	/**
	 * The multi flag recurs in removeRespondentId and addIds.
	 */
	List<IDEntry> getIdEntries(String survey, boolean multi);

	void releaseIds(String survey, Set<String> ids);

	IDUploadResult importCsvRows(String survey, String[] header, Map<String, String[]> rowsById);

	List<DataIdentifier> getDataIdentifiers(String survey, String id);

	// cases and sessions

	void registerCase(String survey, String respondentKey);

	/**
	 * loadSession and loadCase both give a SessionState; saveSession takes such a state back with
	 * a writeable flag.
	 */
	SessionState loadSession(String survey, String respId, String lfd, boolean open, boolean control);

	SessionState loadCase(String survey, String lfd);

	List<String> findCancelledCases(String survey, String respId);

	void resumeCase(String survey, String respId);

	void saveSession(SessionState state, boolean writeable);

	void updateCase(String survey, String respondentId, boolean completed);

	boolean resetCase(String survey, String respId);

	boolean clearQuestionData(String survey, String lfd, String questionId);

	String[] getCsvHeader(String survey);

	void setCookie(String survey, SessionCookie cookie);

	void addUpload(UploadEntry entry);

	List<UploadEntry> getUploads();

	File createUploadFile(UploadEntry entry);

	void removeUpload(UploadEntry entry);

	// users

	LinkedList<LoginID> getUsers();

	LoginID getUser(String uid);

	boolean hasUser(String uid);

	String saveUser(LoginID login);

	void removeUser(String uid);

	/**
	 * Returns the LoginID for a company, name and password; loginByApiKey is the key-based route
	 * to a LoginID.
	 */
	LoginID login(String company, String name, String password);

	LoginID loginByApiKey(String key);

	// licence

	boolean hasLicenseFile();

	String readLicenseFile();

	void confirmLicense();

	LicenseInformation loadLicenseInformation();

	String loadLicenseKey();

	boolean saveLicenseInformation(LicenseInformation info);

	// admin pages (PageSender)

	/** the data of the survey (a ';'-separated table), or with openMedia a zip of it with the media; null with errors */
	File exportData(String survey, boolean openMedia, List<String> errors);

	/** a table of the survey's data: data, deleted or ids, as ';'-separated text; null with errors */
	File exportDbTable(String survey, String table, boolean header, List<String> errors);

	/**
	 * Error texts go into the given list, as with exportData and exportDbTable.
	 */
	boolean rebuildData(String survey, List<String> errors);

	/** the raw data of the saved (or the deleted) interviews: a header line, then one case a line, ';'-separated, lfd first */
	ExportWriter getNativeData(String survey, boolean deleted);

	/**
	 * deleteCase and recoverCase address one case by its lfd, the key that leads each
	 * getNativeData row.
	 */
	boolean deleteCase(String survey, String lfd);

	boolean recoverCase(String survey, String lfd);

	/**
	 * Writes one variable of one case, the value as text.
	 */
	boolean saveVariable(String survey, String lfd, String name, String value);

	boolean saveColmap(String survey, ExportWriter lines);

	/**
	 * Creates count new ids; the result type is shared with addIds, importIdCsv and importCsvRows.
	 */
	IDUploadResult generateIds(String survey, int count);

	boolean setIdState(String survey, String respondentId, quabedex.base.enums.IDSTATE state);

	boolean removeRespondentId(String survey, String respondentId, boolean multi);

	List<IDEntry> queryIdEntries(String survey, quabedex.base.json.model.DataTablesRequest request);

	IDUploadResult addIds(String[] ids, String survey, boolean multi);

	IDUploadResult importIdCsv(InputStream in, String survey);

	List<Feedback> getFeedback(String survey);

	/**
	 * A feedback entry is picked by a long time value rather than an index.
	 */
	boolean deleteFeedback(String survey, long time);

	boolean createSurvey(String survey, LoginID owner);

	boolean saveReportingConfig(String survey, ReportingConfig config);

	/**
	 * Takes the content as a stream beside the survey and file name, where storeHotspotFile and
	 * storePageImage take byte arrays.
	 */
	boolean storeGtcFile(String survey, String name, InputStream in);
}
