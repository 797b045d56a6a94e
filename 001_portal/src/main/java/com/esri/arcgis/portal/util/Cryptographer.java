package com.esri.arcgis.portal.util;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts. The key is kept Base64 in config/crypto.key and made on first use.
 * Cipher text: Base64 of the random IV followed by the AES-GCM output.
 */
public class Cryptographer {

	private static final String KEY_FILE = "crypto.key";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private final SecureRandom random = new SecureRandom();

	public Cryptographer() {
	}

	public String encrypt(String text) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		ByteBuffer buf = ByteBuffer.allocate(iv.length + encrypted.length);
		buf.put(iv).put(encrypted);
		return Base64.getEncoder().encodeToString(buf.array());
	}

	public String decrypt(String text) throws Exception {
		byte[] data = Base64.getDecoder().decode(text.trim());
		if (data.length < IV_LENGTH) {
			throw new IllegalArgumentException("not an encrypted text");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	// reads the key of the current portal home, making it when there is none
	private static synchronized SecretKey getKey() throws Exception {
		File keyFile = new File(PathFinder.getConfigDir(), KEY_FILE);
		if (keyFile.isFile()) {
			String text = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim();
			return new SecretKeySpec(Base64.getDecoder().decode(text), "AES");
		}
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128, new SecureRandom());
		SecretKey key = generator.generateKey();
		keyFile.getParentFile().mkdirs();
		Files.write(keyFile.toPath(), Base64.getEncoder().encode(key.getEncoded()));
		return key;
	}
}
