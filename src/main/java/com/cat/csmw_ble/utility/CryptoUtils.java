/*
 * Encrypts byte arrays with AES in ECB mode and no padding. The public encrypt call passes through
 * a shared doCrypto helper, which builds the key and cipher on every call and turns each checked
 * JCE exception into CryptoException.
 */
package com.cat.csmw_ble.utility;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils
{
	private static final String ALGORITHM = "AES/ECB/NoPadding";
	private static final String TRANSFORMATION = "AES/ECB/NoPadding";
	/**
	 * With no padding, the input length must be a multiple of 16 bytes, for example 32 bytes gives
	 * 2 blocks, or doFinal fails with IllegalBlockSizeException. The key must be 16, 24 or 32
	 * bytes, or init fails with InvalidKeyException. Both surface as CryptoException.
	 */
	public static byte[] encrypt(byte[] key, byte[] inputBytes) throws CryptoException
	{
		return doCrypto(Cipher.ENCRYPT_MODE, key, inputBytes);
	}

	
	private static byte[] doCrypto(int cipherMode, byte[] key, byte[] inputBytes) throws CryptoException
	{
		try
		{
			Key secretKey = new SecretKeySpec(key, ALGORITHM);
			// A new Cipher is obtained on each call, so calls share no cipher state.
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(cipherMode, secretKey);
			return cipher.doFinal(inputBytes);
		}
		catch (NoSuchPaddingException | NoSuchAlgorithmException
				| InvalidKeyException | BadPaddingException
				| IllegalBlockSizeException ex)
		{
			throw new CryptoException("Error encrypting/decrypting string", ex);
		}
	}
}
