/*
 * Checks an assertion only when its IF test holds, and otherwise checks the optional ELSE
 * assertion. The constructor splits the tokens at the first ELSE. The THEN part is handled by the
 * inherited parsing, and the ELSE part is built as a separate AssertBlock. init() must run before
 * check(), so that the test and both branches are bound to the script.
 */
package quabedex.base;

import java.util.Arrays;

import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;

/**
 * A conditional assertion: IF (test) ASSERT (condition) ["message"] [ELSE ASSERT (condition)
 * ["message"]]. Only the branch chosen by the test is checked.
 */
public class IfAssertBlock extends AssertBlock
{
	private Condition test;
	private AssertBlock otherwise;

	public IfAssertBlock(String p_state, Token[] p_tokens, SurveyScript p_script, int p_counter, String p_questionName, int p_level) {
		super(p_state, p_tokens, p_script, p_counter, p_questionName, p_level);
		// A group token (type 4) contributes its inner tokens as the test; any other token forms
		// the test on its own.
		Token[] testTokens = p_tokens[1].getType() == 4 ? ((GroupToken) p_tokens[1]).getTokens() : new Token[] { p_tokens[1] };
		test = new Condition(testTokens);
		int elsePos = -1;
		// The search for ELSE skips the first three tokens, so for IF (a) ASSERT (b) ELSE ASSERT
		// (c) the THEN tokens are [(b)].
		for (int i = 3; i < p_tokens.length; i++) {
			if (p_tokens[i].getType() == 2 && p_tokens[i].getText().equalsIgnoreCase("else")) {
				elsePos = i;
				break;
			}
		}
		Token[] thenTokens = Arrays.copyOfRange(p_tokens, 3, elsePos < 0 ? p_tokens.length : elsePos);
		parse(thenTokens, p_script);
		if (elsePos >= 0) {
			Token[] rest = Arrays.copyOfRange(p_tokens, elsePos + 1, p_tokens.length);
			// ELSE must be followed by ASSERT and at least one more token.
			if (rest.length > 1 && rest[0].getText().equalsIgnoreCase("assert")) {
				otherwise = new AssertBlock(p_state, Token.subArray(rest, 1), p_script, p_counter, p_questionName, p_level);
			} else {
				p_script.getLogger().error("assertion " + p_state + ": ELSE must be followed by ASSERT");
			}
		}
	}

	@Override
	public void init(SurveyScript p_script) {
		super.init(p_script);
		test.init(p_script);
		if (otherwise != null) {
			otherwise.init(p_script);
		}
	}

	@Override
	public String check() {
		if (test.evaluate()) {
			return super.check();
		}
		// When the test fails and there is no ELSE branch, check returns null.
		return otherwise != null ? otherwise.check() : null;
	}
}
