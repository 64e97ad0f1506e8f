package quabedex.html.server;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.exceptions.CatiRequestFailedException;
import de.jalvivan.q.maildispatcher.MailDispatcher;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.model.QCase;
import de.jalvivan.q.usage.model.QServer;
import de.jalvivan.q.usage.model.Survey;
import de.jalvivan.webcati.CatiApiSessionManager;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.DisplayItem;
import quabedex.base.DisplayOptions;
import quabedex.base.ExportWriter;
import quabedex.base.FileStatus;
import quabedex.base.IntVariable;
import quabedex.base.LogEntry;
import quabedex.base.Logger;
import quabedex.base.RenderOptions;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.RespondentInfo;
import quabedex.base.ReplaceMap;
import quabedex.base.ScriptValueParser;
import quabedex.base.Screen2;
import quabedex.base.SurveyScript;
import quabedex.base.SurveySession;
import quabedex.base.Value;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.enums.ID_SOURCE;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.JsonMapper;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.HtmlSurveyPage;
import quabedex.html.qview.QViewProperties;

public final class AdminActionHandler {
  private final Lock lock = new ReentrantLock();
  private Object dataLock = new Object();

  private Object monitor = new Object();
  private Object cacheMonitor = new Object();
  private Company company;
  private HashMap<String, Boolean> flags;
  private HashMap<String, Progress> progressMap;
  private long lastActivity;
  private PageSender adminHandler;
  private MailDispatcher mailDispatcher;
  private CapiActionHandler capiService;
  private Logger config;
  private String baseUrl;
  private String basePath;
  private String actionUrl;
  private String headerText;
  private String appName;
  private String appPath;
  private String appName2;
  private String currentSurvey;
  private JSONCreator jsonCreator;
  private List<CaseCookie> caseCookies;
  private int idleMinutes = 60;
  private int httpPort = 80;
  private int maxRetries = 3;
  private String pendingId = null;
  private int proxyPort = 8080;
  private static String catiCustomer = "DEMO";
  private static String rootName = "root";
  private static String catiUser = "root";
  private boolean adminSecureOnly;
  private Thread cleanupThread = null;
  private boolean closed;
  private String resultPath;
  private String exportPath;
  private ActiveCaseRegistry activeCases;
  private RessourceAccess resourceAccess;
  private RessourceAccess backupAccess;
  private DatabaseAccess databaseAccess;
  private CompanyService companyService;
  private static JDBC_DRIVER driver;
  private String storagePath;
  private static JDBC_DRIVER jdbcDriver;
  private static String dbName;
  private static String dbPassword;

  private HtmlSurveyPage openSurvey(HttpServletRequest request, HttpServletResponse response) {
    String sessionId = request.getSession().getId();
    String surveyName = request.getParameter("survey");
    String respId = request.getParameter("respid");
    String lfd = request.getParameter("lfd");
    if (!JsonMapper.isEmpty(new String[] { surveyName })
        && !JsonMapper.isEmpty(new String[] { respId })
        && !JsonMapper.isEmpty(new String[] { lfd })) {
      HtmlSurveyPage page = null;
      try {
        int acquired = 0;

        // wait until no other request of this session is being processed
        while (acquired == 0) {
          lock.lock();
          if (flags.containsKey(sessionId)) {
            lock.unlock();
            Thread.sleep(100L);
          } else {
            flags.put(sessionId, true);
            lock.unlock();
            acquired = 1;
          }
        }

        RespondentInfo respondentInfo = new RespondentInfo(request);
        ReplaceMap replaceMap = new ReplaceMap(respondentInfo);
        
        if ((page = activeCases.find(surveyName, lfd, sessionId)) == null) {
          SurveySession session = resourceAccess.loadSession(surveyName, respId, lfd, false, true);
          if (session != null) {
            Token[] tokens = Token.tokenize(session.getPageTrail());
            String[] pages = new String[tokens.length];
            for (int idx = 0; idx < tokens.length; idx++) {
              pages[idx] = tokens[idx].getText();
            }
            
            if ((page = createInterviewView(request, response, surveyName, respId, lfd, sessionId, pages, session.getLanguage())) != null) {
              page.restore(session, replaceMap);
              SurveyScript surveyScript = page.getScript();
              surveyScript.applyRespondentData(respondentInfo, true, true);
              resourcesForSurvey(surveyScript).registerCase(surveyName, page.getCaseKey());
              Screen2 screen;
              if ((screen = surveyScript.getScreen(page.getCurrentPage())) != null) {
                screen.prepare();
              }
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      lock.lock();
      flags.remove(sessionId);
      lock.unlock();
      return page;
    } else {
      return null;
    }
  }

  private void serveSurvey(HttpServletRequest request, HttpServletResponse response, PrintWriter writer, boolean changeLanguage) {
    String surveyName = request.getParameter("survey");
    String sessionId = request.getSession().getId();
    
    try {
      int acquired = 0;
      
      // wait until no other request of this session is being processed
      while (acquired == 0) {
        lock.lock();
        if (flags.containsKey(sessionId)) {
          lock.unlock();
          Thread.sleep(100L);
        } else {
          flags.put(sessionId, true);
          lock.unlock();
          acquired = 1;
        }
      }

      int action = 1; // forward
      if (!JsonMapper.isEmpty(new String[] { request.getParameter("qback") })) {
        action = 2; // back
      } else if (!JsonMapper.isEmpty(new String[] { request.getParameter("qcancel") })) {
        action = 3; // cancel
      }

      String respId = request.getParameter("respid");
      String lfd = request.getParameter("lfd");
      RespondentInfo respondentInfo = new RespondentInfo(request);
      DatabaseAccess database = new DatabaseAccess();
      ReplaceMap replaceMap = new ReplaceMap(respondentInfo);
      
      //Try to get page from Cache
      HtmlSurveyPage page;
      if ((page = activeCases.find(surveyName, lfd, sessionId)) == null) {
        if (!resourceAccess.getSurveySettings(surveyName).isResumeAllowed()) {
          startSurvey(request, response, writer);
          lock.lock();
          flags.remove(sessionId);
          lock.unlock();
          return;
        }
        
        SurveySession session;
        if ((session = resourceAccess.loadSession(surveyName, respId, lfd, false, true)) != null) {
          Token[] tokens = Token.tokenize(session.getPageTrail());
          String[] pages = new String[tokens.length];
          
          for (int idx = 0; idx < tokens.length; idx++) {
            pages[idx] = tokens[idx].getText();
          }
          
          if ((page = createInterviewView(request, response, surveyName, respId, lfd, sessionId, pages, session.getLanguage())) == null) {
            lock.lock();
            flags.remove(sessionId);
            lock.unlock();
            return;
          }
          
          page.restore(session, replaceMap);
          SurveyScript surveyScript = page.getScript();
          surveyScript.applyRespondentData(respondentInfo, true, true);
          resourcesForSurvey(surveyScript).registerCase(surveyName, page.getCaseKey());
          Screen2 screen;
          if ((screen = surveyScript.getScreen(page.getCurrentPage())) != null) {
            screen.prepare();
          }
        }
      }
      
      if (page != null) {
        page.getScript().getVariable("_cancel").setValue(new Value());
        if (page.getScript().getLabel() != null) {
          page.renderFallback(writer, database, respondentInfo);
        } else if (changeLanguage) {
          page.changeLanguage(request.getParameter("file"), writer);
        } else if (action == 1) {
          page.renderPage(writer, replaceMap, database, respondentInfo);
        } else if (action == 2) {
          page.renderBody(writer, replaceMap, database, respondentInfo);
        } else if (action == 3) {
          String cancelMenu;
          int menuCode = 1;
          if ((cancelMenu = request.getParameter("cancelmenu")) != null) {
            menuCode = ScriptValueParser.toInt(cancelMenu);
          }

          if (menuCode == 99999) {
            String screenName = page.getScript().getCurrentScreen();
            Screen2 screen = page.getScript().getScreen(screenName);
            DisplayOptions displayOptions = new DisplayOptions();
            displayOptions.showButtons = false;
            displayOptions.showHeader = false;
            QViewProperties qviewProperties;
            String errorText = (qviewProperties = (QViewProperties) page.getRenderer()).getCancelMenuErrorMsg();
            displayOptions.messages.add(new DisplayItem(errorText, 2, screenName));
            screen.render(displayOptions, writer);
          } else {
            ((IntVariable) page.getScript().getVariable("_cancel")).setValue(new Value(menuCode));
            page.writePage(true, (String) null, true, true, true, false, writer);
          }
        }
      } else {
        startSurvey(request, response, writer);
      }
    } catch (CatiRequestFailedException e) {
      CatiRequestFailedException failure = e;
      SurveyScript surveyScript = e.getInterview();
      config.renderError(writer, surveyScript, failure.getErrorHtml());
      surveyScript.logError(failure.getMessage());
      CatiApiSessionManager.logFailureNotice(failure);
    } catch (Exception e) {
      e.printStackTrace();
    }
    lock.lock();
    flags.remove(sessionId);
    lock.unlock();
  }

  public final void addUsage2(String server, String survey, String caseStr, double seconds, boolean finished) {
    if (company == null) {
      return;
    }
    
    long casenr;
    try {
      casenr = Long.parseLong(caseStr);
    } catch (NumberFormatException e) {
      resourceAccess.log(LOGLEVEL.ERROR, String.format("addUsage() invalid casenumber: %s in %s", caseStr, survey));
      return;
    }
    
    QCase qCase = new QCase(casenr);
    qCase.setFinished(finished);
    qCase.setDate(new Date());
    qCase.setDuration(Double.valueOf(seconds / 1000.0 / 60.0 + 1.0).longValue());
    company.addCase(new QServer(server), new Survey(survey), qCase);
  }

  public final void addLogEntry(String surveyName, String caseStr, String message, int code, String logMessage) {
    LogEntry entry = new LogEntry(message, caseStr, 4, code, logMessage);
    resourceAccess.addLogEntry(surveyName, entry);
  }

  public final void addWarningEntry(String surveyName, String caseStr, String message, int code, String logMessage) {
    LogEntry entry = new LogEntry(message, caseStr, 2, code, logMessage);
    resourceAccess.addLogEntry(surveyName, entry);
  }

  public final void addInfoEntry(String surveyName, String caseStr, String message) {
    LogEntry entry = new LogEntry(message, caseStr, 1, 0, null);
    resourceAccess.addLogEntry(surveyName, entry);
  }

  public final String getHeaderText() {
    return headerText;
  }

  private void renderFileMenu(String surveyName, PrintWriter writer, String title) {
    ExportWriter html = new ExportWriter();
    html.addLine(divGroupStart());
    html.addLine("<h1>" + Ressources.texts.get("TITLE_FILEMENU") + " (" + surveyName + ")</h1>");
    if (title != null && title.length() > 0) {
      html.addLine("  " + Ressources.element(Ressources.DOM_ELEMENT.SPAN, title, Ressources.CSS_CLASS.TITLE_INFO));
    }
    
    ExportWriter surveyFiles;
    if ((surveyFiles = resourceAccess.listSurveyFiles(surveyName)) != null) {
      html.addLine("<form action=" + actionUrl + " method=\"POST" + "\" enctype=\"multipart/form-data\">");
      html.addLine("  <input type=\"hidden\" name=\"action\" value=\"fileupload\">");
      html.addLine("  <input type=\"hidden\" name=\"" + FileTransferType.getParameterName() + "\" value=\"" + FileTransferType.DATAFILE.getCode() + "\">");
      html.addLine("  <input type=\"hidden\" name=\"surveyname\" value=\"" + surveyName + "\">");
      html.addLine("  <table class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.DEFAULT_TABLE) + "\">");
      html.addLine("    <tr>");
      html.addLine("      <th colspan=\"6\">" + Ressources.texts.get("FILEMENU_SURVEY_FILES") + "</th>");
      html.addLine("    </tr>");
      
      if (surveyFiles.size() > 0) {
        html.addLine("    <tr>");
        html.addLine("      <th>" + Ressources.texts.get("TXT_FILE") + "</th>");
        html.addLine("      <th></th>");
        html.addLine("      <th></th>");
        html.addLine("      <th>" + Ressources.texts.get("TXT_ENCODING") + "</th>");
        html.addLine("      <th>" + Ressources.texts.get("TXT_AUTO") + "</th>");
        html.addLine("      <th>encoding.lst</th>");
        html.addLine("    </tr>");
        surveyFiles.reset();

        while (surveyFiles.hasNext()) {
          String fileName = surveyFiles.next();
          String displayName = fileName;
          File file = new File(resourceAccess.getSurveyPath() + "/" + surveyName + "/text/" + fileName);
          if (file.isDirectory()) {
            displayName = "./" + fileName + "/";
          }

          String downloadLink = "";
          if (file.isFile()) {
            downloadLink = "<a class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.DOWNLOADABLE) 
                + "\" href=\"" + actionUrl + "?survey=" + surveyName + "&action=getfile&filename=" + fileName 
                + "\"></a>";
          }

          String editLink = "";
          if (RenderOptions.isEditorEnabled() && file.isFile() && (file.getName().endsWith(".q") || file.getName().endsWith(".msg") || file.getName().endsWith(".txt"))) {
            editLink = "<a class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.EDITABLE)
                + "\" href=\"javascript:GUI.browse('" + actionUrl + "?survey=" + surveyName + "&location=text&action=openfile&filename=" + fileName
                + "', 'POST');\"></a>";
          }

          FileStatus status = resourceAccess.getFileStatus(surveyName, fileName);
          String encoding = status.encoding != null ? status.encoding : "&nbsp;";
          String autoDetect = status.source == 2 ? "<img src=\"./css/qgui/icons/accept.png\">" : "&nbsp;";
          String listed = status.source == 1 ? "<img src=\"./css/qgui/icons/accept.png\">" : "&nbsp;";
          html.addLine("    <tr>");
          html.addLine("      <td class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.FILENAME) + "\">" + displayName + "</td>");
          html.addLine("      <td>" + downloadLink + "</td>");
          html.addLine("      <td>" + editLink + "</td>");
          html.addLine("      <td>" + encoding + "</td>");
          html.addLine("      <td>" + autoDetect + "</td>");
          html.addLine("      <td>" + listed + "</td>");
          html.addLine("    </tr>");
        }

        html.addLine("  </table>");
        html.addLine("</form>");
      }
    } else {
      html.addLine(Ressources.element(Ressources.DOM_ELEMENT.DIV, Ressources.texts.get("FILEMENU_NO_SURVEY_FILES"), Ressources.CSS_CLASS.ERROR_MSG));
    }
    
    ExportWriter mediaFiles;
    if ((mediaFiles = resourceAccess.listMediaFiles(surveyName)) != null) {
      html.addLine("<form action=" + actionUrl + " method=\"POST" + "\" enctype=\"multipart/form-data\">");
      html.addLine("  <input type=\"hidden\" name=\"action\" value=\"fileupload\">");
      html.addLine("  <input type=\"hidden\" name=\"" + FileTransferType.getParameterName() + "\" value=\"" + FileTransferType.MEDIAFILE.getCode() + "\">");
      html.addLine("  <input type=\"hidden\" name=\"surveyname\" value=\"" + surveyName + "\">");
      html.addLine("  <table class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.DEFAULT_TABLE) + "\">");
      html.addLine("    <tr>");
      html.addLine("      <th colspan=\"1\">" + Ressources.texts.get("FILEMENU_MEDIA_FILES") + "</th>");
      html.addLine("    </tr>");
      mediaFiles.reset();

      while (mediaFiles.hasNext()) {
        String fileName = mediaFiles.next();
        String displayName = fileName;
        File file = new File(resourceAccess.getSurveyPath() + "/" + surveyName + "/text/" + fileName);
        if (file.isDirectory()) {
          displayName = "./" + fileName + "/";
        }

        html.addLine("    <tr>");
        html.addLine("      <td class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.FILENAME) + "\">" + displayName + "</td>");
        html.addLine("    </tr>");
      }
      html.addLine("  </table>");
      html.addLine("</form>");
    } else {
      html.addLine(Ressources.element(Ressources.DOM_ELEMENT.DIV, Ressources.texts.get("FILEMENU_NO_MEDIA_FILES"), Ressources.CSS_CLASS.ERROR_MSG));
    }
    html.addLine(divEnd());
    html.writeTo(writer);
  }

  private static String divGroupStart() {
    return "<div class=\"qGroup3\">";
  }

  private static String divEnd() {
    return "</div>";
  }

  private void saveFileEdit(HttpServletRequest request, PrintWriter writer, String surveyName) {
    String fileName = request.getParameter("filename");
    String fileContent = request.getParameter("filecontent");
    if (!isInSurveyTextFolder(surveyName, fileName)) {
      renderFileMenu(surveyName, writer, "");
      return;
    }
    String saveParam;
    if ((saveParam = request.getParameter("save")) != null) {
      ExportWriter content = new ExportWriter();
      content.addLine(fileContent);
      resourceAccess.saveFile(surveyName, fileName, content);
    } else {
      String deleteParam;
      String confirmParam;
      if ((deleteParam = request.getParameter("delete")) != null
          && (confirmParam = request.getParameter("confirm")) != null) {
        resourceAccess.deleteFile(surveyName, fileName);
      }
    }

    renderFileMenu(surveyName, writer, "");
  }

  private boolean isInSurveyTextFolder(String surveyName, String fileName) {
    if (surveyName == null || fileName == null) {
      return false;
    }
    try {
      File root = new File(resourceAccess.getSurveyPath() + "/").getCanonicalFile();
      File base = new File(resourceAccess.getSurveyPath() + "/" + surveyName + "/text/").getCanonicalFile();
      File target = new File(base, fileName).getCanonicalFile();
      return base.toPath().startsWith(root.toPath()) && !base.equals(root)
          && target.toPath().startsWith(base.toPath()) && !target.equals(base);
    } catch (IOException e) {
      return false;
    }
  }

  public final String getFooterText() {
    return appName2;
  }

  public final Progress getProgress(String apiId) {
    synchronized (dataLock) {
      return progressMap.get(apiId);
    }
  }

  public final void putProgress(Progress progress) {
    synchronized (dataLock) {
      progressMap.put(progress.getId(), progress);
    }
  }

  public final void removeProgress(Progress progress) {
    synchronized (dataLock) {
      progressMap.remove(progress.getId());
    }
  }

  public final Proxy getProxy() {
    if (JsonMapper.isEmpty(new String[] { pendingId })) {
      return null;
    }
    return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(pendingId, proxyPort));
  }

  public static JDBC_DRIVER getDriver() {
    return driver;
  }

  public final String getJdbcUrl(String dbName) {
    String fullUrl = JDBC_DRIVER.PostgreSQL.getBaseURL() + dbName;
    JDBC_DRIVER jdbcDriver = driver;
    if (jdbcDriver != JDBC_DRIVER.PostgreSQL && JsonMapper.isEmpty(new String[] { storagePath })) {
      resourceAccess.log(LOGLEVEL.WARNING, "Missing storagePath. Using default PostgreSQL driver.");
      return fullUrl;
    }

    String dbPath = storagePath + jdbcDriver.name().toLowerCase() + "/" + dbName;
    File dbDir = new File(dbPath);
    switch (jdbcDriverOrdinals()[jdbcDriver.ordinal()]) {
      case 1:
        if (!dbDir.exists()) {
          dbDir.mkdirs();
        }
        return jdbcDriver.getBaseURL() + storagePath + jdbcDriver.name().toLowerCase() 
            + "/" + dbName + "/" + dbName + ";sql.syntax_pgs=true;shutdown=true";
      case 3:
        if (!dbDir.exists()) {
          dbDir.mkdirs();
        }
        return jdbcDriver.getBaseURL() + dbPath + "/" + dbName;
      default:
        return fullUrl;
    }
  }

  public static JDBC_DRIVER getRemoteDriver() {
    return jdbcDriver;
  }

  public static String getDbName() {
    return dbName;
  }

  public static String getDbPassword() {
    return dbPassword;
  }

  public final DatabaseAccess getDatabaseAccess() {
    return databaseAccess;
  }

  public final RessourceAccess getResources() {
    return resourceAccess;
  }

  public final RessourceAccess resourcesForSurveyName(String survey) {
    SurveySettings settings = resourceAccess.getSurveySettings(survey);
    return resourcesForSettings(settings);
  }

  public final RessourceAccess resourcesForSurvey(SurveyScript surveyScript) {
    SurveySettings settings = surveyScript.getSurveySettings();
    return resourcesForSettings(settings);
  }

  public final RessourceAccess resourcesForSettings(SurveySettings settings) {
    int useDatabase;
    if ((useDatabase = settings != null 
        && settings.getIdSource() == ID_SOURCE.database ? 1 : 0) != 0) {
      return backupAccess;
    }
    return resourceAccess;
  }
}
