package com.elretro.ap7.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible text encryption for the secure preferences and the UserProfile Data2 column:
 * AES-128/CBC/PKCS5 with a random IV per value, stored as Base64 of IV + cipher text. The key is
 * this class's own (derived from KEY_SEED).
 */
public class UtilCrypt {

	private static final Charset UTF8		= Charset.forName("UTF-8");
	private static final String KEY_SEED	= "com.elretro.ap7.UtilCrypt/prefs-v1";
	private static final String ALGORITHM	= "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH		= 16;

	private final SecretKeySpec moKey;

	public UtilCrypt() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(UTF8));
			moKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** "" stays "". */
	public String encrypt(String asPlain) throws Exception {
		if (asPlain == null || asPlain.length() == 0)
			return "";

		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher oCipher = Cipher.getInstance(ALGORITHM);
		oCipher.init(Cipher.ENCRYPT_MODE, moKey, new IvParameterSpec(iv));
		byte[] encrypted = oCipher.doFinal(asPlain.getBytes(UTF8));

		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	/** "" stays ""; text that is not the output of encrypt throws. */
	public String decrypt(String asEncrypted) throws Exception {
		if (asEncrypted == null || asEncrypted.length() == 0)
			return "";

		byte[] data = Base64.decode(asEncrypted, Base64.NO_WRAP);
		if (data.length <= IV_LENGTH)
			throw new IllegalArgumentException("Not an encrypted value");

		Cipher oCipher = Cipher.getInstance(ALGORITHM);
		oCipher.init(Cipher.DECRYPT_MODE, moKey, new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(oCipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
	}
}
