package quabedex.base;

import java.io.PrintWriter;

import quabedex.base.json.model.SurveySettings;
import quabedex.html.server.AdminActionHandler;

/**
 * What a running survey script needs from the page that holds it: its ids, the resource stores
 * and the finish of the interview.
 */
public interface SurveyRepository {

	void setCurrentPage(String page);

	/**
	 * One call carries all finish options; the flags choose whether the complete block runs, the
	 * result is saved and shown, and export sync is skipped.
	 */
	void finishSurvey(boolean finishMode, FinishResult fr, boolean runCompleteBlock, boolean saveFinished,
			boolean showFinished, boolean skipExportSync, PrintWriter out);

	void handleTimeout();

	String getCaseId();

	String getSurveyId();

	String getRespondentKey();

	SurveyScript getSurveyModel();

	AdminActionHandler getServer();

	boolean isServerRunning();

	RessourceAccess getResourceAccess();

	RessourceAccess getSurveyResources();

	RessourceAccess getResourcesForSettings(SurveySettings settings);

	String getFooterText();
}
