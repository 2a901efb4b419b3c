package com.elretro.ap7.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File encryption of the fantasy scenario (main.xml): FantasyEditor encrypts, FantasyLoader
 * decrypts, and downloaded packages carry files made by this class.
 * Format: the 16-byte random IV, then AES-128/CBC/PKCS5 cipher text. The key is this class's own
 * (derived from KEY_SEED). Plain Java only, so test data can be made outside Android.
 */
public class AESCrypt {

	private static final String KEY_SEED	= "com.elretro.ap7.AESCrypt/fantasy-v1";
	private static final String ALGORITHM	= "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH		= 16;

	private final SecretKeySpec moKey;

	public AESCrypt() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(Charset.forName("UTF-8")));
		moKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public void encryptFile(String asPlainPath, String asCipherPath) throws IOException, GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher oCipher = Cipher.getInstance(ALGORITHM);
		oCipher.init(Cipher.ENCRYPT_MODE, moKey, new IvParameterSpec(iv));

		InputStream oIn = new FileInputStream(asPlainPath);
		try {
			OutputStream oOut = new FileOutputStream(asCipherPath);
			try {
				oOut.write(iv);
				Crypt(oCipher, oIn, oOut);
			} finally {
				oOut.close();
			}
		} finally {
			oIn.close();
		}
	}

	public void decryptFile(String asCipherPath, String asPlainPath) throws IOException, GeneralSecurityException {
		InputStream oIn = new FileInputStream(asCipherPath);
		try {
			byte[] iv = new byte[IV_LENGTH];
			int nRead = 0;
			while (nRead < IV_LENGTH) {
				int n = oIn.read(iv, nRead, IV_LENGTH - nRead);
				if (n < 0)
					throw new IOException("Not an encrypted file: " + asCipherPath);
				nRead += n;
			}
			Cipher oCipher = Cipher.getInstance(ALGORITHM);
			oCipher.init(Cipher.DECRYPT_MODE, moKey, new IvParameterSpec(iv));

			// Whole file first, so a wrong key or a damaged file leaves no partial plain file.
			ByteArrayOutputStream oPlain = new ByteArrayOutputStream();
			Crypt(oCipher, oIn, oPlain);

			OutputStream oOut = new FileOutputStream(asPlainPath);
			try {
				oPlain.writeTo(oOut);
			} finally {
				oOut.close();
			}
		} finally {
			oIn.close();
		}
	}

	private static void Crypt(Cipher aoCipher, InputStream aoIn, OutputStream aoOut) throws IOException, GeneralSecurityException {
		byte[] buffer = new byte[4096];
		int n;
		while ((n = aoIn.read(buffer)) > 0) {
			byte[] part = aoCipher.update(buffer, 0, n);
			if (part != null)
				aoOut.write(part);
		}
		aoOut.write(aoCipher.doFinal());
	}
}
