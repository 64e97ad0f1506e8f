package quabedex.base;

import java.util.LinkedHashMap;
import java.util.Map;

import quabedex.base.misc.JsonMapper;
import quabedex.base.tokenizer.Token;

/** case2json(var): the variable gets the case as a JSON object of variable names and values. */
final class Case2JsonAction extends ScriptAction {

	Case2JsonAction(Token[] params, SurveyScript script) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (DataEntity entity : script.getDataEntityList()) {
			values.put(entity.getName(), entity.getValue());
		}
		assign(0, JsonMapper.toJson(values), script);
	}
}
