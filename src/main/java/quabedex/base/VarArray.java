package quabedex.base;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * A list of variables addressed by position, "vararray name = (v1, v2, v3)", indexed 1 to size.
 * The names are resolved by init, after the whole script is read.
 */
public final class VarArray {
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final SurveyScript script;
	private Variable2[] variables = new Variable2[0];

	public VarArray(String name, Token[] tokens, SurveyScript script) {
		this.name = name;
		this.script = script;
		// Only tokens of type 2 are taken as names. Every other entry is logged and skipped, so it
		// takes no position and the positions after it move up.
		for (Token t : Token.compact(tokens)) {
			if (t.getType() == 2) {
				names.add(t.getValue());
			} else {
				script.getLogger().error("vararray " + name + ": invalid entry " + t.getText());
			}
		}
	}

	public final void init() {
		// Before init the array is empty, so size is 0 and getVariable always returns null. An
		// unknown name keeps its slot as null, so the positions after it stay where they are.
		variables = new Variable2[names.size()];
		for (int i = 0; i < variables.length; i++) {
			variables[i] = script.getVariable(names.get(i));
			if (variables[i] == null) {
				script.getLogger().error("vararray " + name + ": unknown variable " + names.get(i));
			}
		}
	}

	public final int size() {
		return variables.length;
	}

	/**
	 * The variable at index (1 to size), or null outside or when unknown.
	 */
	public final Variable2 getVariable(int index) {
		if (index < 1 || index > variables.length) {
			return null;
		}
		// Positions start at 1: index 1 is variables[0].
		return variables[index - 1];
	}
}
