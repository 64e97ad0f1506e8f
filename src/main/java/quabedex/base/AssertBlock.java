package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;

/**
 * An assertion of a question or screen: ASSERT(condition) or ASSERT(condition, "message"). The
 * answers pass while the condition holds; otherwise the message (or, without one, the condition
 * as written) is shown. The state name (e.g. q1_assrt_1) names the assertion in messages.
 */
public class AssertBlock
{
	protected final String state;
	private Condition condition;
	private String conditionText;
	private String message;

	public AssertBlock(String p_state, Token[] p_tokens, SurveyScript p_script, int p_counter, String p_questionName, int p_level) {
		this.state = p_state;
		// An IfAssertBlock is not parsed here.
		if (!(this instanceof IfAssertBlock)) {
			parse(p_tokens, p_script);
		}
	}

	/** takes the condition and the optional message of an assertion */
	protected final void parse(Token[] p_tokens, SurveyScript p_script) {
		Token[] tokens = p_tokens;
		// A lone group token is unwrapped so its inside is split.
		if (tokens.length == 1 && tokens[0].getType() == 4) {
			tokens = ((GroupToken) tokens[0]).getTokens();
		}
		List<Token[]> parts = Token.splitAt(tokens, 7);
		Token[] last = parts.get(parts.size() - 1);
		// A last part that is one type-3 token is the message; dropping two tokens removes it and
		// the type-7 token before it.
		if (parts.size() > 1 && last.length == 1 && last[0].getType() == 3) {
			message = last[0].getValue();
			tokens = java.util.Arrays.copyOf(tokens, tokens.length - 2);
		} else if (tokens.length > 1 && tokens[tokens.length - 1].getType() == 3) {
			message = tokens[tokens.length - 1].getValue();
			tokens = java.util.Arrays.copyOf(tokens, tokens.length - 1);
		}
		// Unwrap again, as the condition may be grouped once the message is gone.
		if (tokens.length == 1 && tokens[0].getType() == 4) {
			tokens = ((GroupToken) tokens[0]).getTokens();
		}
		// The condition stays null, so check always passes.
		if (tokens.length == 0) {
			p_script.getLogger().error("assertion " + state + " without condition");
			return;
		}
		conditionText = Token.join(tokens);
		condition = new Condition(tokens);
	}

	public void init(SurveyScript p_script) {
		if (condition != null) {
			condition.init(p_script);
		}
	}

	/** null when the assertion holds, else the message to show */
	public String check() {
		if (condition == null || condition.evaluate()) {
			return null;
		}
		return message != null ? message : conditionText;
	}
}
