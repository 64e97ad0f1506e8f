package quabedex.base;

import java.util.List;

/**
 * What an upload question accepts: the largest file in KB, the file extensions (".pdf"; none =
 * any).
 */
public class UploadOptions
{
	private final int maxFileSize;
	private final List<String> extensions;

	public UploadOptions(int p_maxFileSize, List<String> p_extensions) {
		this.maxFileSize = p_maxFileSize;
		this.extensions = p_extensions;
	}

	public final int getMaxFileSize() {
		return maxFileSize;
	}

	/** true when the file name has one of the extensions, or no extensions are given */
	public final boolean accepts(String p_fileName) {
		if (extensions == null || extensions.isEmpty()) {
			return true;
		}
		// Only the file name is lower-cased, so extensions must be given in lower case: ".pdf"
		// matches "A.PDF", ".PDF" matches nothing.
		String lower = p_fileName.toLowerCase();
		for (String extension : extensions) {
			if (lower.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
}
