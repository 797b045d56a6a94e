/*
 * Encrypts and decrypts texts with one AES key per portal home, reading the key file on every
 * call. Both methods fetch the key first, so the first encrypt or decrypt in a new home writes a
 * new key. Text encrypted under one key cannot be decrypted once that key file is replaced.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts. The key is kept Base64 in config/crypto.key and made on first use.
 * Cipher text: Base64 of the AES-ECB output, so under one key a text always encrypts to the same result.
 */
public class Cryptographer {

	private static final String KEY_FILE = "crypto.key";
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public Cryptographer() {
	}

	public String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey());
		// The UTF-8 bytes are padded to whole 16-byte blocks. For example, a 5-byte text gives 16
		// cipher bytes, which is 24 Base64 characters.
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public String decrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey());
		// Trimming lets a value read with a trailing newline decode. Text that is not Base64
		// throws from the decoder.
		return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
	}

	// reads the key of the current portal home, making it when there is none
	private static synchronized SecretKey getKey() throws Exception {
		File keyFile = new File(PathFinder.getConfigDir(), KEY_FILE);
		if (keyFile.isFile()) {
			// The key text is trimmed so that a newline added by an editor does not break Base64
			// decoding.
			String text = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim();
			return new SecretKeySpec(Base64.getDecoder().decode(text), "AES");
		}
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		// A 128-bit key, which is 16 bytes and 24 Base64 characters in the file.
		generator.init(128, new SecureRandom());
		SecretKey key = generator.generateKey();
		// The config directory is made first so that a new home can hold the key file.
		keyFile.getParentFile().mkdirs();
		Files.write(keyFile.toPath(), Base64.getEncoder().encode(key.getEncoded()));
		return key;
	}
}
