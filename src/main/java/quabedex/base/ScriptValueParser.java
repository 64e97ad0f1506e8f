package quabedex.base;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;

/**
 * Reading of command values and numbers. A command line is "keyword value", "keyword = value",
 * "keyword (value)" or "keyword = (value)".
 */
public final class ScriptValueParser {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private ScriptValueParser() {
	}

	/** the value tokens of a command line: after the keyword and an "=", out of a single ( ) group */
	private static Token[] valueTokens(Token[] tokens) {
		// A keyword alone, or nothing, has no value.
		if (tokens == null || tokens.length < 2) {
			return new Token[0];
		}
		Token[] rest = Token.subArray(tokens, 1);
		// Drops the "=" of "keyword = value".
		if (rest.length > 0 && rest[0].getType() == 8) {
			rest = Token.subArray(rest, 1);
		}
		// Only a lone group is unwrapped; "(a) b" stays as written.
		if (rest.length == 1 && rest[0].getType() == 4) {
			rest = ((GroupToken) rest[0]).getTokens();
		}
		return rest;
	}

	/**
	 * The value of a command line: a single word or string as such (a string without its quotes),
	 * several tokens as written. Null, after logging, when there is no value.
	 */
	public static String parseText(Token[] tokens, Logger logger) {
		Token[] value = valueTokens(tokens);
		if (value.length == 0) {
			// Logged only when there was a keyword.
			if (tokens != null && tokens.length > 0) {
				logger.error("missing value: " + Token.join(tokens));
			}
			return null;
		}
		if (value.length == 1) {
			return value[0].getType() == 3 ? value[0].getValue() : value[0].getText();
		}
		return Token.join(value);
	}

	/**
	 * Like parseText, but "" when there is no value.
	 */
	public static String parseValue(Token[] tokens, Logger logger) {
		String value = parseText(tokens, logger);
		return value == null ? "" : value;
	}

	/**
	 * The name after the keyword, e.g. gender in "singleq gender"; null, after logging, when there
	 * is none.
	 */
	public static String parseName(Token[] tokens, Logger logger) {
		// Unlike parseText, tokens must not be null here.
		if (tokens.length >= 2 && tokens[1].getType() == 2) {
			return tokens[1].getValue();
		}
		logger.error("missing name: " + Token.join(tokens));
		return null;
	}

	/**
	 * true/yes/on/1 and false/no/off/0, in any case; anything else is logged and gives false.
	 */
	public static boolean parseBoolean(String value, Logger logger) {
		// Null counts as "", which is logged and gives false.
		String v = value == null ? "" : value.trim().toLowerCase();
		switch (v) {
			case "true":
			case "yes":
			case "on":
			case "1":
				return true;
			case "false":
			case "no":
			case "off":
			case "0":
				return false;
			default:
				logger.error("invalid boolean value: " + value);
				return false;
		}
	}

	/**
	 * "keyword = {actions}" gives a new action block, "keyword = name" the action block of that
	 * name. Null, after logging, otherwise.
	 */
	public static ActionBlock parseActionBlock(Token[] tokens, SurveyScript script) {
		// The value is everything after the keyword and an optional "=".
		Token[] value = tokens.length > 1 && tokens[1].getType() == 8 ? Token.subArray(tokens, 2) : Token.subArray(tokens, 1);
		if (value.length == 1 && value[0].getType() == 6) {
			return new ActionBlock(tokens[0].getText(), ((GroupToken) value[0]).getTokens(), script);
		}
		if (value.length == 1 && value[0].getType() == 2) {
			ActionBlock block = script.getActionBlock(value[0].getText());
			if (block == null) {
				script.getLogger().error("ActionBlock " + value[0].getText() + " not found");
			}
			return block;
		}
		script.getLogger().error("invalid action block: " + Token.join(tokens));
		return null;
	}

	/**
	 * The tokens of a label list: the value tokens of the line; from a { } group its statements,
	 * one label per line, joined by "," separators.
	 */
	private static Token[] labelTokens(Token[] tokens) {
		Token[] value = valueTokens(tokens);
		if (value.length == 1 && value[0].getType() == 6) {
			// The separator is a parsed "," token, so ScriptBlock splits the entries at it like
			// written commas.
			Token separator = Token.parse(",")[0];
			List<Token> all = new ArrayList<Token>();
			for (Token statement : ((GroupToken) value[0]).getTokens()) {
				if (!all.isEmpty()) {
					all.add(separator);
				}
				// Each statement of the group must itself be a group token.
				for (Token t : ((GroupToken) statement).getTokens()) {
					all.add(t);
				}
			}
			value = all.toArray(new Token[all.size()]);
		}
		return value;
	}

	/**
	 * Labels("a", "b") and AddLabels(...); the texts are named after the question, those of
	 * AddLabels with "_add".
	 */
	public static ScriptBlock parseLabels(Token[] tokens, String questionName, SurveyScript script) {
		// The keyword is matched in any case.
		String blockName = tokens[0].getText().equalsIgnoreCase("addlabels") ? questionName + "_add" : questionName;
		return parseLabelBlock(tokens, questionName, blockName, script);
	}

	public static ScriptBlock parseGridItems(Token[] tokens, String questionName, SurveyScript script) {
		return parseLabelBlock(tokens, questionName, questionName + "_gi", script);
	}

	/**
	 * A label list whose texts are named labelId_code; null, after logging, without labels.
	 */
	public static ScriptBlock parseLabelBlock(Token[] tokens, String questionName, String labelId, SurveyScript script) {
		Token[] labels = labelTokens(tokens);
		if (labels.length == 0) {
			script.getLogger().error(questionName + ": missing labels: " + Token.join(tokens));
			return null;
		}
		return new ScriptBlock(labelId, labels, questionName, script, null, true);
	}

	public static boolean isInteger(String text) {
		// The pattern admits any length; parseInt then rejects values beyond int, e.g.
		// "99999999999" gives false.
		if (text == null || !text.trim().matches("[+-]?[0-9]+")) {
			return false;
		}
		try {
			Integer.parseInt(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isInt(String text) {
		return isInteger(text);
	}

	/**
	 * A number with "." or "," as decimal point, e.g. 3, -2.5 or 0,75.
	 */
	public static boolean isDecimal(String text) {
		// "5." and ".5" count as decimals, a lone "." does not.
		return text != null && text.trim().matches("[+-]?([0-9]+([.,][0-9]*)?|[.,][0-9]+)");
	}

	/**
	 * The whole number of the text (decimals cut off); 0 for empty or unreadable text.
	 */
	public static int parseInt(String text) {
		// The cast keeps the low 32 bits, e.g. 4294967297 gives 1.
		return (int) parseLong(text);
	}

	public static int toInt(String text) {
		return parseInt(text);
	}

	public static int parseNumber(String text) {
		return parseInt(text);
	}

	public static long parseLong(String text) {
		if (text == null) {
			return 0L;
		}
		String t = text.trim();
		try {
			return Long.parseLong(t.startsWith("+") ? t.substring(1) : t);
		} catch (NumberFormatException e) {
			// A decimal is cut toward zero, e.g. "2,7" gives 2 and "-2.7" gives -2.
			return isDecimal(t) ? (long) parseDouble(t) : 0L;
		}
	}

	/**
	 * The number of the text, "," counting as decimal point; 0 for empty or unreadable text.
	 */
	public static double parseDouble(String text) {
		if (text == null) {
			return 0.0;
		}
		try {
			// "1,5" gives 1.5, but "1.000,5" becomes "1.000.5" and gives 0.
			return Double.parseDouble(text.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	public static String randomString(int length) {
		StringBuilder out = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from the 62 letters and digits.
			out.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
		}
		return out.toString();
	}

	/**
	 * The SHA-256 hash of the text in UTF-8, as lowercase hex digits.
	 */
	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder out = new StringBuilder();
			for (byte b : digest) {
				// Two hex digits per byte, so the result has 64 characters.
				out.append(String.format("%02x", b & 0xff));
			}
			return out.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The parts of the text between the separators; a "\r" before a "\n" separator is dropped.
	 */
	public static String[] split(String text, char separator) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int end;
		// n separators give n+1 parts; empty text gives one empty part; null text throws.
		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.add(trimCr(text.substring(start, end), separator));
			start = end + 1;
		}
		parts.add(trimCr(text.substring(start), separator));
		return parts.toArray(new String[parts.size()]);
	}

	private static String trimCr(String part, char separator) {
		if (separator == '\n' && part.endsWith("\r")) {
			return part.substring(0, part.length() - 1);
		}
		return part;
	}

	/**
	 * The text without HTML tags; &nbsp;, &lt;, &gt;, &quot; and &amp; become their characters.
	 */
	public static String stripHtml(String text) {
		if (text == null) {
			return null;
		}
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return text.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&amp;", "&");
	}

	/**
	 * The questions section of the legacy variable include: for each question with a variable
	 * that has a column, once, the question's name and the codes and texts of its labels.
	 */
	public static void writeLegacyVarInc(Collection<Variable2> variables, ExportWriter out, Colmap colmap) {
		Set<Question> written = new HashSet<Question>();
		for (Variable2 var : variables) {
			// A variable without a column (0 or less) is not exported and is skipped.
			if (colmap.getColumn(var.getExportName()) <= 0)
				continue;
			for (Question question : var.script.getQuestions().values()) {
				// written.add is false for a question already written, so each question appears
				// once.
				if (question.getVariables().contains(var) && written.add(question)) {
					writeQuestion(question, out);
				}
			}
		}
	}

	/**
	 * The questions section of the variable include: for each question of the block's screens,
	 * in screen order, its name and the codes and texts of its labels.
	 */
	public static void writeVarInc(ExportWriter out, Colmap colmap, Block block) {
		if (block == null) {
			return;
		}
		for (Screen2 screen : block.getScreens().values()) {
			for (Question question : screen.getQuestions()) {
				writeQuestion(question, out);
			}
		}
	}

	private static void writeQuestion(Question question, ExportWriter out) {
		String text = question.getDefinition().getText();
		// Double quotes become single quotes so the quoted text stays one field.
		out.addLine(question.getName() + (text != null ? " \"" + stripHtml(text).replace('"', '\'') + "\"" : ""));
		if (question instanceof ChoiceQuestion) {
			for (LabelEntry label : ((ChoiceQuestion) question).getLabelList().getLabels()) {
				out.addLine("  " + label.getCode() + " \"" + stripHtml(label.getText().toString()).replace('"', '\'') + "\"");
			}
		}
		// A blank line ends each question.
		out.addLine("");
	}
}
