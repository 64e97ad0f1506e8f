package de.jalvivan.q.capi.model;

/**
 * An interview of a CAPI install whose data waits to be uploaded to the central server. Equal by
 * survey and respondent key.
 */
public class UploadEntry {

	private final String survey;
	private final String respondentKey;

	public UploadEntry(String p_survey, String p_respondentKey) {
		survey = p_survey;
		respondentKey = p_respondentKey;
	}

	public final String getSurvey() {
		return survey;
	}

	public final String getRespondentKey() {
		return respondentKey;
	}

	@Override
	public boolean equals(Object p_other) {
		if (!(p_other instanceof UploadEntry)) {
			return false;
		}
		UploadEntry other = (UploadEntry) p_other;
		// Both survey and respondent key must be non-null, or equals and hashCode throw
		// NullPointerException.
		return survey.equals(other.survey) && respondentKey.equals(other.respondentKey);
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields equals compares, so equal entries hash alike.
		return survey.hashCode() * 31 + respondentKey.hashCode();
	}
}
