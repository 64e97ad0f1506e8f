package quabedex.base;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import quabedex.base.tokenizer.Token;

/**
 * rsaencrypt(target, text, publickey): the public key is X.509 in Base64, with or without PEM
 * lines; target gets the RSA/ECB/PKCS1Padding cipher text in Base64.
 */
final class RsaEncryptAction extends ScriptAction {

	RsaEncryptAction(Token[] params) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		try {
			// Drops PEM lines such as "-----BEGIN PUBLIC KEY-----" and all whitespace, leaving the
			// bare Base64 for the X.509 spec.
			String key = text(2, script).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
			// The text is encoded as UTF-8; PKCS#1 padding limits it to the key length in bytes
			// minus 11.
			assign(0, Base64.getEncoder().encodeToString(cipher.doFinal(text(1, script).getBytes(StandardCharsets.UTF_8))), script);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			script.logError("rsaencrypt: " + e.getMessage());
		}
	}
}
