/*
 * Holds one respondent's session for a survey. It builds a SurveyScript from a loaded definition,
 * the survey's template.html and its settings properties, then renders screens from that model and
 * records how the session ends. The page tracks the current screen id, a data buffer and a
 * pending-data buffer, and createSnapshot packs these with the model into a SessionState for
 * saving. finishSurvey is the exit path shared by handleTimeout and completeSurvey: it sets the
 * _resume and _finished variables, saves the session, updates the case and writes log and usage
 * entries, with an early return for an already reloaded model. Static helpers at the end build
 * HTML fragments such as table cells, CSS class lists, text inputs and grid rows.
 */
package quabedex.html.qview;

import de.jalvivan.q.capi.model.UploadEntry;
import de.jalvivan.q.translation.controller.DatabaseAccess;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.ColmapProvider;
import quabedex.base.Colmap;
import quabedex.base.DataSource;
import quabedex.base.DefinitionReader;
import quabedex.base.ExportWriter;
import quabedex.base.FinishResult;
import quabedex.base.GridColumn;
import quabedex.base.Logger;
import quabedex.base.MultiChoiceQuestion;
import quabedex.base.MultiGridQuestion;
import quabedex.base.NumericQuestion;
import quabedex.base.OpenQuestion;
import quabedex.base.PasswordQuestion;
import quabedex.base.Question;
import quabedex.base.QuotaEntity;
import quabedex.base.QuotaVar;
import quabedex.base.RespondentInfo;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.ReplaceMap;
import quabedex.base.ResultEntry;
import quabedex.base.Screen2;
import quabedex.base.ScreenQuestion;
import quabedex.base.SessionCookie;
import quabedex.base.SessionState;
import quabedex.base.SingleChoiceQuestion;
import quabedex.base.SurveyRepository;
import quabedex.base.SurveyScript;
import quabedex.base.TextBuffer;
import quabedex.base.TextElement;
import quabedex.base.TextQuestion;
import quabedex.base.UploadQuestion;
import quabedex.base.Value;
import quabedex.base.VarIncSettings;
import quabedex.base.Variable;
import quabedex.base.Variable2;
import quabedex.base.misc.JsonMapper;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.HTMLTools.HTMLTag;
import quabedex.html.server.AdminActionHandler;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.export.JsonQuestionnaire;
import quabedex.base.json.model.SurveySettings;

public class HtmlSurveyPage implements SurveyRepository{

  private String serverName;
  private String surveyId;
  private String caseId;
  private String respondentKey;
  private AdminActionHandler server;

  /**
   * Id of the shown screen, used as a key into surveyModel.getScreens(); renderPage, renderBody
   * and changeLanguage use the looked-up screen without a null check, so it must name an existing
   * screen when they run.
   */
  private String currentPage;

  private SurveyScript surveyModel;

  /**
   * Replaced from the SessionState on restore and written out by createSnapshot.
   */
  private TextBuffer dataStore;
  /**
   * Replaced by an empty buffer in resetPendingData; it is taken from a saved state only when
   * restoreSession runs with testRest.
   */
  private TextBuffer pendingData;
  /**
   * Milliseconds since the epoch, set only in updateSessionPage; it stays 0 until that first call.
   */
  private long lastActivityTime;
  private Logger errorLog;
  /**
   * When true, restoreSession writes no cookie, and finishSurvey stops after the optional finished
   * screen and cookie removal, without saving, logging or recording usage.
   */
  private boolean suppressed;

  private QViewProperties templateRenderer;

  public HtmlSurveyPage(final AdminActionHandler server, String serverName, String study, String caseId,
      String respondentKey, String sessionId, String[] defines, String whitelistFile) {
    // Same as the full constructor, with the logger taken from the server.
    this(server, server.getLogger(), serverName, study, caseId, respondentKey, sessionId, defines, whitelistFile);
  }

  public HtmlSurveyPage(final AdminActionHandler server, Logger errorLog, String serverName, String study,
      String caseId, String respondentKey, String sessionId, String[] defines, String whitelistFile) {
    this.serverName=serverName;    
    // A null definition makes init log a fatal error and return, so only serverName and errorLog
    // are set and the other fields stay null.
    DefinitionReader definition=server.getResources().loadDefinition(study,errorLog,defines);
    init(server, errorLog, study, caseId, respondentKey, definition, sessionId, defines, whitelistFile);
  }

  private void init(final AdminActionHandler server, Logger errorLog, String study, String caseId,
      String respondentKey, DefinitionReader definition, String sessionId, String[] defines, String whitelistFile) {
    this.errorLog = errorLog;
    if (definition == null) {
      this.errorLog.fatal("fatal skript parsing error");
      return;
    }
    this.server = server;
    this.surveyId = study;
    this.dataStore = new TextBuffer();
    this.resetPendingData();
    this.respondentKey = respondentKey;
    this.caseId = caseId;

    RessourceAccess res = this.server.getResources();       
    HtmlTemplate skin=new HtmlTemplate(res.readFile(surveyId, "template.html"));
    Map<String, String> props=res.getSurveySettings(study).getProperties();
    
    // The survey's settings properties configure the renderer, and the template read from
    // template.html becomes its layout.
    this.templateRenderer=new QViewProperties(props);
    this.templateRenderer.setLayout(skin);

    // The model receives this page as its SurveyRepository, together with the renderer built
    // above.
    surveyModel = new SurveyScript(this, templateRenderer, defines, whitelistFile, surveyId, caseId, respondentKey, sessionId, definition, server.getHeaderText(), errorLog);

    // In check mode, every quota stored for the study that has no quota variable of the same name
    // in the script is reported. Each variable name is removed through a QuotaEntity carrying that
    // name, and whatever is left is logged. List.remove drops only the first equal entry, so a
    // quota stored twice is still reported once.
    if (this.errorLog.isCheckEnabled()) {
      List<QuotaEntity> details = server.getResources().getQuotas(study);
      for(QuotaVar qv : surveyModel.getQuotaVars().values())
      {
        details.remove(new QuotaEntity(qv.getName(),0,0,"",""));
      }
      for (QuotaEntity det : details) {
        this.errorLog.error(String.format("%s [%s]",Ressources.texts.get("ERR_QUOTA_MISS_SCRIPT") ,det.getName()));
      }
    }
  }

  public final void render(PrintWriter ps, ReplaceMap replacements, DatabaseAccess dba, RespondentInfo resp,
                           boolean inSurvey) {
    // Pending data is cleared before each full render, so a render starts without pending data.
    this.resetPendingData();
    surveyModel.writeOutput(ps,  replacements, dba,  resp,inSurvey);
  }

  public final void restore(SessionState sci, ReplaceMap rm) {    
    restoreSession(sci,rm,false);
  }

  /**
   * The model is restored first, then the key, case id, data and current page are copied from the
   * state. The pending reset at the end is followed by the testRest branch, which alone refills
   * pending data from the state. A cookie is written only when neither suppressed nor testRest is
   * set.
   */
  public final void restoreSession(SessionState sci, ReplaceMap rm, boolean testRest) {
    this.surveyModel.restore(sci,rm);

     this.respondentKey = sci.getRespondentKey();
     this.caseId = sci.getCaseId();
     this.dataStore = new TextBuffer(sci.getData());
     this.currentPage = sci.getCurrentPage();
     this.resetPendingData();

    if (!suppressed && !testRest) {
      this.server.getResources().setCookie(surveyId,
          new SessionCookie(this.caseId, this.respondentKey, 3, 0,null));
    }
    if  (testRest)
      {
      this.pendingData = new TextBuffer(sci.getPendingData());       
      }
  }
  
  public final DataSource getRenderer()
  {
    return templateRenderer;
  }

  public final void renderPage(PrintWriter ps,ReplaceMap replacements, DatabaseAccess dba,RespondentInfo resp) {
    this.resetPendingData();
    // The duration timer is stopped before the screen is drawn, as in renderBody.
    surveyModel.stopDurationTimer();
    Screen2 page = this.surveyModel.getScreens().get(this.currentPage);
    page.render(ps,replacements,dba,resp);    
  }

  public final void renderBody(PrintWriter ps, ReplaceMap replacements, DatabaseAccess dba, RespondentInfo resp) {
    this.resetPendingData();
    surveyModel.stopDurationTimer();
    Screen2 page = this.surveyModel.getScreens().get(this.currentPage);
    page.renderBody(ps, replacements, dba, resp);
  }

  /**
   * Without a screen for currentPage, the whole main block is rendered with no page. Otherwise
   * only the block named by currentPage is rendered for that screen. Pending data is not reset
   * here.
   */
  public final void renderFallback(PrintWriter pw, DatabaseAccess dba, RespondentInfo resp) {
    Screen2 page = this.surveyModel.getScreens().get(this.currentPage);
    if (page == null)
    {
      surveyModel.mainBlock.render(pw, null, true, errorLog, dba,resp);
    } else
    {
      surveyModel.mainBlock.getBlock(currentPage).render(pw, page, true, errorLog, dba,resp);
    }
  }

  @Override
  public final void setCurrentPage(String page) {
    this.currentPage = page;
  }

  @Override
  public final void finishSurvey(boolean finishMode, FinishResult fr, 
      boolean runCompleteBlock, boolean saveFinished, boolean showFinished, boolean skipExportSync, PrintWriter out) {

    // A model that is already reloaded skips timers, variables, the complete block and case
    // logging. It saves a snapshot marked as completed, removes the cookie and records usage as
    // completed.
    if (surveyModel.isReloaded()) {
      if (server.isStarted()) {
        SessionState sci = createSnapshot(true);        
        boolean writeable = !surveyModel.shouldWriteData();
        this.server.getResources().saveSession(sci, writeable);        
      }

      server.removeCookie(this);
      // Usage is only recorded when serverName is non-empty.
      if (!skipExportSync && !JsonMapper.isAnyEmpty(new String[]{serverName})) {
        double dur = surveyModel.getVariableChecked("_duration").getValue().value;
        server.addUsage(serverName,surveyId, respondentKey,dur,true);
      }
      return;
    }

    surveyModel.stopFinishTimers();

    // The exit code is the completed code in finish mode and 0 otherwise, and a FinishResult with
    // at least one entry overrides it. Example: finishMode true, completed code 5 and fr with two
    // entries and exitCode 7 gives 7; with fr.entries null it stays 5.
    int finishResult = finishMode ? surveyModel.getCompletedExitCode() : 0;
    if (fr != null) {
      if (fr.entries != null && fr.entries.size() > 0) {
        finishResult = fr.exitCode;
      }
    }

    Variable2 resumeVar = surveyModel.getVariableChecked("_resume");
    // _resume becomes 0 on finish and 1 otherwise; it is read back below to decide
    // completedChanged.
    resumeVar.setValue(new Value(finishMode ? 0 : 1));
    Variable2 finishVar = surveyModel.getVariableChecked("_finished");
    finishVar.setValue(new Value(finishResult));

    if (runCompleteBlock) {
      surveyModel.runCompleteBlock();
    }

    if (saveFinished) {
      surveyModel.incrementBreakCount();
    }

    // This branch runs after the variables are set and the complete block ran, but before any
    // reload, save, case update or usage entry.
    if (suppressed) {
      if (showFinished) {
        this.renderFinishedScreen(out,  fr, finishVar.getValue());
      }
      server.removeCookie(this);
      return;
    }

    // The value is read after the complete block ran, so any value that block gave _resume counts.
    // With the values set above, finishMode true gives 0, so completedChanged is true; false gives
    // 1, so it is false.
    int value = (int) Math.round(resumeVar.getValue().value);
    boolean completedChanged = (value != 1);
    if (completedChanged)
    {
      List<Screen2> onResume = new LinkedList<>();
      for (Screen2 screen : surveyModel.mainBlock.getScreens().values()) {
        if (screen.isOnResume() && screen.isPlanable()) {
          onResume.add(screen);
        }
      }
      boolean anyOnResume = !onResume.isEmpty();     
      // A reload happens only when "cati" is among the script's defines and at least one
      // plannable on-resume screen exists.
      if (anyOnResume && surveyModel.isSelectedName("cati")) {
        surveyModel.reload(true);
      }            
    }

    // Dependents are reloaded whenever the session completed, whether or not the reload above
    // happened.
    if (completedChanged) {
      surveyModel.reloadDependents();
    }

    // The model may have been reloaded just above, and then no snapshot is saved. The writeable
    // flag is true only for a completed session whose model does not report shouldWriteData.
    if (server.isStarted() && !this.surveyModel.isReloaded()) {
      SessionState sci = createSnapshot(completedChanged);
      boolean writeable = !surveyModel.shouldWriteData() && completedChanged;
      this.server.getResources().saveSession(sci, writeable);
    }

    if (!skipExportSync) {
      // The case update and the log entry are skipped with skipExportSync. A completed session
      // adds a log entry and any other adds a warning entry, both with _finished rounded to an
      // int.
      server.resourcesForSurvey(surveyModel).updateCase(this.surveyId, this.caseId, completedChanged);
      int finishCode = (int) Math.round(finishVar.getValue().value);
      if (completedChanged) {
        server.addLogEntry(surveyId, respondentKey, caseId, finishCode, currentPage);
      } else {
        server.addWarningEntry(surveyId, respondentKey, caseId, finishCode, currentPage);
      }
    }

    if (showFinished) {
      this.renderFinishedScreen(out, fr, finishVar.getValue());
    }

    // When export is done, the case is reset and no upload entry is added; an upload entry is
    // added only otherwise, and only for an untranslatable model.
    if (surveyModel.isExportDone()) {
      surveyModel.logError("ResetOnCmpl executed");

      server.getResources().resetCase(surveyId, caseId);
    } else {
      if (surveyModel.isUntranslatable()) {
        server.getResources().addUpload(new UploadEntry(surveyId, respondentKey));
      }
    }


    // Cookie removal and usage are tied to the same condition here, so a model reloaded during
    // this call keeps its cookie.
    if (!skipExportSync && !surveyModel.isReloaded()) {
      server.removeCookie(this);
      if (!JsonMapper.isAnyEmpty(new String[]{serverName})) {
        double dur = surveyModel.getVariableChecked("_duration").getValue().value;
        server.addUsage(serverName,surveyId, respondentKey,dur,completedChanged);
      }
    }
  }

  @Override
  public final void handleTimeout() {
    // Nothing happens while the server is not started.
    if (server.isStarted()) {
      try {
        // The call passes saveFinished true, which increments the break count, and the decrement
        // right after cancels it, so a timeout leaves the count unchanged. A model reloaded before
        // the call is not incremented, so it is not decremented either. The export sync is
        // skipped, and any exception is printed and swallowed so the timeout caller keeps running.
        boolean reloaded = surveyModel.isReloaded();
        finishSurvey(false, null, false, true, false, true, null);
        if (!reloaded) {
          surveyModel.decrementBreakCount();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The finished screen named by the renderer is used when it exists. Otherwise the text of
   * finished.msg, or an empty text when that file is missing, is evaluated as the text element
   * _finishedmsg. It is printed through the logger with the result texts joined by <br>; for
   * results "A" and "B" that is "A<br>B".
   */
  private void renderFinishedScreen(PrintWriter os, FinishResult fr, Value finish) {
    Screen2 page=null;
    QViewProperties renderer = (QViewProperties) surveyModel.getScreenRenderer();
    String finpage = renderer.getFinishedScreen();
    if (finpage!=null)
        {
        page=surveyModel.getScreens().get(finpage);
        if (page!=null)
            {
            page.renderWithReason(os, fr, SCREENRENDERREASON.finished,finish);
            }
        }
    
    if (page == null) {      
      ExportWriter msg = server.getResources().readFile(surveyId, "finished.msg");      
      FinishMessage ms = new FinishMessage(null, surveyModel);
      TextElement te = this.surveyModel.addTextElement("_finishedmsg", msg != null ? msg.toString() : "");
      te.evaluate(surveyModel);
      String exitCode = "";
      if (fr != null) {
        List<ResultEntry> results = fr.getResults(4, null);
        for (Iterator<ResultEntry> it = results.iterator(); it.hasNext();) {
          ResultEntry re = it.next();
          exitCode += re.text;
          if (it.hasNext()) {
            exitCode += "<br>";
          }
        }
      }
      this.errorLog.printFinished(ms, os, te.toString(), exitCode, surveyId,
          surveyModel.getFinishForwardTarget(), finish);
    }
  }

  /**
   * The model switches language before the current screen refreshes its texts and is re-rendered
   * with the changelanguage reason. The screen must exist for currentPage.
   */
  public final void changeLanguage(String lingo, PrintWriter out) {
    surveyModel.changeLanguage(lingo);
    Screen2 page = this.surveyModel.getScreens().get(this.currentPage);
    page.refreshLanguage();
    page.renderWithReason(out, null, SCREENRENDERREASON.changelanguage,null);
  }

  @Override
  public final String getCaseId() {
    return caseId;
  }

  @Override
  public final String getSurveyId() {
    return surveyId;
  }

  public final void setRespondentKey(String key) {
    this.respondentKey = key;
  }

  @Override
  public final SurveyScript getSurveyModel() {
    return this.surveyModel;
  }

  /**
   * Each call marks activity for idle checks through getLastActivityTime and passes the session id
   * on to the model.
   */
  public final void updateSessionPage(String id) {
    this.lastActivityTime = System.currentTimeMillis();
    this.surveyModel.setSessionId(id);
  }

  public final long getLastActivityTime() {
    return lastActivityTime;
  }

  private SessionState createSnapshot(boolean completedChanged) {
    // The snapshot carries the model's break count and the completedChanged flag along with both
    // buffers as strings.
    return new SessionState(surveyModel, currentPage, this.dataStore.toString(), this.pendingData.toString(), caseId, surveyModel.getBreakCount(), completedChanged);
  }

  @Override
  public final AdminActionHandler  getServer()  {
    return this.server;
  }

  @Override
  public final boolean isServerRunning() {
    return this.server.isStarted();
  }

  @Override
  public final RessourceAccess getResourceAccess() {
    return server.getResources();
  }

  @Override
  public final RessourceAccess getSurveyResources() {
    return server.resourcesForSurvey(surveyModel);
  }

  @Override
  public final RessourceAccess getResourcesForSettings(SurveySettings ss)
  {
    return server.resourcesForSettings(ss);
  }

  /**
   * When the survey has no colmap, the writer is returned empty and the language file is not used.
   */
  public final ExportWriter collectVariables(VarIncSettings vis) {    
    ExportWriter out = new ExportWriter();

    Colmap colmap = server.getResources().getColmap(surveyId);
    String langfile=vis.getLanguageRessourceFile();
    if (colmap!=null)
    {
      ColmapProvider cp=new ColmapProvider(server.getResources(), colmap);
      surveyModel.writeVarInc(vis,out, cp.getMapping(), langfile);
    }
    return out;
  }
  
  

  public final JsonQuestionnaire exportJson(List<String> varnames,boolean clean) {    
    return new JsonQuestionnaire(surveyModel, varnames,true,clean);
  }

  public final Colmap getColmap()
  {
    return surveyModel.buildColmap();
  }

  public final ExportWriter collectAnswers(boolean utf8) {
    return surveyModel.buildExportLines(utf8);
  }

  /**
   * The timeout block and the current screen's timeout hook run only for a model that is not
   * reloaded. Finishing then counts as a break with export sync. Unlike handleTimeout, the break
   * count increment is kept.
   */
  public final void completeSurvey() {
    if (!this.surveyModel.isReloaded()) {
      surveyModel.runTimeoutBlock();
      Screen2 p = this.surveyModel.getScreen(currentPage);
      if (p != null)
        p.onTimeout();
    }
    finishSurvey(false, null, false, true, false, false, null);
  }

  public final void resetPage() {
    Screen2 p = this.surveyModel.getScreen(currentPage);
    if (p != null)
      p.reset();
  }

  @Override
  public final String getFooterText()  {
    return this.server.getFooterText();
  }

  public final TextBuffer getDataStore() {
    return dataStore;
  }

  public final TextBuffer getPendingData() {
    return pendingData;
  }

  public final void resetPendingData() {
    this.pendingData = new TextBuffer();
  }

  @Override
  public final String getRespondentKey() {
    return respondentKey;
  }

  public final String getCurrentPage() {
    return currentPage;
  }
  
  public final void setSuppressed(boolean suppressed) {
    this.suppressed = suppressed;
  }

  
  /**
   * Only SPAN and DIV have names; every other tag yields null.
   */
  public static String getTagName(HTMLTools.HTMLTag tag){
    String name=null;
    switch (tag) {
    case SPAN: name = "span";
               break;
    case DIV: name = "div";
              break;
    default: break;
    }
    return name;
  }
  
  /**
   * Each explicit case gives the same string as the default rule of the lower-cased constant name.
   * For example, QCOLSEPARATOR becomes "qcolseparator".
   */
  private static String getCssClassName(HTMLTools.CSSClass css){
    String cl;
    switch (css) {
    case TEXTQ: cl = "textq";
                break;
    case OPENQ: cl = "openq";
                break;
    case NUMQ: cl = "numq";
               break;
    case PASSWDQ: cl = "passwdq";
                  break;
    case SINGLEQ: cl = "singleq";
                  break;
    case MULTIQ: cl = "multiq";
                 break;
    case SINGLEGRIDQ: cl = "singlegridq";
                      break;
    case MULTIGRIDQ: cl = "multigridq";
                     break;
    case SLIDERQ: cl = "sliderq";
                  break;
    case UPLOADQ: cl = "uploadq";
                  break;
    default: cl = css.name().toLowerCase();
    }
    return cl;
  }
  
  /**
   * Names are joined with single spaces and the trailing space is trimmed, so SINGLEQ, NUMQ gives
   * "singleq numq". Null or no classes give "".
   */
  public static String joinCssClasses(CSSClass... classes) {
    String result = "";
    if (classes != null) {
      for (CSSClass css : classes)
        result += getCssClassName(css) + " ";
    }
    return result.trim();
  }

  /**
   * The value argument becomes the first class name and id becomes the cell content. Example:
   * attributes {a=1}, value "x", id "abc" and NUMQ give <td a="1" class="x numq">abc</td>.
   * Attribute order follows the map's iteration, and attributes must not be null.
   */
  public static String buildTableCell(Map<String,String> attributes, String id, String value, CSSClass... classes){
    
    value = (value == null || value.length() == 0) ?  "" : (value + " ");
    String attributesString = "";
    for(String key : attributes.keySet()) {
      attributesString += String.format(" %s=\"%s\"", key, attributes.get(key));
    }
    String className = " class=\"" + value + joinCssClasses(classes) + "\"";
    return String.format("<td%s%s>%s</td>", attributesString, className, id);
    
  }

  public static String buildCell(String value, String id, int colspan, int rowspan, String content, CSSClass... classes) {
    return buildStyledCell(value, id, colspan, rowspan, content, null, classes);
  }
  
  public static String buildStyledCell(String value, String id, int colspan, int rowspan, String content, String html_class, CSSClass... classes) {
    return buildFullCell(value, id, colspan, rowspan, content, null, html_class, classes);
  }
  
  /**
   * The value argument becomes the id attribute and id becomes the name attribute. Spans below 2
   * are left out, so colspan 1 adds nothing and 3 adds colspan="3". Attributes come in the order
   * colspan, rowspan, style, id, name, class, and null content gives an empty cell.
   */
  public static String buildFullCell(String value, String id, int colspan, int rowspan, String content, String style, String html_class, CSSClass... classes) {
    
    html_class = (html_class == null || html_class.length() == 0) ?  "" : (html_class + " ");
    
    String aclasses = " class=\"" + html_class + joinCssClasses(classes) + "\"";
    
    style = (style == null || style.length() == 0) ?  "" : (" style=\"" + style + "\"");
    value = (value == null || value.length() == 0) ?  "" : (" id=\"" + value + "\"");
    id = (id == null || id.length() == 0) ?  "" : (" name=\"" + id + "\"");
    colspan = (colspan < 2) ? 0 : colspan;
    String scolspan = (colspan == 0) ? "" : (" colspan=\"" + colspan + "\"");
    rowspan = (rowspan < 2) ? 0 : rowspan;
    String srowspan = (rowspan == 0) ? "" : (" rowspan=\"" + rowspan + "\"");
    
    content = (content == null || content.length() == 0) ?  "" : content;
    
    return "<td" + scolspan + srowspan + style + value + id + aclasses + ">" + content + "</td>";
  }
  
  /**
   * The first matching instanceof test wins, so the nesting order matters. UploadQuestion is
   * tested only inside the OpenQuestion branch and then replaces openq with uploadq.
   * ScreenQuestion maps to singlegridq. A null or unmatched question gives "".
   */
  public static String getCssClassForQuestion(Question currentQuestion) {

    String cls = "";

    if (currentQuestion instanceof SingleChoiceQuestion) {

      cls = HtmlSurveyPage.getCssClassName(CSSClass.SINGLEQ);

    } else {

      if (currentQuestion instanceof MultiChoiceQuestion) {

        cls = HtmlSurveyPage.getCssClassName(CSSClass.MULTIQ);

      } else {

        if (currentQuestion instanceof TextQuestion) {

          cls = HtmlSurveyPage.getCssClassName(CSSClass.TEXTQ);

        } else {

          if (currentQuestion instanceof OpenQuestion) {

            cls = HtmlSurveyPage.getCssClassName(CSSClass.OPENQ);

            if (currentQuestion instanceof UploadQuestion) {

                cls = HtmlSurveyPage.getCssClassName(CSSClass.UPLOADQ);

            }

          } else {

            if (currentQuestion instanceof NumericQuestion) {

              cls = HtmlSurveyPage.getCssClassName(CSSClass.NUMQ);

            } else {

              if (currentQuestion instanceof PasswordQuestion) {

                cls = HtmlSurveyPage.getCssClassName(CSSClass.PASSWDQ);

              } else {

                if (currentQuestion instanceof ScreenQuestion) {

                  cls = HtmlSurveyPage.getCssClassName(CSSClass.SINGLEGRIDQ);

                } else {

                  if (currentQuestion instanceof MultiGridQuestion) {

                    cls = HtmlSurveyPage.getCssClassName(CSSClass.MULTIGRIDQ);

                  }

                }

              }

            }

          }

        }

      }

    }

    return cls;
  }
  
  /**
   * A missing variable gives an empty value. Only double quotes are escaped, so He said "hi"
   * becomes He said &quot;hi&quot; inside the value attribute.
   */
  public static String buildTextInput(SurveyScript sc, String name, int size){
    Variable vr = sc.getVariableChecked(name);
    String value = vr == null ? "" : vr.getText();
    value=value.replaceAll("\"", "&quot;");
    return "<input type=\"text\" name=\"" + name + "\" class=\"" + HtmlSurveyPage.getCssClassName(CSSClass.QLABELOPEN) + "\" size=\"" + size + "\" value=\"" + value + "\">";
  }
  
  /**
   * The image string is placed in the id attribute, and no src is written.
   */
  public static String buildImage(String image){
    return "<img id=\"" + image + "\">";
  }
  
  /**
   * A null inside gives an empty string, while an empty inside still produces the open and close
   * tags.
   */
  public static String wrapElement(HTMLTag tag, String inside, CSSClass... classes){
    String el = "";
    if (inside != null) {
      el = "<"+getTagName(tag)+" class=\""+joinCssClasses(classes)+"\">"+inside+"</"+getTagName(tag)+">";
    }
    return el;
  }
  
  /**
   * The input lines are split into rows by ExportWriter.split, using the empty-cell positions and
   * the offset. Each row becomes one tr with a separator cell between neighbouring cells but not
   * after the last. A cls of "none" leaves the row without a class attribute, and cls must not be
   * null.
   */
  public static void addGridRows(ExportWriter output,int cellsPerRow, ExportWriter input, String cls,List<GridColumn> columns, int offset )
    {
    // positions of the columns of type 4; other columns advance the position
    Set<Integer> emptyCells=new HashSet<Integer>();
    int cellIndex=0;
    if  (columns!=null)
      for(GridColumn aktc:columns)
        {
        // Example: column types 1, 4, 2, 4 put positions 1 and 2 into emptyCells, because only the
        // non-4 columns advance cellIndex.
        if ((aktc.getType()==4))
                {
                emptyCells.add(new Integer(cellIndex));
                }
        else
                {
                cellIndex++;
                }
        }    

    String separator = "<td class=\""+HtmlSurveyPage.getCssClassName(CSSClass.QCOLSEPARATOR)+"\"></td>";

    String tr="";
    if (!cls.equals("none"))
    {
      tr = " class=\"" + cls + "\"";
    }    
    ExportWriter[] rows = input.split(cellsPerRow, emptyCells, offset);
    for (int ctr = 0; ctr < rows.length; ctr++) {
      String zeile = "<tr"+tr+">";
      
      // Each row is rewound before it is read, so its lines are consumed from the start.
      rows[ctr].rewind();
      
      while (rows[ctr].hasNextLine()) {
        zeile += rows[ctr].nextLine();        

        if (rows[ctr].hasNextLine()) {          
          zeile = zeile + separator;
        }
      }
      output.addLine(zeile+"</tr>");
    }
    }
  
  }
