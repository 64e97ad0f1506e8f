package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * Quota vars that belong together: "quotagroup NAME = (qv1 qv2 ...)" or the quota vars and
 * prequota vars between "quotagroup NAME begin" and "quotagroup end".
 */
public class QuotaGroup implements NamedObject
{
	private final String name;
	private final List<String> memberNames = new LinkedList<String>();
	private final List<PreQuotaVar> preQuotaVars = new LinkedList<PreQuotaVar>();

	public QuotaGroup(String p_name, String p_definition, SurveyScript p_script) {
		this(p_script, p_name);
		// Strips one outer pair of parentheses with the blanks around it, so "(qv1 qv2)" is parsed
		// as "qv1 qv2".
		for (Token token : Token.parse(p_definition.replaceAll("^\\s*\\(|\\)\\s*$", ""))) {
			// Only tokens of type 2 become member names, in their written order.
			if (token.getType() == 2) {
				memberNames.add(token.getValue());
			}
		}
	}

	public QuotaGroup(SurveyScript p_script, String p_name) {
		// The script is not kept.
		this.name = p_name;
	}

	@Override
	public final String getName() {
		return name;
	}

	public final void addQuotaVar(QuotaVar p_var) {
		// Members are kept by name, and duplicates are not filtered.
		memberNames.add(p_var.getName());
	}

	public final void addPreQuotaVar(PreQuotaVar p_var) {
		preQuotaVars.add(p_var);
	}
}
