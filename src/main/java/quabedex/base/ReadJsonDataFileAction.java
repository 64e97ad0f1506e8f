package quabedex.base;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import quabedex.base.misc.JsonMapper;

/**
 * readjsondatafile("file"): reads a JSON object from the file in the survey's folder and loads
 * each member into the variable of the same name, as preload values are.
 */
class ReadJsonDataFileAction extends ScriptAction {
	private final String path;

	ReadJsonDataFileAction(String path) {
		this.path = path;
	}

	@Override
	final void execute(SurveyScript script) {
		JsonObject data;
		// Read as UTF-8 from the path exactly as given.
		try (Reader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			data = JsonMapper.fromJson(in, JsonObject.class);
		} catch (IOException | RuntimeException e) {
			script.logError("cannot read json data file " + path + ": " + e.getMessage());
			return;
		}
		// A null result leaves the variables as they are.
		if (data == null) {
			return;
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Map.Entry<String, JsonElement> member : data.entrySet()) {
			JsonElement value = member.getValue();
			// JSON null becomes "", a primitive its plain text ("x" without quotes, 3 as "3"), and
			// an array or object its JSON text, e.g. [1,2].
			values.put(member.getKey(), value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString());
		}
		script.setVariableValues(values);
	}
}
