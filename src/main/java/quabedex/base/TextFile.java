package quabedex.base;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The lines of a text file, read all at once and then walked through line by line. */
public class TextFile {
	private List<String> lines = new ArrayList<String>();
	private int next;

	/** reads the file in the given encoding; a UTF-8 byte order mark is dropped */
	public void read(String p_path, String p_encoding) throws IOException {
		// Replaces any earlier content and restarts the walk at the first line.
		lines = new ArrayList<String>(Files.readAllLines(Paths.get(p_path), Charset.forName(p_encoding)));
		// readAllLines keeps a leading byte order mark as U+FEFF; it is dropped so the first line
		// compares as written.
		if (!lines.isEmpty() && lines.get(0).startsWith("\uFEFF"))
			lines.set(0, lines.get(0).substring(1));
		next = 0;
	}

	public List<String> getLines() {
		return lines;
	}

	public boolean isEmpty() {
		return lines.isEmpty();
	}

	/** starts the walk at the first line again */
	public void reset() {
		next = 0;
	}

	public boolean hasNextLine() {
		return next < lines.size();
	}

	public String nextLine() {
		// Call only after hasNextLine; past the end get throws IndexOutOfBoundsException.
		return lines.get(next++);
	}
}
