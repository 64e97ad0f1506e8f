package quabedex.html.qview;

/**
 * The element and class names that the question renderers put into a page.
 */
public final class HTMLTools {

	public enum HTMLTag {
		SPAN, DIV
	}

	public enum CSSClass {
		TEXTQ, OPENQ, NUMQ, PASSWDQ, SINGLEQ, MULTIQ, SINGLEGRIDQ, MULTIGRIDQ, SLIDERQ, UPLOADQ, QLABELOPEN, QCOLSEPARATOR
	}

	/**
	 * No instances; only the nested enums are used.
	 */
	private HTMLTools() {
	}
}
