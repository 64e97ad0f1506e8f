/*
 * Splits the Base64-decoded data into its first 16 bytes, used as the CBC IV, and the rest, used
 * as the cipher text. The Base64 key becomes the AES key, and the decrypted bytes are read as
 * UTF-8 into the target.
 */
package quabedex.base;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import quabedex.base.tokenizer.Token;

/** aesdecrypt(target, data, key): the reverse of aesencrypt. */
final class AesDecryptAction extends ScriptAction {

	AesDecryptAction(Token[] params) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		try {
			byte[] data = Base64.getDecoder().decode(text(1, script).trim());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Data shorter than 16 bytes makes the IV constructor throw IllegalArgumentException.
			// A wrong key length or bad padding throws a GeneralSecurityException. Either is
			// logged, and the target keeps its value.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(text(2, script).trim()), "AES"), new IvParameterSpec(data, 0, 16));
			assign(0, new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8), script);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			script.logError("aesdecrypt: " + e.getMessage());
		}
	}
}
