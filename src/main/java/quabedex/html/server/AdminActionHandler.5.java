package quabedex.html.server;
import de.jalvivan.q.usage.model.Company;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import quabedex.base.DataEntity;
import quabedex.base.ExportWriter;
import quabedex.base.LineReader;
import quabedex.base.LoginID;
import quabedex.base.Logger;
import quabedex.base.ObjectRegistry;
import quabedex.base.PathBuilder;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.ScriptExpander;
import quabedex.base.ScriptValueParser;
import quabedex.base.enums.LOCATION;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.FileUtils;
import quabedex.base.tokenizer.GroupToken;
import quabedex.html.qview.HtmlSurveyPage;
import quabedex.html.qview.HtmlTemplate;

/**
 * Handles all the actions possible via the admin interface.
 */
public final class AdminActionHandler {

    private final Lock                       lock                 = new ReentrantLock();

    private Object                           monitor              = new Object();

    private Object                           cacheMonitor         = new Object();

    private Company                          company;

    private HashMap<String, Boolean>         flags;

    private HashMap<String, Progress>        progressMap;

    private long                             lastActivity;

    private PageSender adminHandler;

    private Logger                        config;

    private String                           basePath;

    private String                           documentRoot;

    private String                           actionUrl;

    private String                           appPath;

    private String                           appName2;

    private long                             installId;

    private File                             adbFile;

    private ActiveCaseRegistry activeCases;

    private RessourceAccess                resourceAccess;

    /**
     * Serves the requested backup file and removes its download folder.
     */
    private void streamBackup(HttpServletRequest request, HttpServletResponse response, String surveyName) {

        String filename = request.getParameter("filename");

        File backupFile = resourceAccess.getBackupFile(surveyName, filename);

        // A missing backup, or a name the resource layer rejects with null, gets an error response
        // instead of an empty attachment.
        if (backupFile == null || !backupFile.exists()) {
            sendDownloadError(response);
            return;
        }

        try {
            sendFileAttachment(response, backupFile, backupFile.getName());
        } catch (IOException e) {
            resourceAccess.log(LOGLEVEL.ERROR, surveyName, "Couldn't stream backup " + backupFile.getAbsolutePath());
            resourceAccess.log(LOGLEVEL.ERROR, "Couldn't stream backup " + backupFile.getAbsolutePath());
        } finally {

            // The backup's parent folder is removed in every case, even after a failed transfer. A
            // download therefore cannot be retried without creating the backup again.
            try {
                FileUtils.deleteDirectory(backupFile.getParentFile());
            } catch (FileNotFoundException e) {
                resourceAccess.log(LOGLEVEL.ERROR, surveyName, "Couldn't delete download backupfolder " + backupFile.getParentFile().getAbsolutePath());
                resourceAccess.log(LOGLEVEL.ERROR, "Couldn't delete download backupfolder " + backupFile.getParentFile().getAbsolutePath());
            }
        }
    }

    /**
     * Query the parameter filename and send the content of the corresponding
     * image file to the client.
     */
    private void sendImage(HttpServletRequest request, HttpServletResponse response, String surveyName) {

        String filename = request.getParameter("filename");

        response.setContentType("image/png");

        try {
            // The content type is set before any bytes are written. A false result from writeImage
            // turns into status 500, which only works while the response is still uncommitted.
            if (!resourceAccess.writeImage(surveyName, filename, response.getOutputStream())) {
                response.setStatus(500);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Process the commands coming from the Case data variable view.
     */
    private void processVariableDeletion(HttpServletRequest request, HttpServletResponse response, LoginID loginId, String surveyId) throws IOException {

        if (request.getParameter("edit") != null) {
            adminHandler.showVariableEditor(request, response, loginId, surveyId);
            return;
        }
        else {
            int count = ScriptValueParser.parseInt(request.getParameter("num"));
            String deleteParam = request.getParameter("delete");
            String confirm = request.getParameter("confirm");

            // Normalized so the comparison below cannot throw. Deletion only happens with
            // confirm=yes.
            if (confirm == null)
                confirm = "";

            if (deleteParam != null && confirm.equals("yes")) {

                ExportWriter varList = new ExportWriter();
                
                // Variables are sent as var1..varN with N taken from "num". Gaps, where a
                // parameter is null, are skipped. A count of zero or less deletes nothing.
                for (int i = 0; i < count; ++i) {

                    String var = request.getParameter("var" + (i + 1));

                    if (var != null) {
                        varList.addLine(var);
                    }
                }

                // deleteVariables is skipped when no names arrived. The quota section is rendered
                // either way.
                if (varList.size() > 0) {
                    resourceAccess.deleteVariables(loginId, surveyId, varList);
                }

            }

            writeQuotaSection(response.getWriter(), loginId, surveyId);
        }
    }

    /**
     * Expands the script, writes it to a temp file and delivers it as
     * attachment to the client
     */
    private void exportSkriptExpanded(HttpServletResponse response, LoginID loginId, String surveyName) {
        
        ExportWriter outputList = new ExportWriter();

        LineReader preprocessor = new ScriptExpander(resourceAccess.getScript(surveyName, config), (GroupToken) null);

        try {
            String ln;
            // If reading fails partway, the lines collected so far are still exported.
            while ((ln = preprocessor.readLine()) != null) {
                outputList.addLine(ln);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The login name plus the current millis keeps concurrent temporary files apart. The
        // client always receives the fixed name given to sendFileAttachment.
        String filepath = documentRoot + "/" + loginId.getName() + System.currentTimeMillis() + "_skript_expanded.q";

        File outfile = new File(filepath);

        try {
            outputList.writeToFile(outfile.getAbsolutePath(), "UTF-8");
            sendFileAttachment(response, outfile, "skript_expanded.q");

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The temporary file lives in documentRoot only for the duration of the transfer.
            if (outfile.exists())
                outfile.delete();
        }
    }

    /**
     * Receives the params:
     * cb_interviews ID Zustand
     * 
     * and calls completeSurvey() for the according cases
     */
    private void freezeInterviews(HttpServletRequest request, PrintWriter writer) {
        int cInterviews = 0;
        ExportWriter failedInterviews = new ExportWriter();
        String interviews[] = request.getParameterValues("cb_interviews");

        if (interviews != null) {

            cInterviews = interviews.length;

            for (final String aInterview : interviews) {
                // Each checkbox value is expected as "id status" with exactly one space. Any other
                // shape is ignored without being counted as a failure.
                String iIdAndIStatus[] = aInterview.split(" ");

                if (iIdAndIStatus.length == 2) {
                    String iId = iIdAndIStatus[0];
                    String iStatus = iIdAndIStatus[1];

                    HtmlSurveyPage page = activeCases.getCase(iId, iStatus, "");

                    // Cases not found in the registry are skipped silently but still counted.
                    if (page != null) {
                        try {
                            page.completeSurvey();
                        } catch (Exception e) {
                            failedInterviews.addLine(", failed: " + iId + " " + iStatus);
                        }
                    }
                }
            }
        }
        // The reported number is every submitted checkbox, including skipped and failed ones.
        // Failures are listed after it.
        printMessage(
                cInterviews + " " + Ressources.texts.get("SA_INTERVIEWS_FROZEN") + " " + failedInterviews.toString(), writer,
                Ressources.PAGE.CONTENTFRAME, Ressources.MSG_TYPE.INFO);
    }

    /**
     * Sends a text or gtc export of the survey as attachment and deletes it afterwards.
     */
    private void downloadFile(HttpServletRequest request, HttpServletResponse response, String surveyName) {
        String filename = request.getParameter("filename");
        LOCATION location = null;

        try {
            location = LOCATION.valueOf(request.getParameter("location"));
        } catch (Exception e) {
        }

        // Anything other than gtc, including a missing, unknown or null location, falls back to
        // text. This keeps the export folder limited to those two names before it becomes part of
        // the path.
        if (location != LOCATION.gtc)
            location = LOCATION.text; // don't accept unknown parameters

        String surveysPath = resourceAccess.getSurveysPath();
        File temp = PathBuilder.build(new String[] { surveysPath, surveyName, location.name(), filename });
        File exportDir = PathBuilder.build(new String[] { surveysPath, surveyName, location.name() });

        // The filename comes from the request, so the resolved export file must stay within the
        // survey's export folder. Otherwise the request ends silently with no response body.
        if (!isInside(exportDir, temp)) {
            return;
        }

        File download;

        if (location == LOCATION.text) {
            download = resourceAccess.createTextExport(temp);
        } else {
            download = resourceAccess.createGtcExport(temp);
        }

        // If the export produced nothing there is nothing to send and nothing to delete, so the
        // method returns without any error page.
        if (!download.exists()) {
            return;
        }

        try {
            sendFileAttachment(response, download, download.getName());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {

            // The export is a generated copy, so it is deleted whether or not streaming succeeded.
            // A failure to delete is only logged.
            if (!download.delete()) {
                resourceAccess.log(LOGLEVEL.ERROR, surveyName, "Couldn't delete " + download.getAbsolutePath());
            }
        }
    }

    private void openFile(HttpServletRequest request, HttpServletResponse response, String surveyName) throws IOException {
        String filename = request.getParameter("filename");
        LOCATION location;

        try {
            location = LOCATION.valueOf(request.getParameter("location"));
        } catch (Exception e) {
            printMessage(Ressources.texts.get("ERR_UNKNOWN"), response.getWriter(), Ressources.PAGE.CONTENTFRAME,
                    Ressources.MSG_TYPE.ERROR);
            return;
        }

        File openFile = null;
        File openBase = null;

        // Each location has its own base folder: backup uses basePath, database uses the survey
        // folder, and gtc/text use a subfolder of the survey named after the location.
        switch (location) {
            case backup:
                openFile = PathBuilder.build(new String[] { basePath, filename });
                openBase = PathBuilder.build(new String[] { basePath });
                break;
            case database:
                openFile = PathBuilder.build(new String[] { resourceAccess.getSurveysPath(), surveyName, filename });
                openBase = PathBuilder.build(new String[] { resourceAccess.getSurveysPath(), surveyName });
                break;
            case gtc:
            case text:
                openFile = PathBuilder.build(new String[] { resourceAccess.getSurveysPath(), surveyName, location.name(), filename });
                openBase = PathBuilder.build(new String[] { resourceAccess.getSurveysPath(), surveyName, location.name() });
                break;
        }

        // A path that escapes its base is treated like a missing file. The request then ends with
        // no page written.
        if (openFile != null && !isInside(openBase, openFile)) {
            openFile = null;
        }

        if (openFile != null && openFile.exists()) {
            String msg = "";

            try {
                // The file is opened with the desktop application on the machine running this
                // server, not in the client's browser. If that fails, only a hint message is shown
                // and the menu is still rendered.
                Desktop.getDesktop().open(openFile);
            } catch (Exception e) {
                msg = Ressources.texts.get("MSG_DEFAULT_APP_FOR_FILETYPE");
            }

            switch (location) {
                case backup:
                    adminHandler.showBackups(response);
                    break;
                case gtc:
                    PrintWriter gtcWriter = response.getWriter();
                    renderFileMenu(surveyName, gtcWriter, msg);

                    break;
                case text:
                    this.adminHandler.showTexts(response, surveyName, msg, false);
                    break;
                // Database files get no follow-up page after opening.
                case database:
                    break;
            }
        }
    }

    /**
     * Containment test used before any file built from a request parameter is served or opened.
     * Both paths are canonicalized first, so ".." segments and symlinks are resolved before
     * comparing. Any IOException counts as outside.
     */
    private static boolean isInside(File base, File file) {
        if (base == null || file == null) {
            return false;
        }
        try {
            String root = base.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator is appended so a sibling sharing the prefix does not pass: with root
            // "/data/s1", "/data/s10/x" fails because it does not start with "/data/s1/". The base
            // directory itself also fails, since its path lacks the trailing separator.
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void exportCaseHistory(HttpServletResponse response, LoginID loginID, String surveyId) {
        ExportWriter caseHistory = resourceAccess.getCaseHistory(surveyId);

        String filepath = documentRoot + "/" + loginID.getName() + System.currentTimeMillis() + "_casehistory.log";

        File outfile = new File(filepath);

        try {
            caseHistory.writeToFile(outfile.getAbsolutePath(), "UTF-8");
            sendFileAttachment(response, outfile, "casehistory.log");

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outfile.exists())
                outfile.delete();
        }
    }

    /**
     * Gets the admin template resource, fills it with the given content and 
     * sends it to the client
     */
    public final void printMessage(String msg_text, PrintWriter writer, Ressources.PAGE page, Ressources.MSG_TYPE type) {
        
        String admin_template;

        // The menu frame gets the bare fragment. Every other page is wrapped in the admin
        // template.
        switch (page) {
            case MENUFRAME:
                admin_template = null;
                break;
            default:
                admin_template = "admintempl.html";
                break;
        }

        Ressources.CSS_CLASS css_class = Ressources.CSS_CLASS.INFO_MSG;

        switch (type) {
            case ERROR:
                css_class = Ressources.CSS_CLASS.ERROR_MSG;
                break;
            case INFO:
                break;
            case WARNING:
                css_class = Ressources.CSS_CLASS.WARNING_MSG;
                break;
        }

        String html = Ressources.element(Ressources.DOM_ELEMENT.DIV, msg_text, css_class);

        // Only these exact localized texts trigger the redirect, so changing the message text
        // elsewhere disables it. The actionUrl is placed unescaped inside a JavaScript string.
        if (msg_text.equals(Ressources.texts.get("ERR_SESSION_TIMEOUT"))) {
            html = Ressources.element(Ressources.DOM_ELEMENT.DIV, msg_text, css_class, "");
            html += "<script type=\"text/javascript\">setTimeout(\"window.location.href = '" + actionUrl
                    + "?action=login'\", 3000);</script>";
        }

        else if (msg_text.equals(Ressources.texts.get("ERR_SURVEY_MISSING"))
                || msg_text.equals(Ressources.texts.get("MSG_SURVEY_DELETED"))
                || msg_text.equals(Ressources.texts.get("MSG_SURVEY_ARCHIVED"))
                || msg_text.equals(Ressources.texts.get("MSG_SURVEY_IMPORTED"))) {

            // Survey list changes reload the admin view after three seconds so the menu reflects
            // them.
            html = Ressources.element(Ressources.DOM_ELEMENT.DIV, msg_text, css_class, "refresh_request");

            html += "<script type=\"text/javascript\">setTimeout(\"window.location.href = '" + actionUrl
                    + "?action=admin'\", 3000);</script>";
        }

        // print to no template
        if (admin_template == null) {

            writer.print(html);
        }
        // write to template
        else {

            ObjectRegistry registry = null;
            HtmlTemplate adminContent = new HtmlTemplate(resourceAccess.getResource((String) null, admin_template));

            registry = new ObjectRegistry();

            registry.add(new quabedex.base.DataEntity("@content", html));
            // The template is filled from this registry, so the placeholders @content and @dummy
            // must both be present.
            registry.add(new quabedex.base.DataEntity("@dummy", ""));

            adminContent.fill(registry).write(writer);
        }
    }

    /**
     * Build a login page and stream it out to the client
     */
    private void writeLoginForm(HttpServletRequest req, PrintWriter writer) {

        ExportWriter exp = new ExportWriter();

        exp.addLine("<div class=\"qGroup3\">");

        exp.addLine("<form action=\"" + actionUrl + "\" method=\"POST\" name=\"gess\">");
        exp.addLine("  <input type=\"hidden\" name=\"action\" value=\"initiallogin\">");
        exp.addLine("  <h1>" + Ressources.texts.get("TITLE_LOGIN") + "</h1>");
        exp.addLine(LoginID.getLoginFields());
        exp.addLine("  <input type=\"submit\" style=\"visibility:hidden; height:0px;\" value=\"...\" name=\"login\">");
        exp.addLine("  <a class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.MENU_BUTTON) + "\" onclick=\"getForm('gess').submit()\">"
                + Ressources.element(Ressources.DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_LOGIN"),
                        Ressources.CSS_CLASS.NONE) + "</a>");

        exp.addLine("</form>");
        exp.addLine("</div>");

        // The login form is rendered even if the session holds no "qlogin" attribute, in which
        // case loginId is null.
        LoginID loginId = (LoginID) req.getSession().getAttribute("qlogin");

        writeLoginPage(loginId, exp, null, null, writer, false);
    }

}
