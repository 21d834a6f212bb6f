package com.lanlero.Utils;

import android.util.Log;

import java.io.FileWriter;

/**
 * Writes an uncaught exception to a crash file under Logs/logcat and to the routine log, then
 * hands it on to the handler it replaced.
 */
public class GNCrashHandler implements Thread.UncaughtExceptionHandler, Runnable
{
	public static final String CRASH_REPORT_KEY = "CrashDump";

	public static final String TAG = GNCrashHandler.class.getSimpleName();

	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	public GNCrashHandler(Thread.UncaughtExceptionHandler defaultHandler)
	{
		mDefaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		GNFileLog.log(TAG, ex);
		try
		{
			FileWriter writer = new FileWriter(GNFileLog.GeneratePath("logcat", CRASH_REPORT_KEY, GNFileLog.FNameFmtEnum.Second));
			writer.write(Log.getStackTraceString(ex));
			writer.close();
		}
		catch (Exception e)
		{
			Log.w(TAG, "crash file: " + e);
		}
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}

	@Override
	public void run(){}

}
