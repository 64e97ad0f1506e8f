package quabedex.html.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import quabedex.base.ExportWriter;
import quabedex.base.LoginID;
import quabedex.base.PathBuilder;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.Ressources.PAGE;
import quabedex.base.StatEntry;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.Progress;

public final class AdminActionHandler
  {
    private final Lock lock = new ReentrantLock();
    private Object syncObject = new Object();
    private HashMap<String, Boolean> flags;
    private HashMap<String, Progress> progressMap;
    private String actionUrl;
    private String currentSurvey;
    private String basePath;
    private int httpPort = 80;
    private int maxRetries = 3;
    private static String rootName = "root";
    private RessourceAccess resourceAccess;
    private RessourceAccess backupAccess;

    private static void writeStatsTable(String statsname,
                                        Iterator<StatEntry> statsEntries,
                                        int total,
                                        ExportWriter writer,
                                        boolean printFrequences)
      {
        int pieCount = 0;
        String pieID = "";

        if (statsname.equals(Ressources.texts.getText("STAT_COMPLETED_AFTER_Q")))
        {
          pieCount = 1;
          pieID = "cmplPieChart";
        }
        else
        if (statsname.equals(Ressources.texts.getText("STAT_CANCELLED_AFTER_Q")))
        {
          pieCount = 1;
          pieID = "cancelPieChart";
        }

        DecimalFormat df = new DecimalFormat("0.0");
        LinkedList<StatEntry> entries = new LinkedList<StatEntry>();
        String pieData = "";

        while(statsEntries.hasNext())
          {
            StatEntry entry = statsEntries.next();
            entries.add(entry);

            pieData += String.format("['%s',%d],", entry.getLabel(), entry.getCount());
          }

        if (pieData.endsWith(","))
          {
            pieData = pieData.substring(0, pieData.length() - 1);
          }

        pieData = String.format("[%s]", "[" + pieData + "]");

        if (entries.size() == 0)
          pieCount = 0;

        writer.addLine(new StringBuilder("<table class=\"").append(Ressources.cssClasses(CSS_CLASS.STATISTICS_TABLE,
                                                                              CSS_CLASS.DEFAULT_TABLE)).append("\">").toString());

        // Table-Header
        writer.addLine("  <tr>");
        writer.addLine(new StringBuilder("    <th>").append(statsname).append("</th>").toString());
        writer.addLine("    <th>#</th>");
        writer.addLine("    <th>%</th>");

        if (pieCount != 0)
          writer.addLine(new StringBuilder("    <th rowspan=\"").append(entries.size() + 3).append("\"><div class=\"statspiechart\" id=\"").append(pieID).append("\"></div></th>").toString());

        writer.addLine("  </tr>");

        // Total-Row
        if (printFrequences)
          {
            writer.addLine("  <tr>");
            writer.addLine(new StringBuilder("    <td class=\"").append(Ressources.cssClasses(CSS_CLASS.STATISTICS_DESC)).append("\">").append(Ressources.texts.getText("TXT_TOTAL")).append("</td>").toString());
            writer.addLine(new StringBuilder("    <td class=\"").append(Ressources.cssClasses(CSS_CLASS.STATISTICS_ABSOLUTE)).append("\">").append(total).append("</td>").toString());
            writer.addLine(new StringBuilder("    <td class=\"").append(Ressources.cssClasses(CSS_CLASS.STATISTICS_PERCENT)).append("\">").append(df.format((100l))).append("%</td>").toString());
            writer.addLine("  </tr>");
          }

        // Rows
        Iterator<StatEntry> iterator = entries.iterator();

        while(iterator.hasNext())
          {
            StatEntry entry = iterator.next();
            int freq = entry.getCount();
            double rel = (total == 0) ? 0.0 : (freq *100.0 / (double)total);
            String desc = entry.getLabel();

            writer.addLine("  <tr>");
            writer.addLine(new StringBuilder("    <td class=\"").append(Ressources.cssClasses(CSS_CLASS.STATISTICS_DESC)).append("\">").append(desc).append("</td>").toString());
            writer.addLine(new StringBuilder("    <td class=\"").append(Ressources.cssClasses(CSS_CLASS.STATISTICS_ABSOLUTE)).append("\">").append(freq).append("</td>").toString());
            writer.addLine(new StringBuilder("    <td class=\"").append(Ressources.cssClasses(CSS_CLASS.STATISTICS_PERCENT)).append("\">").append(df.format((rel))).append("%</td>").toString());
            writer.addLine("  </tr>");
          }

        // EMPTY-Row
        writer.addLine("  <tr>");
        writer.addLine("    <td colspan=\"3\" style=\"height:auto;\"></td>");
        writer.addLine("  </tr>");
        writer.addLine("</table>");

        if (pieCount != 0)
          {
            writer.addLine("<script type=\"text/javascript\">");
            writer.addLine(new StringBuilder("  wi_printStatsPie(\"").append(pieID).append("\", ").append(pieData).append(");").toString());
            writer.addLine("</script>");
          }
      }  // writeStatsTable

    private void handleUserAction(HttpServletRequest request, HttpServletResponse response, LoginID id) throws IOException
    {
      String userid = null;
      boolean add = request.getParameter("add") != null;
      
      if (add) 
      {
        this.writeEditUserForm(response.getWriter(), new LoginID(), Ressources.texts.getText("MSG_CHAR_RESTRICTION"));
        return;
      }
      
      userid = request.getParameter("selectuser");
      
      if(userid == null || userid.length() == 0)
      {
        this.writeUserTable(response.getWriter(), Ressources.texts.getText("ERR_NO_SELECTION"));
        return;
      }

      LoginID user = this.resourceAccess.getUser(userid);

      if( user == null)
      {
        this.writeUserTable(response.getWriter(), Ressources.texts.getText("ERR_UNKNOWN_USER"));
        return;
      }

      if (user.isSuperUser() && !id.isSuperUser())
      {
        this.writeUserTable(response.getWriter(), Ressources.texts.getText("ERR_NO_PERMISSION"));
        return;
      }

      if(request.getParameter("edit") != null)
        this.writeEditUserForm(response.getWriter(), user, Ressources.texts.getText("MSG_CHAR_RESTRICTION"));
      else
      if(request.getParameter("delete") != null)
      {
        this.resourceAccess.removeUser(user.getId());
        this.writeUserTable(response.getWriter(), Ressources.texts.getText("USER_REMOVED"));
      }
    }
    private void writeEditUserForm(PrintWriter writer, LoginID user, String info) 
    { 
      String company = (user.getCompany() == null) ? "" : user.getCompany();
      String name = (user.getName() == null) ? "" : user.getName();
      String password = (user.getPassword() == null) ? "" : user.getPassword();
      
      if(password.startsWith("sha:"))
        password = "*****";
      
      String userid = (user.getId() == null) ? "" : user.getId();
      String apiKey = (user.getApiKey() == null) ? "" : user.getApiKey();
      
      ExportWriter html = new ExportWriter();
      
      USERROLE[] userroles = null;
      
      html.addLine("<div class=\"qGroup3\">");
      html.addLine(new StringBuilder("<h1>").append(Ressources.texts.getText("TITLE_EDIT_USER")).append("</h1>").toString());
      
      if(info != null && info.length() > 0)
        html.addLine(new StringBuilder("  ").append(Ressources.element(DOM_ELEMENT.SPAN, info, CSS_CLASS.TITLE_INFO)).toString());
      
      html.addLine(new StringBuilder("<form action=\"").append(this.actionUrl).append("\" method=\"POST\" name=\"edituser\">").toString());
      html.addLine("  <input type=\"hidden\" name=\"action\" value=\"saveuser\">");
      
      if(userid.length() > 0)
        html.addLine(new StringBuilder("  <input type=\"hidden\" name=\"uidtoedit\" value=\"").append(userid).append("\">").toString());
      
      html.addLine(new StringBuilder("  <table class=\"").append(Ressources.cssClasses(CSS_CLASS.DEFAULT_TABLE)).append("\">").toString());
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <th colspan=\"2\">").append(Ressources.texts.getText("TITLE_EDIT_USER")).append("</th>").toString());
      html.addLine("    </tr>");
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <td>").append(Ressources.texts.getText("TXT_COMPANY")).append("*</td>").toString());
      html.addLine(new StringBuilder("      <td><input type=\"text\" name=\"ucompany\" value=\"").append(company).append("\"></td>").toString());
      html.addLine("    </tr>");
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <td>").append(Ressources.texts.getText("TXT_NAME")).append("*</td>").toString());
      html.addLine(new StringBuilder("      <td><input type=\"text\" name=\"uname\" value=\"").append(name).append("\"></td>").toString());
      html.addLine("    </tr>");
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <td>").append(Ressources.texts.getText("TXT_PASSWORD")).append("*</td>").toString());
      html.addLine(new StringBuilder("      <td><input type=\"text\" name=\"upassword\" value=\"").append(password).append("\"></td>").toString());
      html.addLine("    </tr>");
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <td>").append(Ressources.texts.getText("TXT_ID")).append("</td>").toString());
      html.addLine(new StringBuilder("      <td><input type=\"text\" name=\"uid\" value=\"").append(userid).append("\"></td>").toString());
      html.addLine("    </tr>");
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <td>").append(Ressources.texts.getText("TXT_USERROLE")).append("*</td>").toString());
      html.addLine("      <td>");
      html.addLine("        <select name=\"uaccess\">");
      userroles = USERROLE.values();
      String template = "          <option%s name=\"uaccess\" value=\"%s\">%s</option>";
      
      int len = userroles.length;
      
      for(int i=0;i<len;i++)
      {
        USERROLE current = userroles[i];
        String selected = user.getRole() == current ? " selected" : "";
        html.addLine(String.format(template, selected, current.name(), current.getDescription()));
      }
      
      html.addLine("        </select>");
      html.addLine("      </td>");
      html.addLine("    </tr>");
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <td>").append(Ressources.texts.getText("TXT_API_KEY")).append("</td>").toString());
      html.addLine(new StringBuilder("      <td><input type=\"text\" name=\"uapikey\" value=\"").append(apiKey).append("\"> <input type=\"button\" onclick=\"GUI.users.generateApiKey(this);\" value=\"").append(Ressources.texts.getText("TXT_GENERATE")).append("\"></td>").toString());
      html.addLine("    </tr>");
      html.addLine("    <tr>");
      html.addLine(new StringBuilder("      <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('edituser', 'saveuser');\" value=\"").append(Ressources.texts.getText("TXT_SAVE")).append("\"></th>").toString());
      html.addLine("    </tr>");
      html.addLine("  </table>");
      html.addLine("</form>");
      html.addLine("</div>");
      html.writeTo(writer);
    }
    private void deleteSurveyWithLogin(HttpServletRequest request, LoginID expected, PrintWriter writer, String surveyname)
    {
      String name = request.getParameter("name");
      String company = request.getParameter("company");
      String pass = request.getParameter("password");
      
      LoginID actual = new LoginID(company, name, pass);
      
      if(!expected.equals(actual))
      {
        this.printMessage(Ressources.texts.getText("ERR_LOGIN_INCORRECT"), writer, PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
        return;
      }
      
      if(surveyname == null || surveyname.length() == 0)
        this.printMessage(Ressources.texts.getText("ERR_SURVEY_MISSING"), writer, PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
      else
      {
        try 
        {
          this.resourceAccess.clearSurveyData(surveyname);
        }
        catch(Exception ex) 
        {
          ex.printStackTrace();
        }
        this.resourceAccess.deleteSurvey(surveyname);
        this.printMessage(Ressources.texts.getText("MSG_SURVEY_DELETED"), writer, PAGE.CONTENTFRAME, MSG_TYPE.INFO);
      }
    }

    private String readPartAsString(Map<String, Part> parts, String partName) throws IOException
      {
        Part part;

        if ((part = parts.get(partName)) != null)
          {
            Part filePart = part;
            InputStream in;
            byte[] dataBuffer = new byte[(in = filePart.getInputStream()).available()];
            in.read(dataBuffer);

            return new String(dataBuffer);
          }

        return null;
      }

    private static boolean isInsideFolder(File folder, File file) throws IOException
      {
        File base = folder.getCanonicalFile();

        for (File parent = file.getCanonicalFile().getParentFile(); parent != null; parent = parent.getParentFile())
          {
            if (parent.equals(base))
              return true;
          }

        return false;
      }

    public static String getFileName(Part part)
      {
        String fileName = null;

        String[] arrayOfString;
        int j = (arrayOfString = part.getHeader("content-disposition").split(";")).length;

        for (int i = 0; i < j; i++)
          {
            String content = arrayOfString[i];

            if (content.trim().startsWith("filename"))
              {
                fileName = content.substring(content.indexOf('=') + 1).trim().replace("\"", "");
              } // if

          } // for content:

        return fileName;
      }

    public final boolean handleUpload(HttpServletRequest request, HttpServletResponse response)
      {
        Map<String, Part> parts;

        // create a map containing all parts of the request for later use
        parts = new TreeMap<String, Part>();
        try
          {
            for (Part part : request.getParts())
              parts.put(part.getName(), part);
          }
        catch (Exception e2)
          {
            e2.printStackTrace();
          }

        // Read POST-data
        try
          {
            boolean isBackup = false;
            String filename = "";
            String action = readPartAsString(parts, FileTransferType.getParameterName());
            Part filePart = parts.get("file");

            if (action == null || filePart == null)
              return false;

            String surveyname = readPartAsString(parts, "surveyname");

            FileTransferType fileTxType = FileTransferType.fromString(action);

            filename = readPartAsString(parts, "filename");

            
            switch (fileTxType)
              {
                case LOAD_DATA_FILE: // Fill File with given String from POST-Data and read it into database
                  {
                    byte[] zipContent;
                    InputStream in;

                    zipContent = new byte[(in = filePart.getInputStream()).available()];
                    in.read(zipContent);

                    String backuplfd = readPartAsString(parts, "lfd");
                    File destFile = PathBuilder.toFile(new String[]  { this.resourceAccess.getBasePath(), surveyname, String.format("%s_%s_upload.zip", surveyname, backuplfd)});
                    FileOutputStream fstream;

                    if (destFile.exists())
                      destFile.delete();

                    PrintWriter writer = response.getWriter();

                    try
                     {
                        (fstream = new FileOutputStream(destFile)).write(zipContent);
                        fstream.close();

                        String message = this.resourceAccess.importUploadedData(surveyname, backuplfd, destFile) ? "valid" : "invalid";
                        writer.write(message);
                     }
                    catch(Exception ex)
                    {
                      writer.write("invalid");
                      ex.printStackTrace();
                    }

                    if (destFile.exists())
                     destFile.delete();

                    return true;
                  }
                case HOTSPOT_COORDS: // Store the uploaded file for the survey
                  {
                    byte[] imgContent;
                    InputStream in;

                    imgContent = new byte[(in = filePart.getInputStream()).available()];
                    in.read(imgContent);
                    String imgName = getFileName(filePart);

                    this.resourceAccess.storeHotspotFile(surveyname, imgName, imgContent);

                    return true;
                  }

                case PAGE_IMG:       // Store the uploaded page image for the survey
                  {
                    byte[] imgContent;
                    InputStream in;

                    imgContent = new byte[(in = filePart.getInputStream()).available()];
                    in.read(imgContent);
                    String imgName = getFileName(filePart);

                    this.resourceAccess.storePageImage(surveyname, imgName, imgContent);
                    break;
                  }
                case RESTORE_FILE:   // Write the uploaded file under an unused name and restore the survey from it
                  {
                    String backupFlag;
                    isBackup = ((backupFlag = readPartAsString(parts, "backup")) != null && backupFlag.equals("backup"));

                    byte[] dataContent;
                    InputStream in;

                    dataContent = new byte[(in = filePart.getInputStream()).available()];
                    in.read(dataContent);
                    String path = this.resourceAccess.getBasePath() + "/" + filename;

                    if (!isInsideFolder(new File(this.resourceAccess.getBasePath() + "/"), new File(path)))
                    {
                      response.getWriter().write("invalid");
                      return true;
                    }

                    while(new File(path).exists())
                    {
                      filename = "_"+filename;
                      path = this.resourceAccess.getBasePath() + "/" + filename;
                    }
                    FileOutputStream fstream;
                    boolean valid = false;

                    try
                     {
                       (fstream = new FileOutputStream(path)).write(dataContent);
                       fstream.close();
                       File file = new File(path);
                       valid = this.resourceAccess.restoreSurvey(file, surveyname, isBackup);
                     }
                    catch (Exception ex)
                    {
                      valid = false;
                      ex.printStackTrace();
                    }

                    String message = valid ? "valid" : "invalid";
                    response.getWriter().write(message);
                    return true;
                  }
                default:
                  return false;
              }
          }
        catch (IOException e1)
          {
            e1.printStackTrace();
            return false;
          }

        return true;
      } // handleUpload(...)

  }
