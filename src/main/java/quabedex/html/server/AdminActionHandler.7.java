package quabedex.html.server;

import static quabedex.base.Ressources.CSS_CLASS.DEFAULT_TABLE;
import static quabedex.base.Ressources.CSS_CLASS.ERROR_MSG;
import static quabedex.base.Ressources.CSS_CLASS.INFO_MSG;
import static quabedex.base.Ressources.CSS_CLASS.NONE;
import static quabedex.base.Ressources.CSS_CLASS.SERVER_UPLOAD_TABLE;
import static quabedex.base.Ressources.DOM_ELEMENT.DIV;

import de.jalvivan.q.maildispatcher.MailDispatcher;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import quabedex.base.DataEntity;
import quabedex.base.ExportWriter;
import quabedex.base.LoginID;
import quabedex.base.ObjectRegistry;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.RuntimeFlags;
import quabedex.base.datatransfer.android.adb.AdbInterface;
import quabedex.base.datatransfer.requests.survey.SurveyUploadCheckRequest;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.JsonMapper;
import quabedex.base.zip.ZipContentSelection;
import quabedex.html.qview.HtmlTemplate;

public final class AdminActionHandler {

	private final Lock lock = new ReentrantLock();
	private Object monitor = new Object();
	private HashMap<String, Boolean> flagMap;
	private HashMap<String, Progress> progressMap;
	private AdminHandler adminHandler;
	private MailDispatcher mailDispatcher;
	private String actionUrl;
	private String configPath;
	private String configName;
	private int level = 3;
	private Thread workerThread = null;
	private File adbFile;
	private RessourceAccess resourceAccess;
	private SurveyUploadService companyService;

	private void saveAccessSettings(HttpServletRequest request, HttpServletResponse response, LoginID id, String qName){
		 String access[] = request.getParameterValues("access");
		 SurveySettings js = resourceAccess.getSurveySettings(qName);
		 js.setAccess(access);
		 resourceAccess.saveSurveySettings(qName, js);
		 adminHandler.showMessage(response, id, qName, Ressources.texts.get("UA_SAVED"));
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

	
	private void writeLoginPage(LoginID id, ExportWriter htmlLayout, ExportWriter htmlHeader, ExportWriter htmlFooter, PrintWriter pw, boolean unlimitedScreen){
		final String template;
		
		if (RuntimeFlags.isCapi() && !unlimitedScreen){
			template = "capitempl.html";
		} else {
			template = "admintempl.html";
		}

		HtmlTemplate layout = new HtmlTemplate(resourceAccess.loadTemplate((String) null, template)); 
		ObjectRegistry or = new ObjectRegistry();
		
		// write html
		ExportWriter tempWriter = new ExportWriter();
		tempWriter.append(htmlLayout);
		or.add(new DataEntity("@content", tempWriter.toString()));

		// login section
		String loggedString = Ressources.texts.get("TXT_LOGGED_OUT");
		if (id != null){
			or.add(new DataEntity("@logout", "<a href=\"" + actionUrl + "?action=logout\">" + Ressources.texts.get("TXT_LOGOUT") + "</a>"));
			loggedString = Ressources.texts.get("TXT_LOGGED_IN") + " (" + id.getUserName() + "/" + id.getCompanyName() + ")";
		}
		
		or.add(new DataEntity("@login", loggedString));

		// dummies
		or.add(new DataEntity("@dummy", ""));
		or.add(new DataEntity("@header", ""));
		or.add(new DataEntity("@body", ""));
								
		layout.render(or).writeTo(pw);
	}

	
	private void writeUploadForm(HttpServletRequest request, LoginID id, PrintWriter pw, String qName){
		ExportWriter exportWriter = new ExportWriter();
		exportWriter.addLine("<div class=\"qGroup3\">");
		exportWriter.addLine("<h1>" + Ressources.texts.get("TITLE_SERVER_UPLOAD") + " (" + escapeHtml(qName) + ")" + "</h1>");
		
		String target = request.getParameter("target");
		String mode = request.getParameter("mode");
		boolean isAndroid = request.getParameter("toAndroid") != null;
		
		int formMode = 1;
		
		if ((target != null && target.length() != 0) || isAndroid) {
			// show upload type
			formMode = 2;
		}

		if (mode != null && mode.length() > 0) {
			// mode chosen -> make upload to target
			formMode = 3;
		} 

		/*
		 * form mode 1 - target selection
		 */
		exportWriter.addLine("  <form id=\"sendsurvey\" action=\"" + actionUrl + "\" method=\"GET\" name=\"sendsurvey\">");
		exportWriter.addLine("    <input type=\"hidden\" name=\"survey\" value=\"" + escapeHtml(qName) + "\">");
		exportWriter.addLine("    <input type=\"hidden\" name=\"action\" value=\"sendsurvey\">");

		if (formMode == 1) {
			// target selection
			String targetServer = resourceAccess.getSurveySettings(qName).getUploadServer();
			exportWriter.addLine("    <table class=\"" + Ressources.cssClass(DEFAULT_TABLE) + "\">");
			exportWriter.addLine("      <tr>");
			exportWriter.addLine("        <th>" + Ressources.texts.get("SU_TARGET_SERVER") + "</th>");
			exportWriter.addLine("      </tr>");
			exportWriter.addLine("      <tr>");
			exportWriter.addLine("        <td style=\"height:100px;\">");
			if (id.isAdmin()) {
				exportWriter.addLine(Ressources.texts.get("MSG_SERVER_SELECT_ADMIN"));
			} else {
				exportWriter.addLine(Ressources.texts.get("MSG_SERVER_SELECT"));
			}
			if (!JsonMapper.isEmpty(targetServer)) {
				exportWriter.addLine("          <input type='hidden' name=\"target\" value=\"" + escapeHtml(targetServer) + "\">");
				exportWriter.addLine("          <div class='uploadserver'>" + escapeHtml(targetServer) + "</div>");
			}
			exportWriter.addLine("        </td>");
			exportWriter.addLine("      </tr>");

			if (!JsonMapper.isEmpty(targetServer)) {
				// enable next button only if target server given
				exportWriter.addLine("      <tr>");
				exportWriter.addLine("        <th><input type=\"button\" onclick=\"showInFrame('sendsurvey');\" value=\"" + Ressources.texts.get("BUTTON_NEXT") + "\"></th>");
				exportWriter.addLine("      </tr>");
			}
			exportWriter.addLine("    </table>");

			if(RuntimeFlags.isAndroidEnabled() && licenseFileExists()){
				// android enabled
				// show the connected android device
				AndroidDevice device = new AndroidDevice();
				try{
					// try to catch an android device
					AdbInterface adb = AdbInterface.getInstance(adbFile);
					device = adb.getDevice();
				} catch (Exception e){
					// android device could not be found
					device.noDevice = true;
				} 
							
				String deviceString = device.noDevice ? Ressources.texts.get("ADB_NO_DEVICE_CONNECTED") : device.getDescription();

				exportWriter.addLine("    <table class=\"" + Ressources.cssClass(DEFAULT_TABLE) + "\">");
				exportWriter.addLine("      <tr>");
				exportWriter.addLine("        <th colspan='2'>" + Ressources.texts.get("TITLE_ADB_DEVICE") + "</th>");
				exportWriter.addLine("      </tr>");

				exportWriter.addLine("      <tr>");
				exportWriter.addLine("        <td style=\"height:100px;\"><img style=\"height:85px;\" src=\"./css/qgui/icons/android_tablet.png\"></td>");
				exportWriter.addLine("        <td>" + deviceString + "</td>");
				exportWriter.addLine("      </tr>");

				if (!device.noDevice) {
					exportWriter.addLine("      <tr>");
					exportWriter.addLine("        <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('sendsurvey', 'toAndroid');\" value=\"" + Ressources.texts.get("BUTTON_NEXT") + "\"></th>");
					exportWriter.addLine("      </tr>");
				}
				exportWriter.addLine("    </table>");
			}
		}

		
		/*
		 * form mode 2 - upload settings
		 */
		if (formMode == 2) {
			// upload type
			String nextAction = "";
			String secondMessage = "";

			Ressources.SU_RETURN_CODE returnCode = Ressources.SU_RETURN_CODE.NACK;

			if(isAndroid){
				// - android
				try {
					AdbInterface adb = AdbInterface.getInstance(adbFile); 
					returnCode = adb.checkSurvey(qName);
				} catch (Exception e) {}
				

			} else {
				// ask target server for its upload status
				SurveyUploadCheckRequest sendRequest = new SurveyUploadCheckRequest(target, id.getUserName(), id.getCompanyName(), id.getPassword(), qName);
				
				try {
					sendRequest.setProxy(getProxy());
					returnCode = sendRequest.execute();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			switch (returnCode) {
				case NO_ACCESS:
					exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_ERR_NO_ACCESS")), ERROR_MSG));
					break;

				case SURVEY_ACTIVE:
					exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_SURVEY_ACTIVE")) , ERROR_MSG));
					break;

				case SURVEY_EXISTS:
					exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_SURVEY_EXISTS")), Ressources.CSS_CLASS.WARNING_MSG));
					if(isAndroid){
						exportWriter.addLine("    <input type=\"hidden\" name=\"toAndroid\">");
					}
					exportWriter.addLine("    <input type=\"hidden\" name=\"target\" value=\"" + escapeHtml(target) + "\">");
					nextAction = "<input type=\"button\" value=\"" + Ressources.texts.get("BUTTON_UPLOAD_SURVEY") + "\" onclick=\"GUI.setHttpPost('sendsurvey'); addAttrToForm('sendsurvey', 'mode', 'upload'); showInFrame('sendsurvey');\">";
					secondMessage = 
					"<input name=\"cb_gtcfolder\" id=\"cb_gtcfolder\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_GTCFOLDER")), NONE,  "cb_gtcfolder")   +
					"<br><input name=\"cb_textfolder\" id=\"cb_textfolder\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_TEXTFOLDER")), NONE,  "cb_textfolder") +
					"<br><input name=\"cb_mediafolder\"      id=\"cb_mediafolder\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_MEDIA")), NONE,  "cb_mediafolder")    +
					"<br><input name=\"cb_quota\"      id=\"cb_quota\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_QUOTA")), NONE,  "cb_quota")              +
					"<br><input name=\"cb_ids\"        id=\"cb_ids\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_IDS")), NONE, "cb_ids")                   +
					"<br><input name=\"cb_counter\"      id=\"cb_counter\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_COUNTER")), NONE,  "cb_counter")        +
					"<br><input name=\"cb_datasets\"   id=\"cb_datasets\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_DATA")), NONE,  "cb_datasets")            +
					"<br><input name=\"cb_configs\"    id=\"cb_configs\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_CONFIGS")), NONE,  "cb_configs")      +
					"<br><input name=\"cb_backup\" id=\"cb_backup\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_BACKUP")), NONE,  "cb_backup");
					break;

				case ACK:
					exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_SERVER_READY")), INFO_MSG));
					if(isAndroid){
						exportWriter.addLine("    <input type=\"hidden\" name=\"toAndroid\">");
					}
					exportWriter.addLine("    <input type=\"hidden\" name=\"target\" value=\"" + escapeHtml(target) + "\">");
					
					nextAction = "<input type=\"button\" value=\"" + Ressources.texts.get("BUTTON_UPLOAD_SURVEY") + "\" onclick=\"GUI.setHttpPost('sendsurvey'); addAttrToForm('sendsurvey', 'mode', 'upload'); showInFrame('sendsurvey');\">";
					secondMessage = 
					Ressources.texts.get("SU_AUTO_OPTIONS") + 
					"<" + 
					"div style='display:none;'>" + 
					"<" + 
					"input name=\"cb_gtcfolder\" id=\"cb_gtcfolder\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_GTCFOLDER")), NONE,  "cb_gtcfolder")   +
					"<br><input name=\"cb_textfolder\" id=\"cb_textfolder\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_TEXTFOLDER")), NONE,  "cb_textfolder") +
					"<br><input name=\"cb_mediafolder\"      id=\"cb_mediafolder\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_MEDIA")), NONE,  "cb_mediafolder")    +
					"<br><input name=\"cb_quota\"      id=\"cb_quota\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_QUOTA")), NONE,  "cb_quota")              +
					"<br><input name=\"cb_ids\"        id=\"cb_ids\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_IDS")), NONE, "cb_ids")                   +
					"<br><input name=\"cb_counter\"      id=\"cb_counter\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_COUNTER")), NONE,  "cb_counter")        +
					"<br><input name=\"cb_datasets\"   id=\"cb_datasets\" type=\"checkbox\">" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_DATA")), NONE,  "cb_datasets")            +
					"<br><input name=\"cb_configs\"    id=\"cb_configs\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_CONFIGS")), NONE,  "cb_configs")        +
					"</div>";

					break;

				default:
					exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("ERR_SERVER_CONNECT")), ERROR_MSG));
					break;
			}


			if (returnCode == Ressources.SU_RETURN_CODE.ACK || returnCode == Ressources.SU_RETURN_CODE.SURVEY_EXISTS) {
				
				if(isAndroid){
					secondMessage = Ressources.texts.get("SU_ANDROID_INFO") + 
					"<br><br>" +
					"<input name=\"cb_mediafolder\" id=\"cb_mediafolder\" type=\"checkbox\" checked>" + Ressources.elementFor(DOM_ELEMENT.LABEL, (Ressources.texts.get("SU_MEDIA")), NONE,  "cb_mediafolder");
				} 
				
				exportWriter.addLine("    <table class=\"" + Ressources.cssClass(DEFAULT_TABLE) + " " + Ressources.cssClass(SERVER_UPLOAD_TABLE) + "\">");
				exportWriter.addLine("      <tr>");
				exportWriter.addLine("        <th>" + Ressources.texts.get("SU_OPTIONS") + "</th>");
				exportWriter.addLine("      </tr>");
				exportWriter.addLine("      <tr><td style='text-align:center;'>" + secondMessage + "</td></tr>");
				exportWriter.addLine("      <tr>");
				exportWriter.addLine("        <th>" + nextAction + "</th>");
				exportWriter.addLine("      </tr>");
				exportWriter.addLine("    </table>");
				
			}
		}

		/*
		 * form mode 3 - file creation & upload
		 */
		if( formMode == 3){

			boolean gtcSelected 	= request.getParameter("cb_gtcfolder") 	!= null;
			boolean textSelected	= request.getParameter("cb_textfolder") != null;
			boolean mediaSelected	= request.getParameter("cb_mediafolder") != null;
			boolean quotaSelected 	= request.getParameter("cb_quota") 		!= null;
			boolean idsSelected 	= request.getParameter("cb_ids") 		!= null;
			boolean dataSelected 	= request.getParameter("cb_datasets") 	!= null;
			boolean configSelected 	= request.getParameter("cb_configs") 	!= null;
			boolean counterSelected = request.getParameter("cb_counter") 	!= null;
			boolean backup 			= request.getParameter("cb_backup") 	!= null;

			/*
			 * create a zip file for upload
			 */
			if(isAndroid){
				/*
				 * adopt settings for android
				 */
				gtcSelected = false;
				textSelected = true;
				quotaSelected = true;
				configSelected = true;
				counterSelected = true;
				
				// additional settings for samples
				SurveySettings sd = resourceAccess.getSurveySettings(qName);
				CAPI_INTERVIEW_MODE eim = sd.getInterviewMode();
				boolean isSample = eim == CAPI_INTERVIEW_MODE.sample;
				idsSelected = isSample;
				dataSelected = false;
			} 

			ZipContentSelection zipfileCreator = new ZipContentSelection(qName, textSelected, gtcSelected, dataSelected, quotaSelected, idsSelected, configSelected, counterSelected);
			File zipFile = null;
			
			// check for files - an empty zip-file will cause error!
			if(zipfileCreator.isEmpty() && !mediaSelected){
				exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_NONE")), INFO_MSG));
			} else {
				String timestamp;
				
				// create and check new file
				do {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
					timestamp = sdf.format(new Date());
	
					zipFile = new File(resourceAccess.getTempPath() + "/" + qName + "_" + timestamp + ".zip");
				} while(zipFile.exists());
	
				boolean zipEmpty = false;
				
				try{
					byte[] fileData = resourceAccess.createZip(qName, zipfileCreator, mediaSelected);
					FileOutputStream os = new FileOutputStream(zipFile);
					os.write(fileData);
					os.close();				
				} catch (ZipException zipEx){
					// zip could not be created -> empty folder
					zipEx.printStackTrace();
					zipEmpty = true;
				} catch (Exception ex) {
					ex.printStackTrace();
	
					// delete zip file if created badly
					if(zipFile.exists()){
						zipFile.delete();
					}
				}
	
				// zip file could not be written
				if(!zipFile.exists()){
					String errMsg = zipEmpty ? Ressources.texts.get("SU_ERR_ZIP_EMPTY") : Ressources.texts.get("SU_ERR_ZIP");
	
					exportWriter.addLine(Ressources.element(DIV, errMsg, ERROR_MSG));
	
				} else {
					// upload prepared - upload to server
					Ressources.SU_RETURN_CODE returnCode = Ressources.SU_RETURN_CODE.NACK;
										
					if(isAndroid){
						try {
							AdbInterface adb = AdbInterface.getInstance(adbFile); 
							returnCode = adb.uploadSurvey(qName, zipFile);
						} catch (Exception e) {
							returnCode = Ressources.SU_RETURN_CODE.TRANSFER_ERROR;
						}

					} else {
						// send file, optionally with backup
						returnCode = companyService.upload(target, id, qName, zipFile, backup);
					}
					
					switch (returnCode) {
						case SURVEY_ACTIVE:
							exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_SURVEY_ACTIVE")), ERROR_MSG));
							break;
	
						case NO_ACCESS:
							exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_ERR_NO_ACCESS")), ERROR_MSG));
							break;
	
						case TARGET_ERROR:
							exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_ERR_TARGET")), ERROR_MSG));
							break;
	
						case ACK:
							exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("SU_UPLOAD_SUCCESSFUL")), INFO_MSG));
							break;
	
						default:
							exportWriter.addLine(Ressources.element(DIV, (Ressources.texts.get("ERR_SERVER_CONNECT")), ERROR_MSG));
							break;
					}

					// now delete the zip file
					if(zipFile.exists()){
						zipFile.delete();
					}
				}
			}
		}
		exportWriter.addLine("  </form>");
		exportWriter.addLine("</div>");

		exportWriter.writeTo(pw);
	}
}
