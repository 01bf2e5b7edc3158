/*
 * Encrypts and decrypts strings with AES in CBC mode under a key derived once, in the constructor,
 * from the configured pass phrase. encrypt draws a fresh random IV per call and returns Base64 of
 * the IV followed by the cipher text; decrypt splits that layout apart, so both sides need the
 * same pass phrase. Failures surface as EvnoriaException.
 */
package norbelio.misc;

import com.evnoria.EvnoriaException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import norbelio.basic.AuthConfigSingleton;

/**
 * Reversible encryption of stored passwords (sys_user_master.password when
 * AuthConfigSingleton.isEncryptPasswordsFlag() is set). AES with a key made from the pass
 * phrase of conf/auth.conf; the text is Base64 of a random IV followed by the cipher text.
 */
public class StringEncrypter {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * AES block size; decrypt takes the first 16 decoded bytes as the IV.
	 */
	private static final int IV_LENGTH = 16;

	private SecretKeySpec key;

	public StringEncrypter() throws EvnoriaException {
		String passPhrase = AuthConfigSingleton.getInstance().getEncryptionKey();
		if (passPhrase == null || passPhrase.equals("")) {
			throw new EvnoriaException("StringEncrypter: no <encryptionKey> in conf/" + AuthConfigSingleton.CONFIG_FILE);
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(passPhrase.getBytes("UTF-8"));
			// AES-128 key from the first 16 of the 32 SHA-256 bytes, so one pass phrase always
			// yields the same key.
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (Exception e) {
			throw new EvnoriaException("StringEncrypter: " + e);
		}
	}

	public String encrypt(String text) throws EvnoriaException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV per call makes two encryptions of the same text differ.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
			// For a 5-byte text, padding gives 16 cipher bytes, so all holds 32 bytes and Base64
			// yields 44 characters.
			byte[] all = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, all, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(all);
		} catch (Exception e) {
			throw new EvnoriaException("StringEncrypter: cannot encrypt: " + e);
		}
	}

	public String decrypt(String text) throws EvnoriaException {
		try {
			byte[] all = Base64.getDecoder().decode(text);
			// Padding makes every cipher text at least one block, so 16 bytes or fewer cannot be
			// valid.
			if (all.length <= IV_LENGTH) {
				throw new EvnoriaException("StringEncrypter: not an encrypted text");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(all, IV_LENGTH)));
			byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
			return new String(plain, "UTF-8");
		} catch (EvnoriaException e) {
			throw e;
		} catch (Exception e) {
			throw new EvnoriaException("StringEncrypter: cannot decrypt: " + e);
		}
	}
}
