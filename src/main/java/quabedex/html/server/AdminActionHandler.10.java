package quabedex.html.server;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.maildispatcher.MailDispatcher;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.webcati.WebcatiRequestHandler;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import quabedex.base.Block;
import quabedex.base.CaseRecord;
import quabedex.base.DataEntity;
import quabedex.base.ExportWriter;
import quabedex.base.InterviewContext;
import quabedex.base.Logger;
import quabedex.base.LoginID;
import quabedex.base.MaintenanceState;
import quabedex.base.ObjectRegistry;
import quabedex.base.Question;
import quabedex.base.RenderOptions;
import quabedex.base.RespondentInfo;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.Ressources.PAGE;
import quabedex.base.SurveyScript;
import quabedex.base.SurveyStats;
import quabedex.base.UploadQuestion;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.Feedback;
import quabedex.base.json.model.FeedbackResponse;
import quabedex.base.json.model.PayloadLogin;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.JsonMapper;
import quabedex.html.qview.HtmlSurveyPage;
import quabedex.html.qview.PageTemplate;
import quabedex.html.qview.QViewProperties;

public final class AdminActionHandler {
	
    private final Lock lock = new ReentrantLock();
    
    private Object monitor = new Object();
    
    private Object cacheMonitor = new Object();
    
    private Company company;
    
    private HashMap<String, Boolean> flags;
    
    private HashMap<String, Progress> progressMap;
    
    private long lastActivity;

    private PageSender adminHandler;
    	
    private WebcatiRequestHandler webCati;
    
    private MailDispatcher mailDispatcher;

    private CapiActionHandler capiService;
        
    private Logger config;
    
    private String archivePath;
    
    private String baseUrl;
    
    private String basePath;
    
    private String documentRoot;
    
    private String actionUrl;
    
    private String headerText;
    
    private String appName;
    
    private String appPath;
    
    private String basePath2;

    private JSONCreator jsonCreator;
    
    private boolean adminSecureOnly;
    
    private Thread backgroundThread = null;
    
    private Thread cleanupThread = null;

    private boolean initialized;

    private long lastCheckTime = 0L;

    private ActiveCaseRegistry activeCases;
    
    private RessourceAccess resourceAccess;

    private DatabaseAccess databaseAccess;

    private CompanyHandler companyService;

    private MaintenanceState idleFlag;
    
    private static HashMap<String, SERVLET_ACTION> actionsByName;
    
    private Datalists datalists;

    private static JDBC_DRIVER jdbcDriver;

    /**
     * Dispatches a servlet request to the handler of its action, checking login, SSL and user rights on the way.
     */
    public final void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        final long lStart = System.currentTimeMillis();

        if(!idleFlag.isAvailable())
        {
            PrintWriter writer = response.getWriter();
            ExportWriter message;
            if((message = getResources().loadTemplate((String)null, "maintenance.html")) == null)
            {
                printMessage(Ressources.createElement(DOM_ELEMENT.DIV, Ressources.messages.get("MSG_MAINTENANCE"), CSS_CLASS.ERROR_MSG), writer, PAGE.ADMINTEMPL, MSG_TYPE.INFO);
                return;
            }

            message.write(writer);
            return;
        }

        LoginID lid = (LoginID)request.getSession().getAttribute("qlogin");

        if(lid == null)
        {
            lid = getResources().loginByApiKey(request.getParameter("apiAccessKey"));

            if(lid != null)
                request.getSession().setAttribute("qlogin", lid);

            if(lid == null)
            {
                String company = request.getParameter("lcompany");

                if (company != null)
                    lid = loginFromRequest(company, request.getParameter("lname"), request.getParameter("lpass"), request, getResources());

                if (lid == null && (company = request.getParameter("company")) != null)
                    lid = loginFromRequest(company, request.getParameter("clientname"), request.getParameter("clientpass"), request, getResources());
            }
        }

        String client = request.getParameter("client");
        if(client != null && client.equals("webcati"))
        {
        	webCati.handle(request, response, lid);
        	return;
        }
        
        if(client != null && client.equals("emaildispatcher"))
        {
        	mailDispatcher.handle(request, response, lid);
        	return;
        }
        
        SERVLET_ACTION action = SERVLET_ACTION.unknown;
        SERVLET_ACTION action2 = actionsByName.get(request.getParameter("action"));
        
        if (action2 != null)
            action = action2;

        if(RenderOptions.isDelegationEnabled())
            if(QViewProperties.handle(action, request, response))
            	return;

        if(RenderOptions.isJsonMode())
        	if(action == SERVLET_ACTION.changelang || action == SERVLET_ACTION.next || action == SERVLET_ACTION.startsurvey)
                response.setContentType("application/json");

        // the case labels are the action's position in SERVLET_ACTION, counted from 1
        switch(servletActionSwitchTable()[action.ordinal()])
        {
            case 23:
                handleInterviewRequest(request, response);
                return;

            case 24:
                writeInterviewPage(request, response, response.getWriter());
                return;

            case 36:
            {
                String survey = request.getParameter("survey");
                String lfd = request.getParameter("lfd");
                String openq = request.getParameter("openq");

                if (!JsonMapper.isEmpty(new String[]{survey}) && !JsonMapper.isEmpty(new String[]{lfd})
                        && !JsonMapper.isEmpty(new String[]{openq}))
                {
                    boolean removed;
                    if (removed = getResources().clearQuestionData(survey, lfd, openq))
                    {
                        HtmlSurveyPage view = findSurveyPage(request, response);
                        Question question = null;

                        if (view != null)
                            question = view.getScript().findQuestion(openq);

                        if (question != null && question instanceof UploadQuestion)
                            question.reset();
                    }

                    PageSender.sendJson(response, Boolean.valueOf(removed));
                    return;
                }

                PageSender.sendJson(response, Boolean.valueOf(false));
                return;
            }

            case 69:
            {
                FeedbackResponse feedbackResponse = new FeedbackResponse();

                if (!isMultipart(request))
                {
                    feedbackResponse.setMessage(Ressources.messages.get("TXT_FEEDBACK_ERROR") + " (!multipart)");
                    PageSender.sendJson(response, feedbackResponse);
                    return;
                }

                Part part;
                if ((part = getFilePart(request)) == null)
                {
                    feedbackResponse.setMessage(Ressources.messages.get("TXT_FEEDBACK_ERROR") + " (!file)");
                    PageSender.sendJson(response, feedbackResponse);
                    return;
                }

                String survey = request.getParameter("survey");
                String lfd = request.getParameter("lfd");
                String screen = request.getParameter("screen");
                String resolution = request.getParameter("resolution");
                String msg = request.getParameter("msg");

                if (!JsonMapper.isEmpty(new String[]{survey}) && !JsonMapper.isEmpty(new String[]{lfd})
                        && !JsonMapper.isEmpty(new String[]{screen})
                        && !JsonMapper.isEmpty(new String[]{msg}))
                {
                    InputStream stream = null;

                    try
                    {
                        stream = part.getInputStream();
                    }
                    catch (IOException e) {}

                    if (stream == null)
                    {
                        feedbackResponse.setMessage(Ressources.messages.get("TXT_FEEDBACK_ERROR") + " (!is)");
                        PageSender.sendJson(response, feedbackResponse);
                        return;
                    }

                    Feedback feedback = new Feedback();
                    feedback.setSurvey(survey);
                    feedback.setCaseId(lfd);
                    feedback.setScreen(screen);
                    feedback.setResolution(resolution);
                    feedback.setMessage(msg);
                    feedback.setClientAddress(SurveyServlet.getClientAddress(request));

                    if (!resourceAccess.writeFeedback(feedback, stream))
                    {
                        feedbackResponse.setMessage(Ressources.messages.get("TXT_FEEDBACK_ERROR") + " (!writeFeedback)");
                        PageSender.sendJson(response, feedbackResponse);
                        return;
                    }

                    feedbackResponse.setSuccess(true);
                    feedbackResponse.setMessage(Ressources.messages.get("TXT_FEEDBACK_SUCCESS"));
                    PageSender.sendJson(response, feedbackResponse);
                    return;
                }

                feedbackResponse.setMessage(Ressources.messages.get("TXT_FEEDBACK_ERROR") + " (!params)");
                PageSender.sendJson(response, feedbackResponse);
                return;
            }

            case 94:
                writeInterviewResponse(request, response, response.getWriter(), false);
                return;

            case 96:
                response.getWriter().write("success");
                return;

            case 97:
                handleResourceRequest(request, response);
                return;

            case 98:
                handleMediaRequest(request, response);
                return;

            case 103:
            {
                String survey = request.getParameter("survey");
                String name = request.getParameter("name");
                String param = request.getParameter("param");
                String input = request.getParameter("input");
                boolean matchFromLineStart = request.getParameter("matchFromLineStart") != null;
                Integer value = null;

                try
                {
                    value = Integer.parseInt(request.getParameter("value"));
                }
                catch (NumberFormatException e) {}

                if (!JsonMapper.isEmpty(new String[]{survey}) && !JsonMapper.isEmpty(new String[]{name}))
                {
                    Datalist datalist;
                    if ((datalist = getResources().getDatalist(datalists, survey, name)) == null)
                    {
                        PageSender.sendJson(response, new LinkedList<>());
                        return;
                    }

                    datalist.setMatchFromLineStart(matchFromLineStart);

                    if (!JsonMapper.isEmpty(new String[]{input}))
                    {
                        PageSender.sendJson(response, datalist.search(param, input.toLowerCase()));
                        return;
                    }

                    if (value != null)
                    {
                        PageSender.sendJson(response, datalist.getByValue(value));
                        return;
                    }

                    PageSender.sendJson(response, new LinkedList<>());
                    return;
                }

                PageSender.sendJson(response, new LinkedList<>());
                return;
            }

            case 104:
                handleClientRequest(request, response);
                return;

            case 105:
                handleClientUpdate(request, response);
                return;

            case 131:
            {
                PrintWriter writer = response.getWriter();
                String survey = request.getParameter("survey");
                String lfd = request.getParameter("lfd");
                String atScreen = request.getParameter("atscreen");

                if (!JsonMapper.isEmpty(new String[]{survey}) && !JsonMapper.isEmpty(new String[]{lfd}))
                {
                    if (loginFromRequest(request.getParameter("lcompany"), request.getParameter("lname"),
                            request.getParameter("lpass"), request, getResources()) == null)
                        lfd = normalizeCaseId(lfd);

                    List<String> errors = new LinkedList<>();
                    String caseData;

                    if ((caseData = getCaseData(survey, lfd, errors)) == null)
                    {
                        for (String error : errors)
                            writer.write(error);

                        return;
                    }

                    DatabaseAccess access = new DatabaseAccess();
                    RespondentInfo info = new RespondentInfo(request);
                    RenderOptions.initialize();
                    InterviewContext context = new InterviewContext(info);
                    String sessionId = request.getSession().getId();
                    CaseRecord record;

                    if ((record = getResources().loadCase(survey, lfd)) != null)
                    {
                        String[] parameters = record.getParameterList().split(" ");
                        String mode = record.getMode();
                        String identifier = record.getIdentifier();

                        HtmlSurveyPage view = createSurveyPage(headerText, survey, identifier, caseData, sessionId, parameters, mode, true, true);
                        view.restore(record, context);
                        attachContext(context, view);
                        view.setReference(caseData);

                        Block block = view.getScript().rootBlock;

                        if (!JsonMapper.isEmpty(new String[]{atScreen}))
                        {
                            try
                            {
                                view.getScript().getScreen(atScreen);
                                view.setScreen(atScreen);
                                view.getScript().setCurrentScreen(atScreen);

                                Block screenBlock;
                                if ((screenBlock = block.findBlock(atScreen)) != null)
                                    block = screenBlock;
                            }
                            catch (Exception e) {}
                        }

                        view.getScript().update(info, true, false);
                        view.getScript().refresh();
                        block.render(writer, null, true, getLogger(), access, info);
                    }

                    return;
                }

                writer.write("Invalid request: Bad parameter survey or lfd.");
                return;
            }

            case 132:
                writeStatusPage(request, response, response.getWriter());
                return;

            default:
            {
                boolean secure = adminSecureOnly ? request.isSecure() : true;

                if (!secure)
                {
                    PageSender.sendErrorPage(response, Ressources.messages.get("ERR_SSL"));
                    return;
                }

                String survey = request.getParameter("survey");

                switch (servletActionSwitchTable()[action.ordinal()])
                {
                    case 30:
                        companyService.handle(request, response, lid);
                        return;

                    case 44:
                    {
                        String fileName = request.getParameter("filename");

                        // only plain file names inside the download folder
                        if (JsonMapper.isEmpty(new String[]{fileName}) || !new File(fileName).getName().equals(fileName)
                                || fileName.equals(".."))
                        {
                            sendNotFound(response);
                            return;
                        }

                        File file;
                        if (!(file = new File(documentRoot + "/tmp_download" + "/" + fileName)).exists())
                        {
                            sendNotFound(response);
                            return;
                        }

                        try
                        {
                            sendFileAttachment(response, file, fileName);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            return;
                        }
                        finally
                        {
                            file.delete();
                        }

                        return;
                    }

                    case 79:
                    {
                        PrintWriter writer = response.getWriter();
                        DecimalFormat format = new DecimalFormat("0.00");

                        String status = "OK " + " release=2634";
                        status = status + " | interviews_total=" + activeCases.getTotalInterviews();
                        status = status + " interviews_current=" + activeCases.getCurrentInterviews();

                        Runtime runtime = Runtime.getRuntime();
                        double memTotal = runtime.totalMemory() / 1.048576E06;
                        double memFree = runtime.freeMemory() / 1.048576E06;
                        double memUsed = memTotal - memFree;

                        status = status + " mem_total=" + format.format(memTotal) + "M";
                        status = status + " mem_free=" + format.format(memFree) + "M";
                        status = status + " mem_used=" + format.format(memUsed) + "M";

                        long lEnd = System.currentTimeMillis();
                        writer.println((status + " response_millis=" + (lEnd - lStart)).replaceAll(",", "."));
                        return;
                    }

                    case 88:
                    {
                        LoginID login;
                        if ((login = loginFromRequest(request.getParameter("company"), request.getParameter("name"),
                                request.getParameter("password"), request, getResources())) == null)
                        {
                            printMessage(Ressources.messages.get("MSG_INVALID_LOGIN") + "<br><br><a href=\"" + actionUrl
                                    + "?survey=" + URLEncoder.encode(String.valueOf(survey), "UTF-8") + "&action=login\">"
                                    + Ressources.messages.get("BUTTON_BACK") + "</a>",
                                    response.getWriter(), PAGE.ADMINTEMPL, MSG_TYPE.ERROR);
                            return;
                        }

                        writeAdminMenu(request, login, response.getWriter(), survey);
                        return;
                    }

                    case 90:
                        writeLoginForm(request, response.getWriter());
                        return;

                    default:
                        if (lid == null)
                        {
                            try
                            {
                            	PayloadLogin lg = JsonMapper.fromJson(request.getReader(), PayloadLogin.class);

                                lid = loginFromRequest(lg.getCompany(), lg.getName(), lg.getPassword(), request, getResources());
                            }
                            catch (Exception e) {}
                        }

                        if (lid == null)
                        {
                            printMessage(Ressources.messages.get("ERR_SESSION_TIMEOUT"), response.getWriter(), PAGE.CONTENTFRAME, MSG_TYPE.INFO);
                            return;
                        }

                        switch (servletActionSwitchTable()[action.ordinal()])
                        {
                            case 3:
                                writeAdminMenu(request, lid, response.getWriter(), survey);
                                return;

                            case 4:
                                dispatchAdminAction(request, lid, response);
                                return;

                            case 91:
                            {
                                PrintWriter writer = response.getWriter();
                                request.getSession().removeAttribute("qlogin");
                                writeLoginForm(request, writer);
                                return;
                            }

                            case 102:
                                adminHandler.handleSessionRequest(request, response);
                                return;

                            default:
                                if (lid.hasRight(USERRIGHT.usecapi))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 82:
                                            adminHandler.sendCapiPackage(response, survey);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.viewreporting))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 53:
                                            adminHandler.showReporting(request, response, lid, survey);
                                            return;

                                        case 55:
                                            adminHandler.sendReportingJson(response, survey);
                                            return;

                                        case 57:
                                            adminHandler.sendReportingStats(response, survey);
                                            return;

                                        case 76:
                                        {
                                            PrintWriter writer = response.getWriter();
                                            String surveyName = request.getParameter("survey");
                                            String doc = request.getParameter("document");
                                            String dfn = request.getParameter("datafile");
                                            String cnd = request.getParameter("cnd");
                                            String lfn = request.getParameter("languagefile");
                                            String add = request.getParameter("additionalvars");

                                            if (surveyName != null && doc != null)
                                            {
                                                ExportWriter children;

                                                if ((children = jsonCreator.createDocument(surveyName, doc, dfn, cnd, add, lfn, lid)) != null)
                                                {
                                                    children.write(writer);
                                                    return;
                                                }

                                                writer.println("invalid");
                                            }

                                            return;
                                        }

                                        case 85:
                                            adminHandler.showProgress(request, response, lid, survey, null);
                                            return;

                                        case 126:
                                        {
                                            List<String> errors = new LinkedList<>();
                                            String tableType = request.getParameter("tabletype");
                                            GTC_RESULT outputType = null;

                                            try
                                            {
                                                outputType = GTC_RESULT.valueOf(tableType);
                                            }
                                            catch (Exception e)
                                            {
                                                errors.add(Ressources.messages.get("ERR_UNKNOWN_GTC_TABLE_TYPE"));
                                            }

                                            File statDir = getResources().getStatisticsDir(survey, lid.getUserName());
                                            File statFile = null;

                                            if (outputType != null)
                                                statFile = getResources().createGtcTable(survey, statDir, outputType, errors);

                                            if (!errors.isEmpty())
                                            {
                                                ExportWriter msg = new ExportWriter();
                                                msg.append(divGroupStart());
                                                msg.appendAll(errors);
                                                msg.append(divEnd());

                                                PageTemplate emptyPage = new PageTemplate(getResources().loadTemplate((String) null, "gui/emptyqpage.html"));
                                                ObjectRegistry obj = new ObjectRegistry();
                                                obj.add(new DataEntity("@content", msg.toString()));
                                                obj.add(new DataEntity("@dummy", ""));
                                                emptyPage.fill(obj).write(response.getWriter());
                                                return;
                                            }

                                            if (statFile != null && statFile.exists())
                                            {
                                                switch (gtcResultSwitchTable()[outputType.ordinal()])
                                                {
                                                    case 1:
                                                    {
                                                        ExportWriter content = new ExportWriter();
                                                        content.load(statFile.getAbsolutePath(), "UTF-8");
                                                        content.write(response.getWriter());
                                                        statFile.delete();
                                                        return;
                                                    }

                                                    case 2:
                                                        sendFileAttachment(response, statFile, statFile.getName());
                                                        statFile.delete();
                                                        return;

                                                    case 3:
                                                        sendPdf(response, statFile);
                                                        statFile.delete();
                                                        break;

                                                    default:
                                                        break;
                                                }
                                            }

                                            return;
                                        }

                                        case 136:
                                            streamBackup(request, lid, response.getWriter(), survey);
                                            return;

                                        case 137:
                                        {
                                            PrintWriter response2 = response.getWriter();
                                            ExportWriter writer = new ExportWriter();

                                            writer.append(divGroupStart());
                                            writer.append("<h1>" + Ressources.messages.get("TITLE_STATISTICS") + " (" + survey + ")</h1>");
                                            ExportWriter stats;

                                            if ((stats = getResources().loadStatistics(survey)) != null)
                                            {
                                                SurveyStats results = new SurveyStats(getResources().getStatisticsSource(survey));
                                                results.load(stats);

                                                int number = results.getOverviewCount();
                                                Iterator rows = results.overviewIterator();

                                                writeStatsTable(Ressources.messages.get("STAT_OVERVIEW"), rows, number, writer, false);

                                                number = results.getCancelledCount();
                                                rows = results.cancelledIterator();

                                                writeStatsTable(Ressources.messages.get("STAT_CANCELLED_AFTER_Q"), rows, number, writer, true);

                                                number = results.getCompletedCount();
                                                rows = results.completedIterator();

                                                writeStatsTable(Ressources.messages.get("STAT_COMPLETED_AFTER_Q"), rows, number, writer, true);

                                                writer.append(divEnd());
                                            }

                                            writer.write(response2);
                                            return;
                                        }

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.editquota))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 25:
                                            handleQuotaUpdate(request, response.getWriter(), lid, survey);
                                            return;

                                        case 59:
                                            handleQuotaSettings(request, response, lid, survey);
                                            return;

                                        case 112:
                                            handleDataReset(request, response.getWriter(), lid, survey);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.createsurvey))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 33:
                                            adminHandler.copySurvey(request, response, lid, true);
                                            return;

                                        case 87:
                                            adminHandler.createSurvey(request, response, lid);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.editdatasets))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 34:
                                            adminHandler.editDataset(request, response, survey);
                                            return;

                                        case 35:
                                            adminHandler.openDataset(request, response, survey);
                                            return;

                                        case 110:
                                            adminHandler.updateDatasets(request, response, survey);
                                            return;

                                        case 120:
                                            adminHandler.addAddressBlock(request, response, survey);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.exportdata))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 34:
                                            adminHandler.exportData(request, response, lid, survey, false, false);
                                            return;

                                        case 43:
                                        case 67:
                                            adminHandler.exportData(request, response, lid, survey, true, false);
                                            return;

                                        case 64:
                                            adminHandler.exportDataExtended(request, response, lid, survey, true, false, true);
                                            return;

                                        case 65:
                                        {
                                            String surveyName = request.getParameter("survey");
                                            List<String> errors = new LinkedList<>();

                                            HtmlSurveyPage view = createSurveyView(surveyName, (String[]) null, (String) null);
                                            SurveyScript script = view.getScript();
                                            File file;

                                            if ((file = getResources().exportInterviewAddresses(surveyName, script, errors)) == null)
                                            {
                                                File messageFile = new File(documentRoot + "/" + new Date().getTime() + ".error");
                                                ExportWriter messages = new ExportWriter(errors.toArray(new String[errors.size()]));

                                                try
                                                {
                                                    messages.save(messageFile.getAbsolutePath());
                                                }
                                                catch (IOException io)
                                                {
                                                    getResources().log(LOGLEVEL.ERROR, "Couldn't write content to download error file " + messageFile.getAbsolutePath());
                                                }

                                                if (messageFile.exists())
                                                {
                                                    try
                                                    {
                                                        sendFileAttachment(response, messageFile, messageFile.getName());
                                                    }
                                                    catch (IOException io)
                                                    {
                                                        getResources().log(LOGLEVEL.ERROR, "Couldn't stream download error file.");
                                                    }

                                                    if (messageFile.exists() && !messageFile.delete())
                                                        getResources().log(LOGLEVEL.ERROR, "Couldn't delete error file " + messageFile.getAbsolutePath() + ".");
                                                }

                                                return;
                                            }

                                            try
                                            {
                                                sendFileAttachment(response, file, file.getName());
                                            }
                                            catch (IOException e)
                                            {
                                                getResources().log(LOGLEVEL.ERROR, "Couldn't stream iAddresses " + file.getAbsolutePath());
                                            }
                                            finally
                                            {
                                                try
                                                {
                                                    FileUtils.deleteDirectory(file);
                                                }
                                                catch (FileNotFoundException fnfe)
                                                {
                                                    getResources().log(LOGLEVEL.ERROR, "Couldn't delete iAddresses " + file.getParentFile().getAbsolutePath());
                                                }
                                            }

                                            return;
                                        }

                                        case 73:
                                            adminHandler.sendExportOptions(request, response, survey);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.viewserverstatus))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 71:
                                            freezeInterviews(request, response.getWriter());
                                            return;

                                        case 78:
                                        {
                                            PrintWriter writer = response.getWriter();
                                            String lfd = request.getParameter("lfd");
                                            String respid = request.getParameter("respid");
                                            HtmlSurveyPage view;

                                            if (JsonMapper.isEmpty(new String[]{lfd}) && !JsonMapper.isEmpty(new String[]{respid})
                                                    && (view = activeCases.findByRespondentId(survey, respid)) != null)
                                                lfd = view.getCaseId();

                                            if (request.getParameter("pre") != null)
                                            {
                                                if (JsonMapper.isEmpty(new String[]{lfd}))
                                                {
                                                    writer.write("0");
                                                    return;
                                                }

                                                if ((view = activeCases.findByCaseId(survey, lfd, null)) == null)
                                                {
                                                    writer.write("0");
                                                    return;
                                                }

                                                writer.write(new StringBuilder().append(view.getProgress().getValue()).toString());
                                                return;
                                            }

                                            if (JsonMapper.isEmpty(new String[]{lfd}))
                                            {
                                                if (!JsonMapper.isEmpty(new String[]{respid}))
                                                {
                                                    writer.write("CASE DOESN'T EXIST");
                                                    return;
                                                }

                                                writer.write("ERROR NO CASEID");
                                                return;
                                            }

                                            if ((view = activeCases.findByCaseId(survey, lfd, null)) == null)
                                            {
                                                writer.write("CASE DOESN'T EXIST");
                                                return;
                                            }

                                            boolean bLastPage = request.getParameter("last") != null;

                                            SurveyScript script = view.getScript();
                                            String sScreen = bLastPage ? script.getLastScreen() : script.getCurrentScreen();

                                            if (JsonMapper.isEmpty(new String[]{sScreen}))
                                            {
                                                writer.write("");
                                                return;
                                            }

                                            try
                                            {
                                                script.getScreen(sScreen).render(writer, null, SCREENRENDERREASON.cobrowse, null);
                                                return;
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                                return;
                                            }
                                        }

                                        case 122:
                                            adminHandler.sendServerStatus(response, lid);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.editusers))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 61:
                                            handleUserList(request, response, lid);
                                            return;

                                        case 118:
                                            handleUserAction(request, response, lid);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.translate))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 39:
                                            adminHandler.editLanguage(request, response, survey);
                                            return;

                                        case 117:
                                            adminHandler.translateHtml(request, response, survey);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (RenderOptions.isCheckEnabled())
                                    RenderOptions.runCheck();

                                if (lid.hasRight(USERRIGHT.editsurvey))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 2:
                                            writeQuotaAddForm(response.getWriter(), survey);
                                            return;

                                        case 5:
                                            showScriptCheck(request, response.getWriter(), survey);
                                            return;

                                        case 6:
                                            writeTemplateList(response.getWriter());
                                            return;

                                        case 7:
                                            writeSurveyFiles(response.getWriter(), survey);
                                            return;

                                        case 8:
                                            writeSurveySelection(request, response.getWriter());
                                            return;

                                        case 9:
                                            sendSurveyExport(response, lid, survey);
                                            return;

                                        case 10:
                                            adminHandler.sendSurveyOverview(response, false);
                                            return;

                                        case 11:
                                            adminHandler.sendSurveyOverview(response, true);
                                            return;

                                        case 12:
                                            adminHandler.sendResourceOverview(response, false);
                                            return;

                                        case 13:
                                            adminHandler.sendResourceOverview(response, true);
                                            return;

                                        case 26:
                                        case 28:
                                        case 45:
                                        case 50:
                                        case 72:
                                        case 86:
                                        case 111:
                                        case 127:
                                        case 142:
                                        case 143:
                                        case 146:
                                            adminHandler.performSurveyAction(action, request, response, survey, lid);
                                            return;

                                        case 27:
                                            saveFileEdit(request, response.getWriter(), survey);
                                            return;

                                        case 29:
                                            adminHandler.sendSurveyList(response);
                                            return;

                                        case 31:
                                            getResources().refreshQuotas(lid, survey);
                                            writeQuotaSection(response.getWriter(), lid, survey);
                                            return;

                                        case 32:
                                            handleSettings(request, response, lid, survey);
                                            return;

                                        case 37:
                                            writeUploadForm(request, lid, response.getWriter(), survey);
                                            return;

                                        case 40:
                                            sendSurveyData(response, survey);
                                            return;

                                        case 41:
                                            handleSurveyFile(request, response, survey);
                                            return;

                                        case 42:
                                            adminHandler.sendSurveyFiles(response, survey, true);
                                            return;

                                        case 47:
                                            adminHandler.sendSurveyScript(response, survey);
                                            return;

                                        case 51:
                                            sendSurveyDocument(response, survey);
                                            return;

                                        case 52:
                                            adminHandler.sendScreenFiles(response, survey, true);
                                            return;

                                        case 54:
                                            adminHandler.sendSurveyFiles(response, survey, false);
                                            return;

                                        case 56:
                                            adminHandler.saveSurveyFile(request, response, survey);
                                            return;

                                        case 60:
                                            adminHandler.sendStyleGuide(response, survey);
                                            return;

                                        case 62:
                                            adminHandler.sendScreenFiles(response, survey, false);
                                            return;

                                        case 63:
                                            exportSkriptExpanded(response, lid, survey);
                                            return;

                                        case 66:
                                            adminHandler.importSurveyFile(request, response, survey);
                                            return;

                                        case 68:
                                            adminHandler.sendSurveySettings(response, lid, survey);
                                            return;

                                        case 70:
                                            renderFileMenu(survey, response.getWriter(), "");
                                            return;

                                        case 74:
                                            downloadFile(request, response, survey);
                                            return;

                                        case 75:
                                            openFile(request, response, survey);
                                            return;

                                        case 77:
                                            exportCaseHistory(response, lid, survey);
                                            return;

                                        case 81:
                                            adminHandler.sendSurveyArchive(response, survey);
                                            return;

                                        case 84:
                                            adminHandler.editSurveyFile(request, response, survey);
                                            return;

                                        case 93:
                                            adminHandler.sendTemplateList(response);
                                            return;

                                        case 95:
                                            sendImage(request, response, survey);
                                            return;

                                        case 99:
                                            sendSurveySource(response, survey);
                                            return;

                                        case 100:
                                            uploadSurveyFile(request, response, survey);
                                            return;

                                        case 101:
                                            deleteSurveyFile(request, response, survey);
                                            return;

                                        case 106:
                                            adminHandler.editTranslations(request, response, survey);
                                            return;

                                        case 107:
                                            adminHandler.exportData(request, response, lid, survey, false, true);
                                            return;

                                        case 109:
                                            adminHandler.saveOptimized(request, response, survey);
                                            return;

                                        case 114:
                                            writeFileEditor(request, response.getWriter(), survey);
                                            return;

                                        case 115:
                                            adminHandler.uploadSurveyResource(request, response, survey);
                                            return;

                                        case 116:
                                            adminHandler.deleteSurveyResource(request, response, survey);
                                            return;

                                        case 119:
                                            saveAccessSettings(request, response, lid, survey);
                                            return;

                                        case 121:
                                            writeSurveyDetails(request, lid, response.getWriter(), survey);
                                            return;

                                        case 124:
                                            processVariableDeletion(request, response, lid, survey);
                                            return;

                                        case 128:
                                            writeQuotaSection(response.getWriter(), lid, survey);
                                            return;

                                        case 129:
                                            adminHandler.sendEditorData(response);
                                            return;

                                        case 130:
                                            adminHandler.sendEditorConfig(response);
                                            return;

                                        case 134:
                                            adminHandler.sendEditorSnippets(response);
                                            return;

                                        case 135:
                                            adminHandler.sendEditorHelp(response);
                                            return;

                                        case 141:
                                            adminHandler.processSurveyRequest(request, response, survey);
                                            return;

                                        case 144:
                                            importQuotas(request, response.getWriter(), lid, survey);
                                            return;

                                        case 145:
                                            adminHandler.sendSurveyInfo(response, survey);
                                            return;

                                        default:
                                            switch (servletActionSwitchTable()[action.ordinal()])
                                            {
                                                case 1:
                                                    adminHandler.handleSurveyEdit(request, response, survey, lid);
                                                    return;

                                                case 46:
                                                    adminHandler.sendSurveyPackage(response, lid, survey, true);
                                                    return;

                                                case 58:
                                                    adminHandler.sendSurveyPackage(response, lid, survey, false);
                                                    return;

                                                case 89:
                                                    adminHandler.saveSurvey(request, response, survey, lid);
                                                    return;

                                                case 92:
                                                    adminHandler.publishSurvey(request, response, survey, lid);
                                                    return;

                                                case 108:
                                                    adminHandler.copySurveyData(request, response, lid, survey);
                                                    return;

                                                case 123:
                                                    adminHandler.renameSurvey(request, response, survey, lid);
                                                    return;

                                                case 125:
                                                    adminHandler.deleteSurvey(request, response, survey, lid);
                                                    return;

                                                case 138:
                                                    adminHandler.sendSurveyPermissions(response, survey, lid);
                                                    return;

                                                case 139:
                                                    adminHandler.archiveSurvey(request, response, survey, lid);
                                                    return;

                                                default:
                                                    break;
                                            }
                                            break;
                                    }
                                }

                                if (lid.hasRight(USERRIGHT.license))
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 38:
                                            adminHandler.requestLicense(request, response);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (lid.isAdmin())
                                {
                                    switch (servletActionSwitchTable()[action.ordinal()])
                                    {
                                        case 48:
                                            sendServerLog(response);
                                            return;

                                        case 49:
                                            sendAccessLog(response);
                                            return;

                                        case 80:
                                            adminHandler.sendServerInfo(response);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                PageSender.sendErrorPage(response, Ressources.messages.get("MSG_FUNCTION_DISABLED"));
                                return;
                        }
                }
            }
        }
    }
}
