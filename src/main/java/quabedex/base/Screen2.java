package quabedex.base;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import de.jalvivan.q.translation.controller.DatabaseAccess;
import quabedex.base.enums.POSTEDIT;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.QViewProperties;

/**
 * One page of the interview: "screen NAME = q1 q2 ..." followed by the screen's attribute lines
 * (text, title, flt, ...). It shows its questions as a form that posts to the servlet (action
 * next; qback for back), takes the posted answers, checks them and hands on to the main block for
 * the next screen.
 */
public class Screen2 implements NamedObject
{
	private final String name;
	private final QuestionDefinition definition;
	private final SurveyScript script;
	private final DataSource renderer;
	// the renderer's counter when the screen was defined: html settings given before it apply
	private final int renderCounter;
	private final QuestionList items = new QuestionList();
	private final List<TextElement> textElements = new LinkedList<TextElement>();
	private final TextElement text;
	private final TextElement title;
	private final List<String> renderedItems = new LinkedList<String>();
	private int order;
	private int displayCount;
	private boolean visited;
	private String nextScreen;

	public Screen2(String p_name, QuestionDefinition p_def, Token[] p_tokens, LinkedHashMap<String, Question> p_questions, SurveyScript p_script,
			RessourceAccess p_access, DataSource p_renderer) {
		this.name = p_name;
		this.definition = p_def;
		this.script = p_script;
		this.renderer = p_renderer;
		// Captured once, so html settings given later never reach this screen; without a renderer
		// 1 is used.
		this.renderCounter = p_renderer != null ? p_renderer.counter : 1;
		// The question names start at token 3, and the screen keeps their order.
		for (String questionName : questionNames(Token.subArray(p_tokens, 3))) {
			Question question = p_questions.get(questionName);
			if (question != null) {
				items.add(question);
			} else if (!p_script.getRemovedElements().containsQuestion(questionName)) {
				p_script.getLogger().error("Screen " + p_name + ": question " + questionName + " not found");
			}
		}
		// Texts are created before init(); init() and refreshLanguage() evaluate only what is in
		// textElements. The screen text has no field of its own.
		text = p_def.getText() == null ? null : createText(p_name + "_text", p_def.getText());
		title = p_def.getTitle() == null ? null : createText(p_name + "_title", p_def.getTitle());
		if (p_def.getScreenText() != null) {
			createText(p_name + "_screentext", p_def.getScreenText());
		}
	}

	private static List<String> questionNames(Token[] p_tokens) {
		List<String> out = new LinkedList<String>();
		for (Token token : p_tokens) {
			// Type 2 tokens are names; type 4 and 5 tokens are GroupTokens whose tokens are
			// searched recursively, keeping their order.
			if (token.getType() == 2) {
				out.add(token.getValue());
			} else if (token.getType() == 4 || token.getType() == 5) {
				out.addAll(questionNames(((GroupToken) token).getTokens()));
			}
		}
		return out;
	}

	// screen texts are kept with the screen, not with the script's text elements
	private TextElement createText(String p_name, String p_text) {
		TextElement elem = new ReplacingTextElement(p_name, p_text, script);
		textElements.add(elem);
		return elem;
	}

	@Override
	public final String getName() {
		return name;
	}

	public final String getLabel() {
		return definition.getLabel() != null ? definition.getLabel() : name;
	}

	public final QuestionList getQuestions() {
		return items;
	}

	/**
	 * A new Checker on each call; it reads the answers and definition as they are when check()
	 * runs.
	 */
	public final Checker getChecker() {
		return new Checker();
	}

	public final Iterable<TextElement> getTextElements() {
		return textElements;
	}

	/**
	 * Binds texts, filter, assertions and questions to the script; refreshLanguage() repeats only
	 * the text part.
	 */
	public final void init() {
		for (TextElement elem : textElements) {
			elem.init(script);
		}
		if (definition.getFilter() != null) {
			definition.getFilter().init(script);
		}
		for (AssertBlock assertion : definition.getAssertions()) {
			assertion.init(script);
		}
		for (Question question : items) {
			question.init();
		}
	}

	/** false when the screen's filter does not hold or every question on it is filtered */
	public final boolean isVisible() {
		// ignoreFilter skips only the screen filter; the question filters still count below.
		if (!script.isIgnoreFilter()) {
			Condition filter = definition.getFilter();
			if (filter != null && !filter.evaluate()) {
				return false;
			}
		}
		// A screen with no questions is visible whenever its filter holds.
		if (items.isEmpty()) {
			return true;
		}
		for (Question question : items) {
			if (question.isVisible()) {
				return true;
			}
		}
		return false;
	}

	public final boolean isPostEdit() {
		// With POSTEDIT.none no screen is post-editable, whatever its questions allow.
		if (script.getPostEdit() == POSTEDIT.none) {
			return false;
		}
		for (Question question : items) {
			if (question.getDefinition().isPostEditable()) {
				return true;
			}
		}
		return false;
	}

	/** a screen that can be edited before the interview: one with a post-editable question */
	public final boolean isPreEdit() {
		// The script's POSTEDIT setting is not consulted here.
		for (Question question : items) {
			if (question.getDefinition().isPostEditable()) {
				return true;
			}
		}
		return false;
	}

	/** screen property OnResume (html command): shown again when a case is resumed */
	public final boolean isOnResume() {
		// Only the value "true", in any case, switches it on; a missing property or a renderer
		// without QViewProperties gives false.
		return "true".equalsIgnoreCase(property("OnResume"));
	}

	/** screen property Planable (html command): the screen plans an appointment */
	public final boolean isPlanable() {
		return "true".equalsIgnoreCase(property("Planable"));
	}

	private String property(String p_name) {
		if (renderer instanceof QViewProperties) {
			// Read at renderCounter, so the settings in force when the screen was defined apply.
			return ((QViewProperties) renderer).getProperty(p_name, renderCounter);
		}
		return null;
	}

	// state

	public final void reset() {
		// Full reset for a new case; resetVisits() keeps the order, the next screen and the
		// errors.
		order = 0;
		displayCount = 0;
		visited = false;
		nextScreen = null;
		renderedItems.clear();
		for (Question question : items) {
			question.setError(null);
		}
	}

	public final void resetVisits() {
		visited = false;
		displayCount = 0;
	}

	public final void setOrder(int p_order) {
		this.order = p_order;
	}

	public final int getOrder() {
		return order;
	}

	public final void setDisplayCount(int p_count) {
		this.displayCount = p_count;
	}

	public final int getDisplayCount() {
		return displayCount;
	}

	public final void setVisited(boolean p_visited) {
		this.visited = p_visited;
	}

	public final boolean isVisited() {
		return visited;
	}

	public final void setNextScreen(String p_screen) {
		this.nextScreen = p_screen;
	}

	public final String getNextScreen() {
		return nextScreen;
	}

	/** the screen and the names it assigns, e.g. "s1 q1 q2" */
	public final String getAssignments() {
		StringBuilder out = new StringBuilder(name);
		for (Question question : items) {
			for (Variable2 var : question.getVariables()) {
				out.append(' ').append(var.getName());
			}
		}
		return out.toString();
	}

	/** clears the errors before posted answers are taken over */
	public final void prepare() {
		for (Question question : items) {
			question.setError(null);
		}
	}

	/** runs the init action blocks before the screen is shown */
	public final void prepareRender() {
		// The script's init block runs before the questions' own init blocks; those of hidden
		// questions are skipped.
		script.runInitBlock();
		for (Question question : items) {
			if (question.isVisible() && question.getDefinition().getInitActionBlock() != null) {
				question.getDefinition().getInitActionBlock().execute();
			}
		}
	}

	/** brings the screen texts to the current language */
	public final void refreshLanguage() {
		for (TextElement elem : textElements) {
			elem.init(script);
		}
	}

	/** the interview timed out on this screen: it stays the screen to resume at */
	public final void onTimeout() {
		script.setCurrentScreen(name);
	}

	// flow

	/**
	 * Continue: takes over the posted answers, checks them and shows either this screen with the
	 * errors or the next screen of the main block (or finishes the interview).
	 */
	public final void render(PrintWriter p_out, ReplaceMap p_input, DatabaseAccess p_db, RespondentInfo p_info) {
		// The order is needed: clear errors, read answers (hidden questions are cleared), run the
		// pre-assert blocks, then check. This lets pre-assert actions change what is checked.
		prepare();
		items.readAnswers(p_input, script, true);
		script.runPreAssertBlock();
		for (Question question : items) {
			if (question.isVisible() && question.getDefinition().getPreAssertionActionBlock() != null) {
				question.getDefinition().getPreAssertionActionBlock().execute();
			}
		}
		CheckResult result = getChecker().check();
		// A failed check redraws this screen with its errors; no continue block runs and nothing
		// is marked answered.
		if (!result.passed) {
			writePage(p_out, result.messages, true, true, true);
			return;
		}
		// Continue blocks of the visible questions run before the script's continue block; hidden
		// questions are cleared.
		for (Question question : items) {
			if (question.isVisible()) {
				question.setAnswered(true);
				if (question.getDefinition().getContinueActionBlock() != null) {
					question.getDefinition().getContinueActionBlock().execute();
				}
			} else {
				question.clearIfFiltered();
			}
		}
		script.runContinueBlock();
		// an exit action ends the interview with its exit code
		if (script.getExitResult() != null) {
			script.repository.finishSurvey(true, script.getExitResult(), true, true, true, false, p_out);
			return;
		}
		// This screen is passed so that the main block can pick the one that follows it.
		script.mainBlock.render(p_out, this, true, script.getLogger(), p_db, p_info);
	}

	/**
	 * Back: keeps (saveonback) or clears (clearscreenonback) the posted answers and shows the
	 * screen shown before this one.
	 */
	public final void renderBody(PrintWriter p_out, ReplaceMap p_input, DatabaseAccess p_db, RespondentInfo p_info) {
		prepare();
		// saveonback wins when both options are set; with neither, the posted answers are ignored
		// and the stored ones stay.
		if (script.isSaveOnBack()) {
			items.readAnswers(p_input, script, true);
		} else if (script.isClearScreenOnBack()) {
			for (Question question : items) {
				question.clearAnswer();
			}
		}
		for (Question question : items) {
			if (question.isVisible() && question.getDefinition().getBackActionBlock() != null) {
				question.getDefinition().getBackActionBlock().execute();
			}
		}
		script.runBackBlock();
		// When back() gives no earlier screen, this screen is shown again.
		Screen2 previous = script.mainBlock.back(this);
		(previous != null ? previous : this).show(p_out);
	}

	/** shows this screen as the current one */
	final void show(PrintWriter p_out) {
		// Every call counts as a display, a redisplay after back included; the question counts
		// rise before the init blocks run.
		script.setCurrentScreen(name);
		script.repository.setCurrentPage(name);
		visited = true;
		displayCount++;
		for (Question question : items) {
			if (question.isVisible()) {
				question.incrementCount();
			}
		}
		prepareRender();
		writePage(p_out, new LinkedList<String>(), true, true, true);
	}

	/** the screen for a reason other than the interview step: finished, language change */
	public final void renderWithReason(PrintWriter p_out, FinishResult p_result, SCREENRENDERREASON p_reason, Value p_finish) {
		List<String> messages = new LinkedList<String>();
		if (p_result != null) {
			for (ResultEntry entry : p_result.entries) {
				messages.add(entry.text);
			}
		}
		// A finished interview has no input fields and no buttons but keeps the header.
		boolean finished = p_reason == SCREENRENDERREASON.finished;
		writePage(p_out, messages, !finished, !finished, true);
	}

	/** the screen with the messages of a check (post-edit, co-browsing); no navigation buttons */
	public final void render(PrintWriter p_out, CheckResult p_result, SCREENRENDERREASON p_reason, Object p_extra) {
		List<String> messages = p_result != null ? p_result.messages : new LinkedList<String>();
		// Co-browsing shows the answers without input; buttons are never drawn here.
		writePage(p_out, messages, p_reason != SCREENRENDERREASON.cobrowse, false, true);
	}

	/** the screen with the given display options (messages, buttons, header) */
	public final void render(DisplayOptions p_options, PrintWriter p_out) {
		List<String> messages = new LinkedList<String>();
		for (DisplayItem item : p_options.messages) {
			messages.add(item.text);
		}
		writePage(p_out, messages, true, p_options.showButtons, p_options.showHeader);
	}

	/** renders the questions into getRenderedItems() (screen dump) */
	public final void render(boolean p_input, SCREENRENDERREASON p_reason) {
		// Renders every question, hidden or not, unlike writePage(); the list is replaced on each
		// call.
		renderedItems.clear();
		for (Question question : items) {
			StringBuilder out = new StringBuilder();
			question.render(out, p_input);
			renderedItems.add(out.toString());
		}
	}

	public final Collection<String> getRenderedItems() {
		return renderedItems;
	}

	private void writePage(PrintWriter p_out, List<String> p_messages, boolean p_input, boolean p_buttons, boolean p_header) {
		QViewProperties props = renderer instanceof QViewProperties ? (QViewProperties) renderer : null;
		StringBuilder body = new StringBuilder();
		body.append("<form method=\"post\" action=\"SurveyServlet\" class=\"qscreen\" id=\"").append(Question.escape(name)).append("\">\n");
		// The action is always next; back is told apart by the submit name qback.
		hidden(body, "action", "next");
		hidden(body, "survey", script.getSurveyId());
		hidden(body, "lfd", script.repository.getRespondentKey());
		hidden(body, "respid", script.repository.getCaseId());
		hidden(body, "qname", name);
		if (!p_messages.isEmpty()) {
			body.append("<div class=\"qerrors\">");
			if (props != null && props.getErrorPreText() != null) {
				body.append(props.getErrorPreText());
			}
			for (String message : p_messages) {
				// errors of a question are shown with the question
				if (!isQuestionError(message)) {
					body.append("<div class=\"qerror\">").append(message).append("</div>");
				}
			}
			if (props != null && props.getErrorPostText() != null) {
				body.append(props.getErrorPostText());
			}
			body.append("</div>\n");
		}
		// The title is drawn only with the header; text, css and javascript are always written.
		if (p_header && title != null) {
			body.append("<h1 class=\"stitle\">").append(evaluate(title)).append("</h1>\n");
		}
		if (text != null) {
			body.append("<div class=\"stext\">").append(evaluate(text)).append("</div>\n");
		}
		if (definition.getCss() != null) {
			body.append(definition.getCss()).append('\n');
		}
		for (Question question : items) {
			if (question.isVisible()) {
				question.render(body, p_input);
			}
		}
		if (definition.getJavascript() != null) {
			body.append(definition.getJavascript()).append('\n');
		}
		String progress = script.getProgressText();
		// The progress text is drawn only with the header and only when it is not empty.
		if (p_header && progress != null && !progress.isEmpty()) {
			body.append("<div class=\"qprogress\">").append(progress).append("</div>\n");
		}
		if (p_buttons) {
			body.append("<div class=\"qbuttons\">");
			// Back is offered only when the main block has an earlier screen and the properties
			// allow it. Without QViewProperties both buttons show, as "<<" and ">>".
			if (script.mainBlock != null && script.mainBlock.hasPrevious(this) && (props == null || props.isBackButton(renderCounter))) {
				body.append("<input type=\"submit\" name=\"qback\" value=\"").append(Question.escape(props != null ? props.getBackButtonText(renderCounter) : "<<"))
						.append("\">");
			}
			if (props == null || props.isContinueButton(renderCounter)) {
				body.append("<input type=\"submit\" name=\"qcontinue\" value=\"")
						.append(Question.escape(props != null ? props.getContinueButtonText(renderCounter) : ">>")).append("\">");
			}
			body.append("</div>\n");
		}
		body.append("</form>\n");
		// The title is evaluated again for the page title; without a title the screen name is
		// used.
		String pageTitle = Question.escape(title != null ? evaluate(title) : name);
		if (props != null && props.getLayout() != null) {
			// the survey's template.html: @title and @content are filled in
			ObjectRegistry values = new ObjectRegistry();
			values.add(new DataEntity("@title", pageTitle));
			values.add(new DataEntity("@content", body.toString()));
			props.getLayout().fill(values).write(p_out);
		} else {
			p_out.print("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>" + pageTitle + "</title>\n</head>\n<body>\n");
			p_out.print(body);
			p_out.print("</body>\n</html>\n");
		}
		// Flushed in both branches, with or without a template.
		p_out.flush();
	}

	private boolean isQuestionError(String p_message) {
		for (Question question : items) {
			// Only visible questions count, because a hidden question is not drawn and its error
			// must stay in the list at the top.
			if (p_message.equals(question.getError()) && question.isVisible()) {
				return true;
			}
		}
		return false;
	}

	private static void hidden(StringBuilder p_out, String p_name, String p_value) {
		// The value is escaped; the names are fixed literals.
		p_out.append("<input type=\"hidden\" name=\"").append(p_name).append("\" value=\"").append(Question.escape(p_value)).append("\">\n");
	}

	private String evaluate(TextElement p_text) {
		// Evaluates first so that toString() returns the text with the current values.
		p_text.evaluate(script);
		return p_text.toString();
	}

	/** the questions of a screen */
	public final class QuestionList extends ArrayList<Question>
	{
		private static final long serialVersionUID = 1L;

		/** takes over the posted answers; with p_visibleOnly hidden questions are cleared (clearonflt) instead */
		public final void readAnswers(ReplaceMap p_input, SurveyScript p_script, boolean p_visibleOnly) {
			for (Question question : this) {
				// With p_visibleOnly false every question reads its posted answer, hidden ones
				// included.
				if (p_visibleOnly && !question.isVisible()) {
					question.clearIfFiltered();
					continue;
				}
				question.readAnswer(p_input);
			}
		}
	}

	/** checks the taken-over answers of the screen: the questions, then the screen's assertions */
	public final class Checker
	{
		public final CheckResult check() {
			CheckResult result = new CheckResult();
			for (Question question : items) {
				String message = question.check();
				if (message != null) {
					result.addError(message);
					// Stops at the first failing question unless the screen shows all errors.
					if (!definition.isShowAllErrors()) {
						break;
					}
				}
			}
			// Assertions run only when every question passed, and at most one of their messages is
			// added; ignoreAssert skips them.
			if (result.passed && !script.isIgnoreAssert()) {
				for (AssertBlock assertion : definition.getAssertions()) {
					String message = assertion.check();
					if (message != null) {
						result.addError(message);
						break;
					}
				}
			}
			// A failed check never forwards automatically.
			if (!result.passed) {
				result.autoForward = false;
			}
			return result;
		}
	}
}
