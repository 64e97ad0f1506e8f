package quabedex.html.server;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.exceptions.CatiRequestFailedException;
import de.jalvivan.q.maildispatcher.MailDispatcher;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.webcati.CatiApiSessionManager;
import de.jalvivan.webcati.WebcatiRequestHandler;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import quabedex.base.LoginID;
import quabedex.base.Logger;
import quabedex.base.ExportWriter;
import quabedex.base.ObjectRegistry;
import quabedex.base.NamedValue;
import quabedex.base.ValueHolder;
import quabedex.base.RenderOptions;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.IdAssignment;
import quabedex.base.SurveyScript;
import quabedex.base.SurveyState;
import quabedex.base.Question;
import quabedex.base.ReplaceMap;
import quabedex.base.RespondentInfo;
import quabedex.base.UploadQuestion;
import quabedex.base.enums.IDMODE;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.SURVEYSTARTRESULT;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.JsonMapper;
import quabedex.base.misc.StringUtils;
import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.HtmlSurveyPage;

public final class AdminActionHandler
{

    private final Lock						     lock			= new ReentrantLock();

    private Object							monitor			= new Object();

    private Object							cacheMonitor	= new Object();

    private Company							company;

    private HashMap<String, Boolean>		surveyFlags;

    private HashMap<String, Progress>		progressMap;

    private WebcatiRequestHandler			webCati;

    private MailDispatcher					mailDispatcher;

    private CapiActionHandler				capiService;

    private Logger							config;

    private String							baseUrl;

    private String							documentRoot;

    private String							appName;

    private String							installPath;

    private String							tempPath;

    private String							serverVersion;

    private List<CaseCookie>				caseCookies;

    private int								maxIdleSeconds	= 600;

    private String							statusMessage	= null;

    private static String					rootName		= "root";

    private boolean							closed;

    private String							serverId;

    private long							installId;

    private ActiveCaseRegistry				activeCases;

    private RessourceAccess					resourceAccess;

    private void sendServerLog(HttpServletResponse response)
    {
        File download = resourceAccess.getServerLog();
        if (download != null && download.exists())
        {
            try
            {
                sendFileAttachment(response, download, "server.log");
            }

            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (download.exists()) download.delete();
            }
        }
        else
        {
            PageSender.sendError(response, Ressources.messages.get("ERR_UNKNOWN"));
        }

    }

    private void sendSurveyLog(HttpServletResponse response, String survey)
    {
        File download = resourceAccess.getSurveyLog(survey);
        if (download != null && download.exists())
        {
            try
            {
                sendFileAttachment(response, download, "survey.log");
            }

            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (download.exists()) download.delete();
            }
        }
        else
        {
            PageSender.sendError(response, Ressources.messages.get("ERR_UNKNOWN"));
        }

    }

    public static void sendFileAttachment(HttpServletResponse response, File download, String downloadName) throws IOException
    {
        StringBuilder attachment = new StringBuilder("attachment; filename=");

        attachment.append(downloadName);
        response.setHeader("Content-Length", String.valueOf(download.length()));
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", attachment.toString());
        OutputStream o = response.getOutputStream();
        FileInputStream f = new FileInputStream(download);
        byte buffer[] = new byte[4096];
        int read;
        while ((read = f.read(buffer)) > 0)
        {
            o.write(buffer, 0, read);
        }
        o.flush();
        f.close();
    }

    private static void sendPdf(HttpServletResponse response, File download) throws IOException
    {
        response.setContentLength((int) download.length());
        response.setContentType("application/pdf");
        OutputStream out = response.getOutputStream();
        FileInputStream f = new FileInputStream(download);
        byte buffer[] = new byte[4096];
        int read;
        while ((read = f.read(buffer)) > 0)
        {
            out.write(buffer, 0, read);
        }
        out.flush();
        f.close();
    }

    private void handleUpload2(HttpServletRequest request, HttpServletResponse response)
    {
        if (!isMultipart(request))
        {
            PageSender.sendResult(response, false);
            return;
        }
        Part part = AdminActionHandler.getUploadPart(request);
        if (part == null)
        {
            PageSender.sendResult(response, false);
            return;
        }

        String survey = request.getParameter("survey");
        String lfdS = request.getParameter("lfd");
        String filterId = request.getParameter("respid");
        String questionId = request.getParameter("openq");
        String fileName = request.getParameter("filename");
        if (JsonMapper.isEmpty(survey) || JsonMapper.isEmpty(lfdS) || JsonMapper.isEmpty(filterId) || JsonMapper.isEmpty(questionId) || JsonMapper.isEmpty(fileName))
        {
            PageSender.sendResult(response, false);
            return;
        }

        String safeName = FileUtils.sanitizeFileName(fileName);

        HtmlSurveyPage view = openSurvey(request, response);
        Question question = null;
        if (view != null)
        {
            question = view.getScript().getQuestion(questionId);
        }
        if (question == null || question instanceof UploadQuestion == false)
        {
            PageSender.sendResult(response, false);
            return;
        }

        UploadQuestion uploadQuestion = (UploadQuestion) question;
        // accepted only while no file is listed yet or when the name is already listed
        List<String> fileNames = uploadQuestion.getFileNames();
        boolean exists = fileNames.isEmpty();
        for (String oldName : fileNames)
        {
            if (oldName.equals(safeName))
            {
                exists = true;
                break;
            }
        }
        if (exists == false)
        {
            PageSender.sendResult(response, false);
            return;
        }

        String serverPath = FileUtils.mediaPath(MEDIA_TYPE.misc, filterId, lfdS, questionId) + safeName;
        InputStream inputStream = null;
        try
        {
            inputStream = part.getInputStream();
        } catch (IOException e)
        {
        }
        boolean success = resourceAccess.storeUpload(inputStream, survey, lfdS, questionId,
                serverPath, uploadQuestion.getUploadOptions());
        if (success)
        {
            uploadQuestion.addFileName(fileName);
        }
        PageSender.sendResult(response, success);
    }

    public final void removeCookie(HtmlSurveyPage view)
    {
        activeCases.remove(view);
        String survey = view.getSurvey();

        SurveySettings settings = resourceAccess.getSettings(survey);
        if (settings != null && settings.useCookies())
        {
            CaseCookie cookie = new CaseCookie(survey, view.getRespondentId(), Long.parseLong(view.getLfd()));
            for (int i = caseCookies.size() - 1; i >= 0; i--)
            {
                CaseCookie comp = caseCookies.get(i);
                cookie.timestamp = comp.timestamp;
                if (comp.equals(cookie))
                {
                    caseCookies.remove(i);
                }
            }
        }
    }


    

    public final void stopTimedOutCases()
    {
        RessourceAccess ressources = resourceAccess;
        List<HtmlSurveyPage> conflicts = activeCases.collectTimedOut(maxIdleSeconds);
        if (conflicts.isEmpty())
        {
            return;
        }
        ressources.log(LOGLEVEL.INFO, String.format("Timeout stopping %d cases", conflicts.size()));
        for (HtmlSurveyPage view : conflicts)
        {
            try
            {
                view.completeSurvey();
            } catch (Exception e)
            {
                ressources.log(LOGLEVEL.ERROR, view.getSurvey(), String.format("Timeout failed [%s]", view.getLfd()));
                ressources.log(LOGLEVEL.ERROR, String.format("Timeout failed [%s|%s]", view.getSurvey(), view.getLfd()));
            }
        }
    }

    private void handleRequest(HttpServletRequest request, HttpServletResponse response, PrintWriter o)
    {
        serveSurvey(request, response, o, true);
    }


    private String resolveReadOnlyId(String survey, String lfd, List<String> errors)
    {
        int intLfd = -1;
        try
        {
            intLfd = Integer.parseInt(lfd);
        } catch (Exception e)
        {
        }
        if (intLfd < 0)
        {
            errors.add("Invalid request: invalid lfd.");
            return null;
        }
        String readOnlyId = "" + (-intLfd);
        HtmlSurveyPage conflict = activeCases.find(survey, readOnlyId, "");
        if (conflict != null)
        {
            errors.add("Read-Only instance of this case already running!");
            return null;
        }
        return readOnlyId;
    }

    private static String baseName(String lfd)
    {
        String[] splits = StringUtils.decode(lfd, true).split("-", 2);
        String baseName = splits[0];
        return baseName;
    }

    public static String mergeParts(String base, String ending)
    {
        return StringUtils.encode(base, ending);
    }

    private void sendReadOnlyCapture(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String survey = request.getParameter("survey");
        String lfd = request.getParameter("lfd");
        if (JsonMapper.isEmpty(survey) || JsonMapper.isEmpty(lfd))
        {
            response.getWriter().write("Invalid request: Bad parameter survey, lfd or url.");
            return;
        }
        LoginID accessor = loginFromRequest(request.getParameter("lcompany"), request.getParameter("lname"),
                request.getParameter("lpass"), request, resourceAccess);
        if (accessor != null)
        {
            if (accessor.hasRight(USERRIGHT.exportdata) == false)
            {
                response.getWriter().write("Your login is missing permissions to do this.");
                return;
            }
            lfd = StringUtils.encode(lfd, survey);
        }
        String host = request.getRequestURL().toString();
        String exportUrl = String.format("%s?action=startreadonly&survey=%s&lfd=%s", host, survey, lfd);
        String lfdBase = baseName(lfd);

        List<String> errors = new LinkedList<String>();
        String readOnlyId = resolveReadOnlyId(survey, lfdBase, errors);
        if (readOnlyId == null)
        {
            for (String s : errors)
            {
                response.getWriter().write(s);
            }
            return;
        }

        File file = resourceAccess.getTempFile(String.format("_cap-%s-%s", survey, lfdBase));
        File log = new File(baseUrl + "/robot.log");

        File f = resourceAccess.captureUrl(exportUrl, file, 100, 1280);
        if (f != null && f.exists())
        {
            sendFileAttachment(response, f, f.getName());
            FileUtils.deleteFile(f);
        }
        else if (log.exists())
        {
            sendFileAttachment(response, log, log.getName());
        }
        else
        {
            sendDownloadError(response);
        }
    }

    

    private void sendCasePdf(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String survey = request.getParameter("survey");
        String lfd = request.getParameter("lfd");
        if (JsonMapper.isEmpty(survey) || JsonMapper.isEmpty(lfd))
        {
            response.getWriter().write("Invalid request: Bad parameter survey or lfd.");
            return;
        }
        String lfdBase = baseName(lfd);
        String sessionId = request.getSession().getId();

        RespondentInfo info = new RespondentInfo(request);
        ReplaceMap replacer = new ReplaceMap(info);

        HtmlSurveyPage view = activeCases.find(survey, lfdBase, null);
        if (view == null)
        {
            SurveyState state = resourceAccess.loadCaseState(survey, lfdBase);
            if (state == null)
            {
                response.getWriter().write("Case not existing or in use.");
                return;
            }
            Token[] tokens = Token.tokenize(state.getEmailList());
            String[] emailFields = new String[tokens.length];
            for (int i = 0; i < tokens.length; i++)
            {
                emailFields[i] = tokens[i].getText();
            }
            view = newInterviewView(request.getServerName(), survey, state.getRespondentId(), lfdBase, sessionId,
                    emailFields, state.getLanguage(), false, false);
            try
            {
                view.load(state, replacer, true);
                view.getScript().applyRespondentInfo(info, true, true);
            } catch (Exception e)
            {
                SurveyScript interview = view.getScript();
                resourceAccess.log(LOGLEVEL.ERROR, interview, "Couldn't create PDF");
                config.writeError(response.getWriter(), interview, interview.getErrors().toString());
                return;
            }
        }

        SurveyScript interview = view.getScript();
        File f = interview.createPdf();
        if (f != null && f.exists())
        {
            sendFileAttachment(response, f, f.getName());
            f.delete();
        }
        else
        {
            resourceAccess.log(LOGLEVEL.ERROR, interview, "Couldn't create PDF");
            config.writeError(response.getWriter(), interview, interview.getErrors().toString());
        }
    }

    private void sendUrlCapture(HttpServletRequest request, HttpServletResponse response, String dateTime) throws IOException
    {
        String url = request.getParameter("url");
        if (JsonMapper.isEmpty(url) || JsonMapper.isEmpty(dateTime))
        {
            response.getWriter().write("Invalid request: Missing url or survey parameter.");
            return;
        }

        int delay = 100;
        int width = 1024;
        String delayS = request.getParameter("delay");
        String widthS = request.getParameter("width");
        try
        {
            delay = Integer.parseInt(delayS);
            width = Integer.parseInt(widthS);
        } catch (Exception e)
        {
        }
        File outputPng = resourceAccess.getTempFile(String.format("_cap-%s", dateTime));
        File log = new File(baseUrl + "/robot.log");

        File f = resourceAccess.captureUrl(url, outputPng, delay, width);
        if (f != null && f.exists())
        {
            sendFileAttachment(response, f, f.getName());
            FileUtils.deleteFile(f);
        }
        else if (log.exists())
        {
            sendFileAttachment(response, log, log.getName());
        }
        else
        {
            sendDownloadError(response);
        }
    }

    private void printSurvey(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
    {
        String params = request.getParameter("append");
        if (params == null)
        {
            params = "";
        }
        if (params.startsWith("&") == false) 
        {
            params = "&" + params;
        }

        PrintWriter o = response.getWriter();
        String htmlPath = "gui/print.html";
        ExportWriter writer = resourceAccess.openTextFile((String) null, htmlPath);
        NamedValue surveyName = new NamedValue("$surveyname", new ValueHolder(null, survey));
        NamedValue paramField = new NamedValue("$params", new ValueHolder(null, params));
        ObjectRegistry registry = new ObjectRegistry();
        registry.add(surveyName);
        registry.add(paramField);

        writer = writer.replace(registry);
        writer.writeTo(o);
    }

    private void printFeedbackPage(HttpServletResponse response, String survey) throws IOException
    {
        PrintWriter o = response.getWriter();
        String htmlPath = "gui/printFeedback.html";
        ExportWriter writer = resourceAccess.openTextFile((String) null, htmlPath);
        NamedValue surveyName = new NamedValue("$surveyname", new ValueHolder(null, survey));
        ObjectRegistry registry = new ObjectRegistry();
        registry.add(surveyName);

        writer = writer.replace(registry);
        writer.writeTo(o);
    }

    private void startSurvey(HttpServletRequest request, HttpServletResponse response, PrintWriter o)
    {
        try
        {
            String survey = request.getParameter("survey");
            SurveySettings settings = resourceAccess.getSettings(survey);
            String id = request.getParameter(settings.getIdParameter());
            DatabaseAccess access = new DatabaseAccess();
            RespondentInfo info = new RespondentInfo(request);
            RenderOptions.initialize();
            ReplaceMap replaceMap = new ReplaceMap(info);
            if (RenderOptions.isCapi())
            {
                replaceMap.addValue("define", "capi");
            }
            String sessionId = request.getSession().getId();
            if (resourceAccess.surveyExists(survey) == false)
            {
                config.writeError(o, null, Ressources.messages.get("ERR_SURVEY_NEXISTS"));
                return;
            }

            boolean supportCookies = settings.useCookies();
            IDMODE idmode = null;
            try
            {
                idmode = IDMODE.valueOf(request.getParameter("idmode"));
            } catch (Exception e)
            {
            }

            try
            {
                ExportWriter file = resourceAccess.openTextFile(survey, "urlreplace.lst");
                if (file != null)
                {
                    file.reset();
                    while (file.hasNext())
                    {
                        GroupToken token = new GroupToken(file.nextLine(), null);
                        Token[] children = token.getChildren();
                        if (children.length == 2)
                        {
                            replaceMap.addReplacement(children[0].getText(), children[1].getText());
                        }
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            if (closed == false)
            {
                replaceMap.addValue("define", "demoversion");
            }

            boolean isActive = settings.isActive();
            if (idmode == null || isActive == false)
            {
                SURVEYSTARTRESULT sreason = isActive == false ? SURVEYSTARTRESULT.surveyclosed
                        : SURVEYSTARTRESULT.brokenlink;
                if (JsonMapper.isEmpty(id))
                {
                    id = "test";
                }
                handleSurveyStart(request, id, "0", survey, o, replaceMap, sessionId,
                        access, info, sreason);
                return;
            }

            // store this installation's id for the survey unless its stored id already lies in this installation's range
            if (RenderOptions.isServer() && RenderOptions.isInstallCheckEnabled())
            {
                if (closed)
                {
                    long lastInstall = resourceAccess.getInstallId(survey);
                    if (lastInstall < installId || lastInstall >= installId + 999999)
                    {
                        resourceAccess.setInstallId(survey, installId);
                    }
                }
            }

            if (idmode == IDMODE.t)
            {
                replaceMap.addValue("define", "testmode");
                if (JsonMapper.isEmpty(id))
                {
                    String testId = "test";
                    String newId = resourceAccess.nextTestId(survey);
                    if (newId == null)
                    {
                        handleSurveyStart(request, testId, "0", survey, o, replaceMap,
                                sessionId, access, info, SURVEYSTARTRESULT.idinvalid);
                        return;
                    }

                    handleSurveyStart(request, testId, newId, survey, o, replaceMap, sessionId,
                            access, info, SURVEYSTARTRESULT.success);
                    return;
                }
            }

            if (JsonMapper.isEmpty(id))
            {
                handleSurveyStart(request, "test", "0", survey, o, replaceMap, sessionId,
                        access, info, SURVEYSTARTRESULT.brokenlink); 
                return;
            }
            Pattern p = Pattern.compile("^[\\w]*$");
            Matcher matcher = p.matcher(id);
            if (matcher.matches() == false)
            {
                handleSurveyStart(request, id, "0", survey, o, replaceMap, sessionId, access, 
                                                                                        info,
                        SURVEYSTARTRESULT.idinvalid);
                return;
            }

            IdAssignment ida = new IdAssignment();
            ida.id = id;
            switch (idmode)
            {
            case s:
            case m:
                ida.mode = 2;
                break;
            case t:
                ida.mode = 1;
                break;
            default:
                break;
            }
            resourcesForSettings(settings).assignId(survey, ida);
            if (ida.accepted == false)
            {
                handleSurveyStart(request,
                        id,
                        "0",
                        survey,
                        o,
                        replaceMap,
                        sessionId,
                        access,
                        info,
                        ida.state == IDSTATE.undef ? SURVEYSTARTRESULT.idinvalid
                                : SURVEYSTARTRESULT.idclosed);
                return;
            }

            if (ida.state == IDSTATE.fresh)
            {
                if (idmode == IDMODE.s && supportCookies)
                {
                    CaseCookie cookie = new CaseCookie(survey, id, ida.lfd);
                    caseCookies.add(cookie);
                    response.addCookie(cookie.toCookie());
                }
                handleSurveyStart(request, id, "" + ida.lfd, survey, o, replaceMap, sessionId, access,
                        info, SURVEYSTARTRESULT.success);
                return;
            }
            if (idmode == IDMODE.t || idmode == IDMODE.m)
            {
                handleSurveyStart(request, id, "0", survey, o, replaceMap, sessionId, access,
                        info, SURVEYSTARTRESULT.idinvalid);
                return;
            }
            if (ida.state == IDSTATE.active)
            {
                List<HtmlSurveyPage> conflicts = activeCases.findConflicts(survey, id, sessionId);  
                if (conflicts.isEmpty() == false)
                {
                    CaseCookie cookie;
                    HtmlSurveyPage conflict = conflicts.get(0);
                    if (supportCookies
                            && ((cookie = readCaseCookie(request)) == null || caseCookies.contains(cookie) == false))     
                    {
                        resourceAccess.log(LOGLEVEL.INFO, conflict.getScript(),
                                String.format("Case inuse; entering denied [%s]", id));
                        handleSurveyStart(request, id, "0", survey, o, replaceMap, sessionId, access,
                                info, SURVEYSTARTRESULT.inuse);
                    } else
                    {
                        conflict.render(o, access, info);
                    }
                    return;
                }
                ida.state = IDSTATE.cancelled;
            }
            if (ida.state == IDSTATE.cancelled)
            {
                List<String> closedFilter = resourceAccess.findCancelledCases(survey, id);
                if (closedFilter.isEmpty() == false)
                {
                    String filterId = closedFilter.get(0);
                    if (supportCookies)
                    {
                        CaseCookie cookie = new CaseCookie(survey, id, Long.parseLong(filterId));
                        caseCookies.add(cookie);
                        response.addCookie(cookie.toCookie());
                    }
                    resourcesForSettings(settings).resumeCase(survey, id);
                    HtmlSurveyPage view = createInterviewView(request, response, survey,   
                            id, filterId, sessionId, defineValues(replaceMap), replaceMap.getValue("whitelist"));
                    if (view != null)
                    {
                        view.restore(resourceAccess.loadCase(survey, id, filterId, false, true),
                                replaceMap);
                        loadDataFile(replaceMap, view);

                        view.getScript().applyReplacements(replaceMap);
                        view.getScript().applyRespondentInfo(info, true, true);
                        view.resume();
                        view.render(o, access, info);
                    }
                    return;
                }
            }
            handleSurveyStart(request, id, "0", survey, o, replaceMap, sessionId, access, info,
                    SURVEYSTARTRESULT.idinvalidstate);
        } catch (CatiRequestFailedException ce)
        {
            SurveyScript interview = ce.getInterview();
            config.writeError(o, interview, ce.getErrorHtml());
            interview.logError(ce.getMessage());
            CatiApiSessionManager.handleFailure(ce);
        }
    }

    

    private static String[] defineValues(ReplaceMap replacer)
    {
        String[] values = null;
        ExportWriter replacerLst = replacer.getList("define");
        values = replacerLst.toArray();
        return values;
    }

    

}
