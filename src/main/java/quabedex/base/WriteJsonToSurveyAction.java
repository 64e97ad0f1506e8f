package quabedex.base;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import quabedex.base.misc.JsonMapper;
import quabedex.base.tokenizer.Token;

/**
 * writejsontosurvey(["file",] "name", (expr)): stores the value of the expression as member name
 * of the JSON object in the file of the survey's folder (by default named as the survey); the
 * other members of the file stay.
 */
final class WriteJsonToSurveyAction extends ScriptAction {
	private final String file;
	private final String name;
	private final Token[] expr;

	WriteJsonToSurveyAction(String file, String name, Token[] expr) {
		this.file = file;
		this.name = name;
		this.expr = expr;
	}

	@Override
	void execute(SurveyScript script) {
		File target = new File(script.getDirectory(), file);
		try {
			JsonObject data = null;
			// A file that does not exist, or one that reads as null, starts a new empty object.
			if (target.exists()) {
				try (Reader in = Files.newBufferedReader(target.toPath(), StandardCharsets.UTF_8)) {
					data = JsonMapper.fromJson(in, JsonObject.class);
				}
			}
			if (data == null) {
				data = new JsonObject();
			}
			Value value = value(expr, script);
			// The number goes through toString, so 3.0 is stored as 3 and 2.5 as 2.5. A missing
			// value becomes JSON null. NaN or Infinity makes BigDecimal throw, which is logged
			// below and leaves the file unchanged.
			data.add(name, value.isMissing() ? JsonNull.INSTANCE : new JsonPrimitive(new BigDecimal(value.toString())));
			// The whole file is rewritten, and a member with the same name is replaced.
			try (Writer out = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
				out.write(JsonMapper.toJson(data));
			}
		} catch (IOException | RuntimeException e) {
			// Errors are logged and not thrown, so the script goes on.
			script.logError("writejsontosurvey " + target + ": " + e.getMessage());
		}
	}
}
