package quabedex.base;

import java.io.File;

/**
 * Builds a file path from its parts, e.g. build(dataDir, survey, "config.json").
 */
public final class PathBuilder
{
	private PathBuilder()
	{
	}

	public static File build(String... parts)
	{
		File file = null;
		for (String part : parts)
		{
			// Null and empty parts are skipped. For example, build("data", null, "x.json") gives
			// data/x.json.
			if (part == null || part.isEmpty())
				continue;
			file = file == null ? new File(part) : new File(file, part);
		}
		// With no usable part, the result is the empty path.
		return file != null ? file : new File("");
	}
}
