/*
 * Produces a key in the form aesencrypt and aesdecrypt read: 32 random bytes, which are 44
 * characters in Base64.
 */
package quabedex.base;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.KeyGenerator;

import quabedex.base.tokenizer.Token;

/** aesrandomkey(target): target gets a new random 256 bit AES key in Base64. */
final class AesRandomKeyAction extends ScriptAction {

	AesRandomKeyAction(Token[] params) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			assign(0, Base64.getEncoder().encodeToString(generator.generateKey().getEncoded()), script);
		} catch (NoSuchAlgorithmException e) {
			script.logError("aesrandomkey: " + e.getMessage());
		}
	}
}
