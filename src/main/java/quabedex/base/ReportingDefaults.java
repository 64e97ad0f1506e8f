package quabedex.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The default reporting filters of a survey, read from reporting.cfg in its data folder
 * (filterA=..., filterB=..., filterC=...); empty when not set.
 */
class ReportingDefaults
{
	private final Properties values = new Properties();

	ReportingDefaults(String survey, String dataDir)
	{
		File f = PathBuilder.build(dataDir, survey, "reporting.cfg");
		// A missing file leaves all three filters "".
		if (f.isFile())
		{
			try (InputStream in = new FileInputStream(f))
			{
				// Properties.load from a stream reads the file as ISO-8859-1.
				values.load(in);
			}
			catch (IOException e)
			{
				// Drops partly read entries, so a read error makes all three filters fall back to
				// "".
				values.clear();
			}
		}
	}

	String getFilterA()
	{
		return values.getProperty("filterA", "");
	}

	String getFilterB()
	{
		return values.getProperty("filterB", "");
	}

	String getFilterC()
	{
		return values.getProperty("filterC", "");
	}
}
