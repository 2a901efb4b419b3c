package com.elretro.ap7.util;

import android.util.Base64;

import com.elretro.ap7.CONST;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher of the toy protocol (ServiceBLE, ServiceDevice and the stand-in toy use this class).
 * A frame is AES-128/CTR with a random 8-byte nonce (the counter block is nonce + 8 zero bytes),
 * so the cipher text is as long as the text; on the wire it is Base64 (DEFAULT, so callers strip
 * the line breaks) of nonce + cipher text. A command ("SN") thus fits one 20-byte BLE write.
 * Keys: the master key is this class's own (derived from MASTER_SEED); it encrypts the handshake
 * until the toy has sent its device key ("HS"). The device key (CONST.GetDeviceKey) gives the
 * session key SHA-256(master key + device key). The classic (SPP) connection uses the session key
 * once it is set; BLE always uses the master key.
 */
public class UtilEncode {

	private static final Charset UTF8			= Charset.forName("UTF-8");
	private static final String MASTER_SEED		= "com.elretro.ap7.UtilEncode/master-v1";
	private static final String ALGORITHM		= "AES/CTR/NoPadding";
	private static final int NONCE_LENGTH		= 8;

	private final boolean mbBLE;
	private final byte[] mbyMaster;

	public UtilEncode(boolean abBLE) {
		mbBLE = abBLE;
		mbyMaster = Arrays.copyOf(Sha256(MASTER_SEED.getBytes(UTF8)), 16);
	}

	/** Base64 text of the encrypted frame, with the key in use for this connection. */
	public String Encrypt(String asPlain) {
		byte[] key = (!mbBLE && CONST.GetDeviceKey().length() > 0) ? SessionKey(CONST.GetDeviceKey()) : mbyMaster;
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Arrays.fill(iv, NONCE_LENGTH, 16, (byte) 0);
			Cipher oCipher = Cipher.getInstance(ALGORITHM);
			oCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = oCipher.doFinal(asPlain.getBytes(UTF8));

			byte[] frame = new byte[NONCE_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, frame, 0, NONCE_LENGTH);
			System.arraycopy(encrypted, 0, frame, NONCE_LENGTH, encrypted.length);
			return Base64.encodeToString(frame, Base64.DEFAULT);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Decrypts a frame (already Base64-decoded) with the master key. */
	public String DecryptMaster(byte[] abyFrame) throws GeneralSecurityException {
		return Decrypt(abyFrame, mbyMaster);
	}

	/** Decrypts a frame (already Base64-decoded) with the session key of CONST.GetDeviceKey(). */
	public String Decrypt(byte[] abyFrame) throws GeneralSecurityException {
		return Decrypt(abyFrame, SessionKey(CONST.GetDeviceKey()));
	}

	private String Decrypt(byte[] abyFrame, byte[] abyKey) throws GeneralSecurityException {
		if (abyFrame.length <= NONCE_LENGTH)
			throw new GeneralSecurityException("Frame too short");

		byte[] iv = Arrays.copyOf(abyFrame, 16);
		Arrays.fill(iv, NONCE_LENGTH, 16, (byte) 0);
		Cipher oCipher = Cipher.getInstance(ALGORITHM);
		oCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(abyKey, "AES"), new IvParameterSpec(iv));
		return new String(oCipher.doFinal(abyFrame, NONCE_LENGTH, abyFrame.length - NONCE_LENGTH), UTF8);
	}

	private byte[] SessionKey(String asDeviceKey) {
		byte[] device = asDeviceKey.getBytes(UTF8);
		byte[] seed = new byte[mbyMaster.length + device.length];
		System.arraycopy(mbyMaster, 0, seed, 0, mbyMaster.length);
		System.arraycopy(device, 0, seed, mbyMaster.length, device.length);
		return Arrays.copyOf(Sha256(seed), 16);
	}

	private static byte[] Sha256(byte[] abyData) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(abyData);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
