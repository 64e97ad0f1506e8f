package quabedex.html.qview;

import quabedex.base.ExportWriter;

/**
 * Collects report lines in a buffer that the caller reads afterwards.
 */
public final class BufferedLineSink {

	private final ExportWriter lines;

	public BufferedLineSink(ExportWriter lines) {
		this.lines = lines;
	}

	/**
	 * Lines are passed on in call order, unchanged.
	 */
	public final void addLine(String line) {
		lines.addLine(line);
	}
}
