package quabedex.base.json.model;

import java.util.HashMap;
import java.util.Map;

/**
 * surveyaccess.json: per user id, the time (ms) each survey was last opened.
 */
public class SurveyOrder extends HashMap<String, Map<String, Long>>
{
	private static final long serialVersionUID = 1L;
}
