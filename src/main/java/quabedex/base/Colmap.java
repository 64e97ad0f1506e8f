package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * The column map of a survey's data file: one line "name firstColumn width" per exported
 * variable, and the lines "__maxcol N", "__missing N" and "__excluded name ...".
 */
public class Colmap
{
	/**
	 * Lines keep the order they were added in; getLines hands out this list itself.
	 */
	private final List<String> lines = new LinkedList<String>();

	public final void add(String p_line) {
		if (p_line != null) {
			lines.add(p_line);
		}
	}

	public final List<String> getLines() {
		return lines;
	}

	/** the first column of the variable, or -1 when it has none */
	public final int getColumn(String p_name) {
		return number(p_name, 1);
	}

	/** the width of the variable, or -1 when it has none */
	public final int getWidth(String p_name) {
		return number(p_name, 2);
	}

	private int number(String p_name, int p_index) {
		// The first line with exactly three parts and a matching name wins. The two-part
		// "__maxcol"/"__missing" lines never match. A non-numeric column or width gives -1.
		for (String line : lines) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 3 && parts[0].equals(p_name)) {
				try {
					return Integer.parseInt(parts[p_index]);
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	/** the line listing the variables left out by the export blacklist */
	public static String excludedLine(List<String> p_names) {
		// An empty list still gives the line "__excluded".
		StringBuilder out = new StringBuilder("__excluded");
		for (String name : p_names) {
			out.append(' ').append(name);
		}
		return out.toString();
	}

	@Override
	public String toString() {
		return String.join(System.lineSeparator(), lines);
	}
}
