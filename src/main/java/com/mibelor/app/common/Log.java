/*
 * Matches the info, debug, error, verbose, wtf and warn signatures of Android's Log, each with and
 * without a Throwable, but every body is empty. Calls in this package that resolve to it, such as
 * those in PhotosController, write nothing.
 */
package com.mibelor.app.common;

public final class Log {

	public static void i(String tag, String msg) { }

	public static void i(String tag, String msg, Throwable tr) { }

	public static void d(String tag, String msg) { }

	public static void d(String tag, String msg, Throwable tr) { }

	public static void e(String tag, String msg) { }

	public static void e(String tag, String msg, Throwable tr) { }

	public static void v(String tag, String msg) { }

	public static void v(String tag, String msg, Throwable tr) { }

	public static void wtf(String tag, String msg) { }

	public static void wtf(String tag, String msg, Throwable tr) { }

	public static void w(String tag, String msg) { }

	public static void w(String tag, String msg, Throwable tr) { }

}
