/*
 * Keeps values in SharedPreferences after passing them through NuoEncrypt. Each value is stored
 * under alias plus "_value" in a preferences file named by the IV argument. The static set, get
 * and delete methods forward to one instance made by onCreate, so onCreate must run first. set and
 * get catch any exception, report it, and return false or "" instead.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

// Stores encrypted passwords in SharedPreferences.
public class NuoSecureStorePassword {

    private static final boolean LOG_ENABLED = false;

    private static final boolean 	USE_KEYSTORE 	= false;
    
    private static NuoSecureStorePassword 	mSingleton	  			= null;

    private Activity						mActivity = null;
    
    public static void onCreate( Activity activity ){
    	mSingleton	= new NuoSecureStorePassword( activity );
    }
    
    public static boolean set( final String alias, final String encrypt_IV, final String value )
    {
    	boolean bReturn = false;
    	
    	try
    	{
    		bReturn = mSingleton.internalSet(alias, encrypt_IV, value);
    	}
        catch (Exception e)
        {
        	NuoLog.reportError( "Unable to set encrypted password.", e);
        }
    	
    	return bReturn;
    }
    
    public static final String get( final String alias, final String decrypt_IV)
    {
    	String passStr = "";
    	
    	try
    	{
    		passStr = mSingleton.internalGet(alias, decrypt_IV);
    	}
        catch(NuoEncrypt.StopException e)
        {
        	passStr = "";
        }
        catch (Exception e)
        {
        	NuoLog.reportError( "Unable to get encrypted password.", e);
        }
    	
    	return passStr;
    }
    
    public static boolean delete( final String alias, final String decrypt_IV)
    {
    	boolean bReturn = false;
    	
    	try
    	{
    		// Only NullPointerException is caught here, as thrown when onCreate has not run; any
    		// other exception reaches the caller.
    		bReturn = mSingleton.internalDelete(alias, decrypt_IV);
    	}
        catch (NullPointerException e)
        {
            NuoLog.reportError( "Unable to delete encrypted password.", e);
        }

    	return bReturn;
    }
    
    private NuoSecureStorePassword(final Activity activity)
    {
    	mActivity 		= activity;
    }
        
    // decrypt_IV is the name of the SharedPreferences file.
    private boolean internalSet( final String alias, final String decrypt_IV, final String value)
    {
    	boolean bReturn = false;
    	
    	// Save password
        SharedPreferences sharedPref = mActivity.getSharedPreferences(decrypt_IV, Context.MODE_PRIVATE);
        String encryptedValue = NuoEncrypt.Encrypt(value);
        // commit writes synchronously and returns whether the write succeeded, and that result is
        // what set returns.
        bReturn =  sharedPref.edit().putString(alias + "_value", encryptedValue).commit();
        return bReturn;
    }

    private final String internalGet( final String alias, final String decrypt_IV)
    {
    	// Get saved password
        SharedPreferences sharedPref = mActivity.getSharedPreferences(decrypt_IV, Context.MODE_PRIVATE);
        // A missing entry is read as "" and is still passed to Decrypt.
        final String saltedValue = sharedPref.getString(alias + "_value", "");
        return NuoEncrypt.Decrypt( saltedValue );
    }
    
    private boolean internalDelete( final String alias, final String decrypt_IV)
    {
    	boolean bReturn = false;
    	
    	// Remove password
        SharedPreferences sharedPref = mActivity.getSharedPreferences(decrypt_IV, Context.MODE_PRIVATE);
        sharedPref.edit().remove(alias + "_value").commit();
        
        // Success is judged by checking the key again, not by commit's result, so deleting an
        // alias that was never stored also returns true.
        bReturn = !sharedPref.contains( alias + "_value" );
        
        return bReturn;
    }
}
