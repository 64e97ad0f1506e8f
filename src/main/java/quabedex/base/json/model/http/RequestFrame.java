package quabedex.base.json.model.http;

/**
 * JSON body of a request of the WebCATI and mail dispatcher clients: the survey it is about and,
 * for the mail dispatcher, the credentials.
 */
public class RequestFrame {

	private String user;
	private String password;
	private String company;
	private String surveyName;

	public RequestFrame() {}

	public RequestFrame(String p_surveyName) {
		// Only the survey is set; user, password and company stay null.
		surveyName = p_surveyName;
	}

	public final String getUser() {
		return user;
	}

	public final String getPassword() {
		return password;
	}

	public final String getCompany() {
		return company;
	}

	public final String getSurveyName() {
		return surveyName;
	}
}
