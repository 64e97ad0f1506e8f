package quabedex.base;

/**
 * A named, translatable text of the script (messages, question texts, labels). toString gives
 * the text as shown.
 */
public abstract class TextElement implements NamedObject {
	public final String name;
	protected String text;

	protected TextElement(String name, String text) {
		this.name = name;
		// text is never null: null becomes "" here and in setText, which getExportLine and
		// toString rely on.
		this.text = text == null ? "" : text;
	}

	@Override
	public final String getName() {
		return name;
	}

	public void setText(String text, SurveyScript script) {
		this.text = text == null ? "" : text;
	}

	/**
	 * Runs after the script is read and after each change of language.
	 */
	public void init(SurveyScript script) {
	}

	/**
	 * Brings the shown text up to date before it is written.
	 */
	public void evaluate(SurveyScript script) {
	}

	/**
	 * One line of the text export: "name text" (the form the translation files are read in), or
	 * an HTML table row. Line breaks in the text become blanks.
	 */
	public final String getExportLine(boolean html) {
		if (name == null || name.isEmpty()) {
			return "";
		}
		// "\r\n" is replaced first so it becomes one blank, not two; e.g. "a\r\nb" gives "a b".
		String oneLine = text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
		if (html) {
			return "<tr><td>" + name + "</td><td>" + oneLine + "</td></tr>";
		}
		return name + " " + oneLine;
	}

	@Override
	public String toString() {
		return text;
	}
}
