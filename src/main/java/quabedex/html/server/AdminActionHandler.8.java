package quabedex.html.server;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.usage.model.Company;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import quabedex.base.ExportWriter;
import quabedex.base.LoginID;
import quabedex.base.QuotaEntity;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.ScriptValueParser;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.HtmlSurveyPage;

public final class AdminActionHandler {
  private final Lock lock = new ReentrantLock();
  private Object monitor = new Object();
  private Object cacheMonitor = new Object();
  private Company company;
  private HashMap<String, Boolean> flags;
  private HashMap<String, Progress> progressMap;
  private PageSender adminHandler;
  private de.jalvivan.webcati.WebcatiRequestHandler webCati;
  private CapiActionHandler capiService;
  private String baseUrl;
  private String actionUrl;
  private static String rootName = "root";
  private ActiveCaseRegistry activeCases;
  private RessourceAccess resourceAccess;
  
  private void handleSettings(HttpServletRequest req, HttpServletResponse resp, LoginID id, String surveyName) {
    PageSender handler = adminHandler;
    RessourceAccess access = resourceAccess;
    SurveySettings settings = access.getSurveySettings(surveyName);

    String submitted = req.getParameter("setsettings");

    if (submitted != null) {
      // Änderungen übernehmen
      if (ScriptValueParser.parseLong(req.getParameter("status")) == 1) {
        settings.setActive(true);
      } else {
        settings.setActive(false);
      }
      long version = ScriptValueParser.parseLong(req.getParameter("version"));
      if (version != 0) {
        settings.setVersion(version);
      }
      
      settings.setTitle(req.getParameter("title"));

      if (req.getParameter("idtestmode") != null)
        settings.setTestMode(true);
      else
        settings.setTestMode(false);

      if(req.getParameter("idunknown")!=null)
        settings.setIdUnknown(true);
      else
      settings.setIdUnknown(false);

      if (req.getParameter("usecookies") != null)
        settings.setUseCookies(true);
      else
        settings.setUseCookies(false);
      
      settings.setIdUrlName(req.getParameter("idurlname"));
      settings.setCapiMode(req.getParameter("capimode"));
      settings.setCapiSyncMode(req.getParameter("capisyncmode"));
      settings.setCapiSyncApiKey(req.getParameter("capisyncapikey"));
      
      if(id.isAdmin()) {
        settings.setServer(req.getParameter("server"));
      }
      
      settings.setTags(req.getParameter("tags"));
      
      access.saveSettings(surveyName, settings);

      handler.sendMessage(resp, id, surveyName, 
          Ressources.texts.get("EDIT_STATE_SAVED"));
    }

    else if (req.getParameter("reset") != null) {

      String error = "";

      // Bearbeiter hat abbruch bestätigt
      if (req.getParameter("sure") != null) {
        boolean full = false;
        if (req.getParameter("backup") != null) {
          full = true;
        }
        String closeMsgs = "";
        boolean setActive = settings.isActive();

        // Umfrage zuvor deaktivieren
        settings.setActive(false);
        access.saveSettings(surveyName, settings);

        // Geöffnete Sitzungen beenden
        List<HtmlSurveyPage> curr = activeCases.getActiveCases(surveyName);
        Iterator<HtmlSurveyPage> i = curr.iterator();

        while (i.hasNext()) {
          HtmlSurveyPage next = i.next();
          try {
            next.completeSurvey();
          } catch (Exception e) {
            closeMsgs += String.format("<br>%s [%s]",
                Ressources.texts.get("ERR_STOP_INTERVIEW"), next.getCaseId());
          }
        }

        if (!id.isAdmin() || full) {
          // Formular-Daten löschen

          try {
            access.resetSurveyData(surveyName);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // Laufzeitdaten immer löschen
        resourcesForSurveyName(surveyName).cleanup(id, surveyName);

        // Deaktivieren Wiederherstellen
        settings.setActive(setActive);
        access.saveSettings(surveyName, settings);

        error = Ressources.texts.get("EDIT_SURVEY_RESET") + closeMsgs;
      }

      handler.sendMessage(resp, id, surveyName, error);
    }
  }
  
  private void writeQuotaSection(PrintWriter out, LoginID id, String surveyName) {
    ExportWriter w = new ExportWriter();

    w.writeLine("<div class=\"qGroup3\">");
    w.writeLine("<h1>" + Ressources.texts.get("TITLE_QUOTA") + " (" + escapeHtml(surveyName) + ")</h1>");

    w.append(buildQuotaTable(id, true,  true, "", null, surveyName));
    
    w.writeLine("<a class='" + Ressources.cssName(CSS_CLASS.CLICKABLE_AREA) + "' " + 
        "style='background-image:url(./css/qgui/icons/add_area.png);' " + 
        "href=\"javascript:GUI.browse('" + this.actionUrl + "?survey="
        + encodeParam(surveyName) + "&action=addquota');\">" 
        + Ressources.texts.get("TXT_ADD") + "</a>");
    
    w.writeLine("<a class='" + Ressources.cssName(CSS_CLASS.CLICKABLE_AREA) + "' " + 
        "style='background-image:url(./css/qgui/icons/download.png);' "
        + "href=\"" + this.actionUrl + "?survey="
        + encodeParam(surveyName)  + "&action=downloadquota\">" 
        + Ressources.texts.get("TXT_DOWNLOAD") + "</a>");
    
    w.writeLine("<a class='" + Ressources.cssName(CSS_CLASS.CLICKABLE_AREA) + "' " + 
        "style='background-image:url(./css/qgui/icons/refresh.png);' " + 
        "href=\"javascript:GUI.browse('" + this.actionUrl + "?survey="
        + encodeParam(surveyName) + "&action=countquota', 'POST');\">" 
        + Ressources.texts.get("TXT_RECOUNT") + "</a>");
    
    w.writeLine("</div>");

    w.writeTo(out);
  }
  
  private static String escapeHtml(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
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

  private static String encodeParam(String s) {
    if (s == null) {
      return null;
    }
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String getRequestUrl(HttpServletRequest req) {
    StringBuffer url = req.getRequestURL();

    String queryString = req.getQueryString();
    return queryString == null ? url.toString() : url.append('?')
        .append(queryString).toString();
  }

  private void writeSurveyOverview(HttpServletRequest req, LoginID id,
      PrintWriter out, String surveyName) {
    if (id == null || surveyName == null) {
      return;
    }

    RessourceAccess access = resourceAccess;

    int stepSize = parseIntOr(req.getParameter("stepsize"), 6);
    int steps = parseIntOr(req.getParameter("steps"), 12);

    ExportWriter w = new ExportWriter();

    w.writeLine("<div class=\"qGroup3\">");

    w.writeLine(("<h1>" + Ressources.texts.get("TITLE_SURVEY_OVERVIEW") + " (" + escapeHtml(surveyName) + ")</h1>"));

    
    boolean active = access.getSurveySettings(surveyName).isActive();
    if (!active) {
      w.writeLine("  " + Ressources.element(Ressources.DOM_ELEMENT.SPAN, 
          Ressources.texts.get("SOV_DEACTIVATED"), 
          Ressources.CSS_CLASS.TITLE_INFO));
    }
    
    CapiActionHandler.writeOverviewChart(w, access.getOverviewData(surveyName), stepSize, steps, surveyName);

    // Parameter für Darstellung

    w.writeLine("  <form action=\"" + this.actionUrl + "\" method=\"GET\" name=\"surveyoverview\">");
    w.writeLine("    <input type=\"hidden\" name=\"survey\" value=\"" + escapeHtml(surveyName) + "\">");
    w.writeLine("    <input type=\"hidden\" name=\"action\" value=\"surveyoverview\">");
    w.writeLine("    <table>");
    w.writeLine("      <tr>");
    w.writeLine("        <td>");
    w.writeLine("          " + Ressources.texts.get("TXT_HOURS") + ": ");
    w.writeLine("          <select name=\"stepsize\">");
    w.writeLine("            <option>1</option>");
    w.writeLine("            <option>2</option>");
    w.writeLine("            <option>4</option>");
    w.writeLine("            <option>6</option>");
    w.writeLine("            <option>8</option>");
    w.writeLine("            <option>12</option>");
    w.writeLine("            <option>24</option>");
    w.writeLine("            <option>48</option>");
    w.writeLine("          </select>");
    w.writeLine("        </td>");
    w.writeLine("        <td>");
    w.writeLine("          " + Ressources.texts.get("TXT_STEPS") + ": ");
    w.writeLine("          <select name=\"steps\">");
    w.writeLine("            <option>1</option>");
    w.writeLine("            <option>2</option>");
    w.writeLine("            <option>3</option>");
    w.writeLine("            <option>4</option>");
    w.writeLine("            <option>5</option>");
    w.writeLine("            <option>6</option>");
    w.writeLine("            <option>8</option>");
    w.writeLine("            <option>10</option>");
    w.writeLine("            <option>12</option>");
    w.writeLine("            <option>14</option>");
    w.writeLine("            <option>21</option>");
    w.writeLine("            <option>24</option>");
    w.writeLine("          </select>");
    w.writeLine("        </td>");
    w.writeLine("        <td><a class=\"" + Ressources.cssName(CSS_CLASS.REFRESHABLE) 
        + "\" onclick=\"showInFrame('surveyoverview');\"></a></td>");
    w.writeLine("      </tr>");
    w.writeLine("    </table>");
    w.writeLine("  </form>");
    w.writeLine("  <script type=\"text/javascript\">");
    w.writeLine("    $(\"select[name='stepsize']\").val(" + stepSize + ")");
    w.writeLine("    $(\"select[name='steps']\").val(" + steps + ")");
    w.writeLine("  </script>");

    w.writeLine("</div>");

    w.writeTo(out);
  }

  /**
   * Liest die Quoten aus dem Parameter "filecontent" und speichert sie.
   * @param req The HTTP request
   * @param out The HTTP response's output writer
   * @param id The {@link LoginID} describing the user who issued the
   * action
   * @param surveyName The name of the current 
   * survey the user has currently selected
   */
  private void importQuotas(HttpServletRequest req, PrintWriter out, LoginID id,
      String surveyName) {
    Map<String , QuotaEntity> entities = new LinkedHashMap<>(); 
    String content = req.getParameter("filecontent");
    boolean success = true;

    if (surveyName != null && content != null) {

      String[] lines = ScriptValueParser.split(content, '\n');

      for (int i = 0; i < lines.length; i++) {
        Token[] t = Token.parse(lines[i]);

        if (t.length == 2) {
          QuotaEntity entity = new QuotaEntity(t[0].getText(), 
              0, 
              ScriptValueParser.parseLong(t[1].getText()), "", "");
          entities.put(entity.getKey(), entity);

        } else if (t.length == 3) {
          QuotaEntity entity = new QuotaEntity(t[0].getText(), 
              0,
              ScriptValueParser.parseLong(t[1].getText()), t[2].getText(), "");
          entities.put(entity.getKey(), entity);
        } else if (t.length == 4) {
          QuotaEntity entity = new QuotaEntity(t[0].getText(), 
              0,
              ScriptValueParser.parseLong(t[1].getText()), t[2].getText(), 
              t[3].getText());
          entities.put(entity.getKey(), entity);
        } else if (t.length != 0) {
          printMessage(Ressources.texts.get("QUOTA_SYNTAX_ERROR"), out, Ressources.PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
          success = false;
        }

      }
    }

    if (success) {
      RessourceAccess access = resourceAccess;
      access.saveQuotas(id, surveyName, entities);

      writeQuotaSection(out, id, surveyName);

    }
  }
  
  
  private void writeUserTable(PrintWriter out, String message) {
    ExportWriter w = new ExportWriter();
    RessourceAccess access = resourceAccess;
    LinkedList<LoginID> users = access.getUsers();
    
    w.writeLine("<div class=\"qGroup3\">");
    w.writeLine("<h1>" + Ressources.texts.get("TITLE_USER_ASSIGN") + "</h1>");
    
    
    if(message!=null && message.length()>0) {
      w.writeLine("  " + Ressources.element(Ressources.DOM_ELEMENT.SPAN, 
          message, 
          Ressources.CSS_CLASS.TITLE_INFO));
    }
    
    w.writeLine("<form action=\"" + this.actionUrl + "\" method=\"GET\" name=\"edituserconfig\">");
    w.writeLine("  <input type=\"hidden\" name=\"action\" value=\"edituserconfig\">");
    
    w.writeLine("  <table class=\"" + 
                  Ressources.cssNames(CSS_CLASS.DEFAULT_TABLE, Ressources.CSS_CLASS.USER_TABLE) + "\">");
    w.writeLine("    <tr>");
    w.writeLine("      <th></th>");
    w.writeLine("      <th>" + Ressources.texts.get("TXT_COMPANY") + "</th>");
    w.writeLine("      <th>" + Ressources.texts.get("TXT_NAME") + "</th>");
    w.writeLine("      <th>" + Ressources.texts.get("TXT_PASSWORD") + "</th>");
    w.writeLine("      <th>" + Ressources.texts.get("TXT_ID") + "</th>");
    w.writeLine("      <th>" + Ressources.texts.get("TXT_USERROLE") + "</th>");
    w.writeLine("      <th>" + Ressources.texts.get("TXT_API_KEY") + "</th>"); 
    w.writeLine("    </tr>");
    
    for (LoginID user : users) {
      String pw = user.getPassword();
      if(pw.startsWith("sha:"))
        pw = "*****";
      
      w.writeLine("    <tr>");
      w.writeLine("      <td><input type=\"radio\" name=\"selectuser\" "
          + "id=\"" + user.getId() + "\" value=\"" + user.getId() + "\"></td>");
      w.writeLine("      <td>" 
        + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, user.getCompany(), 
            Ressources.CSS_CLASS.NONE, user.getId())
        + "</td>");
      w.writeLine("      <td>" 
          + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, user.getName(), 
              Ressources.CSS_CLASS.NONE, user.getId())  + "</td>");
      w.writeLine("      <td>" 
          + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, pw, 
                Ressources.CSS_CLASS.NONE, user.getId()) + "</td>");
      w.writeLine("      <td>" 
        + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, user.getId(), 
            Ressources.CSS_CLASS.NONE, user.getId())  + "</td>");
      
      String roleLabel;
      if(user.getRole() == null) {
    	  roleLabel="unknown";
      } else {
    	  roleLabel=user.getRole().getDescription();
      }
      w.writeLine("      <td>" 
              + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, roleLabel,
                  Ressources.CSS_CLASS.NONE, user.getId()) + "</td>");
      w.writeLine("      <td>" 
              + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, 
                  (user.getApiKey()==null ? "" : user.getApiKey()),
                  Ressources.CSS_CLASS.NONE, user.getId()) + "</td>");
      
      w.writeLine("    </tr>");
      
      
    }

    
    // Auswahl hinzufügen
    w.writeLine("    <tr>");
    w.writeLine("      <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('edituserconfig', 'add');\" value=\"" 
      + Ressources.texts.get("USER_NEW") + "\"></th>");
    
    // Auswahl löschen
    w.writeLine("      <th colspan=\"3\"><input type=\"button\" onclick=\"GUI.setHttpPost('edituserconfig'); showInFrame('edituserconfig', 'delete');\" value=\"" 
        + Ressources.texts.get("USER_REMOVE") + "\"></th>");
    
    // Auswahl bearbeiten
    w.writeLine("      <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('edituserconfig', 'edit');\" value=\"" 
        + Ressources.texts.get("USER_EDIT") + "\"></th>");
    
    w.writeLine("    </tr>");

    w.writeLine("  </table>");
    
    w.writeLine("</form>");
    w.writeLine("</div>");
    w.writeTo(out);
  }
  
  
  
  private ExportWriter buildQuotaTable(LoginID id, boolean editAllowed, 
      boolean showUsers, String summary, Set<String> onlyVisible, String surveyName) {
    

    boolean canEditQuota = id.hasRight(USERRIGHT.editquota);
    RessourceAccess access = resourceAccess;
    List<QuotaEntity> entities = access.getQuotaEntities(surveyName, id.getId());
    Ressources.CSS_CLASS css;

    ExportWriter w = new ExportWriter();

    // Tabelle generieren
    if (entities.size() > 0) {
      int totalcols = 5;
      if (canEditQuota) {
        totalcols++;
        // Checkbox column
        
        
        // -------------------------------------------
        // ---------- Öffne <form> Tag ---------------
        // -------------------------------------------
        
        if(showUsers) {
          totalcols++;
          // Benutzer-Spalte
        } 
        
        w.writeLine("<form action=\"" + this.actionUrl + "\" method=\"POST\" name=\"test\">");
        w.writeLine("<input type=\"hidden\" name=\"survey\" value=\"" + escapeHtml(surveyName) + "\">");
        
        w.writeLine("<input type=\"hidden\" name=\"action\" value=\"editquota\">");
        w.writeLine("<input type=\"hidden\" name=\"num\" value=\"" + entities.size() + "\">");
      }
      
      w.writeLine("<table class=\"" + Ressources.cssName(CSS_CLASS.DEFAULT_TABLE) + "\">");
      w.writeLine("  <tr>");
      if (canEditQuota) {
        w.writeLine("    <th></th>");
      }
      w.writeLine("    <th>" + Ressources.texts.get("TXT_NAME") + "</th>");
      w.writeLine("    <th>" + Ressources.texts.get("TXT_DESCRIPTION") + "</th>");
      w.writeLine("    <th>" + Ressources.texts.get("TXT_CURRENT") + "</th>");
      w.writeLine("    <th>" + Ressources.texts.get("TXT_TARGET") + "</th>");
      w.writeLine("    <th></th>");
      if (canEditQuota && showUsers) {
        w.writeLine("    <th>" + Ressources.texts.get("TXT_USER_WITH_ACCESS") + "</th>");
        
      }
      w.writeLine("  </tr>");

      Iterator<QuotaEntity> i = entities.iterator();
      int num = 0;

      while (i.hasNext()) {
        QuotaEntity next = i.next();
        boolean addRow = true;
        
        if(onlyVisible != null) {
          addRow = onlyVisible.contains(next.getKey());
        }
        
        if(addRow) {
          css = Ressources.CSS_CLASS.QUOTA_UNDERFULL;
          
          if (next.current == next.target)
            css = Ressources.CSS_CLASS.QUOTA_FULL;
          
          if (next.current > next.target)
            css = Ressources.CSS_CLASS.QUOTA_OVERFULL;
          
          // Prozentwert, 10% Puffer
          int per = 0;
          if (next.current > 0 && (next.target <= 0 || ((per = (next.current * 100) / next.target) > 110 || per < 0)))  {
            per = 110;
          }
          
          num++;
          String nam = "var" + num;
          
          String desc = "";
          if(next.desc!=null)
            desc = escapeHtml(next.desc);
          
          if(desc.length()==0)
            desc = "&nbsp;";
          
          String users = next.getUsers();
          if(users.length()==0)
            users = "&nbsp;";
          
          w.writeLine("  <tr>");
          if(canEditQuota) {
            w.writeLine("<td><input type=\"checkbox\" name=\"" + nam  
                + "\" value=\"" + escapeHtml(next.name) + "\"></td>");
          }
          w.writeLine("    <td class=\"" + Ressources.cssName(CSS_CLASS.QUOTA_ID) + "\">"  
              + escapeHtml(next.name) + "</td>");
          
          w.writeLine("    <td class=\"" + Ressources.cssName(CSS_CLASS.QUOTA_DESC) + "\">"  
            + desc + "</td>");
          
          w.writeLine("    <td class=\"" + Ressources.cssName(css) + "\">"  
            + next.current + "</td>");
          
          w.writeLine("    <td class=\"" + Ressources.cssName(CSS_CLASS.QUOTA_TARGET) + "\">"  
            + next.target + "</td>");
          
          w.writeLine("    <td class=\"" + Ressources.cssName(CSS_CLASS.QUOTA_BAR) + "\">");
          String frontDiv = "<div class='" + Ressources.cssName(CSS_CLASS.QUOTA_BAR_FRONT) 
          + "' style='width:" + per + "%;'></div>";
          w.writeLine("      " + Ressources.element(Ressources.DOM_ELEMENT.DIV, frontDiv, 
              Ressources.CSS_CLASS.QUOTA_BAR_BACK));
          w.writeLine("    </td>");
          
          // Show users
          if(canEditQuota && showUsers) {
            w.writeLine("    <td>" + users + "</td>");
          }
          
          w.writeLine("  </tr>");
        }
      }

      if (canEditQuota) {
        // Bearbeiten Button
        
        int bEdit = totalcols;
        int bDel = totalcols;
        
        if(editAllowed) {
          bEdit = (totalcols / 2);
          bDel = bEdit;
          if((totalcols % 2) != 0)
            bDel++;
        }
        
        w.writeLine("  <tr>");
        w.writeLine("    <th colspan=\"" + bEdit + "\">");
        w.writeLine("      <input type=\"hidden\" name=\"summary\" value=\""
          + summary + "\">");
        w.writeLine("      <input type=\"button\" onclick=\"showInFrame('test', 'edit');\" value=\"" 
            + Ressources.texts.get("TXT_EDIT_SELECTED") + "\">");
        w.writeLine("    </th>");
        
        if(editAllowed) {
          // DELETE button 
          w.writeLine("    <th colspan=\"" + bDel + "\">");
          w.writeLine("      <input type=\"button\" onclick=\"showInFrame('test', 'delete');\" value=\"" 
              + Ressources.texts.get("TXT_DELETE_SELECTED") + "\">");
          w.writeLine("      <input type=\"checkbox\" id=\"confirm\" name=\"confirm\" value=\"yes\">" 
              + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL,
                    Ressources.texts.get("TXT_YES_SURE"), 
                    Ressources.CSS_CLASS.NONE, "confirm"));
          w.writeLine("    </th>");
        }
        w.writeLine("  </tr>");
        

      }

      w.writeLine("</table>");
      w.writeLine("</form>");
      
    } else {
      w.writeLine(Ressources.element(Ressources.DOM_ELEMENT.DIV, Ressources.texts.get("LABEL_NO_QUOTA"), 
          Ressources.CSS_CLASS.TITLE_INFO));
    }

    return w;
  }

}
