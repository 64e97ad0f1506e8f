package quabedex.html.qview;

import java.io.PrintWriter;

import quabedex.base.ExportWriter;
import quabedex.base.ObjectRegistry;

/**
 * A page skeleton whose markers (such as @content) are filled from a registry of named values.
 * Filling leaves the template itself untouched, so one template serves every page.
 */
public final class HtmlTemplate {

	private final ExportWriter source;

	/**
	 * A missing template file gives a skeleton of the content alone.
	 */
	public HtmlTemplate(ExportWriter source) {
		this.source = source != null ? source : new ExportWriter(new String[] { "@content" });
	}

	public final HtmlTemplate fill(ObjectRegistry values) {
		// The filled copy becomes a new template, so this one keeps its markers for the next page.
		return new HtmlTemplate(source.replace(values));
	}

	public final void write(PrintWriter out) {
		source.writeTo(out);
	}
}
