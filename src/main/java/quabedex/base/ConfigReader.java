package quabedex.base;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of qonline.cfg: one "key = value" per line, blanks around key and value dropped; empty lines and
 * lines starting with "#" are skipped. A missing file gives no settings.
 */
public class ConfigReader {
	private final Map<String, String> settings = new HashMap<String, String>();

	public ConfigReader(String p_path) throws IOException {
		// A missing file leaves the settings empty rather than failing.
		if (!new File(p_path).exists())
			return;
		TextFile file = new TextFile();
		file.read(p_path, "UTF-8");
		for (String line : file.getLines()) {
			String entry = line.trim();
			// The split is at the first "=", so a value may contain "=": "a = b=c" gives key "a"
			// and value "b=c".
			int split = entry.indexOf('=');
			// Lines without "=", or with an empty key before it, are skipped.
			if (entry.isEmpty() || entry.startsWith("#") || split <= 0)
				continue;
			// When a key appears again, the later line wins.
			settings.put(entry.substring(0, split).trim(), entry.substring(split + 1).trim());
		}
	}

	public boolean has(String p_key) {
		return settings.containsKey(p_key);
	}

	/** the value of the key; null if the file does not set it */
	public String get(String p_key) {
		return settings.get(p_key);
	}
}
