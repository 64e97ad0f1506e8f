/*
 * Keeps per-survey files under a data directory: an appended survey.log, settings in config.json,
 * reporting filters in reporting.json, a serial-number counter, and the respondent id lists
 * respo.lst and respm.lst, plus a server-wide surveyaccess.json. Directories come from the admin
 * handler at construction. User lookups, cached survey files and CSV row import are delegated to
 * the resource access object. Several reads also correct what they load: settings are rebuilt from
 * legacy files when config.json is missing, and reporting filters are matched to the current
 * users; the result is written back when it changed. Id assignment finds an entry with
 * findIdEntry, takes a serial number from nextLfdNumber and saves the changed entry. Public
 * methods synchronize on the instance, and nested calls re-enter the same lock, so one repository
 * serializes its own file work.
 */
package quabedex.base;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.CAPI_SYNC_MODE;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.model.CatiSettings;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.QuotaFilter;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.log.SurveyLogEntry;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.JsonMapper;
import quabedex.base.tokenizer.Token;
import quabedex.html.server.AdminActionHandler;

/**
 * Data access for survey logs, settings, reporting configuration and id lists.
 */
public final class SurveyRepository2 {
  /**
   * Holds 62 characters in a fixed order: digits, then lowercase, then uppercase ASCII letters.
   * randomAlphanumeric draws from it.
   */
  private static final char[] alphabet;
  /**
   * Shared by numeric and alphanumeric id generation, so generated ids come from a
   * cryptographically strong source.
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  static {
    // Runs once at class load, before any id can be generated, so alphabet is filled before
    // randomAlphanumeric reads it.
    StringBuilder sb = new StringBuilder();
    for (char c = '0'; c <= '9'; c++) {
      sb.append(c);
    }
    for (char c = 'a'; c <= 'z'; c++) {
      sb.append(c);
    }
    for (char c = 'A'; c <= 'Z'; c++) {
      sb.append(c);
    }
    alphabet = sb.toString().toCharArray();
  }

  /**
   * Source of the login list, user existence checks, cached survey files, released ids and CSV row
   * import.
   */
  private RessourceAccess resourceAccess;
  
  /**
   * Root for the server-wide surveyaccess.json.
   */
  private String serverDir;
  /**
   * Target root for respondent media files moved by backupRespondentFiles, one subdirectory per
   * survey.
   */
  private String backupDir;
  /**
   * Holds survey directories listed by listSurveyNames and the per-respondent folders read by
   * backupRespondentFiles.
   */
  private String surveysDir;
  /**
   * Root of the per-survey data directories that hold the logs, settings, counters and id lists.
   */
  private String dataDir;
  
  /**
   * Package-private, so instances are created inside quabedex.base. All four paths are read once
   * here and not refreshed later.
   */
  SurveyRepository2(AdminActionHandler adminHandler, RessourceAccess ressourceAccess){
    resourceAccess = ressourceAccess;
    serverDir = adminHandler.getAppPath();
    backupDir = adminHandler.getBackupPath();
    surveysDir = adminHandler.getSurveyPath();
    dataDir = adminHandler.getDataPath();
  } 
  
  /**
   * Append a log entry using an active survey to log file survey.log within server data
   * directory of the given survey.<br>
   * @param level log level
   * @param survey active survey
   * @param message text to log
   */
  public synchronized void logInterview(LOGLEVEL level, SurveyScript survey, String message){
    // Takes the survey id, case id and current screen from the running script, so these three
    // fields are filled in the entry.
    writeLogEntry(level, survey.getSurveyId(), survey.getCaseId(), survey.getCurrentScreen(), message);
  }
  
  /**
   * Append a log entry using an inactive survey to log file survey.log within server data
   * directory of the given survey.<br>
   * @param level log level
   * @param surveyId survey name
   * @param message text to log
   */
  public synchronized void logSurvey(LOGLEVEL level, String surveyId, String message){
    //survey, caseId, module/screen is not available
    writeLogEntry(level, surveyId, null, null, message);
  }
  
  /**
   * Both public log methods funnel here. A blank survey name or a blank message drops the entry
   * without any output.
   */
  private synchronized void writeLogEntry(LOGLEVEL level, String surveyName, 
      String caseId, String module, String message) {
    if(JsonMapper.anyBlank(surveyName, message)) {
      return;
    }
    
    SurveyLogEntry logEntry;
    logEntry = new SurveyLogEntry();
    logEntry.setLevel(level);
    logEntry.setSurveyName(surveyName);
    logEntry.setCaseId(caseId);
    logEntry.setModule(module);
    logEntry.setMessage(message);
    
    // Each survey logs to its own file, and nothing creates the survey directory here, so opening
    // fails when that directory is absent.
    File logFile = PathBuilder.build(dataDir, surveyName, "survey.log");
    BufferedWriter bw = null;
    
    try{
      // Opened in append mode, so earlier entries are kept and each call adds one line.
      bw = new BufferedWriter(FileUtils.openWriter(logFile, true));
      // The entry's text form is the line layout that SurveyLogEntry.parse reads back in
      // readLogEntries. Lines end with CRLF whatever the platform.
      bw.write(String.format("%s\r\n", logEntry));
    }
    catch (Exception ex){
      ex.printStackTrace();
    }
    finally{
      if (bw != null){
        try{
          bw.close();
        }
        catch (IOException ex){
          ex.printStackTrace();
        }
      }
    }   
  }

  /**
   * Returns a snapshot copy of survey.log under a fresh name, or null when the log can't be
   * created or copied. A missing log is first created empty, so the copy may have no lines.
   */
  public synchronized File copyLogFile(String surveyName){
    File f = PathBuilder.build(dataDir, surveyName, "survey.log");
    if (!f.exists()){
      if (!FileUtils.createFile(f)){
        logSurvey(LOGLEVEL.ERROR, surveyName, "Couldn't create empty file: survey.log");
        return null;
      }
    }
    
    File fr = null;
    // The current time in milliseconds is prefixed to survey.log, and the name is rebuilt until no
    // file of that name exists, so an existing copy is not overwritten.
    while ((fr == null) || (fr.exists())){
      fr = PathBuilder.build(dataDir, surveyName, new Date().getTime()+"survey.log");
    }
    
    try{
      FileUtils.copyFile(f, fr);    
      
      return fr;
      
    }catch (IOException e){
      logSurvey(LOGLEVEL.ERROR, surveyName, "Couldn't create copy of survey.log");
      return null;
    }
  }
  
  /**
   * Reads survey.log line by line. A missing or unreadable file prints the exception and yields an
   * empty or partial list rather than failing.
   */
  public synchronized List<SurveyLogEntry> readLogEntries(String surveyName){
    List<SurveyLogEntry> entries = new LinkedList<SurveyLogEntry>();
    File f = PathBuilder.build(dataDir, surveyName, "survey.log");
    BufferedReader br = null;
    
    try{
      br = FileUtils.openReader(f);
      String line;
      while ((line = br.readLine()) != null){
        SurveyLogEntry sle;
        // Lines that SurveyLogEntry.parse rejects (returns null for) are skipped, so malformed
        // lines don't break the listing.
        if( (sle=SurveyLogEntry.parse(surveyName, line))!=null)
          entries.add(sle);
      }
    }catch (Exception ex){
      ex.printStackTrace();
    } finally{
      if (br != null){
        try{
          br.close();
        }catch (IOException ex){
          ex.printStackTrace();
        }
      }
    }
    return entries;
  }
  
  /**
   * Lists the subdirectory names of surveysDir. Plain files are ignored, and a missing directory
   * gives an empty list.
   */
  public synchronized List<String> listSurveyNames(){
    List<String> list = new LinkedList<String>();
    
    File dir = new File(surveysDir);
    if (!dir.exists()){
      return list;
    }
    
    for (File dirs : dir.listFiles()){
      if (dirs.isDirectory()){
        list.add(dirs.getName());
      }
    }
    return list;
  }
  
  /**
   * Returns the reporting config of a survey and keeps its per-user filters in step with who may
   * access the survey. With no readable reporting.json, a config is built from defaults and saved.
   * Otherwise filters for users who no longer have access are dropped, empty filters are added for
   * new users, and the file is rewritten only when something changed.
   */
  public synchronized ReportingConfig getReportingConfig(String surveyName) {
    ReportingConfig config = null;
    // read config, filter invalid users from config
    try {
      File f = PathBuilder.build(dataDir, surveyName, "reporting.json");
      // An unreadable or missing file is swallowed, leaving config null, which selects the
      // build-from-defaults branch below.
      config = FileUtils.readJson(f, ReportingConfig.class, "UTF-8");
    } catch (IOException ex){}
    
    SurveySettings settings = getSurveySettings(surveyName);
    // The access list is the settings' access users plus every enabled login. A user found in both
    // appears twice; later steps treat the list as a set of names.
    List<String> accessUsers = settings.getAccessUsers();
    LinkedList<LoginID> logins = resourceAccess.getUsers();
    // add logins flagged as enabled
    for(LoginID id : logins){
      if(id.isEnabled())
        accessUsers.add(id.getId());
    }
    
    // Each user gets default filters A to C, the gtc file from resolveGtcFile, and the quotas from
    // quotafilter.json whose login name matches exactly.
    if (config == null) {
      //generate sample config
      config = new ReportingConfig();
      
      Map<String,ReportingUserFilter> filters = config.getUserFilters();
      ReportingDefaults defaults = new ReportingDefaults(surveyName, dataDir);
      
      for (String loginName : accessUsers) {
        ReportingUserFilter rf = new ReportingUserFilter();
        
        rf.setFilterA(defaults.getFilterA());
        rf.setFilterB(defaults.getFilterB());
        rf.setFilterC(defaults.getFilterC());
        rf.setFileName(resolveGtcFile(surveyName, loginName).getName());
        
        // The survey stats are read and set on the shared config inside the per-user loop, so with
        // several users they are set once per user and the values don't depend on the user.
        ExportWriter ew = resourceAccess.readFile(surveyName, "surveystats.cfg");
        if (ew != null) {
          SurveyStats stats = new SurveyStats(ew);
          config.setCompleted(stats.getCompleted());
          config.setOpen(stats.getOpen());
          config.setBreaks(stats.getBreaks());
          config.setAbandoned(stats.getAbandoned());
          config.setTotal(stats.getTotal());
        }

        for(QuotaFilter filter : loadQuotaFilters(surveyName)){
          if(loginName.equals(filter.getLoginName())){
            rf.addQuota(filter.getQuota());
          }
        }
        filters.put(loginName, rf);
      }
      // The freshly built config is persisted at once, so later calls read it back and take the
      // synchronizing branch.
      saveReportingConfig(surveyName, config);
    } else {
      // add/remove users
      boolean dirty = false;
      
      Map<String, ReportingUserFilter> filters = config.getUserFilters();
      Set<String> obsolete = new HashSet<String>();
      // Names are collected first and removed afterwards, because removing from the map while
      // iterating its keySet would throw ConcurrentModificationException.
      for (String userName : filters.keySet()) {
        if (!accessUsers.contains(userName)) {
          obsolete.add(userName);
        }
      }
      for (String userName : obsolete) {
        filters.remove(userName);
        dirty = true;
      }
      // New users get an empty filter, not the defaults used when building a config from scratch.
      for (String userName : accessUsers) {
        if (!filters.containsKey(userName)) {
          filters.put(userName, new ReportingUserFilter());
          dirty = true;
        }
      }
      
      // Saving only on change keeps the common read path free of writes.
      if (dirty) {
        saveReportingConfig(surveyName, config);
      }
    }
    
    return config;
  }
  
  /**
   * Returns null for a blank user name. Otherwise it returns that user's filter, creating and
   * saving an empty one when missing. Access users already have filters after getReportingConfig,
   * so a new one is only made for a name outside the access list, and the next getReportingConfig
   * removes it again as obsolete.
   */
  public synchronized ReportingUserFilter getReportingUserFilter(String surveyName, String username) {
    if(JsonMapper.anyBlank(username))
      return null;
    
    ReportingConfig config = getReportingConfig(surveyName);
    ReportingUserFilter filter = config.getUserFilters().get(username);
    if (filter == null) {
      filter = new ReportingUserFilter();
      config.getUserFilters().put(username, filter);
      saveReportingConfig(surveyName, config);
    }
    return filter;
  }
  
  /**
   * Replaces the whole filter of one user and returns whether reporting.json was written. It
   * returns false, and writes nothing, when either name is blank or the filter is null.
   */
  public synchronized boolean setReportingUserFilter(String surveyName,
                                                     String username, ReportingUserFilter userFilter){
    if (JsonMapper.anyBlank(username) || JsonMapper.anyBlank(surveyName) || userFilter == null){
      return false;
    }
    
    ReportingConfig config = getReportingConfig(surveyName);
    Map<String, ReportingUserFilter> configUserFilter = config.getUserFilters();
    
    // put overwrites any existing filter for the user. It adds no access, so a user outside the
    // access list loses the filter on the next getReportingConfig.
    configUserFilter.put(username, userFilter);
    
    return saveReportingConfig(surveyName, config);
  }

  /**
   * Changes only the CATI part of the survey settings. Returns false on a blank name, missing
   * settings or a failed save, and logs the new settings to survey.log only on success.
   */
  public synchronized boolean setCatiSettings(String surveyName, CatiSettings catiSettings) {
    if(JsonMapper.anyBlank(surveyName)) return false;
    SurveySettings settings;
    if((settings = getSurveySettings(surveyName)) == null) return false;
    settings.setCatiSettings(catiSettings);
    if(!saveSurveySettings(surveyName, settings)) return false;
    logSurvey(LOGLEVEL.INFO, surveyName, String.format("CatiSettings changed to %s", settings));
    return true;
  }

  /**
   * Writes reporting.json and returns true on success. The survey's data directory must already
   * exist; it is not created, and false is returned instead.
   */
  public synchronized boolean saveReportingConfig(String surveyName, ReportingConfig config) {
    File fdir = PathBuilder.build(dataDir, surveyName);
    
    // With a blank survey name fdir resolves to the data root, so the blank check also stops
    // writing a config directly into dataDir.
    if (JsonMapper.anyBlank(surveyName) || !fdir.exists() || !fdir.isDirectory()){
      return false;
    }
    
    try{
      File f = PathBuilder.build(dataDir, surveyName, "reporting.json");
      FileUtils.writeJson(f, config, "UTF-8");
      return true;
    }catch (IOException e){
      return false;
    }
  }

  /**
   * Loads config.json and normalizes it. When it is missing, settings are assembled from the older
   * per-survey files. Null interview and sync modes get defaults, a default user that no longer
   * exists is cleared, and the access list is filtered against the logins. Only the legacy rebuild
   * and the two clean-ups mark the result dirty and save it; the mode defaults are filled in on
   * each read and written only when a save happens for another reason.
   */
  public synchronized SurveySettings getSurveySettings(String surveyName) {
    SurveySettings settings = null;
    // read config, filter invalid users from config
    try {
      File f = PathBuilder.build(dataDir, surveyName, "config.json");
      settings = FileUtils.readJson(f, SurveySettings.class, "UTF-8");
    } catch (IOException ex){}
    
    boolean dirty = false;
    
    // An unreadable config.json is treated the same as a missing one, so a corrupt file is
    // replaced by a rebuilt one on the next save.
    if (settings == null) {
      // no config file -> assemble from obsolete files
      settings = new SurveySettings();
      settings.setSurveyId(surveyName);
      // Enabled exactly when access.lst exists and has at least one line.
      settings.setAccessListEnabled(!loadAccessList(surveyName).isEmpty());
      settings.setActive(isSurveyActive(surveyName));
      settings.setTitle(loadTitle(surveyName));
      IdProperties idp = loadIdProperties(surveyName);
      if (idp != null) {
        settings.setTestMode(idp.testMode);
        settings.setIdUnknown(idp.acceptUnknown);
        settings.setIdUrlName(idp.urlName);  
      }
      
      // LinkedHashMap keeps the order of languages.lst. A language key repeated in that file keeps
      // its first position but takes the last value.
      Map<String, String> langFormatted = new LinkedHashMap<>();
      for (DataEntity of : loadLanguages(surveyName))
      {
        langFormatted.put(of.getKey(), of.getValue());
      }
      settings.setLanguages(langFormatted);
      dirty = true;
    }
        
    // These defaults are not marked dirty, so they are filled in on each read and persisted only
    // when another change triggers a save.
    if (settings.getInterviewMode() == null) {
      settings.setInterviewMode(CAPI_INTERVIEW_MODE.anonymous);
    }

    if (settings.getSyncMode() == null) {
      settings.setSyncMode(CAPI_SYNC_MODE.manual);
    }  
    
    // remove inexistent default user
    String defaultUser = settings.getDefaultUser();
    // A blank default user is left alone. Only a named user unknown to the resource access is
    // cleared.
    if (!JsonMapper.anyBlank(defaultUser) && !resourceAccess.hasUser(defaultUser)) {
      settings.setDefaultUser(null);
      dirty = true;
    }
    
    // drop access users that have no matching login with isEnabled() == false
    LinkedList<LoginID> logins = resourceAccess.getUsers();
    List<String> accessUsers = settings.getAccessUsers();
    Set<String> disabled = new HashSet<String>();
    
    // As written, a user name stays only when some login has the same id and that login is not
    // enabled. Every other name, including names with no login at all, is collected and removed.
    for (String userName : accessUsers) {
      boolean remove = true;
      for(LoginID login:logins) {
        if (userName.equals(login.getId()) && !login.isEnabled()) {
          remove = false;
        }
      }
      if (remove) {
        disabled.add(userName);
      }
    }
    if (!disabled.isEmpty()) {
      settings.getAccessUsers().removeAll(disabled);
      dirty = true;
    }
    
    if (dirty) {
      // The save result is ignored. If the data directory is missing the normalized settings are
      // still returned, and they are rebuilt again on the next call.
      saveSurveySettings(surveyName, settings);  
    }
    return settings;
  }
  
  /**
   * Mirrors saveReportingConfig for config.json: the survey data directory must exist, and any IO
   * failure returns false.
   */
  public synchronized boolean saveSurveySettings(String surveyName, SurveySettings settings) {
    File fdir = PathBuilder.build(dataDir, surveyName);
    
    if (JsonMapper.anyBlank(surveyName) || !fdir.exists() || !fdir.isDirectory()){
      return false;
    }
    
    try{
      File f = PathBuilder.build(dataDir, surveyName, "config.json");
      FileUtils.writeJson(f, settings, "UTF-8");
      return true;
    }catch (IOException e){
      return false;
    }
  }
  
  /**
   * Returns the parsed surveyaccess.json, or null when the file is missing or unreadable.
   */
  public synchronized SurveyOrder getSurveyOrder(){
    SurveyOrder order = null;
    try{
      File f = PathBuilder.build(serverDir, "surveyaccess.json");
      order = FileUtils.readJson(f, SurveyOrder.class, "UTF-8");
    }catch (IOException e){
    }
    return order;
  }
  
  /**
   * Records when a user last opened a survey as a millisecond timestamp in a per-user map, then
   * rewrites surveyaccess.json. A blank survey or user returns false without writing.
   */
  public synchronized boolean recordSurveyAccess(String survey, String user){
    if (JsonMapper.anyBlank(survey) || JsonMapper.anyBlank(user)){
      return false;
    }
    
    SurveyOrder order = getSurveyOrder();
    if (order == null){
      order = new SurveyOrder();
    }
    Map<String, Long> timestamps = order.get(user);
    if (timestamps == null){
      timestamps = new HashMap<>();
      order.put(user, timestamps);
    }
    // Overwrites any earlier timestamp, so only the latest access per user and survey is kept.
    timestamps.put(survey, new Date().getTime());
    
    try{
      FileUtils.writeJson(PathBuilder.build(serverDir, "surveyaccess.json"), order, "UTF-8");
      return true;
    }catch (IOException ex){
      return false;
    }
  }

  /**
   * Returns true when the moves succeed and false after trying to undo them.
   */
  public synchronized boolean backupRespondentFiles(String surveyId, String respondentId){
    // The respondent's data file is moved into the survey's data directory and its media, if
    // present, into the backup directory. On failure the data file is moved back and the media
    // file moved into the backup directory deleted; the targets' other files stay.
    File dataFileLocation = PathBuilder.build(surveysDir, respondentId, respondentId);
    // Source and target paths: the data file is named after the respondent inside its own folder
    // under surveysDir, and the media file sits in a media subfolder of that same folder.
    File dbStorage = PathBuilder.build(dataDir, surveyId);
    File mediaFileLocation = PathBuilder.build(surveysDir, respondentId, "media", respondentId);
    File blackBoxStorage = PathBuilder.build(backupDir, surveyId);
    try{
      FileUtils.moveFile(dataFileLocation, dbStorage);
      if (mediaFileLocation.exists()){
        FileUtils.moveFile(mediaFileLocation, blackBoxStorage);
      }
      return true;
    }catch (IOException e){
      e.printStackTrace();
      
      // The moved files are expected under the target directory with the respondent id as their
      // name, matching the source file names.
      File movedData = new File(dbStorage, respondentId), movedMedia = new File(blackBoxStorage, respondentId);
      if (movedData.exists()){
        try { FileUtils.moveFile(movedData, dataFileLocation.getParentFile()); } 
        catch (IOException e1){ e1.printStackTrace(); }
      }
      if (movedMedia.exists()){
        try { FileUtils.deleteFile(movedMedia); } 
        catch (FileNotFoundException e1){ e1.printStackTrace(); }
      }
      return false;
    }
  }

  /**
   * Checks every subdirectory of dataDir, not surveysDir. A survey is listed when the user has the
   * viewallsurveys right or is among its access users, and, if activeOnly is set, when the survey
   * is also active. A null user or a missing data directory gives an empty result.
   */
  public synchronized ExportWriter listAccessibleSurveys(LoginID user, boolean activeOnly) {
    ExportWriter ew = new ExportWriter();
    File f = new File(dataDir);
    
    if (user == null || !(f.isDirectory() && f.exists())){
      return ew;
    }
    
    for (File file : f.listFiles()){
      if (file.isDirectory()){
        String surveyName = file.getName();
        
        // getSurveySettings may rewrite config.json for each survey it normalizes, so listing can
        // write files.
        SurveySettings settings = getSurveySettings(surveyName);
        if((user.hasRight(USERRIGHT.viewallsurveys)
                || settings.getAccessUsers().contains(user.getId()))
            && (!activeOnly || activeOnly && settings.isActive())) {
          ew.addLine(surveyName);
        }
      }
    }
    return ew;
  }

  /**
   * Resolves the gtc table file assigned to a user.
   * @param surveyName not null
   * @param userName not null
   * @return not null
   * @deprecated 
   */
  @Deprecated
  private File resolveGtcFile(String surveyName, String userName){
    // Fallback file name used when no mapping file is found or no line names the user.
    String defaultName = "a.tab";
    ExportWriter tableIdMap = new ExportWriter();
    File u = PathBuilder.build(dataDir, surveyName, "gtc", "table_id_assign.lst");
    // A mapping file in the survey's gtc folder takes precedence. If it exists but fails to load,
    // the default name is used instead of the resource access copy.
    if (u.exists()){
      try{
        tableIdMap.load(u.getAbsolutePath(), "UTF-8");
      }catch (IOException e){
        tableIdMap = null;
      }
    }else {
      tableIdMap = resourceAccess.readFile(surveyName, "table_id_assign.lst");
    }
    
    if (tableIdMap == null){
      return PathBuilder.build(dataDir, surveyName, "gtc", defaultName);
    }
    
    tableIdMap.rewind();
    // Only lines that split into exactly two tokens are considered, and the first line whose first
    // token equals the user name wins. For a line such as "anna b.tab" the user anna gets
    // gtc/b.tab.
    while (tableIdMap.hasNextLine()){
      Token[] toks = Token.split(tableIdMap.nextLine());
      if (toks.length == 2){
        if (toks[0].getValue().equals(userName)){
          defaultName = toks[1].getValue();
          break;
        }
      }
    }
    return PathBuilder.build(dataDir, surveyName, "gtc", defaultName);
  }
  
  /**
   * Reads quotafilter.json of a survey.
   * @param surveyName
   * @return 
   * @deprecated 
   */
  @Deprecated
  private List<QuotaFilter> loadQuotaFilters(String surveyName){
    // Starts as an empty list, so a missing file or a parse error yields no quotas.
    List<QuotaFilter> quotaFilters = new LinkedList<>();
    File quotaFile = PathBuilder.build(this.dataDir, surveyName, "quotafilter.json");
    
    if (quotaFile.exists()){
      BufferedReader br = null;
      
      try{
        br = new BufferedReader(new FileReader(quotaFile));
        // The generic list type comes from a type token, so the JSON array is read as QuotaFilter
        // objects. Parse exceptions are swallowed silently.
        quotaFilters = JsonMapper.fromJson(br, new QuotaFilterTypeToken(this).getType());
      }catch (Exception ex){}
      finally{
        if (br != null){
          try{
            br.close();
          }catch (IOException ex){
            ex.printStackTrace();
          }
        }
      }
    }
    return quotaFilters;
  }
  
  /**
   * Reads access.lst of a survey.
   * @param surveyName
   * @return 
   * @deprecated 
   */
  @Deprecated
  private ExportWriter loadAccessList(String surveyName){
    // A missing file gives an empty writer. That emptiness is what getSurveySettings reads as a
    // disabled access list.
    ExportWriter ew = new ExportWriter();
    File f = PathBuilder.build(dataDir, surveyName, "access.lst");
    
    if (f.exists()){
      try{
        ew.load(f.getAbsolutePath(), null);
      }catch (Exception ex){
        ex.printStackTrace();
      }
    }
    return ew;
  }

  /**
   * Reads idproperties.cfg of a survey.
   * @deprecated 
   */
  @Deprecated
  private IdProperties loadIdProperties(String surveyName){
    // Returns null when idproperties.cfg is absent or can't be read, in which case
    // getSurveySettings leaves test mode, unknown-id handling and the URL name unset.
    File f = PathBuilder.build(dataDir, surveyName, "idproperties.cfg");
    if (!f.exists()){
      return null;
    }
    Properties crp = new Properties();
    try (FileInputStream input = new FileInputStream(f)){
      crp.load(input);
    }catch (Exception e){
      e.printStackTrace();
      return null;
    }
    
    IdProperties ip = new IdProperties();
    // Only the exact lowercase text yes switches a flag on; any other value or a missing key
    // leaves it false.
    String value = crp.getProperty("testMode");
    if (value != null && value.equals("yes")){
      ip.testMode = true;
    }
    value = crp.getProperty("acceptUnknown");
    if (value != null && value.equals("yes")){
      ip.acceptUnknown = true;
    }
    value = crp.getProperty("urlName");
    ip.urlName = value;
    // A missing or blank urlName falls back to respid.
    if (JsonMapper.anyBlank(ip.urlName)){
      ip.urlName = "respid";
    }
    return ip;
  }

  /**
   * Reads languages.lst of a survey.
   * @deprecated 
   * @param surveyName
   * @return list of DataEntities
   */
  @Deprecated
  private LinkedList<DataEntity> loadLanguages(String surveyName){
    // Returns the key/value pairs of languages.lst in file order. Lines without exactly two tokens
    // are skipped, and read errors print the exception and return what was collected so far.
    LinkedList<DataEntity> entities = new LinkedList<>();
    try{
      String pathToFile = dataDir+"/"+surveyName+"/languages.lst";
      File f = new File(pathToFile);
      if (f.exists()){
        ExportWriter ew = new ExportWriter();
        ew.load(pathToFile, null);
        ew.rewind();
        
        while (ew.hasNextLine()){
          Token[] key_value = Token.split(ew.nextLine());
          if (key_value.length == 2){
            entities.add(new DataEntity(key_value[0].getValue(), key_value[1].getValue()));
          }
        }
      }
    }catch (Exception ex){
      ex.printStackTrace();
    }
    return entities;
  }
  
  /**
   * Reads title.txt of a survey.
   * @param surveyName
   * @return title, empty if there is no title file
   */
  private String loadTitle(String surveyName){
    // The whole file content, as rendered by ExportWriter.toString, becomes the title. No file
    // gives an empty string.
    String title = "";
    String sTitleFile = dataDir + "/" + surveyName + "/title.txt";
    File f = new File(sTitleFile);
    ExportWriter ew = new ExportWriter();
    
    if (f.exists()){
      ew.read(f, null);
      title = ew.toString();
    }
    return title;
  }

  /**
   * Checks for active.cfg of a survey.
   * @param surveyName
   * @return 
   */
  private boolean isSurveyActive(String surveyName){
    if (JsonMapper.anyBlank(surveyName)){
      return false;
    }
    
    // Activity is marked only by the presence of active.cfg; its content is not read.
    File f = PathBuilder.build(dataDir, surveyName, "active.cfg");
    return f != null && f.exists();
  }
  
  /**
   * Order the next serial number.
   * @param surveyName not null
   * @return serial number 1...n, -1 on failure
   */
  public synchronized long nextLfdNumber(String surveyName){
    // Reads the counter from lfdcount.lst, adds one, writes it back and returns it. A missing
    // file, an empty file, an unparsable first line or a negative value all restart at 1. Example:
    // a file holding 41 yields 42, and 42 is written back.
    long newValue = -1;
    
    File file = PathBuilder.build(dataDir, surveyName, "lfdcount.lst");
    try{
      // With no counter file the sequence starts at 1, and the file is created by the save below.
      if (!file.exists()){
        newValue = 1;
      }else{
        ExportWriter lfdCount;
        (lfdCount = new ExportWriter()).read(file, null);
        
        if (lfdCount.size() > 0){
          lfdCount.rewind();
          // Only the first line is parsed. A parse error counts as 0 so the result becomes 1.
          try{
            newValue = Long.parseLong(lfdCount.nextLine());
          }catch (Exception e){
            newValue = 0;
          }
          // Negative stored values are clamped, so the returned number is at least 1 once
          // computed.
          if (newValue < 0){
            newValue = 0;
          }
          newValue++;
        }else{
          newValue = 1;
        }
      }
      
      ExportWriter ew = new ExportWriter();
      ew.addLine(String.valueOf(newValue));
      // The whole file is replaced with the single new value.
      ew.save(file);
    }catch (Exception ex){
      ex.printStackTrace();
    }
    return newValue;
  }
  
  /**
   * Splits an id file into the entry of the given respondent, the lines after it
   * and all other lines.
   * @param path absolute path to the id file
   * @param respondentId
   * @return 
   */
  private static IdFile findIdEntry(String path, String respondentId) {
    // Splits the id file around the first entry whose id matches. Lines before the match go to
    // otherLines, the match becomes entry, and all later non-blank lines go to subLines. With no
    // match, entry stays null and every non-blank line ends up in otherLines. A missing file or
    // read error yields an empty IdFile.
    IdFile f = new IdFile();
    try{
      File file = new File(path);
      if (file.exists()){
        ExportWriter ew = new ExportWriter();
        ew.load(path, null);
        ew.rewind();
        while (ew.hasNextLine()){
          String nextLine = ew.nextLine().trim();
          if (nextLine.length() > 0){
            int spacePos;
            String id = nextLine;
            // The id is the text before the first space. A line without a space, or one starting
            // with a space (impossible after trim), is taken whole.
            if ( (spacePos = nextLine.indexOf(' ')) > 0){
              id = nextLine.substring(0, spacePos);
            }
            boolean found = false;
            if (id.equals(respondentId)){
              found = true;
            }
            if (found){
              f.entry = new IDEntry(nextLine);
              // The inner loop drains the rest of the file, so only the first matching line
              // becomes the entry; a later line with the same id lands in subLines.
              while (ew.hasNextLine()){
                String nline = ew.nextLine().trim();
                if (nline.length() > 0){
                  f.subLines.addLine(nline);
                }
              }
            }else {
              // Blank lines are dropped in both branches, so saving an IdFile also removes empty
              // lines.
              f.otherLines.addLine(nextLine);
            }
          }
        }
        return f;
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    return f;
  }

  /**
   * Reads the last ordered sequential number.
   * @param surveyName
   * @return last serial number, -1 if there is no counter file
   */
  public synchronized long getLfdCount(String surveyName){
    // Returns -1 when lfdcount.lst doesn't exist. Otherwise the first line is parsed without
    // changing the counter, unlike nextLfdNumber.
    long l = -1;
    File f = PathBuilder.build(dataDir, surveyName, "lfdcount.lst");
    ExportWriter ew = new ExportWriter();
    if (f.exists()){
      ew.read(f, null);
      ew.rewind();
      l = ScriptValueParser.parseLong(ew.nextLine());
    }
    return l;
  }
  
  /**
   * Writes a sequential number.
   * @param surveyName
   * @param value 
   */
  public synchronized void setLfdCount(String surveyName, long value){
    // Overwrites the counter file with the given value. A later nextLfdNumber continues from value
    // plus one, or from 1 if value is negative.
    File f = PathBuilder.build(dataDir, surveyName, "lfdcount.lst");
    ExportWriter ew = new ExportWriter();
    ew.addLine(String.valueOf(value));
    ew.save(f);
  }
  
  /**
   * Order a respondent id.
   * @param surveyName not null
   * @param idAssign not null
   */
  public synchronized void assignRespondentId(String surveyName, IdAssignment idAssign){
    // A null or empty id leaves idAssign untouched. Mode 2 looks the id up in respm.lst, mode 1 in
    // respo.lst, and any other mode changes nothing.
    if (idAssign.id == null || idAssign.id.length() <= 0){
      // no id given
      return;
    }
    // In respm.lst an existing id may be used any number of times. Each use draws a new serial
    // number, and the id file itself is not modified.
    if(idAssign.mode == 2){
      File f = PathBuilder.build(dataDir, surveyName, "respm.lst"); //multi file
      IdFile iff = findIdEntry(f.getAbsolutePath(), idAssign.id);
      if (iff.entry != null){
        //allow duplicates in respm.lst
        long newLfd = nextLfdNumber(surveyName);
        // If the counter can't be advanced, idAssign is left as it was.
        if (newLfd > 0){
          idAssign.lfd = newLfd;
          idAssign.assigned = true;
          idAssign.state = IDSTATE.fresh;
        }
        return;
      }else{
        //no id entry specified
        idAssign.assigned = false;
        idAssign.state = IDSTATE.undef;
        return;
      }
    }
    
    // In respo.lst each id has a state. A fresh id is turned active with a new serial number, and
    // other states are only reported back.
    if (idAssign.mode == 1){
      File f = PathBuilder.build(dataDir, surveyName, "respo.lst"); //one file
      IdFile iff = findIdEntry(f.getAbsolutePath(), idAssign.id);
      if (iff.entry != null){
        idAssign.state = iff.entry.state;
        if (iff.entry.state != IDSTATE.fresh){
          // Active and cancelled entries count as assigned, so an interview can be continued; any
          // other non-fresh state is reported unassigned.
          idAssign.assigned = (iff.entry.state == IDSTATE.cancelled 
              || iff.entry.state == IDSTATE.active);
          return;
        }
        //assign serial number to fresh id
        long newLfd = nextLfdNumber(surveyName);
        // Only on success is the entry changed and saved. The fresh state stays in idAssign either
        // way.
        if (newLfd > 0){
          idAssign.lfd = newLfd;
          idAssign.assigned = true;
          iff.entry.state = IDSTATE.active;
          iff.entry.lfd = newLfd;
          iff.save(f.getAbsolutePath());
          return;
        }
      }else{
        //no id entry specified
        SurveySettings settings;
        settings = getSurveySettings(surveyName);
        // An unknown id is rejected unless the access list is enabled, or unknown ids are allowed
        // and the interview mode is anonymous. Passing either test makes the id a wildcard that is
        // added on the fly.
        if(!settings.isAccessListEnabled() && 
                (!RenderOptions.allowsUnknownIds() || 
                 settings.getInterviewMode()!=CAPI_INTERVIEW_MODE.anonymous
                )
           ) {
          //not a wildcard
          idAssign.assigned = false;
          idAssign.state = IDSTATE.undef;
          return;
        }
        //add id entry to one-file
        iff.entry = new IDEntry();
        // The new entry is saved as active, while idAssign reports fresh. The serial number isn't
        // checked, so a failed counter write leaves -1 in both.
        iff.entry.id = idAssign.id;
        iff.entry.state = IDSTATE.active;
        iff.entry.lfd = nextLfdNumber(surveyName);
        iff.save(f.getAbsolutePath());
        idAssign.state = IDSTATE.fresh;
        idAssign.lfd = iff.entry.lfd;
        idAssign.assigned = true;
        //write wildcard to file
        ExportWriter ew = new ExportWriter();
        // Wildcard ids are logged in id_unknown.lst, and cleanUnknownIds later removes them from
        // respo.lst.
        ew.addLine(idAssign.id);
        try
        {
          ew.appendTo(PathBuilder.build(dataDir, surveyName, "id_unknown.lst"));
        } catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Removes every id listed in id_unknown.lst from respo.lst and deletes id_unknown.lst. Every
   * remaining entry is reset to fresh; with no id_unknown.lst the id set is empty, so the reset
   * alone applies.
   */
  public synchronized void cleanUnknownIds(String surveyName){
    Set<String> ids = new HashSet<String>();
    try{
      File file = PathBuilder.build(dataDir, surveyName, "id_unknown.lst");
      if(file.exists())
      {
        ExportWriter ew = new ExportWriter();
        ew.read(file, null);
        ew.rewind();
        while(ew.hasNextLine()) 
        {
          ids.add(ew.nextLine());
        }
        // The file is deleted before respo.lst is rewritten, so an error afterwards loses the list
        // of unknown ids.
        file.delete();
      }

      ExportWriter respoNew = new ExportWriter();
      File respo = PathBuilder.build(dataDir, surveyName, "respo.lst");
      if(respo.exists())
      {
        ExportWriter ew = new ExportWriter();
        ew.read(respo, null);
        ew.rewind();
        while(ew.hasNextLine()) 
        {
          String nextLine;
          nextLine = ew.nextLine().trim(); 
          if (!nextLine.isEmpty())
          {
            IDEntry f = new IDEntry(nextLine);
            // Blank lines are dropped and every kept entry is written back as fresh, whatever
            // state it had before.
            if(!ids.contains(f.id))
            {
              f.state = IDSTATE.fresh;
              respoNew.addLine(f.toLine());
            }
          }
        }
        
        // respo.lst is rewritten in full from the filtered lines, keeping their order.
        respoNew.save(respo);
      } 
      
    }catch (Exception e){
      e.printStackTrace();
    }
  }
  
  /**
   * Order a serial number for display.
   * @param surveyName valid
   * @return serial number as text, null if the survey is not numbered
   */
  public synchronized String getLfdNumberText(String surveyName){
    // Each call with a numbered survey consumes a serial number, even if the text is never shown.
    SurveySettings settings = getSurveySettings(surveyName);
    if(settings.isNumbered()) {
      return String.valueOf(nextLfdNumber(surveyName));
    }
    return null;
  }
  
  /**
   * Change and save id state.
   * @param surveyName
   * @param respondentId
   * @param state not null
   */
  public synchronized boolean setIdState(String surveyName, String respondentId, IDSTATE state){
    // A null id or the reserved id test is never written. Returns false also when the id has no
    // entry in respo.lst.
    if (respondentId == null || respondentId.equals("test")){
      return false;
    }
    File file = PathBuilder.build(dataDir, surveyName, "respo.lst");
    
    IdFile sf = findIdEntry(file.getAbsolutePath(), respondentId);
    if (sf.entry == null){
      return false;
    }
     
    sf.entry.state = state;
    sf.save(file.getAbsolutePath());
    return true;
  }
  
  /**
   * Remove id from one-file or multi-file.
   * @param surveyName
   * @param respondentId
   * @param multi
   * @return 
   */
  public synchronized boolean removeRespondentId(String surveyName, String respondentId, boolean multi){
    if (respondentId == null || respondentId.equals("test")){
      return false;
    }
    
    File file = PathBuilder.build(dataDir, surveyName, "respo.lst");
    File mfile = PathBuilder.build(dataDir, surveyName, "respm.lst");
    
    String pathToFile = multi ? mfile.getAbsolutePath() : file.getAbsolutePath();
    
    // Works on respm.lst when multi is set, otherwise on respo.lst.
    IdFile sf = findIdEntry(pathToFile, respondentId);
    // The entry is cleared before saving, so save gets only the lines before and after the matched
    // entry. An id that isn't found still leads to a rewrite, which drops blank lines.
    sf.entry = null;
    sf.save(pathToFile);
    
    HashSet<String> ids = new HashSet<String>();
    ids.add(respondentId);
    // The id is released in the resource access even when no file entry was found, and the method
    // returns true in that case too.
    resourceAccess.releaseIds(surveyName, ids);
    return true;
  }
  
  /**
   * Mark the end of an interview as finished or cancelled.
   * @param surveyName
   * @param respondentId
   * @param finished 
   */
  public synchronized void finishRespondentId(String surveyName, String respondentId, boolean finished) {
    // The reserved id test is left untouched. A missing entry is ignored silently.
    if (respondentId.equals("test")){
      return;
    }
    File file = PathBuilder.build(dataDir, surveyName, "respo.lst");
    
    IdFile sf = findIdEntry(file.getAbsolutePath(), respondentId);
    if (sf.entry != null){
      sf.entry.state = finished ? IDSTATE.finished : IDSTATE.cancelled;
      sf.save(file.getAbsolutePath());
    }
  }
  
  /**
   * Set id state to active.
   * @param surveyName
   * @param respondentId 
   */
  public synchronized void activateRespondentId(String surveyName, String respondentId) {
    // Unlike the other state changers, this one has no guard for null or the id test, and it
    // returns nothing when the id is missing.
    File file = PathBuilder.build(dataDir, surveyName, "respo.lst");
    
    IdFile sf = findIdEntry(file.getAbsolutePath(), respondentId);
    if (sf.entry != null){
      sf.entry.state = IDSTATE.active;
      sf.save(file.getAbsolutePath());
    }
  }
  
  /**
   * Add IDs to one-file.
   * @param surveyName
   * @param count max number of IDs to generate
   * @return generated IDs
   */
  public synchronized IDUploadResult generateIds(String surveyName, int count) {
    return generateIdsInternal(surveyName, false, count, 0, 0);
  }
  
  /**
   * Add IDs to one-file.
   * @param surveyName
   * @param count max number of IDs to generate
   * @param min lower limit numeric values
   * @param max upper limit of numeric values
   * @return generated IDs
   */
  public synchronized IDUploadResult generateIdsInRange(String surveyName, int count, 
          long min, long max) {
    return generateIdsInternal(surveyName, true, count, min, max);
  }
  
  /**
   * 
   * @param surveyName
   * @param numeric if true, creates integer ids, if false, creates alphanumeric ids @ length 32
   * @param count max number of IDs to generate
   * @param min lower limit numeric values
   * @param max upper limit of numeric values
   * @return generated IDs
   */
  private synchronized IDUploadResult generateIdsInternal(String surveyName, boolean numeric, 
          int count, long min, long max){
    // Existing ids of respo.lst seed the lookup, so generated ids don't repeat ids already in that
    // file or earlier ones from the same run.
    List<IDEntry> existing = readIdEntries(surveyName, false); //one file
    
    Set<String> lookup = new HashSet<>();
    for(IDEntry entry : existing){
      lookup.add(entry.id);
    }
    
    int attempts = 0;
    int i = 0;
    IDUploadResult result = new IDUploadResult();
    
    ExportWriter toAdd = new ExportWriter();
    // The result can hold fewer than count ids when candidates keep colliding, for example a
    // numeric range smaller than count.
    GENERATE_ID_LOOP:
    while (attempts < 100 && i < count){ // gives up after 100 consecutive collisions
      attempts++;
      
      String candidateId;
      // Numeric ids are spread over min to max inclusive: min 100 and max 199 give a range of 100
      // values, 100 to 199. Alphanumeric ids are 32 characters taken from the 62-character
      // alphabet.
      if(numeric)
        candidateId = String.valueOf(min+(long)(RANDOM.nextDouble()*(max-min+1)));
      else
        candidateId = randomAlphanumeric(32);
      
      // A collision still counts toward the attempt limit, but reaching the limit stops generation
      // without an error.
      if (lookup.contains(candidateId)){
        continue GENERATE_ID_LOOP;
      }
      i++;
      attempts = 0; //reset
      lookup.add(candidateId);
      toAdd.addLine(candidateId);
      result.getAdded().add(candidateId);
    }
    // All new ids are appended to respo.lst in a single write after the loop, and only if at least
    // one was made.
    writeIdList(toAdd, surveyName, false); // write to one file
    return result;
  }
  
  /**
   * Entries from respm.lst come first, then those of respo.lst. Each entry carries its multi flag
   * from readIdEntries.
   */
  private synchronized List<IDEntry> getAllIdEntries(String surveyName){
    List<IDEntry> all  = new LinkedList<>();
    all.addAll(readIdEntries(surveyName, true));  //multi file
    all.addAll(readIdEntries(surveyName, false)); //one file
    return all;
  }
  
  /**
   * Paging and filtering on respondent IDs.
   * @param surveyName
   * @param request
   * @return 
   */
  public synchronized List<IDEntry> queryIdEntries(String surveyName, DataTablesRequest request){
    // Filters the ids of both files and returns one page. recordsTotal is set to the number of all
    // entries and recordsFiltered to the number that passed the filters. The page is taken by
    // position among the filtered entries, so the request's start and length count filtered
    // entries only.
    List<IDEntry> entries  = getAllIdEntries(surveyName);
    
    request.setRecordsTotal(entries.size());
    List<IDEntry> selected = new LinkedList<>();
    
    int filteredTotal = 0;
    String searchBoxText = request.getSearch();
    boolean filterBySearchBox = !JsonMapper.anyBlank(searchBoxText);
    if (filterBySearchBox){
      searchBoxText = searchBoxText.toLowerCase();
    }
    // An entry is skipped when a search text is set and its id doesn't contain it ignoring case,
    // when a state filter is set and differs, or when its assigned flag is excluded by the
    // request.
    for (IDEntry entry : entries){
      if(
              (filterBySearchBox && 
              (!filterBySearchBox || !entry.id.toLowerCase().contains(searchBoxText)))
              //fail filter search
              ||
              (request.getStateFilter() != null && request.getStateFilter() != entry.state)
              //fail filter  
              ||
              (entry.isAssigned() && !request.isIncludeAssigned())
              || (!entry.isAssigned() && !request.isIncludeUnassigned())
      )
      continue; // entry does not fit filter criteria
      
      filteredTotal++;
      
      // Paging: with start 10 and length 5, the filtered entries numbered 11 to 15 are kept. Later
      // matches are still counted so recordsFiltered stays correct.
      if (selected.size() >= request.getLength() || filteredTotal <= request.getStart()){
        continue;
      }
      selected.add(entry);
    }
    
    request.setRecordsFiltered(filteredTotal);
    return selected;
  }
  
  /**
   * Open one-file or multi-file. Load content into memory.
   * @param surveyName not null
   * @param multi
   * @return ExportWriter Seekable Stream
   */
  public synchronized ExportWriter openIdFile(String surveyName, boolean multi){
    // Loads the whole file into memory. A load failure is ignored, and the list is rewound so
    // callers can read from its first line.
    File file = PathBuilder.build(dataDir, surveyName, "respo.lst");
    File mfile = PathBuilder.build(dataDir, surveyName, "respm.lst");
    
    String pathToFile = multi ? mfile.getAbsolutePath() : file.getAbsolutePath();
    ExportWriter list = new ExportWriter();
    try{
      list.load(pathToFile, null);
    }catch (IOException e){}
    list.rewind();
    return list;
  }
  
  /**
   * Iterate ID list file.
   * @param surveyName
   * @param multi
   * @return 
   */
  public synchronized List<IDEntry> readIdEntries(String surveyName, boolean multi){
    // Each non-blank id becomes an IDEntry tagged with its source file. Entries with an empty id
    // are skipped.
    ExportWriter idList = openIdFile(surveyName, multi);
    List<IDEntry> idEntries = new LinkedList<>();
    while (idList.hasNextLine()){
      IDEntry e = new IDEntry(idList.nextLine());
      if (e.id.length() > 0){
        e.setMulti(multi);
        idEntries.add(e);
      }
    }
    return idEntries;
  }

  /**
   * Remove id lists.
   * @param surveyName 
   */
  public synchronized void clearRespondentFiles(String surveyName){
    // Deletes both id lists if present. The serial counter and id_unknown.lst are kept.
    File f = PathBuilder.build(dataDir, surveyName, "respo.lst");    
    if (f.exists()){
      f.delete();
    }
    f = PathBuilder.build(dataDir, surveyName, "respm.lst");
    if (f.exists()){
      f.delete();
    }
    // Clears the resource access cache so that it doesn't keep serving the deleted lists.
    resourceAccess.clearCache(surveyName);
  }

  /**
   * Add ids from an uploaded ';' separated csv file to one-file or multi-file.
   * Associate additional data.
   * @param csvFileInputStream uploaded file
   * @param surveyName not null
   * @return result of upload. 
   */
  public synchronized IDUploadResult importIdCsv(InputStream csvFileInputStream, String surveyName){
    // Reads a semicolon-separated CSV whose header starts with ID and T. Rows with mode s go to
    // respo.lst and rows with mode m to respm.lst, and each row is handed on for data import. A
    // null stream returns an empty result.
    IDUploadResult uploadResult = new IDUploadResult();
    //if data file specified
    if (csvFileInputStream == null){
      return uploadResult;
    }

    CSVReader csvReader = null;
    //read data from file
    List<String> singleIds = new LinkedList<>();
    List<String> multiIds = new LinkedList<>();
    String[] dataHeader = null;
    Map<String, String[]> dataLines = new HashMap<>();
    try{
      // Quotes use double quotes, so a quoted field may contain semicolons.
      csvReader = new CSVReaderBuilder(FileUtils.openReader(csvFileInputStream))
          .withCSVParser(new CSVParserBuilder().withSeparator(';').withQuoteChar('"').build()).build();
      String[] nextLine;
      
      dataHeader = csvReader.readNext();//get header
      
      boolean headerCorrect; // test predefined columns
      // The first two header names are matched ignoring case. With three or more columns, the
      // extra names must exactly equal the survey's preload variables.
      headerCorrect = dataHeader != null && dataHeader.length >= 2 
              && dataHeader[0].equalsIgnoreCase("ID") 
              && dataHeader[1].equalsIgnoreCase("T");
      
      if(headerCorrect){
        // test optional data fields
        String[] wildcards = dataHeader.length >= 3 ? 
                resourceAccess.getPreloadVariables(surveyName) : null;
        // Preload variables are compared by position starting at index 1. For a header
        // ID;T;age;city the variables must have exactly 3 names, with age at index 1 and city at
        // index 2; index 0 isn't compared. If the survey has no preload variables, extra columns
        // pass unchecked.
        if (wildcards!= null){//check wildcard headers
          if(wildcards.length == dataHeader.length - 1){
            //test header columns (compare header with wildcard definitions)
            for (int i = 2; i < dataHeader.length; i++) {
              if (!dataHeader[i].equals(wildcards[i-1])) {
                headerCorrect = false;
              }
            }
          } else { //header length
            headerCorrect = false;
          }
        }
      } //header correct
                
      if(!headerCorrect) {
        uploadResult.getErrors().add(Ressources.messages.get("ERR_INVALID_CSV_HEADER"));
      } else {
        // evaluate csv data
        while ((nextLine = csvReader.readNext()) != null) {
          // The mode column is read ignoring case, so S and M are accepted too.
          String id = nextLine[0];
          String mode = nextLine.length > 1 ? nextLine[1].toLowerCase() : "";
          if (nextLine.length != dataHeader.length
              || id.isEmpty() || !(mode.equals("s") || mode.equals("m")) 
              || !id.matches("[a-zA-Z0-9]+"))
          {
           // A row with the wrong column count, an empty id, an unknown mode or an id with
           // characters outside ASCII letters and digits is recorded in both rejected and
           // duplicates and is not imported.
           uploadResult.getRejected().add(id); 
           uploadResult.getDuplicates().add(id);
           continue;
          }   
          //check duplicates
          if (dataLines.containsKey(id)){
            // A repeated id is recorded as a duplicate, and its later row replaces the earlier one
            // in dataLines. It is still queued again, and addIds then rejects the second copy.
            uploadResult.getDuplicates().add(id);
          }
          dataLines.put(id, nextLine);
          
          if (mode.equals("s")){
            singleIds.add(id);
          } else {
            multiIds.add(id);
          }
        }
      }
    }catch(Exception e){
     e.printStackTrace();
    }finally{
      if (csvReader != null){
        try{
          csvReader.close();
        }catch (IOException e){}
      }      
    }

    // The id lists are written even after a read error, using the rows collected up to that point.
    uploadResult.merge(this.addIds(singleIds.toArray(
            new String[singleIds.size()]), surveyName, false));
    uploadResult.merge(this.addIds(multiIds.toArray(
            new String[multiIds.size()]), surveyName, true));
    // Receives the header and rows even when the header check failed; in that case dataLines is
    // empty and dataHeader may be null.
    uploadResult.merge(this.resourceAccess.importCsvRows(surveyName, dataHeader, dataLines));
    
    return uploadResult;
  }

  /**
   * Allowed characters for respondentId.
   * @param respondentId
   * @return 
   */
  public static boolean isAlphanumeric(String respondentId){
    // Accepts only ASCII letters and digits and needs at least one character, so an empty string
    // returns false. A null id throws.
    return respondentId.matches("[a-zA-Z0-9]+");
  }
  
  /**
   * Add ids to one-file or multi-file.
   * @param ids not null
   * @param surveyName not null
   * @param multi target multi-file
   * @return result of upload
   */
  public synchronized IDUploadResult addIds(String[] ids, String surveyName, boolean multi){
    IDUploadResult result = new IDUploadResult();
    if (ids == null || ids.length <= 0){
      return result;
    }
    
    // Ids already in the target file seed the lookup, so both existing ids and repeats within ids
    // are rejected.
    List<IDEntry> existing = readIdEntries(surveyName, multi);
    
    Set<String> lookup = new HashSet<>();
    for(IDEntry entry : existing){
      lookup.add(entry.id);
    }
    ExportWriter toAdd = new ExportWriter();
    
    for (String id:ids){
      // Example: for ids a1, a1 and b-2 on an empty file, a1 is added once, while the second a1
      // and b-2 are rejected.
      if (lookup.contains(id) || !id.matches("[a-zA-Z0-9]+")){
        //id exists or contains unallowed characters
        result.getRejected().add(id);
        continue;
      }
      lookup.add(id);
      toAdd.addLine(id);
      result.getAdded().add(id); //this id did not exist prior function call
    }
    
    writeIdList(toAdd, surveyName, multi);
    
    return result;
  }
  
  /**
   * Appends the non-empty lines of toAdd to the one-file or multi-file.
   * @param toAdd 
   * @param surveyName
   * @param multi 
   */
  private void writeIdList(ExportWriter toAdd, String surveyName, boolean multi){
    // Returns without touching the file when there are no lines. Write errors are only printed, so
    // callers such as addIds still report the ids as added.
    if (toAdd.size() <= 0){
      return;
    }
    
    ExportWriter resultList = new ExportWriter();
    // The appended block starts with an empty line. Readers skip it: findIdEntry and
    // cleanUnknownIds drop blank lines, and readIdEntries keeps only entries with a non-empty id.
    resultList.addLine("");
    
    String newLine;
    toAdd.rewind();
    while (toAdd.hasNextLine()){
      newLine = toAdd.nextLine().trim();
      if (newLine.length() > 0){
        resultList.addLine(newLine);
      }
    }
    
    File file = PathBuilder.build(dataDir, surveyName, "respo.lst");
    File mfile = PathBuilder.build(dataDir, surveyName, "respm.lst");
    
    String pathToFile = multi ? mfile.getAbsolutePath() : file.getAbsolutePath();
    try{
      // Existing lines are kept; only the new block is appended to the end.
      resultList.appendTo(new File(pathToFile));
    }catch (IOException e){
      e.printStackTrace();
    }
  }
  
  /**
   * Creates a random id of 32 characters.
   * @param count unused, the length is always 32
   * @return only consisting of alphanumerics 0...9, a...z, A...Z
   **/
  private static String randomAlphanumeric(int count) {
    // Each of the 32 positions is drawn independently and uniformly from the 62 alphabet
    // characters.
    char[] cs = new char[32];
    for (int i = 0; i < 32; i++) {
      cs[i] = alphabet[RANDOM.nextInt(alphabet.length)];
    }
    return new String(cs);
  }
}
