// Language files: <appPath>/res/<name> (default.lang first, then qonline.cfg's guiLanguage), UTF-8, one "KEY=text" per line (the first '=' splits; blank and invalid lines are skipped), loaded by AdminActionHandler into Ressources.texts.
package quabedex.base;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The GUI texts of the server (one map under the names texts, messages and instance) and helpers
 * that build small HTML elements.
 */
public final class Ressources
{
	public enum PAGE
	{
		MENUFRAME, CONTENTFRAME, ADMINTEMPL
	}

	public enum MSG_TYPE
	{
		ERROR, INFO, WARNING
	}

	public enum DOM_ELEMENT
	{
		DIV, SPAN, LABEL
	}

	public enum SU_RETURN_CODE
	{
		ACK, NACK, NO_ACCESS, SURVEY_ACTIVE, SURVEY_EXISTS, TRANSFER_ERROR, TARGET_ERROR, NEXT_CASE, TRANSFER_FINISHED
	}

	public enum VARINC_TYPE
	{
		LEGACY, NORMAL
	}

	/**
	 * CSS classes of the admin pages; the class name is the constant's name in lower case, NONE has
	 * none.
	 */
	public enum CSS_CLASS
	{
		NONE, INFO_MSG, ERROR_MSG, WARNING_MSG, SUCCESS_MSG, MENU_BUTTON, MENU_BUTTON_INACTIVE, ACTIVE, INACTIVE,
		DEFAULT_TABLE, SERVER_UPLOAD_TABLE, USER_TABLE, TITLE_INFO, CLICKABLE_AREA, REFRESHABLE, EDITABLE, DOWNLOADABLE,
		FILENAME, SCRIPTCHECK_TABLE, SCRIPTCHECK_ERROR, SCRIPTCHECK_WARNING, QUOTA_UNDERFULL, QUOTA_FULL, QUOTA_OVERFULL,
		QUOTA_ID, QUOTA_DESC, QUOTA_TARGET, QUOTA_BAR, QUOTA_BAR_FRONT, QUOTA_BAR_BACK, STATISTICS_TABLE,
		STATISTICS_DESC, STATISTICS_ABSOLUTE, STATISTICS_PERCENT
	}

	public static final String VERSION = "2.0";

	/** The one text map; texts, messages and instance are the same object. */
	public static final Ressources instance = new Ressources();

	/**
	 * texts and messages are the same object as instance, so a put through any of the names is
	 * seen through all of them.
	 */
	public static final Ressources texts = instance;

	public static final Ressources messages = instance;

	/** Set by AdminActionHandler to the file-based accessor. */
	public static RessourceMap map;

	/**
	 * Every read and write, including the static helpers, locks this map.
	 */
	private final Map<String, String> entries = new HashMap<String, String>();

	/**
	 * Private, so instance is the only text map.
	 */
	private Ressources()
	{
	}

	/**
	 * Returns the text for the key, or the key itself when no language file defines it.
	 */
	public String get(String key)
	{
		synchronized (entries)
		{
			String text = entries.get(key);
			return text != null ? text : key;
		}
	}

	public String getText(String key)
	{
		return get(key);
	}

	public String getString(String key)
	{
		return get(key);
	}

	public void put(String key, String text)
	{
		synchronized (entries)
		{
			entries.put(key, text);
		}
	}

	/**
	 * Joins the class names, e.g. "default_table user_table"; NONE adds nothing.
	 */
	public static String cssClass(CSS_CLASS... classes)
	{
		StringBuilder sb = new StringBuilder();
		for (CSS_CLASS c : classes)
		{
			// null and NONE add neither a name nor a separator, so cssClass() and cssClass(NONE)
			// both give "".
			if (c == null || c == CSS_CLASS.NONE)
				continue;
			if (sb.length() > 0)
				sb.append(' ');
			// Upper-case constant to lower-case class, e.g. USER_TABLE becomes user_table.
			sb.append(c.name().toLowerCase());
		}
		return sb.toString();
	}

	/**
	 * Builds e.g. &lt;div class="error_msg"&gt;text&lt;/div&gt;.
	 */
	public static String element(DOM_ELEMENT element, String text, CSS_CLASS... classes)
	{
		return buildElement(element, text, null, null, classes);
	}

	/**
	 * Same as element(), with an id attribute unless the id is empty.
	 */
	public static String element(DOM_ELEMENT element, String text, CSS_CLASS css, String id)
	{
		return buildElement(element, text, id, null, css);
	}

	/**
	 * Builds an element with a "for" attribute, e.g. a label of an input.
	 */
	public static String elementFor(DOM_ELEMENT element, String text, CSS_CLASS css, String forId)
	{
		return buildElement(element, text, null, forId, css);
	}

	private static String buildElement(DOM_ELEMENT element, String text, String id, String forId, CSS_CLASS... classes)
	{
		String tag = element.name().toLowerCase();
		StringBuilder sb = new StringBuilder("<").append(tag);
		// An empty id or for value adds no attribute at all.
		if (id != null && !id.isEmpty())
			sb.append(" id=\"").append(id).append('"');
		if (forId != null && !forId.isEmpty())
			sb.append(" for=\"").append(forId).append('"');
		String css = cssClass(classes);
		if (!css.isEmpty())
			sb.append(" class=\"").append(css).append('"');
		sb.append('>');
		// A null text gives an empty element, e.g. <span></span>; the text and the attribute
		// values are appended unchanged.
		if (text != null)
			sb.append(text);
		return sb.append("</").append(tag).append('>').toString();
	}

	/**
	 * True if the line is the header row of a translation CSV: 7 columns, the last naming the
	 * language.
	 */
	public static boolean isCsvHeader(String line, String language)
	{
		if (line == null || language == null)
			return false;
		// Both ';' and ',' separate. Limit -1 keeps trailing empty fields, so "a;b;c;d;e;f;" still
		// counts 7 columns.
		String[] fields = line.split("[;,]", -1);
		if (fields.length != 7)
			return false;
		// One pair of surrounding double quotes is removed. length > 1 keeps a lone '"' from
		// reaching substring(1, 0), which would throw.
		String last = fields[6].trim();
		if (last.length() > 1 && last.startsWith("\"") && last.endsWith("\""))
			last = last.substring(1, last.length() - 1);
		return last.equalsIgnoreCase(language);
	}

	public static String getSurveyHeader(String survey)
	{
		// Falls back to the English word when no language file defines the key, unlike get(),
		// which returns the key itself.
		return get("TXT_SURVEY", "Survey") + ": " + survey;
	}

	public static String getVersionLine()
	{
		return get("TXT_VERSION", "Version") + ": " + VERSION;
	}

	public static String getDateLine()
	{
		// A new SimpleDateFormat on every call, because one instance must not be shared between
		// threads; it uses the default time zone.
		return get("TXT_DATE", "Date") + ": " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * The first line of a text export in HTML, or null when the language files define none.
	 */
	public static String getHtmlHeader()
	{
		// Reads the map directly so that a missing key gives null, not the key.
		synchronized (instance.entries)
		{
			return instance.entries.get("HTML_EXPORT_HEADER");
		}
	}

	private static String get(String key, String fallback)
	{
		synchronized (instance.entries)
		{
			String text = instance.entries.get(key);
			return text != null ? text : fallback;
		}
	}

	/**
	 * isCsvHeader for a language of the translation database (its ISO code).
	 */
	public static boolean isCsvHeader(String line, de.jalvivan.q.translation.model.LANGUAGE language)
	{
		// A null language gives false; otherwise the constant's name is compared, ignoring case.
		return isCsvHeader(line, language == null ? null : language.name());
	}
}
