/*
 * Builds Android log tags and timestamped messages and writes them at debug, warning or error
 * level. Tags are "IPP_" plus the module name and the caller's tag, and each message gets a time
 * prefix. The exception overload instead takes its tag from the exception's stack trace and its
 * text from the exception message.
 */
package com.pax.gl.baifutong.api;

import java.text.SimpleDateFormat;
import java.util.Date;

class AppLog {
	public static enum ELogModule{
		GL,
		DAL,
		EMV,
		IPPI,
		IPPS,
		IPPSI,
	}
	
	public static String getDebugInfo(Exception e) {
		StackTraceElement[] stackTraceElements = e.getStackTrace();
		// Index 1 is the frame that called the method where the exception was created, giving text
		// such as "Foo.java_run_42". A trace with fewer than two elements makes this throw
		// ArrayIndexOutOfBoundsException.
		StackTraceElement traceEle = stackTraceElements[1];
		return traceEle.getFileName() + "_" + traceEle.getMethodName()
				+ "_" + traceEle.getLineNumber();
	}

	public static String buildTag(Exception e) {
		StringBuffer sb = new StringBuffer();
		sb.append("IPP_").append(getDebugInfo(e));
		return sb.toString();
	}
	
	public static String buildTag(ELogModule module) {
		StringBuffer sb = new StringBuffer();
		sb.append("IPP_").append(module.name());
		return sb.toString();
	}

	public static String buildTag(ELogModule module,String tag) {
		StringBuffer sb = new StringBuffer();
		// For module DAL and tag "Reader" the result is "IPP_DAL_Reader".
		sb.append("IPP_").append(module.name()).append("_").append(tag);
		return sb.toString();
	}	
	
	public static String buildMsg(String msg) {

		StringBuffer sb = new StringBuffer();
		// A new SimpleDateFormat is made per call, so no formatter is shared between threads. The
		// prefix is month-day and then time with milliseconds, with no year.
		sb.append(new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date())).append(" ").append(msg);
		return sb.toString();

	}
	
	public static void gld(String tag,String msg){
		d(ELogModule.GL,tag, msg);
	}
	
	public static void glw(String tag,String msg){
		w(ELogModule.GL,tag, msg);
	}
	
	public static void gle(String tag,String msg){
		e(ELogModule.GL,tag, msg);
	}
	
	public static void dald(String tag,String msg){
		d(ELogModule.DAL,tag, msg);
	}
	
	public static void dalw(String tag,String msg){
		w(ELogModule.DAL,tag, msg);
	}
	
	public static void dale(String tag,String msg){
		e(ELogModule.DAL,tag, msg);
	}	
	
	public static void d(ELogModule module,String tag,String msg){
		String finalTag = AppLog.buildTag(module, tag);
		String finalMsg = AppLog.buildMsg(msg);
		android.util.Log.d(finalTag, finalMsg);
	}

	public static void w(ELogModule module,String tag,String msg){
		String finalTag = AppLog.buildTag(module, tag);
		String finalMsg = AppLog.buildMsg(msg);
		android.util.Log.w(finalTag, finalMsg);
	}

	public static void e(ELogModule module,String tag,String msg){
		String finalTag = AppLog.buildTag(module, tag);
		String finalMsg = AppLog.buildMsg(msg);
		android.util.Log.e(finalTag, finalMsg);
	}	

	public static void e(Exception e){
		String tag = AppLog.buildTag(e);
		// When getMessage() is null, StringBuffer appends the text "null" after the timestamp.
		String msg = AppLog.buildMsg(e.getMessage());
		android.util.Log.e(tag, msg);
	}
	
}
