/*
 * Encrypt draws a fresh IV, seals the UTF-8 text under the key NuoKeyStore holds, and joins IV and
 * result before encoding them. Decrypt splits the decoded bytes at the 12th byte and checks and
 * decrypts the rest. NuoKeyStore.Validate must run before either method, so that getKey has a key
 * to return. Cipher failures are rethrown as IllegalStateException, and null or empty input to
 * Decrypt as StopException.
 */
package com.ralrovan.nuogameentry;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM with the key from NuoKeyStore. The random IV is kept before the cipher text, and the
 * two are Base64 together.
 */
public class NuoEncrypt
{
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_BYTES = 12;
	/**
	 * The 128-bit tag adds 16 bytes. For example, a 5-byte value encrypts to 12 + 5 + 16 = 33
	 * bytes, which Base64 writes as 44 characters.
	 */
	private static final int TAG_BITS = 128;

	/** Nothing to decrypt: the caller answers its default without reporting an error. */
	public static class StopException extends RuntimeException
	{
		public StopException( String message )
		{
			super( message );
		}
	}

	public static String Encrypt( String value )
	{
		try
		{
			byte[] iv = new byte[IV_BYTES];
			// A new IV on every call, so equal inputs give different outputs; GCM must not use the
			// same IV twice with one key.
			new SecureRandom().nextBytes( iv );

			Cipher cipher = Cipher.getInstance( TRANSFORMATION );
			cipher.init( Cipher.ENCRYPT_MODE, NuoKeyStore.getKey(), new GCMParameterSpec( TAG_BITS, iv ) );
			byte[] text = cipher.doFinal( value.getBytes( StandardCharsets.UTF_8 ) );

			byte[] out = new byte[IV_BYTES + text.length];
			System.arraycopy( iv, 0, out, 0, IV_BYTES );
			System.arraycopy( text, 0, out, IV_BYTES, text.length );
			return Base64.encodeToString( out, Base64.NO_WRAP );
		}
		catch( GeneralSecurityException e )
		{
			throw new IllegalStateException( "NuoEncrypt: encryption failed", e );
		}
	}

	public static String Decrypt( String encrypted )
	{
		if( encrypted == null || encrypted.isEmpty() )
		{
			throw new StopException( "NuoEncrypt: nothing to decrypt" );
		}

		// Malformed Base64 throws IllegalArgumentException here, which is not caught and passes to
		// the caller.
		byte[] in = Base64.decode( encrypted, Base64.NO_WRAP );

		try
		{
			Cipher cipher = Cipher.getInstance( TRANSFORMATION );
			cipher.init( Cipher.DECRYPT_MODE, NuoKeyStore.getKey(), new GCMParameterSpec( TAG_BITS, in, 0, IV_BYTES ) );
			// A changed byte or a different key fails the tag check, and the resulting
			// AEADBadTagException lands in the catch below.
			byte[] text = cipher.doFinal( in, IV_BYTES, in.length - IV_BYTES );
			return new String( text, StandardCharsets.UTF_8 );
		}
		catch( GeneralSecurityException e )
		{
			throw new IllegalStateException( "NuoEncrypt: decryption failed", e );
		}
	}
}
