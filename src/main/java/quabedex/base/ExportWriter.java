package quabedex.base;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A list of text lines with a read position: built line by line, read back with rewind(),
 * hasNextLine() and nextLine(), loaded from and saved to files. An encoding of null means the
 * default charset.
 */
public class ExportWriter
{
	private final List<String> lines = new ArrayList<String>();
	/**
	 * The read position only; adding lines doesn't move it.
	 */
	private int position;

	public ExportWriter()
	{
	}

	public ExportWriter(String[] lines)
	{
		for (String line : lines)
		{
			this.lines.add(line);
		}
	}

	public void addLine(String line)
	{
		lines.add(line);
	}

	public void addLines(List<String> lines)
	{
		this.lines.addAll(lines);
	}

	/**
	 * Adds the lines of the other writer.
	 */
	public void append(ExportWriter other)
	{
		// The other writer's read position is neither used nor changed.
		lines.addAll(other.lines);
	}

	/**
	 * Appends text to the last line; starts a line if there is none.
	 */
	public void append(String text)
	{
		if (lines.isEmpty())
		{
			lines.add(text);
		}
		else
		{
			int last = lines.size() - 1;
			lines.set(last, lines.get(last) + text);
		}
	}

	/**
	 * Splits the text at line breaks and adds each part as a line.
	 */
	public void addText(String text)
	{
		if (text == null)
			return;
		// -1 keeps trailing empty parts: "a\n" adds "a" and "".
		for (String line : text.split("\r\n|\n|\r", -1))
		{
			lines.add(line);
		}
	}

	public int size()
	{
		return lines.size();
	}

	public boolean isEmpty()
	{
		return lines.isEmpty();
	}

	public void rewind()
	{
		position = 0;
	}

	public boolean hasNextLine()
	{
		return position < lines.size();
	}

	public String nextLine()
	{
		// Past the end this returns null rather than throwing.
		return position < lines.size() ? lines.get(position++) : null;
	}

	public String[] getLines()
	{
		// A snapshot; changing the array doesn't change the writer.
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Replaces the content with the lines of the file and rewinds.
	 */
	public void load(String path, String encoding) throws IOException
	{
		List<String> read = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), charset(encoding))))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				read.add(line);
			}
		}
		// InputStreamReader keeps a byte order mark as U+FEFF; it is dropped from the first line.
		if (!read.isEmpty() && read.get(0).startsWith("\uFEFF"))
		{
			read.set(0, read.get(0).substring(1));
		}
		// Replaced only after the whole file was read, so a failed load keeps the old lines.
		lines.clear();
		lines.addAll(read);
		position = 0;
	}

	/**
	 * Like load(), but returns false instead of throwing when the file can't be read.
	 */
	public boolean read(File file, String encoding)
	{
		try
		{
			load(file.getAbsolutePath(), encoding);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Writes all lines to the file (platform line ends) in the default charset; returns false on an
	 * error.
	 */
	public boolean save(File file)
	{
		try
		{
			saveToFile(file.getAbsolutePath(), null);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public void saveToFile(String path, String encoding) throws IOException
	{
		write(new File(path), encoding, false);
	}

	/**
	 * Appends all lines to the end of the file, creating it if missing.
	 */
	public void appendTo(File file) throws IOException
	{
		write(file, null, true);
	}

	private void write(File file, String encoding, boolean append) throws IOException
	{
		// If creating the folders fails, opening the stream throws.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
		{
			parent.mkdirs();
		}
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file, append), charset(encoding)))
		{
			for (String line : lines)
			{
				w.write(line);
				// Every line, the last one too, ends with the separator, unlike toString().
				w.write(System.lineSeparator());
			}
		}
	}

	public void writeTo(PrintWriter out)
	{
		for (String line : lines)
		{
			out.println(line);
		}
	}

	/**
	 * Splits the lines into rows of cellsPerRow cells for a grid, after skipping the first offset
	 * lines. At each position listed in emptyCells an empty cell is put into every row.
	 */
	public ExportWriter[] split(int cellsPerRow, Set<Integer> emptyCells, int offset)
	{
		List<ExportWriter> rows = new ArrayList<ExportWriter>();
		// cellsPerRow below 1 counts as 1 and a negative offset as 0; the last row may be short.
		int per = Math.max(1, cellsPerRow);
		for (int i = Math.max(0, offset); i < lines.size(); i += per)
		{
			ExportWriter row = new ExportWriter();
			for (int c = 0; c < per && i + c < lines.size(); c++)
			{
				// The empty cell goes before cell c, so rows grow: 3 per row and emptyCells {1}
				// give a, "", b, c.
				if (emptyCells != null && emptyCells.contains(Integer.valueOf(c)))
				{
					row.addLine("");
				}
				row.addLine(lines.get(i + c));
			}
			rows.add(row);
		}
		return rows.toArray(new ExportWriter[rows.size()]);
	}

	/**
	 * A copy in which every name of the registry (e.g. "@content") is replaced by its text.
	 */
	public ExportWriter replace(ObjectRegistry values)
	{
		List<NamedObject> objects = new ArrayList<NamedObject>();
		for (NamedObject o : values)
		{
			objects.add(o);
		}
		// Longest names first, so "@content" is replaced before a shorter name such as "@cont" can
		// match inside it.
		objects.sort((a, b) -> b.getName().length() - a.getName().length());
		ExportWriter out = new ExportWriter();
		for (String line : lines)
		{
			for (NamedObject o : objects)
			{
				// Later, shorter names also act on text already inserted.
				if (line.contains(o.getName()))
					line = line.replace(o.getName(), textOf(o));
			}
			out.addLine(line);
		}
		return out;
	}

	private static String textOf(NamedObject o)
	{
		String text;
		if (o instanceof NamedValue)
			text = ((NamedValue) o).getText();
		else if (o instanceof DataEntity)
			text = ((DataEntity) o).getValue();
		else
			text = String.valueOf(o);
		return text != null ? text : "";
	}

	private static Charset charset(String encoding)
	{
		// An unknown name makes Charset.forName throw an unchecked exception, not IOException.
		return encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
	}

	/**
	 * All lines joined by line breaks.
	 */
	@Override
	public String toString()
	{
		return String.join(System.lineSeparator(), lines);
	}

	/**
	 * Adds text that holds whole lines, each ended by a line break; "" adds nothing.
	 */
	public void write(String text)
	{
		if (text == null || text.isEmpty())
			return;
		// Without -1 trailing empty parts drop: "a\n\n" adds only "a", while "a\n\nb" keeps the
		// empty middle line.
		for (String line : text.split("\r\n|\n|\r"))
		{
			lines.add(line);
		}
	}
}
