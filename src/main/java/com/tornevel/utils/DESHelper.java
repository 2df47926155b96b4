/*
 * DES text encryption helper: encrypt and decrypt both build their cipher through cipher, and both
 * print the stack trace and return null when anything fails.
 */
package com.tornevel.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES加解密（DES/CBC/PKCS5Padding，密钥和向量取密钥串前8字节，Base64文本）
 */
public class DESHelper {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encrypt(String data, String key) {
		try {
			// NO_WRAP keeps the Base64 output on one line; decrypt decodes with DEFAULT, which
			// also accepts line breaks.
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(UTF8)),
					Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String decrypt(String data, String key) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.DEFAULT)),
					UTF8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// The key text's UTF-8 bytes are cut or zero-padded to 8, and the same bytes serve as both
		// key and IV.
		byte[] keyBytes = Arrays.copyOf(key.getBytes(UTF8), 8);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)),
				new IvParameterSpec(keyBytes));
		return cipher;
	}
}
