/*
 * Wraps android.util.Log at five levels. Each call takes a fresh stack trace to find its caller,
 * then appends the caller's file, line and method to the message. All five methods write the same
 * three static fields. They are synchronized on the class, so each call's fields are written and
 * read by one thread at a time.
 */
package com.almero.app.smartbeam;

import android.util.Log;

public class LogUtil {
    /**
     * These hold only the most recent caller's location; every log call overwrites them, one
     * call at a time.
     */
    static int lineNumber = 0;
    static String methodName = "";
    static String fileName = "";
    
    public static synchronized void logVerbose(String tag, String msg){
        // Element 0 is this logging method itself, so element 1 is whatever called it. A helper
        // that wraps LogUtil would therefore be reported instead of its own caller.
        StackTraceElement[] traceElements = new Throwable().getStackTrace();
        lineNumber = traceElements[1].getLineNumber();
        methodName = traceElements[1].getMethodName();
        fileName = traceElements[1].getFileName();
        Log.v(tag, msg + "\t\t\t\t\t" + "[" +fileName + ", " + lineNumber + " line, " + methodName + " ]");       
    }
    
    public static synchronized void logDebug(String tag, String msg){
        StackTraceElement[] traceElements = new Throwable().getStackTrace();
        lineNumber = traceElements[1].getLineNumber();
        methodName = traceElements[1].getMethodName();
        fileName = traceElements[1].getFileName();
        Log.d(tag, msg + "\t\t\t\t\t" + "[" +fileName + ", " + lineNumber + " line, " + methodName + " ]");       
    }
    
    public static synchronized void logInfo(String tag, String msg){
        StackTraceElement[] traceElements = new Throwable().getStackTrace();
        lineNumber = traceElements[1].getLineNumber();
        methodName = traceElements[1].getMethodName();
        fileName = traceElements[1].getFileName();
        Log.i(tag, msg + "\t\t\t\t\t" + "[" +fileName + ", " + lineNumber + " line, " + methodName + " ]");       
    }
    
    public static synchronized void logWarn(String tag, String msg){
        StackTraceElement[] traceElements = new Throwable().getStackTrace();
        lineNumber = traceElements[1].getLineNumber();
        methodName = traceElements[1].getMethodName();
        fileName = traceElements[1].getFileName();
        Log.w(tag, msg + "\t\t\t\t\t" + "[" +fileName + ", " + lineNumber + " line, " + methodName + " ]");       
    }
    
    public static synchronized void logError(String tag, String msg){
        StackTraceElement[] traceElements = new Throwable().getStackTrace();
        lineNumber = traceElements[1].getLineNumber();
        methodName = traceElements[1].getMethodName();
        fileName = traceElements[1].getFileName();
        Log.e(tag, msg + "\t\t\t\t\t" + "[" +fileName + ", " + lineNumber + " line, " + methodName + " ]");       
    }
}
