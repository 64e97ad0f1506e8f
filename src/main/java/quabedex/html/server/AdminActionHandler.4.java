package quabedex.html.server;

import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.webcati.WebcatiRequestHandler;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import quabedex.base.ExportWriter;
import quabedex.base.LoginID;
import quabedex.base.Logger;
import quabedex.base.PathBuilder;
import quabedex.base.QuotaEntity;
import quabedex.base.RenderOptions;
import quabedex.base.ReplaceMap;
import quabedex.base.RespondentInfo;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.ScriptValueParser;
import quabedex.base.SurveyScript;
import quabedex.base.datatransfer.android.adb.AdbBridge;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SURVEYSTARTRESULT;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.JsonMapper;
import quabedex.html.qview.BufferedLineSink;
import quabedex.html.qview.HtmlSurveyPage;
import quabedex.html.qview.SurveyOutput;
import quabedex.html.server.handler.ResponseDelegate;

public final class AdminActionHandler {
   private final Lock lock = new ReentrantLock();
   private Object monitor = new Object();
   private Object cacheMonitor = new Object();
   private Company company;
   private HashMap<String, Progress> progressMap;
   private ResponseDelegate adminHandler;
   private WebcatiRequestHandler webCati;
   private Logger config;
   private String documentRoot;
   private String actionUrl;
   private String appName2;
   private String basePath2;
   private int maxRetries = 3;
   private String exportPath;
   private File adbFile;
   private RessourceAccess resourceAccess;

   // Reads "key value" lines from the configured data file into the page's script.
   private void loadDataFile(ReplaceMap replaceMap, HtmlSurveyPage page) {
      String dataFileName;
      if ((dataFileName = replaceMap.get("datafile")) != null) {
         String dataFilePath = this.appName2 + "/" + dataFileName;
         File dataFile;
         if ((dataFile = new File(dataFilePath)).exists()) {
            Map values = new TreeMap<>();
            ExportWriter reader;
            (reader = new ExportWriter()).readFile(dataFilePath, null);
            reader.rewind();
            while (reader.hasNextLine()) {
               String line;
               int separator;
               if ((separator = (line = reader.nextLine()).indexOf(' ')) > 0) {
                  values.put(line.substring(0, separator), line.substring(separator + 1));
               }
            }
            page.getScript().setDataValues(values);
            return;
         }
      }
   }

   private void handleSurveyStart(HttpServletRequest request, String respId, String respKey, String surveyName, PrintWriter writer, ReplaceMap replaceMap, String language, DatabaseAccess databaseAccess, RespondentInfo respondentInfo, SURVEYSTARTRESULT startResult) {
      SURVEYSTARTRESULT result = startResult;
      if (startResult == SURVEYSTARTRESULT.success) {
         RenderOptions.reset();
         if (surveyName == null) {
            result = SURVEYSTARTRESULT.brokenlink;
         }
      }

      HtmlSurveyPage page;
      if ((page = this.createInterviewViewOrRefuse(request, writer, surveyName, respId, respKey, language, this.defineValues(replaceMap), replaceMap.get("whitelist"))) == null) {
         return;
      } else {
         this.loadDataFile(replaceMap, page);
         if (result != SURVEYSTARTRESULT.success) {
            page.render(writer, replaceMap, databaseAccess, respondentInfo, true);
            SurveyScript script;
            String message = (script = page.getScript()).getInvalidIdMsg().toString();
            switch (startResultSwitchTable()[result.ordinal()]) {
               case 2:
                  message = "Couldn't start cati interview due to missing header information.";
                  break;
               case 3:
                  message = script.getIdClosedMsg().toString();
                  break;
               case 5:
                  script.logMessage(String.format("RespId in invalid state [%s]", page.getRespId()));
                  message = script.getInvalidStateMsg().toString();
                  break;
               case 6:
                  message = script.getCaseInUseMsg().toString();
                  break;
               case 8:
                  message = script.getSurveyClosedMsg().toString();
            }

            this.config.writeMessage(writer, script, message);
            this.releasePage(page);
         } else {
            this.addInfoEntry(surveyName, respKey, respId);
            page.render(writer, replaceMap, databaseAccess, respondentInfo, false);
         }
      }
   }

   private static String escapeHtml(String value) {
      String text = String.valueOf(value);
      StringBuilder sb = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

   private static String escapeJsString(String value) {
      return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
   }

   private static int parseIntOr(String value, int fallback) {
      int result = fallback;
      try {
         result = Integer.parseInt(value);
      } catch (NumberFormatException e) {
      }

      return result;
   }

   private void sendDownloadError(HttpServletResponse response) {
      File errorFile;
      if (!(errorFile = new File(this.documentRoot + "/download.error")).exists()) {
         return;
      } else {
         try {
            this.sendFileAttachment(response, errorFile, errorFile.getName());
         } catch (IOException e) {
            this.resourceAccess.log(LOGLEVEL.ERROR, "Couldn't stream download error file.");
         }

      }
   }

   private void writeQuotaAddForm(PrintWriter writer, String surveyName) {
      ExportWriter html;
      (html = new ExportWriter()).addLine("<div class=\"qGroup3\">");
      html.addLine("<h1>" + Ressources.texts.get("TITLE_QUOTA_ADD") + " (" + escapeHtml(surveyName) + ")</h1>");
      html.addLine(Ressources.texts.get("QUOTA_ADD_DESC") + "<br>");
      html.addLine("<br>");
      html.addLine("<form action=\"" + this.actionUrl + "\" method=\"POST\" name=\"test\">");
      html.addLine("  <input type=\"hidden\" name=\"action\" value=\"uploadquota\">");
      html.addLine("  <input type=\"hidden\" name=\"survey\" value=\"" + escapeHtml(surveyName) + "\">");
      html.addLine("  <textarea name=\"filecontent\" cols=\"40\" rows=\"20\"></textarea>");
      html.addLine("  <br><input type=\"button\" onclick=\"showInFrame('test', 'save');\" value=\"" + Ressources.texts.get("TXT_SAVE") + "\">");
      html.addLine("</form>");
      html.addLine("</div>");
      html.writeTo(writer);
   }

   private void handleAdbImport(HttpServletRequest request, PrintWriter writer, String surveyName) {
      if (!this.resourceAccess.hasSurvey(surveyName)) {
         this.showAdbManager(writer, Ressources.texts.get("ADB_NO_TARGET_PROJECT"));
      } else {
         String type;
         boolean completed;
         if ((type = request.getParameter("type")) != null && (type.equals(Ressources.texts.get("TXT_CANCELLED")) || type.equals(Ressources.texts.get("TXT_COMPLETED")))) {
            completed = type.equals(Ressources.texts.get("TXT_COMPLETED"));
            int[] counts = new int[2];

            try {
               AdbBridge bridge = AdbBridge.open(this.adbFile);
               counts = bridge.importFiles(surveyName, completed, this.resourceAccess);
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.showAdbManager(writer, String.format("%d/%d %s %s%s", counts[0], counts[0] + counts[1], type, Ressources.texts.get("ADB_FILES_IMPORTED"), ""));
         } else {
            this.showAdbManager(writer, "ERROR admin_androidadbimport()");
         }
      }
   }

   private void handleAdbReset(PrintWriter writer) {
      boolean succeeded = false;
      try {
         succeeded = AdbBridge.open(this.adbFile).resetApp();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.showAdbManager(writer, succeeded ? Ressources.texts.get("ADB_APP_RESET_SUCCEED") : Ressources.texts.get("ADB_APP_RESET_FAILED"));
   }

   private void handleAdbDeleteSurvey(PrintWriter writer, String surveyName) {
      boolean succeeded = false;
      try {
         succeeded = AdbBridge.open(this.adbFile).deleteSurvey(surveyName);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.showAdbManager(writer, succeeded ? Ressources.texts.get("ADB_DELETE_SURVEY_SUCCEED") : Ressources.texts.get("ADB_DELETE_SURVEY_FAILED"));
   }

   public final HtmlSurveyPage createSurveyView(String surveyName, String[] whitelist, String language) {
      return new HtmlSurveyPage(this, "", surveyName, "9999", "99990001", "not_used", null, null);
   }

   private void handleAdbLicense(HttpServletRequest request, PrintWriter writer) {
      String key;
      String message;
      if ((key = request.getParameter("key")) != null && key.length() != 0) {
         boolean licensed = false;
         try {
            licensed = AdbBridge.open(this.adbFile).licenseApp(key);
         } catch (Exception e) {
            e.printStackTrace();
         }

         message = licensed ? Ressources.texts.get("MSG_APP_LICENSED") : Ressources.texts.get("ERR_LICENSING_APP");
      } else {
         message = Ressources.texts.get("TXT_INVALID_KEY");
      }

      this.showAdbManager(writer, message);
   }

   public final void showAdbManager(PrintWriter writer, String message) {
      ExportWriter html = this.resourceAccess.loadTemplate((String)null, "gui/adbmanager.html");
      AndroidDevice device = new AndroidDevice();

      try {
         device = AdbBridge.open(this.adbFile).getConnectedDevice();
      } catch (Exception e) {
         device.noDevice = true;
      }

      device.errMsg = device.noDevice ? Ressources.texts.get("ADB_NO_DEVICE_CONNECTED") : "";
      html.addLine("  <script type='text/javascript'>");
      html.addLine("    GUI.showAndroidDevice(" + JsonMapper.toJson(device) + ", \"" + message + "\");");
      html.addLine("  </script>");
      html.writeTo(writer);
   }

   private void handleArchiveSurvey(HttpServletResponse response, LoginID id, String surveyName) throws IOException {
      List errors = new LinkedList();
      if (!this.resourceAccess.archiveSurvey(surveyName, errors)) {
         this.adminHandler.showArchiveError(response, id, surveyName, errors.isEmpty() ? "" : (String)errors.get(0));
      } else {
         printMessage(Ressources.texts.get("MSG_SURVEY_ARCHIVED"), response.getWriter(), Ressources.PAGE.CONTENTFRAME, Ressources.MSG_TYPE.INFO);
      }

   }

   private void handleQuotaUpdate(HttpServletRequest request, PrintWriter writer, LoginID id, String surveyName) {
      Map changed = new HashMap();
      LinkedList<QuotaEntity> quotas = this.resourceAccess.getQuotas(surveyName, id.getRole());

      for (QuotaEntity quota : quotas) {
         String targetParam = request.getParameter(quota.getKey());
         String descParam = request.getParameter(quota.getKey() + "_qd_desc");
         String currentParam = request.getParameter(quota.getKey() + "_qd_current");
         int target;
         if (targetParam != null && (target = ScriptValueParser.toInt(targetParam)) != quota.target) {
            quota.target = target;
            changed.put(quota.name, quota);
         }

         if (descParam != null && !descParam.equals(quota.desc)) {
            quota.desc = descParam;
            changed.put(quota.name, quota);
         }

         int added;
         if (!JsonMapper.isEmpty(new String[]{currentParam}) && (added = ScriptValueParser.toInt(currentParam)) != 0) {
            quota.current += added;
            changed.put(quota.name, quota);
         }
      }

      if (!changed.isEmpty()) {
         this.resourceAccess.saveQuotas(id, surveyName, changed);
      }

      String summary;
      if ((summary = request.getParameter("summary")) != null && summary.equals("qsum")) {
         this.writeQuotaPage(writer, id, surveyName);
      } else {
         this.writeQuotaSection(writer, id, surveyName);
      }

   }

   private void handleDataReset(HttpServletRequest request, PrintWriter writer, LoginID id, String surveyName) {
      this.resourceAccess.resetData(id, surveyName);
      String summary;
      if ((summary = request.getParameter("summary")) != null && summary.equals("qsum")) {
         this.writeQuotaPage(writer, id, surveyName);
      } else {
         this.writeQuotaSection(writer, id, surveyName);
      }

   }

   public static LoginID loginFromRequest(String loginName, String password, String studyId, HttpServletRequest request, RessourceAccess access) {
      LoginID id = null;
      if (loginName != null && password != null && studyId != null && (id = access.login(loginName, password, studyId)) != null) {
         request.getSession().setAttribute("qlogin", id);
      }

      return id;
   }

   private void showScriptCheck(HttpServletRequest request, PrintWriter writer, String surveyName) {
      String whitelist = request.getParameter("whitelist");
      String[] defines = null;
      String definesParam = request.getParameter("defines");
      String definesText;
      if (!JsonMapper.isEmpty(new String[]{definesParam})) {
         defines = definesParam.split("\\s");
         definesText = definesParam.replaceAll("'", "");
      } else {
         definesText = "";
      }

      ExportWriter html;
      (html = new ExportWriter()).addLine("<div class=\"qGroup3\">");
      html.addLine("<h1>" + Ressources.texts.get("TITLE_SCRIPTCHECK") + " (" + escapeHtml(surveyName) + ")</h1>");
      ExportWriter report = new ExportWriter();
      ExportWriter problems = new ExportWriter();
      HtmlSurveyPage page = new HtmlSurveyPage(this, new SurveyOutput(new BufferedLineSink(report)), request.getServerName(), surveyName, "9999", "99990001", "not_used", defines, whitelist);
      int screens = 0;
      int errors = 0;
      int warnings = 0;
      report.rewind();

      String line;
      while(report.hasNextLine()) {
         if ((line = report.nextLine()).startsWith(Ressources.texts.get("TXT_ERROR"))) {
            ++errors;
            problems.addLine(line);
         } else if (line.startsWith(Ressources.texts.get("TXT_WARNING"))) {
            ++warnings;
            problems.addLine(line);
         }
      }

      if (errors == 0) {
         SurveyScript script = page.getScript();
         screens = script.mainBlock.countScreens();
      }

      Ressources.CSS_CLASS summaryClass = Ressources.CSS_CLASS.SUCCESS_MSG;
      Ressources.CSS_CLASS errorClass = Ressources.CSS_CLASS.SUCCESS_MSG;
      Ressources.CSS_CLASS warningClass = Ressources.CSS_CLASS.SUCCESS_MSG;
      String summaryText = Ressources.texts.get("SC_FINISHED_OK");
      if (warnings > 0) {
         warningClass = Ressources.CSS_CLASS.WARNING_MSG;
         summaryClass = Ressources.CSS_CLASS.WARNING_MSG;
         summaryText = Ressources.texts.get("SC_FINISHED_WARNING");
      }

      if (errors > 0) {
         errorClass = Ressources.CSS_CLASS.ERROR_MSG;
         summaryClass = Ressources.CSS_CLASS.ERROR_MSG;
         summaryText = Ressources.texts.get("SC_FINISHED_ERROR");
      }

      html.addLine("<table class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.DEFAULT_TABLE, Ressources.CSS_CLASS.SCRIPTCHECK_TABLE) + "\">");
      html.addLine("  <tr>");
      html.addLine("    <th>" + Ressources.texts.get("TXT_SUMMARY") + "</th>");
      html.addLine("    <th>Defines: <input type='text' id='q-scriptcheck-defines' value='" + escapeHtml(definesText) + "'></th>");
      html.addLine("    <th><a class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.REFRESHABLE) + "\" onclick=\"GUI.scriptcheck.refresh('" + escapeHtml(escapeJsString(surveyName)) + "');\"></a></th>");
      html.addLine("  </tr>");
      html.addLine("  <tr>");
      html.addLine("    <th class=\"" + Ressources.cssClass(summaryClass) + "\" colspan=\"3\">");
      html.addLine("      " + summaryText);
      html.addLine("    </th>");
      html.addLine("  </tr>");
      html.addLine("  <tr>");
      html.addLine("    <th class=\"" + Ressources.cssClass(errorClass) + "\">" + Ressources.texts.get("TXT_ERRORS") + ": " + errors + "</th>");
      String screenCount = screens > 0 ? String.valueOf(screens) : "?";
      html.addLine("    <th>" + Ressources.texts.get("TXT_SCREENS") + ": " + screenCount + "</th>");
      html.addLine("    <th class=\"" + Ressources.cssClass(warningClass) + "\">" + Ressources.texts.get("TXT_WARNINGS") + ": " + warnings + "</th>");
      html.addLine("  </tr>");
      html.addLine("  <tr>");
      html.addLine("    <td colspan=\"3\">");
      // Short list: each error links to its anchor in the full report below.
      int errorLinkIndex = 0;
      problems.rewind();

      while(problems.hasNextLine()) {
         if ((line = problems.nextLine()).startsWith(Ressources.texts.get("TXT_ERROR"))) {
            ++errorLinkIndex;
            line = Ressources.element(Ressources.DOM_ELEMENT.SPAN, "<a href='#err" + errorLinkIndex + "'>" + line + "</a>", Ressources.CSS_CLASS.SCRIPTCHECK_ERROR);
         } else if (line.startsWith(Ressources.texts.get("TXT_WARNING"))) {
            line = Ressources.element(Ressources.DOM_ELEMENT.SPAN, line, Ressources.CSS_CLASS.SCRIPTCHECK_WARNING);
         }

         html.addLine("      " + line);
      }

      html.addLine("    </td>");
      html.addLine("  </tr>");
      html.addLine("  <tr>");
      html.addLine("    <th colspan=\"3\">" + Ressources.texts.get("SC_FULL_REPORT") + "</th>");
      html.addLine("  </tr>");
      html.addLine("  <tr>");
      html.addLine("    <td colspan=\"3\">");
      int errorAnchorIndex = 0;
      report.rewind();

      while(report.hasNextLine()) {
         if ((line = report.nextLine()).startsWith(Ressources.texts.get("TXT_ERROR"))) {
            ++errorAnchorIndex;
            line = Ressources.element(Ressources.DOM_ELEMENT.SPAN, "<a name='err" + errorAnchorIndex + "'>" + line + "</a>", Ressources.CSS_CLASS.SCRIPTCHECK_ERROR);
         } else if (line.startsWith(Ressources.texts.get("TXT_WARNING"))) {
            line = Ressources.element(Ressources.DOM_ELEMENT.SPAN, line, Ressources.CSS_CLASS.SCRIPTCHECK_WARNING);
         }

         html.addLine("      " + line);
      }

      html.addLine("    </td>");
      html.addLine("  </tr>");
      html.addLine("</table>");
      html.addLine("</div>");
      html.writeTo(writer);
   }

   public final ExportWriter buildPageContent(String surveyName, boolean link) {
      HtmlSurveyPage page;
      return (page = this.createSurveyView(surveyName, (String[])null, (String)null)).collectAnswers(link);
   }

   private void downloadLanguageFile(HttpServletRequest request, HttpServletResponse response, LoginID id, String surveyName) {
      boolean csv = request.getParameter("csv") != null;
      ExportWriter content = this.buildPageContent(surveyName, csv);
      String fileName = csv ? "def_lang.csv" : "def_lang.lrs";
      File tempFile = PathBuilder.toFile(new String[]{this.documentRoot, String.valueOf(id.getName()) + System.currentTimeMillis() + "_" + fileName});

      try {
         content.saveToFile(tempFile.getAbsolutePath(), "UTF-8");
         this.sendFileAttachment(response, tempFile, fileName);
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         if (tempFile.exists()) {
            tempFile.delete();
         }

      }

   }

   private void sendArchiveFile(HttpServletResponse response, String surveyName) {
      File archive;
      if ((archive = this.resourceAccess.getArchiveFile(surveyName)) != null && archive.exists()) {
         try {
            this.sendFileAttachment(response, archive, archive.getName());
         } catch (IOException e) {
            this.resourceAccess.logForSurvey(LOGLEVEL.ERROR, surveyName, "Couldn't stream archive " + archive.getAbsolutePath());
            this.resourceAccess.log(LOGLEVEL.ERROR, "Couldn't stream archive " + archive.getAbsolutePath());
         } finally {
            try {
               FileUtils.deleteDirectory(archive.getParentFile());
            } catch (FileNotFoundException e) {
               this.resourceAccess.logForSurvey(LOGLEVEL.ERROR, surveyName, "Couldn't delete download archivefolder " + archive.getParentFile().getAbsolutePath());
               this.resourceAccess.log(LOGLEVEL.ERROR, "Couldn't delete download archivefolder " + archive.getParentFile().getAbsolutePath());
            }

         }
      } else {
         this.sendDownloadError(response);
      }
   }
}
