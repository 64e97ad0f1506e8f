package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;

/**
 * finishforward = { url = "https://...?id=%_respid%"  delay = 3  flt = condition }: after the
 * interview the finished page forwards to the address (variables in %...% replaced), when the
 * optional condition holds.
 */
public class FinishForward
{
	private TextElement url;
	private int delay;
	private Condition filter;
	private SurveyScript script;

	public FinishForward(Token[] p_body, SurveyScript p_script) {
		this.script = p_script;
		for (Token statement : p_body) {
			// A group token gives its tokens; any other token is an entry on its own.
			Token[] tokens = statement.getType() == 1 ? ((GroupToken) statement).getTokens() : new Token[] { statement };
			// Split at tokens of type 8: exactly one key token before, and a non-empty value
			// after.
			List<Token[]> parts = Token.splitAt(tokens, 8);
			if (parts.size() != 2 || parts.get(0).length != 1 || parts.get(1).length == 0) {
				p_script.getLogger().error("finishforward: invalid entry " + Token.join(tokens));
				continue;
			}
			String key = parts.get(0)[0].getText().toLowerCase();
			Token[] value = parts.get(1);
			if (key.equals("url") && value.length == 1) {
				// The address keeps its %...% variables; they are replaced each time getTarget()
				// runs.
				url = new ReplacingTextElement("", value[0].getValue(), p_script);
			} else if (key.equals("delay") && value.length == 1 && ScriptValueParser.isInteger(value[0].getValue())) {
				delay = ScriptValueParser.parseInt(value[0].getValue());
			} else if (key.equals("flt")) {
				// flt takes all value tokens as its condition.
				filter = new Condition(value);
			} else {
				p_script.getLogger().error("finishforward: invalid entry " + Token.join(tokens));
			}
		}
		// Without url, getTarget() always returns null.
		if (url == null) {
			p_script.getLogger().error("finishforward: url missing");
		}
	}

	public final void init(SurveyScript p_script) {
		// Replaces the constructor's script, so getTarget() evaluates against this one.
		this.script = p_script;
		if (url != null) {
			url.init(p_script);
		}
		if (filter != null) {
			filter.init(p_script);
		}
	}

	/** the target now, or null without url or while the condition does not hold */
	public final ForwardTarget getTarget() {
		if (url == null || filter != null && !filter.evaluate()) {
			return null;
		}
		// Evaluated again on each call, so the address reflects the variables' current values.
		url.evaluate(script);
		return new ForwardTarget(url.toString(), delay);
	}
}
