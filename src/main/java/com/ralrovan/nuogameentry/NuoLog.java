/*
 * Sends log messages to Android logcat under the fixed tag "NUO" at one of four levels, and
 * reports handled errors to Crittercism. The formatting helpers build the text with String.format
 * and pass it to the level switch in log(String, LogLevel). logFunctionName reads the current
 * thread's stack to log where it was called from.
 */
package com.ralrovan.nuogameentry;

import android.util.Log;

import com.crittercism.app.Crittercism;

public class NuoLog {
	
	public final static String TAG	= "NUO";
    
    public enum LogLevel{
    	DEBUG,
    	INFO,
    	WARNING,
    	ERROR
    }
    
    public static void log(String msg)
    {
    }

    /**
     * Each level maps to the matching android.util.Log call; a null level throws
     * NullPointerException at the enum switch.
     */
    public static void log(String msg, LogLevel level)
    {
        switch(level) {
            case DEBUG: {
                Log.d(TAG, msg);
                break;
            }
            case INFO: {
                Log.i(TAG, msg);
                break;
            }
            case WARNING: {
                Log.w(TAG, msg);
                break;
            }
            case ERROR: {
                Log.e(TAG, msg);
                break;
            }
        }
    }
    
    public static void log_debug(final String format, Object... args)
    {
    	// Format and arguments must agree, or String.format throws before anything is logged; for
    	// example log_debug("%d items", 3) logs "3 items" at DEBUG.
    	final String formatMessage = String.format(format, args);
    	log(formatMessage, LogLevel.DEBUG);
    }
    
    public static void log_info(final String format, Object... args)
    {
    	final String formatMessage = String.format(format, args);
    	log(formatMessage, LogLevel.INFO);
    }
    
    public static void log_warning(final String format, Object... args)
    {
    	final String formatMessage = String.format(format, args);
    	log(formatMessage, LogLevel.WARNING);
    }
    
    public static void log_error(final String format, Object... args)
    {
    	final String formatMessage = String.format(format, args);
    	log(formatMessage, LogLevel.ERROR);
    }
    
    public static void trace_debug(final String format, Object... args)
    {
    }    

    public static void trace_info(final String format, Object... args)
    {
    }    

    public static void trace_warning(final String format, Object... args)
    {
    }    
    
    public static void trace_error(final String format, Object... args)
    {
    }    
    
    public static void reportError(final String msg, Exception e)
    {
    	// The exception text is appended straight after msg with no separator; msg "Save failed"
    	// with message "disk full" becomes "Save failedExceptionMsg:'disk full'". Only this text
    	// is reported, because a new Exception is built around it.
    	String sMessage = (e != null) ? String.format("ExceptionMsg:'%s'", e.getMessage()) : "";
        Crittercism.logHandledException(new Exception(msg + sMessage));
    }
    
    public static void reportErrorNative(String msg)
    {
        Crittercism.logHandledException(new Exception(msg));
    }
    
    public static void logFunctionName(final String methodSuffix)
	{
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		if(st.length < 4)
		{
			NuoLog.log("logFunctionName("+methodSuffix+"): Incorrect stacktrace size!", LogLevel.DEBUG);
		}
		else
		{
			// The entry at index 3 is logged as the caller; a stack with fewer than four entries
			// logs only a notice.
			StackTraceElement e = st[3];
			NuoLog.log("logFunctionName("+methodSuffix+"): " + e.getClassName() + "::" + e.getMethodName() + ":" + Integer.toString(e.getLineNumber()), LogLevel.DEBUG);
		}
	}
	
}
