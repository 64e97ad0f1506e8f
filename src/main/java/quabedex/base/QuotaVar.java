package quabedex.base;

import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;

/**
 * quotavar NAME = condition: a quota cell of the script. The respondent falls into the cell while
 * the condition holds (isActive); the value is the cell's current count in the survey's quota list,
 * read anew on every access.
 */
public class QuotaVar extends DerivedVariable
{
	private final Condition condition;

	public QuotaVar(Token[] p_tokens, SurveyScript p_script) {
		super(p_tokens[1].getValue(), VARTYPE.QUOTA, p_script);
		// The condition starts at the third token, or at the fourth when p_tokens[2] has type 8.
		Token[] expression = Token.subArray(p_tokens, p_tokens[2].getType() == 8 ? 3 : 2);
		// A condition consisting of a single GroupToken is replaced by its inner tokens.
		if (expression.length == 1 && expression[0].getType() == 4) {
			expression = ((GroupToken) expression[0]).getTokens();
		}
		condition = new Condition(expression);
		// No input range, since the value is read-only.
		setInputRange(null);
	}

	@Override
	public void init() {
		condition.init(script);
	}

	/** true while the respondent belongs to this quota cell */
	public final boolean isActive() {
		return condition.evaluate();
	}

	/** the quota's entry in the survey's quota list, or null */
	public final QuotaEntity getEntity() {
		// Scans the repository's list on every call, matching names exactly, so each read sees the
		// counts returned at that moment.
		for (QuotaEntity entity : script.getRepository().getQuotas(script.getSurveyId())) {
			if (entity.getName().equals(name)) {
				return entity;
			}
		}
		return null;
	}

	@Override
	public Value getValue() {
		QuotaEntity entity = getEntity();
		// An unknown quota reads as an empty Value.
		return entity == null ? new Value() : new Value(entity.current);
	}

	@Override
	public String getText() {
		return getValue().toString();
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
