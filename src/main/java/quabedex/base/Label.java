package quabedex.base;

/**
 * One column map entry of an exported variable, and the first column after it.
 */
public final class Label {
	public final String line;
	/**
	 * Where the next variable's columns begin, so the entries chain together.
	 */
	public final int nextColumn;

	public Label(String line, int nextColumn) {
		this.line = line;
		this.nextColumn = nextColumn;
	}
}
