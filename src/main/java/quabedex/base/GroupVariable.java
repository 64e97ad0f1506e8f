package quabedex.base;

import java.util.LinkedHashMap;
import java.util.Map;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenizerException;

/**
 * "group name" followed by lines "code "text"" (or "code = "text""): a set of coded texts. The
 * value is a code; the text is the text of that code. The texts are text elements name_code, so
 * they are translated. The first line of another form ends the group and is read as the next
 * command.
 */
public final class GroupVariable extends ValueVariable {
	private final Map<Integer, TextElement> texts = new LinkedHashMap<Integer, TextElement>();

	public GroupVariable(String name, DefinitionReader reader, SurveyScript script) {
		super(name, VARTYPE.GROUP, script);
		while (reader.hasNext()) {
			Token[] tokens;
			try {
				tokens = reader.next().tokenize();
			} catch (TokenizerException e) {
				script.getLogger().error("group " + name + ": " + e.getMessage());
				continue;
			}
			// In the three-token form with a type 8 token in the middle, that token is dropped,
			// leaving the same pair as code "text".
			Token[] entry = tokens.length == 3 && tokens[1].getType() == 8 ? new Token[] { tokens[0], tokens[2] } : tokens;
			// Any other line ends the group; it is pushed back so the caller reads it as the next
			// command.
			if (entry.length != 2 || entry[0].getType() != 2 || entry[1].getType() != 3 || !ScriptValueParser.isInteger(entry[0].getValue())) {
				reader.pushBack();
				break;
			}
			int code = ScriptValueParser.parseInt(entry[0].getValue());
			// A duplicate code is reported, and the later text replaces the earlier one.
			if (texts.containsKey(code)) {
				script.getLogger().error("group " + name + ": duplicate code " + code);
			}
			// Named name_code, e.g. region_3 for code 3 of group region.
			texts.put(code, script.addTextElement(name + "_" + code, entry[1].getValue()));
		}
		if (texts.isEmpty()) {
			script.getLogger().warning("group " + name + " without entries");
		}
	}

	@Override
	public String getValueText() {
		// The stored value is the code itself, not its text.
		return value.toString();
	}

	@Override
	public String getText() {
		if (value.isMissing()) {
			return "";
		}
		// The cast truncates, so 2.7 looks up code 2.
		TextElement text = texts.get((int) value.value);
		// An unknown code gives an empty text.
		if (text == null) {
			return "";
		}
		text.evaluate(script);
		return text.toString();
	}
}
