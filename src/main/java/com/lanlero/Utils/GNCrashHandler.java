package com.lanlero.Utils;

/**
 * Both callbacks are empty; an uncaught exception handed here is neither logged nor rethrown.
 */
public class GNCrashHandler implements Thread.UncaughtExceptionHandler, Runnable
{
	public static final String CRASH_REPORT_KEY = "CrashDump";

	public static final String TAG = GNCrashHandler.class.getSimpleName();

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
	}

	@Override
	public void run(){}

}
