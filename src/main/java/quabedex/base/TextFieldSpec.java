package quabedex.base;

import quabedex.base.enums.TEXTFIELD;
import quabedex.base.tokenizer.Token;

/**
 * The value of ExportText / ExportTitle of a question: a text of its own ("custom", given as a
 * string) or the name of a field kind.
 */
public class TextFieldSpec
{
	private final TEXTFIELD fieldType;
	private String text;
	private TextElement element;

	private TextFieldSpec(TEXTFIELD p_type, String p_text) {
		this.fieldType = p_type;
		this.text = p_text;
	}

	/** exporttext = "text" or exporttext = KIND; null (after logging) for anything else */
	public static TextFieldSpec parse(Token[] p_tokens, Logger p_logger) {
		Token[] tokens = Token.compact(p_tokens);
		// Three tokens with type 8 in the middle: the third is a custom text if of type 3, a field
		// kind name if of type 2.
		if (tokens.length == 3 && tokens[1].getType() == 8) {
			if (tokens[2].getType() == 3) {
				return new TextFieldSpec(TEXTFIELD.custom, tokens[2].getValue());
			}
			if (tokens[2].getType() == 2) {
				try {
					// The name is lower-cased before valueOf, so only lower-case enum constants
					// match and case in the script does not matter.
					return new TextFieldSpec(TEXTFIELD.valueOf(tokens[2].getValue().toLowerCase()), null);
				} catch (IllegalArgumentException e) {
					p_logger.error("invalid text field: " + tokens[2].getValue());
					return null;
				}
			}
		}
		// Two tokens whose second is of type 3 also give a custom text.
		if (tokens.length == 2 && tokens[1].getType() == 3) {
			return new TextFieldSpec(TEXTFIELD.custom, tokens[1].getValue());
		}
		p_logger.error("invalid definition: " + Token.join(p_tokens));
		return null;
	}

	public final TEXTFIELD getFieldType() {
		return fieldType;
	}

	public final String getText() {
		// Once an element is set, its current text replaces the parsed one.
		return element != null ? element.toString() : text;
	}

	public final void setText(TextElement p_element) {
		this.element = p_element;
	}
}
