/*
 * Makes a fresh 16-byte IV on every call, so encrypting the same text twice gives different
 * output.
 */
package quabedex.base;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import quabedex.base.tokenizer.Token;

/**
 * aesencrypt(target, text, key): the Base64 key (see aesrandomkey) encrypts the text with
 * AES/CBC/PKCS5Padding; target gets Base64 of the random IV followed by the cipher text.
 */
final class AesEncryptAction extends ScriptAction {

	AesEncryptAction(Token[] params) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Key text that is not Base64 throws IllegalArgumentException, and a key of the wrong
			// length throws InvalidKeyException. Both are logged, and the target keeps its value.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(text(2, script).trim()), "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text(1, script).getBytes(StandardCharsets.UTF_8));
			// For a 5-byte text, PKCS5 padding fills one 16-byte block, so out is 32 bytes and 44
			// Base64 characters. aesdecrypt splits this again at 16.
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			assign(0, Base64.getEncoder().encodeToString(out), script);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			script.logError("aesencrypt: " + e.getMessage());
		}
	}
}
