package quabedex.base.json.export;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quabedex.base.Question;
import quabedex.base.ScriptValueParser;
import quabedex.base.SurveyScript;

/**
 * The answers of an interview for a JSON export: the survey and, per question, its value or list
 * of values (null for a missing answer).
 */
public final class JsonQuestionnaire {

	private final String survey;
	private final Map<String, Object> answers = new LinkedHashMap<String, Object>();

	/**
	 * @param names the questions to export; null or empty exports all of them
	 * @param answeredOnly leave out the questions that were not answered
	 * @param clean strip HTML from the values
	 */
	public JsonQuestionnaire(SurveyScript script, List<String> names, boolean answeredOnly, boolean clean) {
		this.survey = script.getSurveyId();
		for (Question question : script.getQuestions().values()) {
			if (names != null && !names.isEmpty() && !names.contains(question.getName()))
				continue;
			if (answeredOnly && !question.isAnswered())
				continue;
			question.writeJson(answers);
		}
		if (clean) {
			for (Map.Entry<String, Object> entry : answers.entrySet()) {
				if (entry.getValue() instanceof String)
					entry.setValue(ScriptValueParser.stripHtml((String) entry.getValue()));
				else if (entry.getValue() instanceof List)
					((List<Object>) entry.getValue()).replaceAll(value -> value instanceof String ? ScriptValueParser.stripHtml((String) value) : value);
			}
		}
	}
}
