package quabedex.html.server;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.usage.model.Company;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import quabedex.base.LineBuffer;
import quabedex.base.LoginID;
import quabedex.base.QuotaStatus;
import quabedex.base.RenderOptions;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.ScriptValueParser;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.JsonMapper;
import quabedex.base.tokenizer.Token;

/**
 * This Class handles all administration-related user actions
 */
public final class AdminActionHandler
{
  private final Lock lock = new ReentrantLock();
  private Object monitor = new Object();
  private Object cacheMonitor = new Object();
  private Company company;
  private HashMap<String, Boolean> flags;
  private HashMap<String, Progress> progressMap;
  private long lastActivity;
  private int httpPort = 80;
  private int maxRetries = 3;
  private int proxyPort = 8080;
  private RessourceAccess resourceAccess;
  private PageSender adminHandler;
  private String baseUrl, actionUrl, headerText;
  private Thread backgroundThread = null;
  private boolean closed;
  private String licenseInfo;
  private long installId;
  private long expiryTime = 0;

  private static String escapeHtml(String s)
  {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray())
    {
      switch (c)
      {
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

  private void writeAdminMenu(HttpServletRequest request, LoginID id, PrintWriter writer, String survey)
  {
    if (id == null)
    {
      // authentification failed ...
      return;
    }
    
    // fetch survey list
    this.resourceAccess.setSelectedSurvey(id.getUid(), survey);
    String[] assignments = resourceAccess.getUserAccess(id).getSurveys();

	boolean restr = request.getParameter("restricted") != null;
    // check for empty assignment
    boolean noAssignment = assignments.length == 0;

    // check whether a restricted survey was selected
    if (restr)
    {
      noAssignment = true;
      for (String assignment : assignments)
        if (assignment.equals(survey))
          noAssignment = false;
    }

    // render menu html
    String sizes = Ressources.cssClass(Ressources.CSS_CLASS.MENU_BUTTON);
    LineBuffer menu = new LineBuffer();
    menu.addLine("<form action=\"" + this.actionUrl + "\" method=\"GET\" name=\"qmenu\">");
    menu.addLine("<input type=hidden name=action value=adminmenu>");

    String insurvey = survey;

    // display list of surveys
    if (!noAssignment)
    {
      SurveyOrder order = resourceAccess.getSurveyOrder();
      Map<String, Integer> userOrder = (order == null ? null : order.get(id.getUid()));

      // display list of surveys:
      List<String> list = new LinkedList<String>();
      for (String k : assignments)
        list.add(k);

      // sort surveys:
      Collections.sort(list, new SurveyOrderComparator(userOrder));

      menu.addLine("<table>");
      menu.addLine("  <tr><th>" + Ressources.texts.get("MENU_SURVEY") + "</th></tr>");
      menu.addLine("  <tr>");
      menu.addLine("    <td>");
      if (!restr)
      {
        // list with active/ inactive surveys:
        String defaultSurvey = null;
        List<String> active = new LinkedList<String>(),
            inactive = new LinkedList<String>();
        for (String k : list)
        {
          // scan each survey: use name & an additional title (if available)
          SurveySettings sjs = resourceAccess.getSurveySettings(k);
          String title = sjs.getTitle();
          title = JsonMapper.isEmpty( title) ? "" : " (" + title + ")";
          String selected = (survey != null && survey.equals(k) ? " selected" : "");
          if (sjs.isActive() == true)
          {
            // active surveys:
            if (insurvey == null)
            {
              // preselect the first active survey if none was given
              insurvey = k;
              selected = " selected";
            }
            active.add(String.format("          <option value=\"%s\"%s>%s%s</option>", k, selected, k, title));
          }
          else
          {
            // inactive surveys:
            if (defaultSurvey == null)
              defaultSurvey = k;
            inactive.add(String.format("          <option value=\"%s\"%s>%s%s</option>", k, selected, k, title));
          }
        }
        if (insurvey == null)
          insurvey = defaultSurvey;

        // droplist for loading surveys
        menu.addLine("      <select class=\"survey_select\" name=\"survey\" onchange=\"refreshAdmin()\">");
        if (active.size() > 0)
        {
          // write active surveys
          menu.addLine("        <optgroup label=\"" + Ressources.texts.get("TXT_ACTIVE_SURVEYS") + "\">");
          menu.addLines(active);
          menu.addLine("        </optgroup>");
        }
        if (inactive.size() > 0)
        {
          // write inactive surveys
          menu.addLine("        <optgroup label=\"" + Ressources.texts.get("TXT_DISABLED_SURVEYS") + "\">");
          menu.addLines(inactive);
          menu.addLine("        </optgroup>");
        }
        menu.addLine("      </select>");
        menu.addLine("      <img id='survey_select_sort_icon' src='./css/qgui/icons/arrow_down.png' onclick='GUI.menu.select.toggleSort()'>");
      }
      else
      {
        // restricted: only the given survey
        menu.addLine("      <input type='text' value='" + escapeHtml(survey) + "' class=\"survey_select\" name=\"survey\" readonly>");
      }

      if (id.hasRight(USERRIGHT.editsurvey))
      {
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'start');\">"
            + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_START"), Ressources.CSS_CLASS.NONE) + "</a>");
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'edit');\">"
            + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_EDIT"), Ressources.CSS_CLASS.NONE) + "</a>");
        menu.addLine("      <a class=\"" + sizes + "\" " + "onclick=\"showInFrame('qmenu', 'sendsurvey');\"" + ">"
            + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_UPLOAD"), Ressources.CSS_CLASS.NONE) + "</a>");
      }
      // translation process:
      if (id.hasRole(USERROLE.translator))
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'translation');\">"
            + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_TRANSLATION"), Ressources.CSS_CLASS.NONE) + "</a>");
      if (RenderOptions.isLocal())
        RenderOptions.refresh();
      if (id.hasRight(USERRIGHT.exportdata, USERRIGHT.editdatasets))
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"GUI.menu.dataexport();\">"
            + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_DATA_EXPORT"), Ressources.CSS_CLASS.NONE) + "</a>");
      menu.addLine("    </td>");
      menu.addLine("  </tr>");
      menu.addLine("</table>");
    }
    else
    {
      // no assignment:
      menu.addLine(quabedex.base.Ressources.htmlElement(DOM_ELEMENT.DIV, quabedex.base.Ressources.texts.get("ERR_NO_ASSIGNMENT"),
          Ressources.CSS_CLASS.ERROR_MSG));
    }

    // reporting menu:
    ReportingUserFilter p = null;
    if (insurvey != null && id.hasRight(USERRIGHT.viewreporting)
        && ((p = resourceAccess.getReportingFilter(insurvey, id.getUid())).showQuota() || p.showStatistics()
            || p.showTables() || p.showOverview()))
    {
      menu.addLine("<table>");
      menu.addLine("<tr><th>" + Ressources.texts.get("MENU_REPORTING") + "</th></tr>");
      menu.addLine("<tr><td>");
      if (p.showOverview())
        menu.addLine("<a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'surveyoverview')\">"
            + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_OVERVIEW"), Ressources.CSS_CLASS.NONE) + "</a>");
      if (p.showQuota())
        menu.addLine("<a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'summary')\">"
            + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_QUOTA"), Ressources.CSS_CLASS.NONE) + "</a>");
      if (p.showStatistics())
        menu.addLine(
            "<a class=\"" + sizes + "\" onclick=\"changeFormAction('qmenu', 'surveystats'); "
                + "showInFrame('qmenu', ''); changeFormAction('qmenu', 'adminmenu');\">"
                + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_STATISTICS"), Ressources.CSS_CLASS.NONE)
                + "</a>");
      if (p.showTables())
      {
        String titleClass = resourceAccess.isGtcAccepted() ? "" : " tttitle=\"" + Ressources.texts.get("INFO_NO_GTC") + "\"";
        String newSizes = resourceAccess.isGtcAccepted()
            ? sizes
            : Ressources.cssClass(Ressources.CSS_CLASS.MENU_BUTTON_INACTIVE);
        String action = resourceAccess.isGtcAccepted() ? "onclick=\"GUI.menu.tables();\"" : "";
        menu.addLine(
            "<a" + titleClass + " class=\"" + newSizes + "\" " + action + ">"
                + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_TABLES"), Ressources.CSS_CLASS.NONE)
                + "</a>");
      }
      menu.addLine("</td></tr>");
      menu.addLine("</table>");
    }

    // configuration menu:
    if (id.hasRight(USERRIGHT.editsurvey, USERRIGHT.createsurvey, USERRIGHT.editusers, USERRIGHT.viewserverstatus))
    {
      menu.addLine("<table>");
      menu.addLine("  <tr><th>" + Ressources.texts.get("MENU_CONFIG") + "</th></tr>");
      menu.addLine("  <tr>");
      menu.addLine("    <td>");
      if (id.hasRight(USERRIGHT.editsurvey))
      {
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'overview')\">"
            + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_OVERVIEW"), Ressources.CSS_CLASS.NONE) + "</a>");
        if (RenderOptions.isLocal() && licenseFileExists())
          menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'androidmenu')\">"
              + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_ANDROID"), Ressources.CSS_CLASS.NONE)
              + "</a>");
      }
      if (id.hasRight(USERRIGHT.createsurvey))
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'new')\">"
            + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_SURVEY_MANAGER"), Ressources.CSS_CLASS.NONE)
            + "</a>");
      if (id.hasRight(USERRIGHT.editusers))
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'userconfig')\">"
            + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_USER"), Ressources.CSS_CLASS.NONE) + "</a>");
      if (RenderOptions.isLocal())
      {
        menu.addLine("      <a class=\"" + sizes + "\" onclick=\"showInFrame('qmenu', 'doc')\">"
            + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_DOC"), Ressources.CSS_CLASS.NONE) + "</a>");
      }
      if (id.hasRight(USERRIGHT.viewserverstatus))
        menu.addLine("      <a class=\"" + sizes
            + "\" onclick=\"GUI.setHttpPost('qmenu'); showInFrame('qmenu', 'status'); GUI"
            + ".setHttpGet('qmenu');\">"
            + Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_STATUS"), Ressources.CSS_CLASS.NONE) + "</a>");
      menu.addLine("    </td>");
      menu.addLine("  </tr>");
      menu.addLine("</table>");
    }

    menu.addLine("</form>");

    String licenseTitle;
    if (!closed)
      licenseTitle = quabedex.base.Ressources.texts.get("TXT_VERSION_DEMO");
    else
    {
      licenseTitle = quabedex.base.Ressources.texts.get("TXT_VERSION_FULL");
      if (RenderOptions.isLocal())
        licenseTitle += " [ID " + (installId / 1000000) + "]";
      licenseTitle += "<br> -> " + formatExpiryDate(expiryTime);
      if (licenseInfo != null)
        licenseTitle += "<br>" + licenseInfo; 
    }

    // show licensing info:
    menu.addLine("<script type='text/javascript'>GUI.insertTooltips(); GUI.showLicensedIcon(" + id.hasRight(USERRIGHT.license) + ", "
        + closed + ", \"" + licenseTitle + "\", \"" + quabedex.base.Ressources.texts.get("TXT_LICENSING_TITLE")
        + "\", \"" + quabedex.base.Ressources.texts.get("TXT_LICENSING") + "\")</script>");
    writeLoginPage((LoginID) request.getSession().getAttribute("qlogin"), menu, null, null, writer, true);
  }

  /**
   * writes pages or performs actions after user interaction with admin menu
   */
  private void dispatchAdminAction(HttpServletRequest request, LoginID id, HttpServletResponse response) throws IOException
  {
    // store user selection
    String survey = request.getParameter("survey");
    request.getSession().setAttribute("survey", survey);

    if (id.hasRight(USERRIGHT.viewreporting))
    {
      // display dataset reports or quotas
      if (request.getParameter("summary") != null)
      {
        this.writeQuotaPage(response.getWriter(), id, survey);
        return;
      }
      else if (request.getParameter("surveyoverview") != null)
      {
        this.writeSurveyOverview(request, id, response.getWriter(), survey);
        return;
      }
    }

    // display configuration menu elements:
    if (id.hasRight(USERRIGHT.editsurvey))
    {
      if (request.getParameter("start") != null)
      {
        this.adminHandler.startSurvey(response, survey, this.headerText);
        return;
      }
      else if (request.getParameter("edit") != null)
      {
        this.adminHandler.editSurvey(response, id, survey, null);
        return;
      }
      else if (request.getParameter("overview") != null)
      {
        PrintWriter writer = response.getWriter();
        if (id != null)
        {
          String[] assignments = this.resourceAccess.getUserAccess(id).getSurveys();
          LineBuffer htmlcode = new LineBuffer();
          if (assignments.length == 0)
          {
            htmlcode.addLine("  " + Ressources.htmlElement(DOM_ELEMENT.DIV, Ressources.texts.get("OV_NO_ACTIVE_SURVEYS"),
                Ressources.CSS_CLASS.INFO_MSG));
            htmlcode.writeTo(writer);
            return;
          }
          htmlcode.addLine("<div class=\"qGroup3\">");
          htmlcode.addLine("<h1>" + Ressources.texts.get("TITLE_OVERVIEW") + "</h1>");
          // overview of all active surveys
          for (String k : assignments)
            if (this.resourceAccess.getSurveySettings(k).isActive())
              CapiActionHandler.writeOverviewRow(htmlcode, this.resourceAccess.getSurveyInfo(k), k);
          htmlcode.addLine("</div>");
          htmlcode.writeTo(writer);
          return;
        }
        return;
      }
      else if (request.getParameter("androidmenu") != null)
      {
        this.showAdbManager(response.getWriter(), "");
        return;
      }
      else if (request.getParameter("sendsurvey") != null)
      {
        this.writeUploadForm(request, id, response.getWriter(), survey);
        return;
      }
    }

    // translation mode:
    if (id.hasRight(USERRIGHT.translate))
    {
      if (request.getParameter("translation") != null)
      {
        this.adminHandler.translateSurvey(response, survey, id);
        return;
      }
    }
    if (RenderOptions.isLocal())
      RenderOptions.refresh();

    // user can manage survey content and datasets related stuff:
    if (id.hasRight(USERRIGHT.exportdata, USERRIGHT.editdatasets))
    {
      // survey administration: export dataset:
      if (request.getParameter("exportdata") != null)
      {
        this.adminHandler.exportData(request, response, id, survey, false, false);
        return;
      }
    }
    // display server status:
    if (id.hasRight(USERRIGHT.viewserverstatus) && request.getParameter("status") != null)
      this.adminHandler.showStatus(response, id);
    else if (id.hasRight(USERRIGHT.createsurvey) && request.getParameter("new") != null)
      this.adminHandler.surveyManager(request, response, id, false);
    else if (id.hasRight(USERRIGHT.editusers) && request.getParameter("userconfig") != null)
      this.writeUserTable(response.getWriter(), "");
    else if (request.getParameter("doc") != null)
      this.adminHandler.showDocumentation(response);
  }

  /**
   * writes the qsum-page containing a quota table
   * 
   * @param writer PrintWriter ; output writer
   * @param id LoginID ; user access data
   * @param survey String ; the selected survey
   */
  private void writeQuotaPage(PrintWriter writer, LoginID id, String survey)
  {
    if (survey != null)
    {
      LineBuffer htmlcode = new LineBuffer();
      htmlcode.addLine("<div class=\"qGroup3\">");
      htmlcode.addLine("<h1>" + Ressources.texts.get("TITLE_QUOTA") + " (" + escapeHtml(survey) + ")" + "</h1>");

      QuotaStatus status = this.resourceAccess.getQuotaStatus(survey);
      String caption = status.active
          ? Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("TXT_ACTIVE"), Ressources.CSS_CLASS.ACTIVE)
          : Ressources.htmlElement(DOM_ELEMENT.SPAN, Ressources.texts.get("INACTIVE"), Ressources.CSS_CLASS.INACTIVE);
      htmlcode.addLine(Ressources.htmlElement(DOM_ELEMENT.DIV, Ressources.texts.get("TXT_STATUS") + ": " + caption,
          Ressources.CSS_CLASS.NONE));

      // write quota table
      Set<String> selectedElements = null;
      if (id.hasRight(USERRIGHT.viewreporting))
      {
        // collect the elements assigned to this user:
        LineBuffer stat = this.resourceAccess.getReportingStatistics(survey);
        if (stat != null)
        {
          String uid = id.getUid();
          selectedElements = new HashSet<String>();
          stat.reset();
          while (stat.hasNextLine())
          {
            String nextLine = stat.nextLine();
            Token[] parts = Token.tokenize(nextLine);
            if (parts.length > 0)
            {
              String element = parts[0].getText();
              if (parts.length > 1)
                for (int k = 1; k < parts.length; k++)
                  if (parts[k].getText().equals(uid))
                    selectedElements.add(element);
            }
          }
        }
      }

      String table = this.buildQuotaTable(id, false, false, "qsum", selectedElements, survey);
      htmlcode.append(table);
      htmlcode.addLine("</div>");
      htmlcode.writeTo(writer);
    }
  }

  /**
   * processes data entered data and prints a result-page with a new user table or the edit page again
   */
  private void handleUserEdit(HttpServletRequest request, HttpServletResponse response, LoginID id) throws IOException
  {
    RessourceAccess ra = this.resourceAccess;
    // retrieve data
    String v1 = request.getParameter("uidtoedit");
    boolean isEdit = !JsonMapper.isEmpty(v1);

    // check if all entries have been filled
    String v2 = request.getParameter("ucompany");
    String v3 = request.getParameter("uname");
    String v4 = request.getParameter("uid");
    String v5 = request.getParameter("upassword");
    String v6 = request.getParameter("uaccess");
    String v7 = request.getParameter("uapikey");
    USERROLE access = null;
    try
    {
      access = USERROLE.valueOf(v6);
    }
    catch (Exception k)
    {
    }

    // build user from the form data:
    LoginID luid = new LoginID(v2, v3, v5, v4, v7, access);

    if (JsonMapper.isEmpty(v2) || JsonMapper.isEmpty(v3) || JsonMapper.isEmpty(v5))
      writeEditUserForm(response.getWriter(), luid, Ressources.texts.get("MSG_USER_PROPS_MISSING"));
    else
    {
      // password has not been changed
      if (isEdit && v5.equals("*****"))
      {
        // retrieve user from server
        LoginID oldUser = ra.getUserById(v1);
        // and keep the stored password
        v5 = oldUser.getPassword();
        luid.setPassword(v5);
      }

      // check permission:
      if (luid.isPrivileged() && id.isPrivileged() == false)
      {
        writeEditUserForm(response.getWriter(), luid, Ressources.texts.get("ERR_NO_PERMISSION"));
        return;
      }

      // check syntax: only alpha-numeric characters are allowed:
      Pattern p = Pattern.compile("^[\\w]*$");
      if (!p.matcher(v2).matches())
      {
        writeEditUserForm(response.getWriter(), luid, String.format("%s (%s)",
            Ressources.texts.get("MSG_CHAR_RESTRICTION"), v2));
        return;
      }
      if (!p.matcher(v3).matches())
      {
        writeEditUserForm(response.getWriter(), luid, String.format("%s (%s)",
            Ressources.texts.get("MSG_CHAR_RESTRICTION"), v3));
        return;
      }
      if (!v5.startsWith("sha:"))
      {
        if (!p.matcher(v5).matches())
        {
          writeEditUserForm(response.getWriter(), luid, //
              String.format("%s (%s)", Ressources.texts.get("MSG_CHAR_RESTRICTION"), //
                  Ressources.texts.get("TXT_PASSWORD")));
          return;
        }
      }

      // readjust LoginId-object:
      if (v4 == null || v4.length() <= 0)
      {
        // default uid: company_name
        v4 = v2 + "_" + v3;
        luid.setUid(v4);
      }
      if (!p.matcher(v4).matches())
      {
        writeEditUserForm(response.getWriter(), luid, String.format("%s (%s)",
            Ressources.texts.get("MSG_CHAR_RESTRICTION"), v4));
        return;
      }

      // remove existing user:
      if (isEdit)
        ra.removeUser(v1);

      // add user with new data:
      // change password to hashcode if not already changed:
      if (v5 != null && !v5.startsWith("sha:"))
      {
        // replace the password by its hash
        String hash = ScriptValueParser.hash(v5);
        luid.setPassword("sha:" + hash);
      }

      // save user
      String error = this.resourceAccess.saveUser(luid);
      // render user table
      this.writeUserTable(response.getWriter(), error);
    }
  }
}
