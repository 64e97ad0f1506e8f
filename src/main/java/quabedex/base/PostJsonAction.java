/*
 * Sends a JSON POST. execute evaluates both arguments and applies the script's text replacements,
 * then sends the request with a new HttpClient and waits for the status code.
 */
package quabedex.base;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import quabedex.base.tokenizer.Token;

/**
 * postjson("url", "json"): posts the JSON text, with the script's text replacements, to the
 * url; an answer other than 2xx is logged.
 */
final class PostJsonAction extends ScriptAction {

	PostJsonAction(Token[] params) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		String url = replace(text(0, script), script);
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json; charset=UTF-8")
					.POST(HttpRequest.BodyPublishers.ofString(replace(text(1, script), script))).build();
			int status = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
			// Integer division gives the status class, so 200 to 299 pass, while e.g. 302 or 404
			// are logged.
			if (status / 100 != 2) {
				script.logError("postjson " + url + ": status " + status);
			}
		} catch (IOException | IllegalArgumentException e) {
			script.logError("postjson " + url + ": " + e.getMessage());
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the calling thread still sees it. Nothing is
			// logged.
			Thread.currentThread().interrupt();
		}
	}
}
