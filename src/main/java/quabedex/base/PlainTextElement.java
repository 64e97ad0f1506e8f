package quabedex.base;

/**
 * A text element shown exactly as written (enabletextreplace = false).
 */
public final class PlainTextElement extends TextElement {

	public PlainTextElement(String name, String text) {
		// It has no behaviour of its own. The class alone tells it apart from a TextElement.
		super(name, text);
	}
}
