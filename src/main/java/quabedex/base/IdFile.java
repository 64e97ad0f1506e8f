package quabedex.base;

import java.io.File;

import quabedex.base.json.model.IDEntry;

/**
 * An id list split around one entry: the lines before it and other lines, the entry, and the lines
 * after it.
 */
class IdFile
{
	IDEntry entry;
	ExportWriter otherLines = new ExportWriter();
	ExportWriter subLines = new ExportWriter();

	/**
	 * Writes the list back in its order: other lines, the entry, the lines after it.
	 */
	void save(String path)
	{
		ExportWriter out = new ExportWriter();
		out.append(otherLines);
		// A null entry is left out; the other lines are still written.
		if (entry != null)
			out.addLine(entry.toLine());
		out.append(subLines);
		// The whole list is rewritten at path.
		out.save(new File(path));
	}
}
