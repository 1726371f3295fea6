/*
 * Encrypts and decrypts strings with AES in CBC mode without cipher padding, passing ciphertext
 * around as lowercase hex. The string methods turn the key's bytes into a SecretKeySpec and
 * delegate to the byte methods, which all use the one IV held by the instance. Before encryption,
 * a message is padded with spaces to a multiple of 16 bytes. Decryption returns the padded text
 * with those spaces still at the end.
 */
package com.mellabex.driverslibrary.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MessageCipher {

	/**
	 * Fixed IV shared by every encrypt and decrypt call; a ciphertext decrypts correctly only with
	 * the same IV it was made with.
	 */
	private String mIv = "fedcba9876543210";
	private IvParameterSpec mIvspec = new IvParameterSpec(mIv.getBytes());
	
	public String decrypt(String ciphertext, String key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		// key.getBytes() uses the platform charset, and cipher.init throws InvalidKeyException for
		// a key whose byte length is not 16, 24 or 32.
		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
		
		// With NoPadding, the decoded ciphertext must be a multiple of 16 bytes, or doFinal throws
		// IllegalBlockSizeException.
		byte[] original = decrypt(hexToBytes(ciphertext),skeySpec);
		
		return new String(original,"UTF-8");
	}

	public String encrypt(String vmessage, String key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] encrypted = null;
		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
		
		encrypted = encrypt(vmessage,skeySpec);
		
		return bytesToHex(encrypted);
	}
	
	public byte[] encrypt(String vmessage,SecretKey skkey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] encrypted = null; //encrypted message
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		
		cipher.init(Cipher.ENCRYPT_MODE, skkey,mIvspec);
		// padString ensures whole 16-byte blocks, which NoPadding requires: "hello" becomes 16
		// bytes, which is 32 hex characters after bytesToHex.
		encrypted = cipher.doFinal(padString(vmessage).getBytes());
		return encrypted;
	}
	
	public byte[] decrypt(byte[] encrypted, SecretKey skkey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] original = null; //decrypted text
		
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		
		cipher.init(Cipher.DECRYPT_MODE, skkey,mIvspec);
		original = cipher.doFinal(encrypted);
		
		return original;
	}

	/**
	 * Writes each byte as two lowercase hex digits, adding a leading zero for values below 16:
	 * byte 5 gives "05" and byte -1 gives "ff". A null array yields null.
	 */
	public static String bytesToHex(byte[] bytes) {
		String result = "";
		if(bytes == null)
			return null;
		for (int i = 0 ; i <bytes.length ; i++) {
		
			if ((bytes[i] & 0xFF) < 16)
				result += "0" + java.lang.Integer.toHexString(bytes[i] & 0xFF);
			else
				result += java.lang.Integer.toHexString(bytes[i] & 0xFF);
		}
		
		return result;
	}
	
	/**
	* Decodes a lowercase hex string into bytes.
	*/
	private byte[] hexToBytes(String value) {
		// Each pair of characters forms one byte, high digit first, so "3f" gives 3*16+15 = 63. A
		// character outside this set makes indexOf return -1, which & 0x0f turns into 15. An odd
		// trailing character is ignored.
		final String hexAllowedSymbols =  "0123456789abcdef";
		byte[] result = new byte[value.length()/2];
		int j = 0;
		for(int i = 0 ; i < result.length;i++) {
			result[i] =  (byte)(hexAllowedSymbols.indexOf(value.charAt(j++)) & 0x0f);
			result[i] = (byte)((result[i] << 4) + (hexAllowedSymbols.indexOf(value.charAt(j++)) & 0x0f));
		}
		return result;
	}
	
	/**
	* Pads a string with spaces to a multiple of 16 bytes, as encrypt() encodes it.
	*/
	private String padString(String str) {
		// A string whose byte length is already a multiple of 16 still gets 16 spaces, because a
		// remainder of 0 leaves needed at 16; a 20-byte string gets 12.
		int needed = 16;
		int remainder = str.getBytes().length % needed;
		needed -= remainder;
		for(int i = 0;i<needed;i++) {
			str += " ";
		}
		
		return str;
	}

}
