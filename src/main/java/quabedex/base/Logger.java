package quabedex.base;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;

/**
 * Receives the messages of the server and of script checks. The base class prints each message as
 * one line to the standard output; subclasses send the line elsewhere by overriding write().
 */
public class Logger
{
	/**
	 * The level names written as the second field of each line.
	 */
	protected static final String FATAL = "FATAL";
	protected static final String CRITICAL = "CRITICAL";
	protected static final String ERROR = "ERROR";
	protected static final String WARNING = "WARNING";
	protected static final String NOTICE = "NOTICE";
	protected static final String INFO = "INFO";
	protected static final String DEBUG = "DEBUG";
	protected static final String TRACE = "TRACE";

	public Logger()
	{
	}

	/**
	 * Whether script checks report to this logger; callers skip building a message when false.
	 */
	public boolean isCheckEnabled()
	{
		// The base class always reports; a subclass returns false so callers can skip building
		// messages.
		return true;
	}

	public void fatal(String message)
	{
		write(FATAL, message);
	}

	public void critical(String message)
	{
		write(CRITICAL, message);
	}

	public void error(String message)
	{
		write(ERROR, message);
	}

	public void warning(String message)
	{
		write(WARNING, message);
	}

	public void notice(String message)
	{
		write(NOTICE, message);
	}

	public void info(String message)
	{
		write(INFO, message);
	}

	public void debug(Object message)
	{
		// String.valueOf turns null into "null" instead of throwing.
		write(DEBUG, String.valueOf(message));
	}

	public void trace(String message)
	{
		write(TRACE, message);
	}

	/**
	 * Logs the error and writes it into the page as an error box; the survey id, if any, prefixes
	 * the logged line.
	 */
	public void writeError(PrintWriter out, SurveyScript script, String message)
	{
		// The survey prefix goes only into the log; the page shows the bare message.
		error(prefix(script) + message);
		// With a null writer the message is still logged, only without the page box.
		if (out != null)
		{
			out.println(Ressources.element(DOM_ELEMENT.DIV, message, CSS_CLASS.ERROR_MSG));
		}
	}

	/**
	 * Logs the message and writes it into the page as an info box.
	 */
	public void writeMessage(PrintWriter out, SurveyScript script, String message)
	{
		info(prefix(script) + message);
		if (out != null)
		{
			out.println(Ressources.element(DOM_ELEMENT.DIV, message, CSS_CLASS.INFO_MSG));
		}
	}

	/**
	 * Writes one message; the base class prints "yyyy-MM-dd HH:mm:ss LEVEL message" to System.out.
	 */
	protected void write(String level, String message)
	{
		// A new SimpleDateFormat per call, because the class is not thread-safe; the time uses the
		// JVM's default time zone.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		System.out.println(time + " " + level + " " + message);
	}

	private static String prefix(SurveyScript script)
	{
		// The prefix "[id] " appears only when a script is given.
		return script != null ? "[" + script.getSurveyId() + "] " : "";
	}

	/**
	 * Builds the screen of a "screen NAME = ..." command.
	 */
	public Screen2 createScreen(String name, QuestionDefinition definition, quabedex.base.tokenizer.Token[] tokens,
			java.util.LinkedHashMap<String, Question> questions, SurveyScript script, RessourceAccess access, DataSource renderer)
	{
		// The base class always builds a plain Screen2; a subclass may override this.
		return new Screen2(name, definition, tokens, questions, script, access, renderer);
	}

	/**
	 * Writes the finished page of an interview: the message and the texts of the exit reasons in
	 * the page layout (@title, @content), and with a target a forward to its address after its delay.
	 */
	public void printFinished(quabedex.html.qview.FinishMessage page, PrintWriter out, String text, String exitTexts, String survey,
			ForwardTarget target, Value finish)
	{
		StringBuilder content = new StringBuilder();
		content.append("<div class=\"qfinished\">").append(text).append("</div>\n");
		// The error box is left out when there are no exit texts.
		if (exitTexts != null && !exitTexts.isEmpty())
		{
			content.append("<div class=\"qerrors\">").append(exitTexts).append("</div>\n");
		}
		if (target != null)
		{
			// With delay 3 this writes content="3;url=...". Double quotes become &quot; so they
			// stay inside the attribute.
			content.append("<meta http-equiv=\"refresh\" content=\"").append(target.getDelay()).append(";url=")
					.append(target.getUrl().replace("\"", "&quot;")).append("\">\n");
		}
		ObjectRegistry values = new ObjectRegistry();
		values.add(new DataEntity("@title", survey));
		values.add(new DataEntity("@content", content.toString()));
		// The layout's @title and @content placeholders get the survey name and the built content.
		page.getLayout().fill(values).write(out);
		// Flushed so the page goes out even while the writer stays open.
		out.flush();
	}
}
