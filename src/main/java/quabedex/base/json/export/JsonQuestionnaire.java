package quabedex.base.json.export;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.ChoiceQuestion;
import quabedex.base.GridQuestion;
import quabedex.base.LabelEntry;
import quabedex.base.Question;
import quabedex.base.QuestionDefinition;
import quabedex.base.ScriptBlock;
import quabedex.base.ScriptValueParser;
import quabedex.base.SurveyScript;

/**
 * The questionnaire for a JSON export: the survey and, per question, its name, type, text and answer options
 * (labels; the items of a grid).
 */
public final class JsonQuestionnaire {

	private final String survey;
	private final List<Entry> questions = new ArrayList<Entry>();

	private static final class Entry {
		String name;
		String type;
		String text;
		List<Option> items;
		List<Option> labels;
	}

	private static final class Option {
		int code;
		String text;
	}

	/**
	 * @param names the questions to export; null or empty exports all of them
	 * @param withLabels export the answer options too
	 * @param clean strip HTML from the texts
	 */
	public JsonQuestionnaire(SurveyScript script, List<String> names, boolean withLabels, boolean clean) {
		this.survey = script.getSurveyId();
		// Questions come out in the iteration order of getQuestions().
		for (Question question : script.getQuestions().values()) {
			if (names != null && !names.isEmpty() && !names.contains(question.getName()))
				continue;
			QuestionDefinition definition = question.getDefinition();
			Entry entry = new Entry();
			entry.name = question.getName();
			entry.type = definition.getType().name();
			// Falls back to the title when the question has no text.
			entry.text = text(definition.getText() != null ? definition.getText() : definition.getTitle(), clean);
			// Without withLabels, items and labels stay null.
			if (withLabels && question instanceof ChoiceQuestion)
				entry.labels = options(((ChoiceQuestion) question).getLabelList(), clean);
			// This runs after the choice check, so for a question that is both kinds, the grid's
			// columns replace the choice labels.
			if (withLabels && question instanceof GridQuestion) {
				entry.items = options(((GridQuestion) question).getItems(), clean);
				entry.labels = options(((GridQuestion) question).getColumns(), clean);
			}
			questions.add(entry);
		}
	}

	private static List<Option> options(ScriptBlock block, boolean clean) {
		List<Option> options = new ArrayList<Option>();
		for (LabelEntry label : block.getLabels()) {
			Option option = new Option();
			option.code = label.getCode();
			// The label text is turned into a String before any stripping.
			option.text = text(label.getText().toString(), clean);
			options.add(option);
		}
		return options;
	}

	private static String text(String text, boolean clean) {
		return clean ? ScriptValueParser.stripHtml(text) : text;
	}
}
