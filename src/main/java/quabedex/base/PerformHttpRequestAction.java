package quabedex.base;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;

/**
 * performhttprequest { url = x  method = "POST"  header = "Name: value"  body = x  response = var
 * status = var }: sends the request (GET without a body, POST with one, unless a method is
 * given); the answer's body and status code go to the named variables. Texts get the script's
 * text replacements; header may be given more than once.
 */
final class PerformHttpRequestAction extends ScriptAction {
	private final Map<String, Token[]> settings = new HashMap<String, Token[]>();
	private final List<Token[]> headers = new LinkedList<Token[]>();

	PerformHttpRequestAction(Token[] body) {
		for (Token statement : body) {
			Token[] tokens = ((GroupToken) statement).getTokens();
			// A statement needs a key, the token type checked here and at least one value token.
			// Shorter ones are ignored.
			if (tokens.length > 2 && tokens[1].getType() == 8) {
				String key = tokens[0].getText().toLowerCase();
				if (key.equals("header")) {
					// Headers keep their order and may repeat. Any other key given twice keeps the
					// last value.
					headers.add(Token.subArray(tokens, 2));
				} else {
					settings.put(key, Token.subArray(tokens, 2));
				}
			}
		}
	}

	private String setting(String key, SurveyScript script) {
		Token[] value = settings.get(key);
		return value == null ? null : replace(text(value, script), script);
	}

	@Override
	void execute(SurveyScript script) {
		String url = setting("url", script);
		String body = setting("body", script);
		String method = setting("method", script);
		if (method == null) {
			// A method given in the script overrides this default, with or without a body.
			method = body == null ? "GET" : "POST";
		}
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method.toUpperCase(),
					body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
			for (Token[] header : headers) {
				String line = replace(text(header, script), script);
				// A header line needs a colon. Without one the substring throws, and the whole
				// request is only logged.
				int colon = line.indexOf(':');
				request.header(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
			if (settings.containsKey("response")) {
				// The variable name is the first value token as written, with no text replacement.
				script.getVariableChecked(settings.get("response")[0].getText()).setValue(response.body());
			}
			if (settings.containsKey("status")) {
				script.getVariableChecked(settings.get("status")[0].getText()).setValue(new Value(response.statusCode()));
			}
		} catch (IOException | RuntimeException e) {
			script.logError("performhttprequest " + url + ": " + e.getMessage());
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller can see it. Nothing is logged.
			Thread.currentThread().interrupt();
		}
	}
}
