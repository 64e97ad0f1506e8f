package quabedex.base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.google.gson.reflect.TypeToken;

import de.jalvivan.q.capi.model.UploadEntry;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.CatiSettings;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.Datalist;
import quabedex.base.json.model.Feedback;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.JsonMapper;
import quabedex.base.misc.LicenseInformation;
import quabedex.base.zip.ZipContentSelection;
import quabedex.html.server.AdminActionHandler;
import quabedex.html.server.Datalists;

/**
 * RessourceAccess on the folders named in qonline.cfg. Paths are used as configured (relative
 * paths are relative to the working directory).
 *
 * <pre>
 * appPath/                      templates (admintempl.html, gui/..., template.html, ...), res/*.lang
 * appPath/users.json            the users: LoginID objects, passwords as "sha:" + hash
 * appPath/license/              license.key (the key file), server.key, license.json
 * documentRoot/server.log       the server log
 * documentRoot/request.log      the request log, one line per HTTP request
 * documentRoot/temp/            temporary and download files
 * documentRoot/gtc/&lt;s&gt;/&lt;user&gt;/ tables made by the gtc program
 * documentRoot/feedback/&lt;s&gt;/    feedback (JSON) and screenshots
 * surveyPath/&lt;s&gt;/               the survey; config.json, reporting.json, id lists and survey.log
 *                               are SurveyRepository2's
 *   text/&lt;s&gt;.q                 the script; text/ also holds the other text files
 *   preload.csv                 "ID;var1;..." and one row per respondent id (values to preload)
 *   quotas.lst                  one quota per line: name, current, target, description, users (tabs)
 *   colmap.json, varinc.txt, prequotas.lst, installid.lst, testcount.lst, surveystats.cfg
 *   database/cases/&lt;lfd&gt;.json  the saved interviews (SessionState); database/data/&lt;lfd&gt;.dat data
 * mediaRoot/&lt;s&gt;/               uploads of upload questions
 * backupPath/&lt;s&gt;/               backups and archives
 * </pre>
 *
 * ArchiveRessourceAccess keeps the interviews (database/) below its archive folder instead.
 */
public class FileRessourceAccess implements RessourceAccess
{
	private static final String UTF8 = "UTF-8";

	protected final AdminActionHandler server;
	protected final String surveyPath;
	protected final String mediaRoot;
	protected final String appPath;
	protected final String documentRoot;
	protected final Logger logger;
	protected final File gtcApp;
	protected final String binPath;
	protected final String backupPath;
	/** The folder whose survey subfolders hold database/ (the interviews). */
	protected String caseRoot;
	protected final SurveyRepository2 repository;

	/**
	 * Per survey, filled by getQuotas(); every access locks the map itself.
	 */
	private final Map<String, LinkedList<QuotaEntity>> quotaCache = new HashMap<String, LinkedList<QuotaEntity>>();
	/**
	 * Entries "survey/respondentKey", in memory only, so empty after a restart.
	 */
	private final Set<String> registeredCases = new HashSet<String>();
	/**
	 * Keyed "survey/respondent id"; in memory only.
	 */
	private final Map<String, SessionCookie> cookies = new HashMap<String, SessionCookie>();

	public FileRessourceAccess(AdminActionHandler server, String surveyPath, String mediaRoot, String appPath,
			String documentRoot, Logger logger, File gtcApp, String binPath)
	{
		this.server = server;
		this.surveyPath = surveyPath;
		this.mediaRoot = mediaRoot;
		this.appPath = appPath;
		this.documentRoot = documentRoot;
		this.logger = logger;
		this.gtcApp = gtcApp;
		this.binPath = binPath;
		// Without a server, or without a backup path from it, backups go to documentRoot/backup.
		String backup = server != null ? server.getBackupPath() : null;
		this.backupPath = backup != null ? backup : PathBuilder.build(documentRoot, "backup").getPath();
		// Not final; interviews lie under surveyPath unless caseRoot is changed later.
		this.caseRoot = surveyPath;
		// Created last, so all paths are set when the repository receives this object.
		this.repository = new SurveyRepository2(server, this);
	}

	// ------------------------------------------------------------------ logging

	@Override
	public void log(LOGLEVEL level, String message)
	{
		// Local server time; the fields are separated by tabs.
		appendLine("server.log", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + level.name() + "\t" + message);
		if (logger != null)
		{
			if (level == LOGLEVEL.ERROR)
				logger.error(message);
			else if (level == LOGLEVEL.WARNING)
				logger.warning(message);
			else
				logger.info(message);
		}
	}

	@Override
	public void logRequest(String line)
	{
		appendLine("request.log", line);
	}

	/**
	 * Synchronized so lines of concurrent calls don't interleave; each line opens and closes the
	 * file.
	 */
	private synchronized void appendLine(String logName, String line)
	{
		ExportWriter ew = new ExportWriter();
		ew.addLine(line);
		try
		{
			ew.appendTo(PathBuilder.build(documentRoot, logName));
		}
		catch (IOException e)
		{
			// Printed rather than logged, since log() would call this method again.
			e.printStackTrace();
		}
	}

	@Override
	public void log(LOGLEVEL level, String survey, String message)
	{
		repository.logSurvey(level, survey, message);
	}

	@Override
	public void log(LOGLEVEL level, SurveyScript script, String message)
	{
		repository.logInterview(level, script, message);
	}

	/**
	 * Writes a finish record of an interview into the survey log.
	 */
	@Override
	public void addLogEntry(String survey, LogEntry entry)
	{
		if (!hasSurvey(survey))
			return;
		// Level 2 becomes WARNING, any other level INFO.
		LOGLEVEL level = entry.getLevel() == 2 ? LOGLEVEL.WARNING : LOGLEVEL.INFO;
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(entry.getCaseId()).append("] ").append(entry.getMessage());
		// E.g. "[17] done (3): text"; a code of 0 is left out.
		if (entry.getCode() != 0)
			sb.append(" (").append(entry.getCode()).append(')');
		if (entry.getLogMessage() != null)
			sb.append(": ").append(entry.getLogMessage());
		repository.logSurvey(level, survey, sb.toString());
	}

	/**
	 * A copy of the server log (or the request log) in the temp folder; the caller deletes it.
	 */
	@Override
	public File getServerLog()
	{
		return copyLog("server.log");
	}

	@Override
	public File getRequestLog()
	{
		return copyLog("request.log");
	}

	private File copyLog(String logName)
	{
		File log = PathBuilder.build(documentRoot, logName);
		if (!log.exists())
			return null;
		// The millisecond prefix keeps repeated copies apart.
		File copy = getTempFile(System.currentTimeMillis() + logName);
		try
		{
			FileUtils.copyFile(log, copy);
			return copy;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	public File getSurveyLog(String survey)
	{
		return hasSurvey(survey) ? repository.copyLogFile(survey) : null;
	}

	/**
	 * One line per interview: "lfd;respondent id;state;last saved (yyyy-MM-dd HH:mm:ss)".
	 */
	@Override
	public ExportWriter getCaseHistory(String survey)
	{
		ExportWriter ew = new ExportWriter();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (SessionState state : listCases(survey))
		{
			// Here and throughout, getRespondentKey() is the case number (lfd) that names the case
			// file, and getCaseId() is the respondent id.
			ew.addLine(state.getRespondentKey() + ";" + state.getCaseId() + ";" + stateName(state) + ";"
					+ df.format(new Date(state.getLastSaved())));
		}
		return ew;
	}

	// ------------------------------------------------------------------ folders and files

	@Override
	public String getSurveyPath()
	{
		return surveyPath;
	}

	@Override
	public String getTempPath()
	{
		File temp = PathBuilder.build(documentRoot, "temp");
		// Created on every call, so callers don't create the temp folder themselves.
		temp.mkdirs();
		return temp.getPath();
	}

	/**
	 * The backup folder.
	 */
	@Override
	public String getBasePath()
	{
		return backupPath;
	}

	@Override
	public File getTempFile(String name)
	{
		return PathBuilder.build(getTempPath(), name);
	}

	/**
	 * A text file of the survey (its text/ folder, then the survey folder) or, for a null survey
	 * or a file the survey lacks, of the app folder; null if there is none.
	 */
	@Override
	public ExportWriter readFile(String survey, String name)
	{
		if (name == null)
			return null;
		List<File> candidates = new ArrayList<File>();
		if (survey != null)
		{
			candidates.add(PathBuilder.build(surveyPath, survey, "text", name));
			candidates.add(PathBuilder.build(surveyPath, survey, name));
		}
		candidates.add(PathBuilder.build(appPath, name));
		// The first existing candidate wins; if it can't be read the result is null, without
		// trying the others.
		for (File f : candidates)
		{
			if (f.isFile())
			{
				ExportWriter ew = new ExportWriter();
				try
				{
					// The encoding is detected anew, which reads the whole file once more.
					ew.load(f.getPath(), encodingOf(f));
					return ew;
				}
				catch (IOException e)
				{
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public boolean saveFile(String survey, String name, ExportWriter content)
	{
		File f = PathBuilder.build(surveyPath, survey, "text", FileUtils.sanitizeFileName(name));
		try
		{
			// Written as UTF-8 whatever encoding the file had before.
			content.saveToFile(f.getPath(), UTF8);
			return true;
		}
		catch (IOException e)
		{
			log(LOGLEVEL.ERROR, survey, "Couldn't save " + f.getName());
			return false;
		}
	}

	@Override
	public boolean deleteFile(String survey, String name)
	{
		File f = PathBuilder.build(surveyPath, survey, "text", FileUtils.sanitizeFileName(name));
		return f.isFile() && f.delete();
	}

	/**
	 * The encoding of a text file: as listed in text/encoding.lst ("file encoding" per line,
	 * source 1), or detected from the content (source 2): UTF-8 when the bytes are valid UTF-8,
	 * else ISO-8859-1.
	 */
	@Override
	public FileStatus getFileStatus(String survey, String name)
	{
		FileStatus status = new FileStatus();
		ExportWriter list = new ExportWriter();
		if (list.read(PathBuilder.build(surveyPath, survey, "text", "encoding.lst"), UTF8))
		{
			for (String line : list.getLines())
			{
				// Exactly two whitespace-separated fields; the name must match exactly and the
				// first match wins.
				String[] parts = line.trim().split("\\s+");
				if (parts.length == 2 && parts[0].equals(name))
				{
					status.encoding = parts[1];
					status.source = 1;
					return status;
				}
			}
		}
		// Only text/ is looked at, not the survey folder as in readFile().
		File f = PathBuilder.build(surveyPath, survey, "text", name);
		if (f.isFile())
		{
			status.encoding = detectEncoding(f);
			status.source = 2;
		}
		// Neither listed nor present: the status comes back as constructed.
		return status;
	}

	private String encodingOf(File f)
	{
		String enc = detectEncoding(f);
		return enc != null ? enc : UTF8;
	}

	private static String detectEncoding(File f)
	{
		try
		{
			byte[] bytes = Files.readAllBytes(f.toPath());
			// REPORT makes any invalid byte sequence throw; pure ASCII counts as UTF-8.
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
			return UTF8;
		}
		catch (CharacterCodingException e)
		{
			// ISO-8859-1 maps every byte, so the file can always be read with it.
			return "ISO-8859-1";
		}
		catch (IOException e)
		{
			// null on a read error; encodingOf() then uses UTF-8.
			return null;
		}
	}

	@Override
	public ExportWriter listSurveyFiles(String survey)
	{
		return listNames(PathBuilder.build(surveyPath, survey, "text"));
	}

	@Override
	public ExportWriter listMediaFiles(String survey)
	{
		return listNames(PathBuilder.build(mediaRoot, survey));
	}

	private static ExportWriter listNames(File dir)
	{
		File[] files = dir.listFiles();
		// A missing folder gives null, not an empty list.
		if (files == null)
			return null;
		// Sorted by path, so by name within the folder.
		Arrays.sort(files);
		ExportWriter ew = new ExportWriter();
		for (File f : files)
		{
			ew.addLine(f.getName());
		}
		return ew;
	}

	/**
	 * True if the survey has the file; otherwise the error goes to the logger.
	 */
	@Override
	public boolean validateResource(Logger logger, String survey, String name)
	{
		// Also finds files of the app folder, as readFile() does.
		if (readFile(survey, name) != null)
			return true;
		if (logger != null)
			logger.error(Ressources.texts.get("ERR_FILE_NOT_FOUND") + " [" + name + "]");
		return false;
	}

	/**
	 * The survey's script text/&lt;survey&gt;.q as commands; null (and an error to the logger) if
	 * it can't be read.
	 */
	@Override
	public DefinitionReader loadDefinition(String survey, Logger logger, String[] params)
	{
		ExportWriter script = getScript(survey, logger);
		if (script == null)
			return null;
		// Joined with \n so the reader's line numbers match the file's.
		return new DefinitionReader(String.join("\n", script.getLines()), survey + ".q");
	}

	@Override
	public ExportWriter getScript(String survey, Logger logger)
	{
		File f = PathBuilder.build(surveyPath, survey, "text", survey + ".q");
		ExportWriter ew = new ExportWriter();
		if (!ew.read(f, encodingOf(f)))
		{
			if (logger != null)
				logger.error(Ressources.texts.get("ERR_SCRIPT_MISSING") + " [" + f.getPath() + "]");
			return null;
		}
		return ew;
	}

	/**
	 * Streams the screenshot of a feedback (writeFeedback).
	 */
	@Override
	public boolean writeImage(String survey, String name, OutputStream out)
	{
		// Same folder naming as writeFeedback() and feedbackDir().
		File f = PathBuilder.build(documentRoot, "feedback", survey != null ? FileUtils.sanitizeFileName(survey) : "_", FileUtils.sanitizeFileName(name));
		if (!f.isFile())
			return false;
		try
		{
			Files.copy(f.toPath(), out);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public boolean storeHotspotFile(String survey, String name, byte[] content)
	{
		return writeBytes(PathBuilder.build(surveyPath, survey, "text", FileUtils.sanitizeFileName(name)), content);
	}

	@Override
	public boolean storePageImage(String survey, String name, byte[] content)
	{
		return writeBytes(PathBuilder.build(surveyPath, survey, "text", "pages", FileUtils.sanitizeFileName(name)), content);
	}

	private static boolean writeBytes(File f, byte[] content)
	{
		// Parent folders first, since Files.write doesn't create them.
		f.getAbsoluteFile().getParentFile().mkdirs();
		try
		{
			Files.write(f.toPath(), content);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Saves an upload of an upload question as mediaRoot/&lt;survey&gt;/&lt;path&gt;; refused if its
	 * extension is not allowed or it is larger than the allowed size (KB).
	 */
	@Override
	public boolean storeUpload(InputStream in, String survey, String lfd, String questionId, String path, UploadOptions options)
	{
		if (in == null || path == null)
			return false;
		// Only the extension of the last name segment is checked, before anything is written.
		if (options != null && !options.accepts(new File(path).getName()))
			return false;
		File target = PathBuilder.build(mediaRoot, survey, path);
		target.getAbsoluteFile().getParentFile().mkdirs();
		try
		{
			// The size is known only after copying, so an oversized file is written and then
			// deleted. The limit is in KB: 500 allows 512000 bytes.
			long size = Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (options != null && size > options.getMaxFileSize() * 1024L)
			{
				Files.delete(target.toPath());
				return false;
			}
			return true;
		}
		catch (IOException e)
		{
			log(LOGLEVEL.ERROR, survey, "Couldn't store upload " + path + " of case " + lfd);
			return false;
		}
	}

	/**
	 * Takes a screenshot of the page with headless chromium (binPath/chromium if present, else
	 * from the PATH); null if that fails.
	 */
	@Override
	public File captureUrl(String url, File target, int delay, int width)
	{
		File local = PathBuilder.build(binPath, "chromium");
		// A file that doesn't exist can't execute, so chromium is then looked up on the PATH.
		String program = local.canExecute() ? local.getPath() : "chromium";
		// chromium takes the image type from the file name
		if (!target.getName().endsWith(".png"))
			target = new File(target.getPath() + ".png");
		target.getAbsoluteFile().getParentFile().mkdirs();
		File profile = null;
		try
		{
			// A fresh profile folder per call, removed in finally whatever the outcome.
			profile = Files.createTempDirectory("chromium").toFile();
			// A negative delay counts as 0; the window height is fixed at 1024.
			List<String> cmd = Arrays.asList(program, "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
					"--disable-background-networking", "--disable-component-update", "--disable-sync", "--user-data-dir=" + profile,
					"--virtual-time-budget=" + Math.max(0, delay), "--screenshot=" + target.getAbsolutePath(),
					"--window-size=" + width + ",1024", url);
			// The output is discarded so a full pipe can't stall the program.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// At most 120 s; after that the process is killed and null returned.
			if (!p.waitFor(120, TimeUnit.SECONDS))
			{
				p.destroyForcibly();
				return null;
			}
			// Success is judged by the image file alone.
			return target.exists() ? target : null;
		}
		catch (IOException e)
		{
			log(LOGLEVEL.ERROR, "Couldn't start capture program " + program);
			return null;
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag that InterruptedException cleared.
			Thread.currentThread().interrupt();
			return null;
		}
		finally
		{
			if (profile != null)
				deleteTree(profile);
		}
	}

	/**
	 * Saves the feedback as documentRoot/feedback/&lt;survey&gt;/&lt;time&gt;.json and its screenshot
	 * as &lt;time&gt;.png.
	 */
	@Override
	public boolean writeFeedback(Feedback feedback, InputStream screenshot)
	{
		String survey = feedback.getSurvey() != null ? FileUtils.sanitizeFileName(feedback.getSurvey()) : "_";
		File dir = PathBuilder.build(documentRoot, "feedback", survey);
		dir.mkdirs();
		// The time is the file name, so two feedbacks with the same time share their files.
		String base = String.valueOf(feedback.getTime());
		try
		{
			FileUtils.writeJson(new File(dir, base + ".json"), feedback, UTF8);
			if (screenshot != null)
				Files.copy(screenshot, new File(dir, base + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	// ------------------------------------------------------------------ surveys

	@Override
	public boolean hasSurvey(String survey)
	{
		return survey != null && !survey.isEmpty() && PathBuilder.build(surveyPath, survey).isDirectory();
	}

	/**
	 * The names of the surveys the user may see, one per line.
	 */
	@Override
	public ExportWriter getSurveys(LoginID login)
	{
		return repository.listAccessibleSurveys(login, false);
	}

	@Override
	public SurveySettings getSurveySettings(String survey)
	{
		return repository.getSurveySettings(survey);
	}

	@Override
	public boolean saveSurveySettings(String survey, SurveySettings settings)
	{
		return repository.saveSurveySettings(survey, settings);
	}

	@Override
	public boolean saveCatiSettings(String survey, CatiSettings settings)
	{
		return repository.setCatiSettings(survey, settings);
	}

	@Override
	public SurveyOrder getSurveyOrder()
	{
		return repository.getSurveyOrder();
	}

	@Override
	public boolean setSelectedSurvey(String uid, String survey)
	{
		return repository.recordSurveyAccess(survey, uid);
	}

	@Override
	public ReportingConfig getReportingConfig(String survey)
	{
		return repository.getReportingConfig(survey);
	}

	@Override
	public ReportingUserFilter getReportingFilter(String survey, String uid)
	{
		return repository.getReportingUserFilter(survey, uid);
	}

	/**
	 * "key=value" lines: title, active, completed, open, total.
	 */
	@Override
	public ExportWriter getSurveyInfo(String survey)
	{
		SurveySettings settings = getSurveySettings(survey);
		int completed = 0;
		int open = 0;
		List<SessionState> cases = listCases(survey);
		for (SessionState state : cases)
		{
			// Every unfinished case counts as open here, unlike the open/abandoned split of
			// getStatisticsSource().
			if (state.isCompleted())
				completed++;
			else
				open++;
		}
		ExportWriter ew = new ExportWriter();
		// Without a title, the survey name is shown.
		ew.addLine("title=" + (settings.getTitle() != null ? settings.getTitle() : survey));
		ew.addLine("active=" + settings.isActive());
		ew.addLine("completed=" + completed);
		ew.addLine("open=" + open);
		ew.addLine("total=" + cases.size());
		return ew;
	}

	/**
	 * One line per interview: "time;state" with the time of its last save in ms.
	 */
	@Override
	public ExportWriter getOverviewData(String survey)
	{
		ExportWriter ew = new ExportWriter();
		for (SessionState state : listCases(survey))
		{
			ew.addLine(state.getLastSaved() + ";" + stateName(state));
		}
		return ew;
	}

	@Override
	public long getInstallId(String survey)
	{
		// 0 while installid.lst is missing or unreadable.
		return readNumber(PathBuilder.build(surveyPath, survey, "installid.lst"), 0);
	}

	@Override
	public void setInstallId(String survey, long installId)
	{
		writeNumber(PathBuilder.build(surveyPath, survey, "installid.lst"), installId);
	}

	private static long readNumber(File f, long fallback)
	{
		ExportWriter ew = new ExportWriter();
		// Read in the default charset; only the first line counts.
		if (!ew.read(f, null) || ew.isEmpty())
			return fallback;
		try
		{
			return Long.parseLong(ew.getLines()[0].trim());
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}

	private static boolean writeNumber(File f, long value)
	{
		ExportWriter ew = new ExportWriter();
		ew.addLine(String.valueOf(value));
		return ew.save(f);
	}

	/**
	 * Removes the previous varinc file before a new one is made.
	 */
	@Override
	public void prepareVarInc(String survey, VarIncSettings settings)
	{
		File f = PathBuilder.build(surveyPath, survey, "varinc.txt");
		if (f.exists() && !f.delete())
			log(LOGLEVEL.ERROR, survey, "Couldn't delete " + f.getName());
	}

	/**
	 * Saves the varinc export as varinc.txt in the given encoding.
	 */
	@Override
	public boolean saveExport(ExportWriter content, String survey, String encoding)
	{
		try
		{
			// RuntimeException too, as an unknown encoding name throws unchecked.
			content.saveToFile(PathBuilder.build(surveyPath, survey, "varinc.txt").getPath(), encoding);
			return true;
		}
		catch (IOException | RuntimeException e)
		{
			log(LOGLEVEL.ERROR, survey, "Couldn't save varinc.txt");
			return false;
		}
	}

	/**
	 * Writes the rendered screens into one HTML file in the temp folder.
	 */
	@Override
	public File writeScreens(SurveyScript script, String survey, List<?> items)
	{
		ExportWriter ew = new ExportWriter();
		ew.addLine("<!DOCTYPE html>");
		ew.addLine("<html><head><meta charset=\"UTF-8\"><title>" + survey + "</title></head><body>");
		for (Object item : items)
		{
			// String.valueOf, so a null item gives "null".
			ew.addLine(String.valueOf(item));
		}
		ew.addLine("</body></html>");
		File f = getTempFile(survey + "_" + System.currentTimeMillis() + "_screens.html");
		try
		{
			ew.saveToFile(f.getPath(), UTF8);
			return f;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	public void savePrequotaNames(String survey, String[] names)
	{
		// Written in the default charset; a failed save is not reported.
		new ExportWriter(names).save(PathBuilder.build(surveyPath, survey, "prequotas.lst"));
	}

	/**
	 * The column map saved as colmap.json; null without one.
	 */
	@Override
	public Colmap getColmap(String survey)
	{
		File f = PathBuilder.build(surveyPath, survey, "colmap.json");
		if (!f.isFile())
			return null;
		try
		{
			return FileUtils.readJson(f, Colmap.class, UTF8);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * The header of preload.csv: "ID" and the names of the preloaded variables; null without
	 * preload data.
	 */
	@Override
	public String[] getPreloadVariables(String survey)
	{
		ExportWriter ew = new ExportWriter();
		if (!ew.read(PathBuilder.build(surveyPath, survey, "preload.csv"), UTF8) || ew.isEmpty())
			return null;
		// -1 keeps empty trailing column names.
		return ew.getLines()[0].split(";", -1);
	}

	/**
	 * The preloaded values of the respondent by variable name; empty if there are none.
	 */
	@Override
	public Map<String, String> loadPreloadValues(String survey, String respondentId)
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		ExportWriter ew = new ExportWriter();
		if (respondentId == null || !ew.read(PathBuilder.build(surveyPath, survey, "preload.csv"), UTF8) || ew.isEmpty())
			return values;
		String[] lines = ew.getLines();
		String[] header = lines[0].split(";", -1);
		for (int i = 1; i < lines.length; i++)
		{
			String[] row = lines[i].split(";", -1);
			// Rows with another field count are skipped; for a repeated id the later row's values
			// win.
			if (row.length == header.length && row[0].equals(respondentId))
			{
				for (int c = 1; c < header.length; c++)
				{
					values.put(header[c], row[c]);
				}
			}
		}
		return values;
	}

	/**
	 * Stores the extra columns of an id upload (header "ID;T;var1;...") in preload.csv; rows of
	 * ids already there are replaced.
	 */
	@Override
	public IDUploadResult importCsvRows(String survey, String[] header, Map<String, String[]> rowsById)
	{
		IDUploadResult result = new IDUploadResult();
		// Columns 0 and 1 are ID and T, so at least one further column is needed.
		if (header == null || header.length <= 2 || rowsById.isEmpty())
			return result;
		Map<String, String> rows = new LinkedHashMap<String, String>();
		File f = PathBuilder.build(surveyPath, survey, "preload.csv");
		ExportWriter old = new ExportWriter();
		// Only the rows are kept; the old header is replaced by the new one.
		if (old.read(f, UTF8) && old.size() > 1)
		{
			String[] lines = old.getLines();
			for (int i = 1; i < lines.length; i++)
			{
				// The key is the text before the first ';'.
				rows.put(lines[i].split(";", 2)[0], lines[i]);
			}
		}
		for (Map.Entry<String, String[]> e : rowsById.entrySet())
		{
			String[] row = e.getValue();
			StringBuilder sb = new StringBuilder(e.getKey());
			for (int c = 2; c < row.length; c++)
			{
				// A ';' inside a value becomes ',', keeping the columns aligned:
				// {"A7","x","a;b","c"} gives "A7;a,b;c".
				sb.append(';').append(row[c].replace(';', ','));
			}
			// An id already present keeps its position with the new row; new ids go at the end.
			rows.put(e.getKey(), sb.toString());
		}
		ExportWriter out = new ExportWriter();
		StringBuilder head = new StringBuilder("ID");
		for (int c = 2; c < header.length; c++)
		{
			head.append(';').append(header[c]);
		}
		out.addLine(head.toString());
		out.addLines(new ArrayList<String>(rows.values()));
		try
		{
			out.saveToFile(f.getPath(), UTF8);
		}
		catch (IOException e)
		{
			result.getErrors().add(Ressources.texts.get("ERR_WRITE_FILE") + " [preload.csv]");
		}
		return result;
	}

	/**
	 * The whitelist of a script check: a JSON ElementList in the survey's text folder.
	 */
	@Override
	public ElementList loadWhitelist(String survey, String name)
	{
		ExportWriter ew = readFile(survey, name);
		if (ew == null)
			return null;
		// The lines are joined again into one JSON text.
		return JsonMapper.fromJson(String.join("\n", ew.getLines()), ElementList.class);
	}

	/**
	 * A datalist of the survey: the JSON file of that name in its text folder.
	 */
	@Override
	public Datalist getDatalist(Datalists datalists, String survey, String name)
	{
		ExportWriter ew = readFile(survey, name);
		if (ew == null)
			return null;
		// The lines are joined again into one JSON text.
		return JsonMapper.fromJson(String.join("\n", ew.getLines()), Datalist.class);
	}

	@Override
	public void clearCache(String survey)
	{
		synchronized (quotaCache)
		{
			// The next getQuotas() reads quotas.lst again.
			quotaCache.remove(survey);
		}
	}

	/**
	 * Zips the chosen parts of the survey: text, gtc, data (database), quota, ids, configs,
	 * counter, and with media the uploads.
	 */
	@Override
	public byte[] createZip(String survey, ZipContentSelection selection, boolean media)
	{
		File dir = PathBuilder.build(surveyPath, survey);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			// Parts that don't exist are left out without an error.
			if (selection.isText())
				zipTree(zip, new File(dir, "text"), "text/");
			if (selection.isGtc())
				zipTree(zip, new File(dir, "gtc"), "gtc/");
			// Taken from caseRoot, which may differ from surveyPath.
			if (selection.isData())
				zipTree(zip, PathBuilder.build(caseRoot, survey, "database"), "database/");
			if (selection.isQuota())
				zipTree(zip, new File(dir, "quotas.lst"), "");
			if (selection.isIds())
			{
				zipTree(zip, new File(dir, "respo.lst"), "");
				zipTree(zip, new File(dir, "respm.lst"), "");
				zipTree(zip, new File(dir, "preload.csv"), "");
			}
			if (selection.isConfigs())
			{
				zipTree(zip, new File(dir, "config.json"), "");
				zipTree(zip, new File(dir, "reporting.json"), "");
			}
			if (selection.isCounter())
				zipTree(zip, new File(dir, "lfdcount.lst"), "");
			if (media)
				zipTree(zip, PathBuilder.build(mediaRoot, survey), "media/");
		}
		catch (IOException e)
		{
			log(LOGLEVEL.ERROR, survey, "Couldn't create zip");
			return null;
		}
		// The whole zip is held in memory.
		return bytes.toByteArray();
	}

	private static void zipTree(ZipOutputStream zip, File f, String prefix) throws IOException
	{
		if (f.isDirectory())
		{
			File[] files = f.listFiles();
			if (files == null)
				return;
			Arrays.sort(files);
			for (File child : files)
			{
				// Entry names keep the folder path, e.g. text/pages/a.png; empty folders get no
				// entry.
				zipTree(zip, child, prefix + (child.isDirectory() ? child.getName() + "/" : ""));
			}
		}
		else if (f.isFile())
		{
			zip.putNextEntry(new ZipEntry(prefix + f.getName()));
			Files.copy(f.toPath(), zip);
			zip.closeEntry();
		}
	}

	private static void unzip(File zipFile, File target) throws IOException
	{
		File root = target.getCanonicalFile();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile)))
		{
			ZipEntry entry;
			boolean any = false;
			while ((entry = in.getNextEntry()) != null)
			{
				any = true;
				File out = new File(root, entry.getName()).getCanonicalFile();
				// An entry resolving outside the target, e.g. "../x", stops the unzip; entries
				// before it stay written.
				if (!out.toPath().startsWith(root.toPath()))
					throw new IOException("Bad entry " + entry.getName());
				if (entry.isDirectory())
				{
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				// REPLACE_EXISTING: unpacked files overwrite existing ones.
				Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// a file that is no zip archive reads as one without entries
			if (!any)
				throw new IOException("No zip archive: " + zipFile.getName());
		}
	}

	/**
	 * A copy of a survey text file, re-encoded to UTF-8, in the temp folder; the caller deletes it.
	 */
	@Override
	public File createTextExport(File source)
	{
		// Returned even when nothing was written; the file then doesn't exist.
		File copy = getTempFile(System.currentTimeMillis() + "_" + source.getName());
		ExportWriter ew = new ExportWriter();
		if (source.isFile() && ew.read(source, encodingOf(source)))
		{
			try
			{
				ew.saveToFile(copy.getPath(), UTF8);
			}
			catch (IOException e)
			{
				log(LOGLEVEL.ERROR, "Couldn't copy " + source.getPath());
			}
		}
		return copy;
	}

	/**
	 * A copy of a gtc file in the temp folder; the caller deletes it.
	 */
	@Override
	public File createGtcExport(File source)
	{
		File copy = getTempFile(System.currentTimeMillis() + "_" + source.getName());
		if (source.isFile())
		{
			try
			{
				FileUtils.copyFile(source, copy);
			}
			catch (IOException e)
			{
				log(LOGLEVEL.ERROR, "Couldn't copy " + source.getPath());
			}
		}
		return copy;
	}

	/**
	 * A copy of the backup file in a folder of its own in the temp folder (the caller deletes the
	 * folder); null for a name with folder parts or a missing file.
	 */
	@Override
	public File getBackupFile(String survey, String name)
	{
		// The name must be unchanged by sanitizing, so it can't hold folder parts.
		if (name == null || !name.equals(FileUtils.sanitizeFileName(name)))
			return null;
		return copyToDownload(PathBuilder.build(backupPath, survey, name));
	}

	/**
	 * A copy of the survey's newest archive, like getBackupFile().
	 */
	@Override
	public File getArchiveFile(String survey)
	{
		File[] files = PathBuilder.build(backupPath, survey).listFiles((d, n) -> n.startsWith(survey + "_archive_") && n.endsWith(".zip"));
		if (files == null || files.length == 0)
			return null;
		// Names end in yyyyMMddHHmmss, so name order is time order and the last is the newest.
		Arrays.sort(files);
		return copyToDownload(files[files.length - 1]);
	}

	private File copyToDownload(File source)
	{
		if (!source.isFile())
			return null;
		// A folder of its own, so the copy keeps the original name.
		File dir = PathBuilder.build(getTempPath(), "download_" + System.currentTimeMillis());
		dir.mkdirs();
		File copy = new File(dir, source.getName());
		try
		{
			FileUtils.copyFile(source, copy);
			return copy;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Zips the whole survey (with its interviews and uploads) into
	 * backupPath/&lt;survey&gt;/&lt;survey&gt;_archive_&lt;time&gt;.zip and removes it from the server.
	 */
	@Override
	public boolean archiveSurvey(String survey, List<String> errors)
	{
		if (!hasSurvey(survey))
		{
			errors.add(Ressources.texts.get("ERR_SURVEY_MISSING"));
			return false;
		}
		File dir = PathBuilder.build(backupPath, survey);
		dir.mkdirs();
		// Stamped to the second.
		File zipFile = new File(dir, survey + "_archive_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile)))
		{
			zipTree(zip, PathBuilder.build(surveyPath, survey), "");
			// When caseRoot equals surveyPath, database/ is already in the survey folder; zipping
			// it again would duplicate its entries.
			if (!caseRoot.equals(surveyPath))
				zipTree(zip, PathBuilder.build(caseRoot, survey, "database"), "database/");
			zipTree(zip, PathBuilder.build(mediaRoot, survey), "media/");
		}
		catch (IOException e)
		{
			errors.add(Ressources.texts.get("ERR_ARCHIVE") + " " + e.getMessage());
			// The partial zip is removed and the survey stays.
			zipFile.delete();
			return false;
		}
		// The survey is deleted only after the zip is complete.
		if (!deleteSurvey(survey))
		{
			errors.add(Ressources.texts.get("ERR_DELETE_SURVEY"));
			return false;
		}
		log(LOGLEVEL.INFO, "Survey " + survey + " archived to " + zipFile.getPath());
		return true;
	}

	/**
	 * Unpacks a survey package or restore file into the survey's folder; a backup also brings back
	 * its interviews (database/) and uploads (media/).
	 */
	@Override
	public boolean restoreSurvey(File file, String survey, boolean backup)
	{
		File target = PathBuilder.build(surveyPath, survey);
		// Remembered so a failed restore removes only a folder it created itself.
		boolean existed = target.exists();
		target.mkdirs();
		try
		{
			unzip(file, target);
			// the package of a survey of another name: its script runs under the given name
			File text = new File(target, "text");
			File[] scripts = text.listFiles((d, n) -> n.endsWith(".q"));
			File script = new File(text, survey + ".q");
			// Renamed only when the package holds exactly one script.
			if (!script.exists() && scripts != null && scripts.length == 1)
				Files.move(scripts[0].toPath(), script.toPath());
			if (backup)
			{
				moveInto(new File(target, "media"), PathBuilder.build(mediaRoot, survey));
				// With caseRoot equal to surveyPath, the unpacked database/ is already in place.
				if (!caseRoot.equals(surveyPath))
					moveInto(new File(target, "database"), PathBuilder.build(caseRoot, survey, "database"));
			}
			else
			{
				// A package brings no interviews or uploads; any it holds are dropped.
				deleteTree(new File(target, "database"));
				deleteTree(new File(target, "media"));
			}
			// quotas.lst may have been replaced.
			clearCache(survey);
			return true;
		}
		catch (IOException e)
		{
			log(LOGLEVEL.ERROR, survey, "Couldn't restore " + file.getName() + ": " + e.getMessage());
			// An existing survey keeps what was already unpacked.
			if (!existed)
				deleteTree(target);
			return false;
		}
	}

	private static void moveInto(File source, File target) throws IOException
	{
		if (!source.exists())
			return;
		target.mkdirs();
		File[] files = source.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				Files.move(f.toPath(), new File(target, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		deleteTree(source);
	}

	private static boolean deleteTree(File f)
	{
		if (!f.exists())
			return true;
		try
		{
			FileUtils.deleteFile(f);
			// Success means the file or folder is gone afterwards.
			return !f.exists();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Takes the interviews of a CAPI upload (a zip of database/ files) into the survey.
	 */
	@Override
	public boolean importUploadedData(String survey, String lfd, File file)
	{
		File target = PathBuilder.build(caseRoot, survey);
		try
		{
			// Entries must start with database/, as createUploadFile() writes them.
			unzip(file, target);
			log(LOGLEVEL.INFO, survey, "Imported upload " + lfd);
			return true;
		}
		catch (IOException e)
		{
			log(LOGLEVEL.ERROR, survey, "Couldn't import upload " + lfd + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Removes all interviews, the case counter and the unknown ids, and sets every id back to
	 * fresh.
	 */
	@Override
	public void clearSurveyData(String survey)
	{
		// Quotas and their counts are left as they are.
		deleteTree(PathBuilder.build(caseRoot, survey, "database"));
		repository.setLfdCount(survey, 0);
		repository.cleanUnknownIds(survey);
		PathBuilder.build(surveyPath, survey, "surveystats.cfg").delete();
		log(LOGLEVEL.INFO, survey, "Survey data cleared");
	}

	/**
	 * Removes the temporary tables of the survey.
	 */
	@Override
	public void cleanup(LoginID login, String survey)
	{
		deleteTree(PathBuilder.build(documentRoot, "gtc", survey));
		log(LOGLEVEL.INFO, survey, "Cleanup by " + (login != null ? login.getId() : "-"));
	}

	@Override
	public boolean deleteSurvey(String survey)
	{
		// Must be unchanged by sanitizing; an empty name would stand for surveyPath itself.
		if (survey == null || survey.isEmpty() || !survey.equals(FileUtils.sanitizeFileName(survey)))
			return false;
		boolean ok = deleteTree(PathBuilder.build(surveyPath, survey));
		// When caseRoot equals surveyPath this folder is already gone, and deleteTree() of a
		// missing file reports success.
		ok &= deleteTree(PathBuilder.build(caseRoot, survey));
		ok &= deleteTree(PathBuilder.build(mediaRoot, survey));
		clearCache(survey);
		log(LOGLEVEL.INFO, "Survey " + survey + " deleted");
		return ok;
	}

	// ------------------------------------------------------------------ statistics and tables

	/**
	 * One line per interview: "state;last screen"; null if there are none.
	 */
	@Override
	public ExportWriter loadStatistics(String survey)
	{
		List<SessionState> cases = listCases(survey);
		if (cases.isEmpty())
			return null;
		ExportWriter ew = new ExportWriter();
		for (SessionState state : cases)
		{
			ew.addLine(stateName(state) + ";" + state.getCurrentPage());
		}
		return ew;
	}

	/**
	 * The counts of surveystats.cfg ("key=value"), computed from the interviews: open are the
	 * unfinished ones that were resumed on this server or saved within the last day, abandoned the
	 * other unfinished ones.
	 */
	@Override
	public ExportWriter getStatisticsSource(String survey)
	{
		int completed = 0;
		int open = 0;
		int breaks = 0;
		int abandoned = 0;
		// 24 h = 86,400,000 ms before now.
		long dayAgo = System.currentTimeMillis() - 24L * 3600 * 1000;
		List<SessionState> cases = listCases(survey);
		for (SessionState state : cases)
		{
			breaks += state.getBreakCount();
			// registeredCases lives in memory only, so after a restart only the one-day limit
			// applies.
			if (state.isCompleted())
				completed++;
			else if (state.getLastSaved() >= dayAgo || isRegistered(survey, state.getRespondentKey()))
				open++;
			else
				abandoned++;
		}
		ExportWriter ew = new ExportWriter();
		ew.addLine("completed=" + completed);
		ew.addLine("open=" + open);
		ew.addLine("breaks=" + breaks);
		ew.addLine("abandoned=" + abandoned);
		ew.addLine("total=" + cases.size());
		return ew;
	}

	private boolean isRegistered(String survey, String respondentKey)
	{
		synchronized (registeredCases)
		{
			return registeredCases.contains(survey + "/" + respondentKey);
		}
	}

	/**
	 * "element uid..." per quota: the users whose reporting filter shows it.
	 */
	@Override
	public LineBuffer getReportingStatistics(String survey)
	{
		ReportingConfig config = getReportingConfig(survey);
		if (config == null)
			return null;
		Map<String, StringBuilder> lines = new LinkedHashMap<String, StringBuilder>();
		for (Map.Entry<String, ReportingUserFilter> e : config.getUserFilters().entrySet())
		{
			for (String quota : e.getValue().getQuotas())
			{
				StringBuilder sb = lines.get(quota);
				if (sb == null)
				{
					sb = new StringBuilder(quota);
					lines.put(quota, sb);
				}
				// E.g. "q1 u1 u2": the quota and every user whose filter lists it.
				sb.append(' ').append(e.getKey());
			}
		}
		LineBuffer lb = new LineBuffer();
		for (StringBuilder sb : lines.values())
		{
			lb.addLine(sb.toString());
		}
		return lb;
	}

	@Override
	public File getStatisticsDir(String survey, String user)
	{
		File dir = PathBuilder.build(documentRoot, "gtc", survey, FileUtils.sanitizeFileName(user != null ? user : "_"));
		dir.mkdirs();
		return dir;
	}

	/**
	 * True if the table program (gtcApp) is set up.
	 */
	@Override
	public boolean isGtcAccepted()
	{
		return gtcApp != null && gtcApp.isFile();
	}

	/**
	 * Runs the table program: "gtcApp &lt;data file&gt; &lt;type&gt; &lt;output file&gt;" on the survey's
	 * data (database/data.csv, written first) and returns the output, or null with the errors.
	 */
	@Override
	public File createGtcTable(String survey, File dir, GTC_RESULT type, List<String> errors)
	{
		if (!isGtcAccepted())
		{
			errors.add(Ressources.texts.get("INFO_NO_GTC"));
			return null;
		}
		File data = PathBuilder.build(caseRoot, survey, "database", "data.csv");
		// Written afresh on every call, over the previous data.csv.
		writeDataTable(survey, data);
		String ext = type == GTC_RESULT.printfilepdf ? ".pdf" : type == GTC_RESULT.exceloutashtml ? ".xls" : ".html";
		File out = new File(dir, survey + "_table" + ext);
		try
		{
			Process p = new ProcessBuilder(gtcApp.getAbsolutePath(), data.getAbsolutePath(), type.name(), out.getAbsolutePath())
					.redirectErrorStream(true).start();
			// Read fully before waiting, so the program can't stall on a full pipe.
			String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// Short-circuit: exitValue() is asked only once the process has ended, so it doesn't
			// throw.
			if (!p.waitFor(300, TimeUnit.SECONDS) || p.exitValue() != 0 || !out.exists())
			{
				errors.add(output.trim().isEmpty() ? Ressources.texts.get("ERR_GTC") : output.trim());
				return null;
			}
			return out;
		}
		catch (IOException e)
		{
			errors.add(e.getMessage());
			return null;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			errors.add(e.getMessage());
			return null;
		}
	}

	/**
	 * Writes the variables of all interviews as a ';'-separated table with a header row.
	 */
	private boolean writeDataTable(String survey, File target)
	{
		List<String> names = dataNames(survey);
		ExportWriter ew = new ExportWriter();
		// With no variables the header is "lfd;", unlike getNativeData().
		ew.addLine("lfd;" + String.join(";", names));
		for (SessionState state : listCases(survey))
		{
			// Rows come newest first, the order of listCases().
			ew.addLine(state.getRespondentKey() + ";" + String.join(";", dataRow(state, names)));
		}
		try
		{
			ew.saveToFile(target.getPath(), UTF8);
			return true;
		}
		catch (IOException e)
		{
			log(LOGLEVEL.ERROR, survey, "Couldn't write " + target.getName());
			return false;
		}
	}

	/**
	 * Writes the respondent ids and case numbers of the finished interviews into a CSV file in a
	 * folder of its own in the temp folder (the caller deletes the folder).
	 */
	@Override
	public File exportInterviewAddresses(String survey, SurveyScript script, List<String> errors)
	{
		ExportWriter ew = new ExportWriter();
		ew.addLine("lfd;respid;state");
		for (SessionState state : listCases(survey))
		{
			ew.addLine(state.getRespondentKey() + ";" + state.getCaseId() + ";" + stateName(state));
		}
		File dir = PathBuilder.build(getTempPath(), "iaddresses_" + System.currentTimeMillis());
		dir.mkdirs();
		File f = new File(dir, survey + "_iaddresses.csv");
		try
		{
			ew.saveToFile(f.getPath(), UTF8);
			return f;
		}
		catch (IOException e)
		{
			errors.add(e.getMessage());
			return null;
		}
	}

	// ------------------------------------------------------------------ quotas

	/**
	 * The quotas of quotas.lst (name, current, target, description, users; tab-separated).
	 */
	@Override
	public LinkedList<QuotaEntity> getQuotas(String survey)
	{
		synchronized (quotaCache)
		{
			LinkedList<QuotaEntity> cached = quotaCache.get(survey);
			// The whole read runs under the lock; a missing file caches an empty list until
			// clearCache().
			if (cached == null)
			{
				cached = new LinkedList<QuotaEntity>();
				ExportWriter ew = new ExportWriter();
				if (ew.read(PathBuilder.build(surveyPath, survey, "quotas.lst"), UTF8))
				{
					for (String line : ew.getLines())
					{
						String[] f = line.split("\t", -1);
						// Needs at least 5 tab fields; further fields are ignored.
						if (f.length < 5 || f[0].isEmpty())
							continue;
						try
						{
							// current is parsed as int, target as long.
							cached.add(new QuotaEntity(f[0], Integer.parseInt(f[1]), Long.parseLong(f[2]), f[3], f[4]));
						}
						catch (NumberFormatException e)
						{
							log(LOGLEVEL.ERROR, survey, "Invalid quota line: " + line);
						}
					}
				}
				quotaCache.put(survey, cached);
			}
			// copies: a change is kept only when it is saved
			LinkedList<QuotaEntity> copy = new LinkedList<QuotaEntity>();
			for (QuotaEntity q : cached)
				copy.add(new QuotaEntity(q.name, q.current, q.target, q.desc, q.getUsers()));
			return copy;
		}
	}

	/**
	 * The quotas the user may see: all for an admin, else those that list the user's id.
	 */
	@Override
	public LinkedList<QuotaEntity> getQuotas(String survey, LoginID login)
	{
		LinkedList<QuotaEntity> all = getQuotas(survey);
		if (login == null || login.isAdmin())
			return all;
		LinkedList<QuotaEntity> own = new LinkedList<QuotaEntity>();
		for (QuotaEntity q : all)
		{
			String users = q.getUsers();
			// The users field is split on blanks, ',' and ';'; ids must match exactly.
			if (users != null && Arrays.asList(users.split("[\\s,;]+")).contains(login.getId()))
				own.add(q);
		}
		return own;
	}

	private void writeQuotas(String survey, List<QuotaEntity> quotas)
	{
		// Nothing is written for an unknown survey.
		if (!hasSurvey(survey))
			return;
		ExportWriter ew = new ExportWriter();
		for (QuotaEntity q : quotas)
		{
			// Tabs and line breaks in text fields become blanks, so each quota stays one line of
			// five fields.
			ew.addLine(q.name + "\t" + q.current + "\t" + q.target + "\t" + clean(q.desc) + "\t" + clean(q.getUsers()));
		}
		try
		{
			ew.saveToFile(PathBuilder.build(surveyPath, survey, "quotas.lst").getPath(), UTF8);
		}
		catch (IOException e)
		{
			log(LOGLEVEL.ERROR, survey, "Couldn't save quotas.lst");
		}
		// Cleared even after a failed write, so the next read shows the file as it is.
		clearCache(survey);
	}

	private static String clean(String text)
	{
		return text == null ? "" : text.replaceAll("[\t\r\n]", " ");
	}

	/**
	 * Active while the survey has quotas and is active.
	 */
	@Override
	public QuotaStatus getQuotaStatus(String survey)
	{
		return new QuotaStatus(!getQuotas(survey).isEmpty() && getSurveySettings(survey).isActive().booleanValue());
	}

	/**
	 * Replaces the quotas of the same keys and adds the new ones.
	 */
	@Override
	public void saveQuotas(LoginID login, String survey, Map<String, QuotaEntity> quotas)
	{
		synchronized (quotaCache)
		{
			// The lock spans read, merge and write; getQuotas() re-enters the same monitor.
			LinkedList<QuotaEntity> all = getQuotas(survey);
			Map<String, QuotaEntity> byKey = new LinkedHashMap<String, QuotaEntity>();
			for (QuotaEntity q : all)
			{
				byKey.put(q.getKey(), q);
			}
			for (QuotaEntity q : quotas.values())
			{
				// A known key keeps its position with the new quota; new keys go at the end.
				byKey.put(q.getKey(), q);
			}
			writeQuotas(survey, new ArrayList<QuotaEntity>(byKey.values()));
		}
		log(LOGLEVEL.INFO, survey, "Quotas saved by " + (login != null ? login.getId() : "-"));
	}

	/**
	 * Deletes the quotas with the given names.
	 */
	@Override
	public void deleteQuotas(LoginID login, String survey, ExportWriter names)
	{
		Set<String> remove = new HashSet<String>(Arrays.asList(names.getLines()));
		synchronized (quotaCache)
		{
			List<QuotaEntity> kept = new ArrayList<QuotaEntity>();
			for (QuotaEntity q : getQuotas(survey))
			{
				// A line may hold either a quota's name or its key.
				if (!remove.contains(q.name) && !remove.contains(q.getKey()))
					kept.add(q);
			}
			writeQuotas(survey, kept);
		}
		log(LOGLEVEL.INFO, survey, "Quotas deleted by " + (login != null ? login.getId() : "-") + ": " + remove);
	}

	/**
	 * Recounts each quota: the completed interviews whose variable of the quota's name has a value
	 * other than empty or 0.
	 */
	@Override
	public void refreshQuotas(LoginID login, String survey)
	{
		// The cases are read before taking the lock.
		List<SessionState> cases = listCases(survey);
		synchronized (quotaCache)
		{
			List<QuotaEntity> quotas = getQuotas(survey);
			for (QuotaEntity q : quotas)
			{
				int count = 0;
				for (SessionState state : cases)
				{
					if (!state.isCompleted())
						continue;
					for (DataEntity e : state.getVariables())
					{
						// "", " " and "0" don't count; "2" or "0.0" do.
						if (e.getName().equals(q.name) && e.getValue() != null && !e.getValue().trim().isEmpty()
								&& !e.getValue().trim().equals("0"))
							count++;
					}
				}
				q.current = count;
			}
			writeQuotas(survey, quotas);
		}
	}

	/**
	 * Sets the counts of all quotas back to 0.
	 */
	@Override
	public void resetData(LoginID login, String survey)
	{
		synchronized (quotaCache)
		{
			List<QuotaEntity> quotas = getQuotas(survey);
			for (QuotaEntity q : quotas)
			{
				q.current = 0;
			}
			writeQuotas(survey, quotas);
		}
		log(LOGLEVEL.INFO, survey, "Quotas reset by " + (login != null ? login.getId() : "-"));
	}

	// ------------------------------------------------------------------ respondent ids

	@Override
	public void assignId(String survey, IdAssignment assignment)
	{
		repository.assignRespondentId(survey, assignment);
	}

	/**
	 * "test" and the next number of the survey's test counter; null if the counter can't be
	 * written.
	 */
	@Override
	public synchronized String nextTestId(String survey)
	{
		// Synchronized, so two calls on this object don't get the same number; the first call
		// without a file gives "test1".
		File f = PathBuilder.build(surveyPath, survey, "testcount.lst");
		long next = readNumber(f, 0) + 1;
		return writeNumber(f, next) ? "test" + next : null;
	}

	@Override
	public List<IDEntry> getIdEntries(String survey, boolean multi)
	{
		return repository.readIdEntries(survey, multi);
	}

	/**
	 * Ends the registration of the respondent ids as running.
	 */
	@Override
	public void releaseIds(String survey, Set<String> ids)
	{
		synchronized (registeredCases)
		{
			for (String id : ids)
			{
				registeredCases.remove(survey + "/" + id);
			}
		}
	}

	/**
	 * The saved interviews of the respondent: their case numbers and whether they broke off.
	 */
	@Override
	public List<DataIdentifier> getDataIdentifiers(String survey, String respondentId)
	{
		List<DataIdentifier> list = new LinkedList<DataIdentifier>();
		for (SessionState state : listCases(survey))
		{
			if (respondentId != null && respondentId.equals(state.getCaseId()))
			{
				try
				{
					list.add(new DataIdentifier(Long.parseLong(state.getRespondentKey()), !state.isCompleted()));
				}
				catch (NumberFormatException e)
				{
					// a case without a number is not a data record
				}
			}
		}
		return list;
	}

	// ------------------------------------------------------------------ cases and sessions

	private File caseFile(String survey, String lfd)
	{
		// The case number is sanitized before it becomes a file name.
		return PathBuilder.build(caseRoot, survey, "database", "cases", FileUtils.sanitizeFileName(lfd) + ".json");
	}

	private SessionState readCase(File f)
	{
		if (!f.isFile())
			return null;
		try
		{
			return FileUtils.readJson(f, SessionState.class, UTF8);
		}
		catch (IOException | RuntimeException e)
		{
			// Unreadable or invalid files give null and are left out of every list.
			return null;
		}
	}

	/**
	 * All saved interviews of the survey, newest first.
	 */
	private List<SessionState> listCases(String survey)
	{
		return readCases(PathBuilder.build(caseRoot, survey, "database", "cases"));
	}

	private List<SessionState> readCases(File dir)
	{
		List<SessionState> list = new ArrayList<SessionState>();
		File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
		if (files == null)
			return list;
		for (File f : files)
		{
			SessionState state = readCase(f);
			if (state != null)
				list.add(state);
		}
		Collections.sort(list, new Comparator<SessionState>()
		{
			@Override
			public int compare(SessionState a, SessionState b)
			{
				// Newest first by lastSaved; Collections.sort is stable, so ties keep the listing
				// order.
				return Long.compare(b.getLastSaved(), a.getLastSaved());
			}
		});
		return list;
	}

	private static String stateName(SessionState state)
	{
		// Every unfinished case is "cancelled", a running one too.
		return state.isCompleted() ? "completed" : "cancelled";
	}

	/**
	 * Marks the respondent's resumed interview as running on this server.
	 */
	@Override
	public void registerCase(String survey, String respondentKey)
	{
		synchronized (registeredCases)
		{
			registeredCases.add(survey + "/" + respondentKey);
		}
	}

	/**
	 * The saved interview to continue. With control, it must belong to the respondent id (if
	 * one is given); a completed interview is only given when open is set.
	 */
	@Override
	public SessionState loadSession(String survey, String respondentId, String lfd, boolean open, boolean control)
	{
		// A null case number gives null.
		SessionState state = lfd == null ? null : readCase(caseFile(survey, lfd));
		if (state == null)
			return null;
		// Without a respondent id the ownership check is skipped.
		if (control && respondentId != null && !respondentId.isEmpty() && !respondentId.equals(state.getCaseId()))
			return null;
		if (state.isCompleted() && !open)
			return null;
		return state;
	}

	/**
	 * The saved interview with the case number, for viewing; null if there is none.
	 */
	@Override
	public SessionState loadCase(String survey, String lfd)
	{
		return readCase(caseFile(survey, lfd));
	}

	/**
	 * The case numbers of the respondent's broken-off interviews, newest first; the case of the
	 * respondent's session cookie comes first.
	 */
	@Override
	public List<String> findCancelledCases(String survey, String respondentId)
	{
		List<String> list = new LinkedList<String>();
		for (SessionState state : listCases(survey))
		{
			if (!state.isCompleted() && respondentId != null && respondentId.equals(state.getCaseId()))
				list.add(state.getRespondentKey());
		}
		SessionCookie cookie;
		synchronized (cookies)
		{
			// Same key as setCookie(), which uses the cookie's respondent id.
			cookie = cookies.get(survey + "/" + respondentId);
		}
		// The cookie's case moves to the front only if it is among the cancelled ones.
		if (cookie != null && list.remove(cookie.getRespondentKey()))
			list.add(0, cookie.getRespondentKey());
		return list;
	}

	@Override
	public void resumeCase(String survey, String respondentId)
	{
		repository.activateRespondentId(survey, respondentId);
	}

	/**
	 * Saves the interview as database/cases/&lt;lfd&gt;.json; when its data may be written, the data
	 * text also goes to database/data/&lt;lfd&gt;.dat.
	 */
	@Override
	public void saveSession(SessionState state, boolean writeable)
	{
		String survey = state.getSurvey();
		if (!hasSurvey(survey))
			return;
		// Set before writing, so the file carries the save time used for ordering and the one-day
		// limit.
		state.setLastSaved(System.currentTimeMillis());
		File f = caseFile(survey, state.getRespondentKey());
		f.getParentFile().mkdirs();
		try
		{
			FileUtils.writeJson(f, state, UTF8);
			// Without writeable or data, an existing .dat is left as it was.
			if (writeable && state.getData() != null)
			{
				File data = PathBuilder.build(caseRoot, survey, "database", "data", FileUtils.sanitizeFileName(state.getRespondentKey()) + ".dat");
				data.getParentFile().mkdirs();
				Files.write(data.toPath(), state.getData().getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (IOException e)
		{
			log(LOGLEVEL.ERROR, survey, "Couldn't save case " + state.getRespondentKey());
		}
	}

	/**
	 * Records that the respondent's interview (the newest saved case of the respondent id) ended,
	 * completed or broken off: the respondent id becomes finished or cancelled, and
	 * surveystats.cfg is brought up to date.
	 */
	@Override
	public void updateCase(String survey, String respondentId, boolean completed)
	{
		if (!hasSurvey(survey))
			return;
		SessionState state = null;
		for (SessionState s : listCases(survey))
		{
			// listCases() is newest first, so the first match is the newest case.
			if (state == null && respondentId != null && respondentId.equals(s.getCaseId()))
				state = s;
		}
		if (state != null)
		{
			String lfd = state.getRespondentKey();
			// lastSaved stays as it was, unlike in saveSession().
			state.setCompleted(completed);
			try
			{
				FileUtils.writeJson(caseFile(survey, lfd), state, UTF8);
			}
			catch (IOException e)
			{
				log(LOGLEVEL.ERROR, survey, "Couldn't update case " + lfd);
			}
			repository.finishRespondentId(survey, respondentId, completed);
		}
		// Released only when a case of the respondent was found.
		if (state != null)
			releaseIds(survey, Collections.singleton(respondentId));
		// Recomputed from all cases after each end; a failed save is not reported.
		getStatisticsSource(survey).save(PathBuilder.build(surveyPath, survey, "surveystats.cfg"));
	}

	/**
	 * Makes the respondent's id usable again for a new interview; false for an unknown id.
	 */
	@Override
	public boolean resetCase(String survey, String respondentId)
	{
		return repository.setIdState(survey, respondentId, IDSTATE.fresh);
	}

	/**
	 * Removes the saved answer of an upload question (and its files) from the interview.
	 */
	@Override
	public boolean clearQuestionData(String survey, String lfd, String questionId)
	{
		File f = caseFile(survey, lfd);
		SessionState state = readCase(f);
		if (state == null)
		{
			// a running interview is saved only when it ends: remove the files of the case under any respondent id
			boolean removed = false;
			// One folder per respondent id below misc; each is searched for lfd/questionId.
			File[] respondents = PathBuilder.build(mediaRoot, survey, MEDIA_TYPE.misc.name()).listFiles();
			for (File respondent : respondents == null ? new File[0] : respondents)
			{
				File dir = PathBuilder.build(respondent.getPath(), FileUtils.sanitizeFileName(lfd), FileUtils.sanitizeFileName(questionId));
				if (dir.isDirectory())
				{
					deleteTree(dir);
					removed = true;
				}
			}
			return removed;
		}
		state.clearQuestion(questionId);
		try
		{
			FileUtils.writeJson(f, state, UTF8);
		}
		catch (IOException e)
		{
			return false;
		}
		// A case without a respondent id uses "" for that part.
		String dir = FileUtils.mediaPath(MEDIA_TYPE.misc, state.getCaseId() != null ? state.getCaseId() : "", lfd, questionId);
		deleteTree(PathBuilder.build(mediaRoot, survey, dir));
		return true;
	}

	/**
	 * The columns of the native data: the first line of getNativeData(survey, false), "lfd" and
	 * the variable names.
	 */
	@Override
	public String[] getCsvHeader(String survey)
	{
		String[] lines = getNativeData(survey, false).getLines();
		// Without lines, only "lfd".
		return lines.length > 0 ? lines[0].split(";", -1) : new String[] { "lfd" };
	}

	private List<String> dataNames(String survey)
	{
		// First-seen order, from the newest case to the oldest, gives the column order.
		LinkedHashMap<String, Boolean> names = new LinkedHashMap<String, Boolean>();
		for (SessionState state : listCases(survey))
		{
			for (DataEntity e : state.getVariables())
			{
				names.put(e.getName(), Boolean.TRUE);
			}
		}
		return new ArrayList<String>(names.keySet());
	}

	private static List<String> dataRow(SessionState state, List<String> names)
	{
		Map<String, String> values = new HashMap<String, String>();
		for (DataEntity e : state.getVariables())
		{
			values.put(e.getName(), e.getValue());
		}
		List<String> row = new ArrayList<String>();
		for (String name : names)
		{
			String v = values.get(name);
			// E.g. "a;b\nc" becomes "a,b c", so each case stays one row with aligned columns.
			row.add(v == null ? "" : v.replace(';', ',').replaceAll("[\r\n]", " "));
		}
		return row;
	}

	/**
	 * Keeps the respondent's session cookie of the survey.
	 */
	@Override
	public void setCookie(String survey, SessionCookie cookie)
	{
		synchronized (cookies)
		{
			// Keyed by respondent id, so a newer cookie replaces the older one.
			cookies.put(survey + "/" + cookie.getCaseId(), cookie);
		}
	}

	/**
	 * Queues an interview for the upload to the central server (surveyPath/&lt;survey&gt;/uploads.lst).
	 */
	@Override
	public void addUpload(UploadEntry entry)
	{
		File f = PathBuilder.build(surveyPath, entry.getSurvey(), "uploads.lst");
		// Same monitor as the synchronized getUploads() and removeUpload(), so the list file isn't
		// changed while they read it.
		synchronized (this)
		{
			ExportWriter ew = new ExportWriter();
			ew.read(f, UTF8);
			// Compared exactly, untrimmed; removeUpload() compares trimmed.
			if (!Arrays.asList(ew.getLines()).contains(entry.getRespondentKey()))
			{
				ExportWriter add = new ExportWriter();
				add.addLine(entry.getRespondentKey());
				try
				{
					add.appendTo(f);
				}
				catch (IOException e)
				{
					log(LOGLEVEL.ERROR, entry.getSurvey(), "Couldn't queue upload " + entry.getRespondentKey());
				}
			}
		}
	}

	/**
	 * The interviews queued for the upload, of all surveys.
	 */
	@Override
	public synchronized List<UploadEntry> getUploads()
	{
		List<UploadEntry> list = new LinkedList<UploadEntry>();
		// Every folder of surveyPath, sorted, so surveys come in name order.
		File[] dirs = new File(surveyPath).listFiles(File::isDirectory);
		if (dirs == null)
			return list;
		Arrays.sort(dirs);
		for (File dir : dirs)
		{
			ExportWriter ew = new ExportWriter();
			if (ew.read(new File(dir, "uploads.lst"), UTF8))
			{
				for (String key : ew.getLines())
				{
					// Blank lines are skipped and keys trimmed.
					if (!key.trim().isEmpty())
						list.add(new UploadEntry(dir.getName(), key.trim()));
				}
			}
		}
		return list;
	}

	/**
	 * A zip of the respondent's saved interviews (database/cases/..., database/data/...) in the
	 * temp folder, as importUploadedData() takes it; null if there are none. The caller deletes it.
	 */
	@Override
	public File createUploadFile(UploadEntry entry)
	{
		String survey = entry.getSurvey();
		List<SessionState> cases = new LinkedList<SessionState>();
		for (SessionState state : listCases(survey))
		{
			if (entry.getRespondentKey().equals(state.getRespondentKey()))
				cases.add(state);
		}
		if (cases.isEmpty())
			return null;
		File f = getTempFile(survey + "_" + FileUtils.sanitizeFileName(entry.getRespondentKey()) + "_" + System.currentTimeMillis() + ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f)))
		{
			for (SessionState state : cases)
			{
				String lfd = FileUtils.sanitizeFileName(state.getRespondentKey());
				// database/cases/<lfd>.json and database/data/<lfd>.dat, the layout
				// importUploadedData() unzips into caseRoot/<survey>; a missing .dat is left out.
				zipTree(zip, caseFile(survey, state.getRespondentKey()), "database/cases/");
				zipTree(zip, PathBuilder.build(caseRoot, survey, "database", "data", lfd + ".dat"), "database/data/");
			}
			return f;
		}
		catch (IOException e)
		{
			// A partial zip is removed.
			f.delete();
			return null;
		}
	}

	@Override
	public synchronized void removeUpload(UploadEntry entry)
	{
		File f = PathBuilder.build(surveyPath, entry.getSurvey(), "uploads.lst");
		ExportWriter ew = new ExportWriter();
		if (!ew.read(f, UTF8))
			return;
		ExportWriter kept = new ExportWriter();
		for (String key : ew.getLines())
		{
			// Kept lines are written back untrimmed.
			if (!key.trim().equals(entry.getRespondentKey()))
				kept.addLine(key);
		}
		// Written in the default charset.
		kept.save(f);
	}

	// ------------------------------------------------------------------ users

	private File usersFile()
	{
		return PathBuilder.build(appPath, "users.json");
	}

	/**
	 * The users of users.json.
	 */
	@Override
	public synchronized LinkedList<LoginID> getUsers()
	{
		// The synchronized user methods share this object's monitor, so saveUser() and
		// removeUser() don't interleave their read and write.
		File f = usersFile();
		if (!f.isFile())
			return new LinkedList<LoginID>();
		try (Reader r = FileUtils.openReader(f))
		{
			// The anonymous TypeToken subclass keeps the List<LoginID> element type for Gson.
			List<LoginID> list = JsonMapper.fromJson(r, new TypeToken<List<LoginID>>()
			{
			}.getType());
			// A file holding JSON null gives an empty list.
			return list != null ? new LinkedList<LoginID>(list) : new LinkedList<LoginID>();
		}
		catch (IOException e)
		{
			log(LOGLEVEL.ERROR, "Couldn't read " + f.getPath());
			return new LinkedList<LoginID>();
		}
	}

	@Override
	public LoginID getUser(String uid)
	{
		// Reads users.json on each call.
		for (LoginID user : getUsers())
		{
			if (uid != null && uid.equals(user.getId()))
				return user;
		}
		return null;
	}

	/**
	 * True if a user has this id.
	 */
	@Override
	public boolean hasUser(String uid)
	{
		return getUser(uid) != null;
	}

	/**
	 * Adds the user; returns an error text, or null when it was saved.
	 */
	@Override
	public synchronized String saveUser(LoginID login)
	{
		LinkedList<LoginID> users = getUsers();
		for (LoginID user : users)
		{
			// Refused for the same id, or for the same company and name.
			if (user.getId() != null && user.getId().equals(login.getId()))
				return Ressources.texts.get("ERR_USER_EXISTS");
			if (user.getCompany() != null && user.getCompany().equals(login.getCompany()) && user.getName() != null
					&& user.getName().equals(login.getName()))
				return Ressources.texts.get("ERR_USER_EXISTS");
		}
		users.add(login);
		return writeUsers(users) ? null : Ressources.texts.get("ERR_WRITE_FILE");
	}

	@Override
	public synchronized void removeUser(String uid)
	{
		LinkedList<LoginID> users = getUsers();
		boolean removed = false;
		for (Iterator<LoginID> it = users.iterator(); it.hasNext();)
		{
			// Every entry with the id is removed; the file is written only if one was.
			if (uid != null && uid.equals(it.next().getId()))
			{
				it.remove();
				removed = true;
			}
		}
		if (removed)
			writeUsers(users);
	}

	private boolean writeUsers(List<LoginID> users)
	{
		try
		{
			FileUtils.writeJson(usersFile(), users, UTF8);
			return true;
		}
		catch (IOException e)
		{
			log(LOGLEVEL.ERROR, "Couldn't write " + usersFile().getPath());
			return false;
		}
	}

	/**
	 * The stored user with this company, name and password (plain or "sha:" hash); null if none.
	 */
	@Override
	public LoginID login(String company, String name, String password)
	{
		if (company == null || name == null || password == null)
			return null;
		for (LoginID user : getUsers())
		{
			if (company.equals(user.getCompany()) && name.equals(user.getName()) && user.matchesPassword(password))
			{
				// getUsers() reads fresh objects, so the flag is set only on the one returned, not
				// in the file.
				user.setLoggedIn(true);
				return user;
			}
		}
		return null;
	}

	/**
	 * The stored user with this API key; null if none.
	 */
	@Override
	public LoginID loginByApiKey(String key)
	{
		// An empty key is refused, so a user with an empty stored key can't log in by it.
		if (key == null || key.isEmpty())
			return null;
		for (LoginID user : getUsers())
		{
			if (key.equals(user.getApiKey()))
			{
				user.setLoggedIn(true);
				return user;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ licence

	private File licenseFile(String name)
	{
		return PathBuilder.build(appPath, "license", name);
	}

	@Override
	public boolean hasLicenseFile()
	{
		return licenseFile("license.key").isFile();
	}

	/**
	 * The key in license.key; null if it can't be read.
	 */
	@Override
	public String readLicenseFile()
	{
		ExportWriter ew = new ExportWriter();
		if (!ew.read(licenseFile("license.key"), UTF8) || ew.isEmpty())
			return null;
		// Only the first line, trimmed.
		return ew.getLines()[0].trim();
	}

	/**
	 * Keeps the key of license.key, which the licence server has accepted, as the server's key.
	 */
	@Override
	public void confirmLicense()
	{
		String key = readLicenseFile();
		if (key != null)
		{
			ExportWriter ew = new ExportWriter();
			ew.addLine(key);
			// Written in the default charset; a failed save is not reported.
			ew.save(licenseFile("server.key"));
		}
	}

	@Override
	public LicenseInformation loadLicenseInformation()
	{
		File f = licenseFile("license.json");
		if (!f.isFile())
			return null;
		try
		{
			return FileUtils.readJson(f, LicenseInformation.class, UTF8);
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
	}

	@Override
	public String loadLicenseKey()
	{
		ExportWriter ew = new ExportWriter();
		if (!ew.read(licenseFile("server.key"), UTF8) || ew.isEmpty())
			return null;
		return ew.getLines()[0].trim();
	}

	@Override
	public boolean saveLicenseInformation(LicenseInformation info)
	{
		File f = licenseFile("license.json");
		f.getParentFile().mkdirs();
		try
		{
			FileUtils.writeJson(f, info, UTF8);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	// ------------------------------------------------------------------ admin pages (PageSender)

	private File deletedFile(String survey, String lfd)
	{
		return PathBuilder.build(caseRoot, survey, "database", "deleted", FileUtils.sanitizeFileName(lfd) + ".json");
	}

	private File tempFile(String name)
	{
		File f = getTempFile(name);
		f.getParentFile().mkdirs();
		return f;
	}

	@Override
	public File exportData(String survey, boolean openMedia, List<String> errors)
	{
		String stamp = survey + "_" + System.currentTimeMillis();
		File data = tempFile(stamp + "_data.csv");
		writeDataTable(survey, data);
		// Judged by the file's existence alone.
		if (!data.isFile())
		{
			errors.add(Ressources.texts.get("ERR_UNKNOWN"));
			return null;
		}
		// Without openMedia the caller gets the CSV file itself.
		if (!openMedia)
			return data;
		File zipFile = tempFile(stamp + "_openmedia.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile)))
		{
			// The CSV sits at the zip's root and uploads under media/; the CSV is deleted in
			// finally either way.
			zipTree(zip, data, "");
			zipTree(zip, PathBuilder.build(mediaRoot, survey), "media/");
		}
		catch (IOException e)
		{
			errors.add(e.getMessage());
			zipFile.delete();
			return null;
		}
		finally
		{
			data.delete();
		}
		return zipFile;
	}

	@Override
	public File exportDbTable(String survey, String table, boolean header, List<String> errors)
	{
		ExportWriter rows;
		if ("data".equals(table) || "deleted".equals(table))
			rows = getNativeData(survey, "deleted".equals(table));
		else if ("ids".equals(table))
		{
			rows = new ExportWriter();
			rows.addLine("id;state;lfd");
			// Single and multi ids go under one header, single ones first.
			for (IDEntry entry : repository.readIdEntries(survey, false))
				rows.addLine(entry.id + ";" + entry.state + ";" + entry.lfd);
			for (IDEntry entry : repository.readIdEntries(survey, true))
				rows.addLine(entry.id + ";" + entry.state + ";" + entry.lfd);
		}
		else
		{
			errors.add(Ressources.texts.get("ERR_UNKNOWN_TABLE") + " " + table);
			return null;
		}
		ExportWriter out = new ExportWriter();
		String[] lines = rows.getLines();
		// Without header, the first line is skipped.
		for (int i = header ? 0 : 1; i < lines.length; i++)
			out.addLine(lines[i]);
		File f = tempFile(survey + "_" + table + "_" + System.currentTimeMillis() + ".csv");
		try
		{
			out.saveToFile(f.getPath(), UTF8);
			return f;
		}
		catch (IOException e)
		{
			errors.add(e.getMessage());
			return null;
		}
	}

	@Override
	public boolean rebuildData(String survey, List<String> errors)
	{
		if (!hasSurvey(survey))
		{
			errors.add(Ressources.texts.get("ERR_SURVEY_NEXISTS"));
			return false;
		}
		// The same file createGtcTable() writes.
		File data = PathBuilder.build(caseRoot, survey, "database", "data.csv");
		data.getParentFile().mkdirs();
		writeDataTable(survey, data);
		if (!data.isFile())
			errors.add(Ressources.texts.get("ERR_UNKNOWN"));
		return data.isFile();
	}

	@Override
	public ExportWriter getNativeData(String survey, boolean deleted)
	{
		File[] files = PathBuilder.build(caseRoot, survey, "database", deleted ? "deleted" : "cases").listFiles((d, n) -> n.endsWith(".json"));
		List<SessionState> cases = new ArrayList<SessionState>();
		if (files != null)
		{
			// Sorted by file name, so case numbers order as text ("10" before "9"), not by save
			// time as in listCases().
			Arrays.sort(files);
			for (File f : files)
			{
				SessionState state = readCase(f);
				if (state != null)
					cases.add(state);
			}
		}
		LinkedHashMap<String, Boolean> names = new LinkedHashMap<String, Boolean>();
		for (SessionState state : cases)
			for (DataEntity e : state.getVariables())
				names.put(e.getName(), Boolean.TRUE);
		ExportWriter ew = new ExportWriter();
		// Just "lfd" when no case has variables.
		ew.addLine("lfd" + (names.isEmpty() ? "" : ";" + String.join(";", names.keySet())));
		for (SessionState state : cases)
		{
			Map<String, String> values = new HashMap<String, String>();
			for (DataEntity e : state.getVariables())
				values.put(e.getName(), e.getValue());
			StringBuilder row = new StringBuilder(String.valueOf(state.getRespondentKey()));
			for (String name : names.keySet())
			{
				String v = values.get(name);
				row.append(';').append(v == null ? "" : v.replace(';', ',').replaceAll("[\r\n]", " "));
			}
			ew.addLine(row.toString());
		}
		return ew;
	}

	private static boolean move(File from, File to)
	{
		if (!from.isFile())
			return false;
		to.getParentFile().mkdirs();
		try
		{
			// REPLACE_EXISTING: a case deleted again replaces its earlier copy in deleted/.
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public boolean deleteCase(String survey, String lfd)
	{
		// Deleting moves the case file to database/deleted/; recoverCase() moves it back.
		boolean moved = lfd != null && move(caseFile(survey, lfd), deletedFile(survey, lfd));
		if (moved)
			log(LOGLEVEL.INFO, survey, "Case " + lfd + " deleted");
		return moved;
	}

	@Override
	public boolean recoverCase(String survey, String lfd)
	{
		boolean moved = lfd != null && move(deletedFile(survey, lfd), caseFile(survey, lfd));
		if (moved)
			log(LOGLEVEL.INFO, survey, "Case " + lfd + " recovered");
		return moved;
	}

	@Override
	public boolean saveVariable(String survey, String lfd, String name, String value)
	{
		if (lfd == null || JsonMapper.isEmpty(name))
			return false;
		File f = caseFile(survey, lfd);
		SessionState state = readCase(f);
		// Only a variable the case already has may be changed; null is stored as "".
		if (state == null || state.getVariables().stream().noneMatch(e -> e.getName().equals(name)))
			return false;
		state.setVariable(name, value == null ? "" : value);
		try
		{
			FileUtils.writeJson(f, state, UTF8);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public boolean saveColmap(String survey, ExportWriter lines)
	{
		Colmap colmap = new Colmap();
		// Rewound, since the read position may be anywhere; blank lines are skipped.
		lines.rewind();
		while (lines.hasNextLine())
		{
			String line = lines.nextLine();
			if (!line.trim().isEmpty())
				colmap.add(line);
		}
		try
		{
			FileUtils.writeJson(PathBuilder.build(surveyPath, survey, "colmap.json"), colmap, UTF8);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public IDUploadResult generateIds(String survey, int count)
	{
		return repository.generateIds(survey, count);
	}

	@Override
	public boolean setIdState(String survey, String respondentId, IDSTATE state)
	{
		return repository.setIdState(survey, respondentId, state);
	}

	@Override
	public boolean removeRespondentId(String survey, String respondentId, boolean multi)
	{
		return repository.removeRespondentId(survey, respondentId, multi);
	}

	@Override
	public List<IDEntry> queryIdEntries(String survey, quabedex.base.json.model.DataTablesRequest request)
	{
		return repository.queryIdEntries(survey, request);
	}

	@Override
	public IDUploadResult addIds(String[] ids, String survey, boolean multi)
	{
		return repository.addIds(ids, survey, multi);
	}

	@Override
	public IDUploadResult importIdCsv(InputStream in, String survey)
	{
		return repository.importIdCsv(in, survey);
	}

	private File feedbackDir(String survey)
	{
		return PathBuilder.build(documentRoot, "feedback", survey != null ? FileUtils.sanitizeFileName(survey) : "_");
	}

	@Override
	public List<Feedback> getFeedback(String survey)
	{
		List<Feedback> list = new ArrayList<Feedback>();
		File[] files = feedbackDir(survey).listFiles((d, n) -> n.endsWith(".json"));
		if (files == null)
			return list;
		Arrays.sort(files);
		for (File f : files)
		{
			try
			{
				list.add(FileUtils.readJson(f, Feedback.class, UTF8));
			}
			catch (IOException | RuntimeException e)
			{
				log(LOGLEVEL.WARNING, survey, "Couldn't read feedback " + f.getName());
			}
		}
		return list;
	}

	@Override
	public boolean deleteFeedback(String survey, long time)
	{
		File dir = feedbackDir(survey);
		// Only the JSON deletion decides the result.
		new File(dir, time + ".png").delete();
		return new File(dir, time + ".json").delete();
	}

	@Override
	public boolean createSurvey(String survey, LoginID owner)
	{
		File dir = PathBuilder.build(surveyPath, survey);
		// An existing folder is refused; mkdirs() creates the survey and text/ folders together.
		if (dir.exists() || !new File(dir, "text").mkdirs())
			return false;
		try
		{
			FileUtils.createFile(new File(new File(dir, "text"), survey + ".q"));
			SurveySettings settings = new SurveySettings();
			settings.setSurveyId(survey);
			settings.setTitle(survey);
			// New surveys start inactive.
			settings.setActive(false);
			if (owner != null)
				settings.setDefaultUser(owner.getId());
			log(LOGLEVEL.INFO, "Survey " + survey + " created by " + (owner != null ? owner.getId() : "-"));
			return repository.saveSurveySettings(survey, settings);
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	@Override
	public boolean saveReportingConfig(String survey, ReportingConfig config)
	{
		return repository.saveReportingConfig(survey, config);
	}

	@Override
	public boolean storeGtcFile(String survey, String name, InputStream in)
	{
		if (JsonMapper.isEmpty(name) || !hasSurvey(survey))
			return false;
		// Reduced to the last name segment, then sanitized.
		File f = PathBuilder.build(surveyPath, survey, "gtc", FileUtils.sanitizeFileName(new File(name).getName()));
		f.getParentFile().mkdirs();
		try
		{
			// An existing file of that name is replaced.
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
