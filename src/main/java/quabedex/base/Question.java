package quabedex.base;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.tokenizer.Token;

/**
 * One question of the script. The answer lives in script variables named after the question
 * (see the kinds), so conditions, compute variables and the data export see it.
 */
public abstract class Question implements NamedObject
{
	protected final QuestionDefinition definition;
	protected final SurveyScript script;
	protected final String name;
	protected final TextElement text;
	protected final TextElement title;
	/**
	 * Never null: it starts at 0 and setCount maps null to 0, so incrementCount can unbox safely.
	 */
	private Integer count = 0;
	private boolean answered;
	protected String error;

	public Question(QuestionDefinition p_def) {
		this.definition = p_def;
		this.script = p_def.getSurvey();
		this.name = p_def.getQuestionName();
		// Text and title become script text elements named "<name>_text" and "<name>_title". They
		// stay null when the definition has none, and render then skips them.
		this.text = p_def.getText() == null ? null : script.addTextElement(name + "_text", p_def.getText());
		this.title = p_def.getTitle() == null ? null : script.addTextElement(name + "_title", p_def.getTitle());
	}

	@Override
	public final String getName() {
		return name;
	}

	public final QuestionDefinition getDefinition() {
		return definition;
	}

	/** the answer variables of this question, in export order */
	public abstract List<Variable2> getVariables();

	/** takes over the posted form fields */
	public abstract void readAnswer(ReplaceMap p_input);

	/** writes the input elements */
	protected abstract void renderInput(StringBuilder p_out, boolean p_input);

	/** true when nothing is answered */
	public boolean isEmpty() {
		// One answered variable is enough to make the question non-empty. A question with no
		// variables counts as empty.
		for (Variable2 var : getVariables()) {
			if (!isMissing(var)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the answer; returns the error text or null. A hidden (filtered) question always
	 * passes.
	 */
	public String check() {
		// Drops the last error first, so a passing check leaves nothing for render to show.
		error = null;
		if (!isVisible()) {
			return null;
		}
		// The missing-answer test runs before validate and the assertions. The first failing
		// step's text is kept in error and returned.
		if (definition.isNoMissing() && !script.isIgnoreNoMissing() && isEmpty()) {
			error = script.getMissingText();
			return error;
		}
		error = validate();
		if (error != null) {
			return error;
		}
		// Assertions run in definition order, and only the first failing message is reported.
		if (!script.isIgnoreAssert()) {
			for (AssertBlock assertion : definition.getAssertions()) {
				String msg = assertion.check();
				if (msg != null) {
					error = msg;
					return error;
				}
			}
		}
		return null;
	}

	/** checks of the kind (ranges, formats); null when fine */
	protected String validate() {
		return null;
	}

	public final String getError() {
		return error;
	}

	public final void setError(String p_error) {
		this.error = p_error;
	}

	/** false when the question's filter does not hold */
	public boolean isVisible() {
		// With ignoreFilter every question is visible, so check also tests questions a filter
		// would hide.
		if (script.isIgnoreFilter()) {
			return true;
		}
		Condition filter = definition.getFilter();
		return filter == null || filter.evaluate();
	}

	/** clears the answer when a filter hides the question (clearonflt) */
	public final void clearIfFiltered() {
		// Only with clearonflt set; otherwise a hidden question keeps its answer.
		if (!isVisible() && script.isClearOnFilter()) {
			clearAnswer();
		}
	}

	public void clearAnswer() {
		for (Variable2 var : getVariables()) {
			setMissing(var);
		}
	}

	public void reset() {
		count = 0;
		answered = false;
		error = null;
		clearAnswer();
	}

	public final void init() {
		// Binds the filter, assertions, restriction and the four action blocks to the script
		// before the labels. Any of them may be absent.
		if (definition.getFilter() != null) {
			definition.getFilter().init(script);
		}
		for (AssertBlock assertion : definition.getAssertions()) {
			assertion.init(script);
		}
		if (definition.getRestriction() != null) {
			definition.getRestriction().init(script);
		}
		ActionBlock[] blocks = { definition.getInitActionBlock(), definition.getPreAssertionActionBlock(),
				definition.getContinueActionBlock(), definition.getBackActionBlock() };
		for (ActionBlock block : blocks) {
			if (block != null) {
				block.init(script);
			}
		}
		initLabels();
	}

	protected void initLabels() {
	}

	/** writes the whole question: title, text, input and error */
	public final void render(StringBuilder p_out, boolean p_input) {
		// Output order: error, title, pre text, text, post text, help, pre labels, input, post
		// labels, help, JavaScript.
		String css = quabedex.html.qview.HtmlSurveyPage.getCssClassForQuestion(this);
		p_out.append("<div class=\"question ").append(css).append("\" id=\"q_").append(escape(name)).append("\">\n");
		if (definition.getCss() != null) {
			p_out.append(definition.getCss()).append('\n');
		}
		if (error != null) {
			p_out.append("<div class=\"qerror\">").append(error).append("</div>\n");
		}
		if (title != null) {
			p_out.append("<div class=\"qtitle\">").append(evaluate(title)).append("</div>\n");
		}
		if (definition.getHtmlPreText() != null) {
			p_out.append(definition.getHtmlPreText());
		}
		if (text != null) {
			p_out.append("<div class=\"qtext\">").append(evaluate(text)).append("</div>\n");
		}
		if (definition.getHtmlPostText() != null) {
			p_out.append(definition.getHtmlPostText());
		}
		if (script.isShowHelpText() && definition.getPreHelpText() != null) {
			p_out.append("<div class=\"qhelp\">").append(definition.getPreHelpText()).append("</div>\n");
		}
		if (definition.getHtmlPreLabels() != null) {
			p_out.append(definition.getHtmlPreLabels());
		}
		renderInput(p_out, p_input);
		if (definition.getHtmlPostLabels() != null) {
			p_out.append(definition.getHtmlPostLabels());
		}
		if (script.isShowHelpText() && definition.getPostHelpText() != null) {
			p_out.append("<div class=\"qhelp\">").append(definition.getPostHelpText()).append("</div>\n");
		}
		if (definition.getJavascript() != null) {
			p_out.append(definition.getJavascript()).append('\n');
		}
		p_out.append("</div>\n");
	}

	protected final String evaluate(TextElement p_text) {
		// Evaluated before toString so the text reflects the current variable values.
		p_text.evaluate(script);
		return p_text.toString();
	}

	public SortOrder getSortOrder(Token[] p_parts) {
		return null;
	}

	/** restores the saved question state (see getDataString) */
	public void restore(String p_state, Logger p_logger) {
	}

	public boolean hasDataEntity() {
		return false;
	}

	public String getDataString() {
		return "";
	}

	public final void setCount(Integer p_count) {
		this.count = p_count == null ? 0 : p_count;
	}

	public final Integer getCount() {
		return count;
	}

	public final void incrementCount() {
		count = count + 1;
	}

	public final void setAnswered(boolean p_answered) {
		this.answered = p_answered;
	}

	public final boolean isAnswered() {
		return answered;
	}

	/** adds name -> value (or list of values) of every answer variable */
	public void writeJson(Map<String, Object> p_data) {
		List<Variable2> vars = getVariables();
		// One variable gives a plain value. Several give a list in getVariables order, and no
		// variables gives an empty list.
		if (vars.size() == 1) {
			p_data.put(name, jsonValue(vars.get(0)));
			return;
		}
		List<Object> values = new LinkedList<Object>();
		for (Variable2 var : vars) {
			values.add(jsonValue(var));
		}
		p_data.put(name, values);
	}

	private static Object jsonValue(Variable2 p_var) {
		// Both null and "" are written as JSON null.
		return isMissing(p_var) ? null : p_var.getText();
	}

	// helpers for the kinds

	protected final IntVariable createIntVariable(String p_name, int p_width) {
		// Starts in the same state setMissing gives an int variable.
		IntVariable var = new IntVariable(p_name, script);
		var.setNumericValue(new Value());
		var.setInputRange(new InputRange(1, p_width, "0"));
		register(var);
		return var;
	}

	protected final StringVariable createStringVariable(String p_name, int p_width) {
		StringVariable var = new StringVariable(p_name, script);
		var.setInputRange(new InputRange(1, p_width, "text"));
		register(var);
		return var;
	}

	// exported, with the ExportText / ExportTitle of the question
	private void register(Variable2 p_var) {
		// Every answer variable is exported and takes the question's export text and title when
		// they are set.
		p_var.setExport(true);
		if (definition.getExportText() != null) {
			p_var.setExportText(definition.getExportText().getText());
		}
		if (definition.getExportTitle() != null) {
			p_var.setExportTitle(definition.getExportTitle().getText());
		}
		script.addVariableChecked(p_var, true);
	}

	/** escapes text for an HTML attribute or element */
	protected static String escape(String p_text) {
		if (p_text == null) {
			return "";
		}
		// & is replaced first so the entities added afterwards are not escaped a second time.
		return p_text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	protected static boolean isMissing(Variable2 p_var) {
		String text = p_var.getText();
		return text == null || text.isEmpty();
	}

	protected static void setMissing(Variable2 p_var) {
		// Int variables are reset with an empty Value; all others get "".
		if (p_var instanceof IntVariable) {
			((IntVariable) p_var).setNumericValue(new Value());
		} else {
			p_var.setValue("");
		}
	}

	/** an int answer, or the given default when missing or not a number */
	protected static int intValue(Variable2 p_var, int p_default) {
		if (isMissing(p_var)) {
			return p_default;
		}
		// Math.round rounds half up: 2.5 gives 3, 2.4 gives 2, -2.5 gives -2.
		return (int) Math.round(p_var.getValue().value);
	}
}
