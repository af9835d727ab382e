/*
 * Holds process-wide static values used by license checking: a public key that stays null until
 * setPublicKey runs, and a fixed salt array.
 */
package com.belrebex.framework.downloader;

import com.google.android.gms.common.annotation.KeepName;

@KeepName
public class GoogleDownloaderService
{
	// Placeholder salt
	private static final byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	private static String publicKey;
	
	public static String getPublicKey()
	{
		return publicKey;
	}
	
	public static void setPublicKey(String key)
	{
		publicKey = key;
	}
	
	/**
	 * Returns the shared array itself, so any write to it is seen by every later caller.
	 */
	public static byte[] getSalt()
	{
		return salt;
	}
}
