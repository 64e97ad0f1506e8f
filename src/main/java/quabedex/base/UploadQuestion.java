/*
 * Keeps the uploaded file names in the answer variable as one "|"-joined string. getFileNames
 * splits that string, and addFileName appends a new name once and writes the list back.
 * renderInput lists the names above a file input limited to the definition's extensions.
 * readAnswer does nothing, so posting the page leaves the stored names as they are.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * uploadq: the respondent uploads files (capturemediaupload); the variable holds the file names,
 * separated by "|".
 */
public class UploadQuestion extends OpenQuestion
{
	public UploadQuestion(QuestionDefinition p_def) {
		super(p_def);
	}

	public final List<String> getFileNames() {
		List<String> out = new LinkedList<String>();
		String names = answer.getText();
		if (names != null && !names.isEmpty()) {
			// The bar is escaped because split takes a regex; empty pieces, as in "a||b" or from a
			// trailing bar, are dropped.
			for (String fileName : names.split("\\|")) {
				if (!fileName.isEmpty()) {
					out.add(fileName);
				}
			}
		}
		return out;
	}

	public final void addFileName(String p_fileName) {
		List<String> names = getFileNames();
		// A duplicate is not added, but the join still rewrites the text, which turns "a||b" into
		// "a|b".
		if (!names.contains(p_fileName)) {
			names.add(p_fileName);
		}
		answer.setValue(String.join("|", names));
	}

	public final UploadOptions getUploadOptions() {
		return new UploadOptions(definition.getMaxFileSize(), definition.getExtensions());
	}

	/** the names come with the upload requests, not with the page */
	@Override
	public void readAnswer(ReplaceMap p_input) {
	}

	@Override
	protected void renderInput(StringBuilder p_out, boolean p_input) {
		p_out.append("<ul class=\"quploads\">\n");
		for (String fileName : getFileNames()) {
			p_out.append("<li>").append(escape(fileName)).append("</li>\n");
		}
		p_out.append("</ul>\n");
		p_out.append("<input type=\"file\" class=\"qupload\" name=\"").append(escape(name)).append("\" data-question=\"").append(escape(name)).append('"');
		List<String> extensions = definition.getExtensions();
		// With no extensions, the accept attribute is left out, so the browser offers any file.
		if (!extensions.isEmpty()) {
			p_out.append(" accept=\"").append(escape(String.join(",", extensions))).append('"');
		}
		if (!p_input) {
			p_out.append(" disabled");
		}
		p_out.append(">\n");
	}
}
