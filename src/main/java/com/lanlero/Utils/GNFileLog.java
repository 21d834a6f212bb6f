/*
 * Writes log lines to a shared append-mode file and to Logcat, builds dated log paths under the
 * configured log folder, starts a one-time logcat capture, and zips log folders. Class loading
 * opens the monthly routine file. Every file write then goes through CheckPath, which reopens the
 * writer when reset or closeLog closed it, or when the file vanished or became unwritable. The
 * static writer, file and path are shared by every caller and by all instances. If the first open
 * fails, lines go to Logcat only.
 */
package com.lanlero.Utils;

import android.util.Log;

import com.welnenia.freerdpcore.application.GlobalApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GNFileLog
{
	public static String path = null;

	private static File logFile = null;

	private static FileWriter logWriter = null;

	/**
	 * Set only after init succeeds; while it is false, the log methods skip the file and write to
	 * Logcat only.
	 */
	private static boolean bCanStoreLog = false;

	private static boolean bStartLogcat = false;

	private String objectName;
	
	/**
	 * log file name format
	 */
	public enum FNameFmtEnum{
		Year,
		Month,
		Day,
		Reserved1,
		Reserved2,
		Second,
		Msec
	}

	static
	{

		init();

	}

	private static void init()
	{
		try
		{
			path = GeneratePath("routine",null,FNameFmtEnum.Month);
			logFile = new File(path);

			if (!logFile.exists())
			{
				File appdata = new File(logFile.getParent());
				if (!appdata.exists())
				{
					appdata.mkdir();
				}
				Log.i("LogFile", "File not Exists ,logfile.createNewFile()");
				logFile.createNewFile();
			}
			else if (logFile.length() > 5 * 1024 * 1024){
				Log.i("LogFile","File is too large delete it");
				logFile.delete();
				logFile.createNewFile();
			}

			logWriter = new FileWriter(logFile,true);
			logWriter.append("*********************************\r\nNewLogbegin:\r\n");
			logWriter.append("Current Process[" + android.os.Process.myPid() + "]\r\n");
			
		    logWriter.append(Thread.currentThread().getName() + "[" + Thread.currentThread().getId() + "]");
		    logWriter.append("\r\n*********************************\r\n");
			logWriter.flush();
			bCanStoreLog = true;
		}
		catch (Exception e)
		{
			Log.i("filelog", e.getMessage());
		}
	}

	/**
	 * Closes the shared writer; the next log call reopens it through CheckPath.
	 */
	public static synchronized void reset()
	{
		try
		{
			if (logWriter != null)
			{
				logWriter.close();
				logWriter = null;
				logFile = null;
			}
		}
		catch (Exception e)
		{
			Log.i("filelog", e.getMessage());
		}
	}

	public static String GeneratePath(String subDir, String className, FNameFmtEnum fileNameFormat)
	{

		long timeStamp = System.currentTimeMillis();
		Date date = new Date(timeStamp);
		String fmt;
		
		// A null format, and Reserved1, Reserved2 and Msec, all fall back to the second-resolution
		// pattern.
		if(null==fileNameFormat)
			fmt = "yyyyMMdd_HHmmss";
		else if(FNameFmtEnum.Year==fileNameFormat)
			fmt = "yyyy";
		else if(FNameFmtEnum.Month==fileNameFormat)
			fmt = "yyyyMM";
		else if(FNameFmtEnum.Day==fileNameFormat)
			fmt = "yyyyMMdd";
		else if(FNameFmtEnum.Second==fileNameFormat)
			fmt = "yyyyMMdd_HHmmss";
		else
			fmt = "yyyyMMdd_HHmmss";
		
		SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
		
		String filePath = GNSharedPreferences.getLogFilePath(GlobalApp.getContext());
		if (null != subDir && !subDir.isEmpty())
		{
			filePath += File.separator + subDir;
		}
		File routinePath = new File(filePath);
		if (!routinePath.exists())
		{
			routinePath.mkdirs();
		}

         filePath += File.separator;

		if (null != className && !className.isEmpty())
			filePath += className + "_";

		// For example, subDir logcat, class CrashDump and Second give <log
		// folder>/logcat/CrashDump_yyyyMMdd_HHmmss.log with the current time. The routine file in
		// init has no class prefix and a yyyyMM name.
		filePath += sdf.format(date) + ".log";

		return filePath;
	}

	public static synchronized void CheckPath()
	{
		try
		{
			// path is kept after reset, so a reopened writer appends to the same file that was
			// named when the class loaded.
			if(path==null)
				path = GeneratePath("routine",null,FNameFmtEnum.Month);
			if (logWriter == null)
			{
				logFile = new File(path);
				logWriter = new FileWriter(logFile,true);
			}
			else if (!logFile.exists() || !logFile.canWrite())
			{
				logWriter.close();
				logFile = new File(path);
				logWriter = new FileWriter(logFile,true);
			}
		}
		catch (Exception e)
		{
			Log.i("filelog", e.getMessage());
		}
	}

	public GNFileLog(String className)
	{
		
		if(null==className||className.isEmpty())
		{
			return;
		}
		
		try
		{
			// An empty or null name leaves objectName null, and log(String) then passes that null
			// as both prefix and tag.
			objectName = "[" + className + "]:";
		}
		catch (Exception e)
		{
			Log.i("filelog", e.getMessage());
		}
	}

	public void closeLog()
	{
		try
		{
			if (logWriter != null)
			{
				logWriter.close();
				logWriter = null;
				logFile = null;
			}
		}
		catch (Exception e)
		{
			Log.i("filelog", e.getMessage());
		}
	}

	public void log(String log)
	{

		try
		{
			if (bCanStoreLog)
			{
				CheckPath();
				if (logWriter != null)
				{
					logWriter.append(objectName);
					logWriter.append(log);
					logWriter.append("\r\n");
					logWriter.flush();
				}
			}
			Log.i(objectName, log);
		}
		catch (Exception e)
		{
			Log.i("filelog", e.getMessage());
		}

	}

	public static synchronized void log(String tag, String msg)
	{
		try
		{
			if (bCanStoreLog)
			{
				CheckPath();
				if (logWriter != null)
				{
					logWriter.append(tag + ":" + msg);
					logWriter.append("\r\n");
					logWriter.flush();
				}
			}
			Log.i(tag, msg);
		}
		catch (Exception e)
		{
			Log.i("filelog", e.getMessage());
		}

	}

	public static synchronized void log(String tag, Throwable e)
	{
		try
		{
			if (bCanStoreLog)
			{
				CheckPath();
				if (logWriter != null)
				{
					String msg = Log.getStackTraceString(e);
					logWriter.append(tag + "\r\n");
					logWriter.append(msg);
					logWriter.append("\r\n");
					logWriter.flush();
				}
			}

			// Logcat gets only the exception's class name here; the full trace goes to the file
			// above and to standard error.
			Log.i(tag, e.getClass().getSimpleName());
			e.printStackTrace();
		}
		catch (Exception ex)
		{
			Log.i("filelog", ex.getMessage());
		}
	}
	
	public static void logcatDump(String className)
	{

		// The flag is set only after exec returns, so a failed start may be retried by a later
		// call. Once the capture has started, later calls do nothing.
		if (!bStartLogcat)
		{
			try
			{
				String logfile = GeneratePath("logcat",className,FNameFmtEnum.Second);
				String cmd = "logcat -f " + logfile;
				Runtime.getRuntime().exec(cmd);

				bStartLogcat = true;

			}
			catch (IOException e)
			{
				Log.v("GNFileLog", e.getMessage());
			}
		}

	}
	
	/**
	 * Zip the content of folder or file to a new zip
	 * 
	 * @param srcFilePath absolute path of source file/folder that needed to zip
	 * @param zipFilePath absolute path of dest zip file
	 * @return true if successfully add all files to the zip, or false if an failed occurs.
	 */
	public static boolean zipFolder(String srcFilePath, String zipFilePath) throws Exception
	{
		ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(zipFilePath));
		File file = new File(srcFilePath);
		
		boolean bSuccess;
		try
		{
			// Entry names are built relative to the source's parent, so the source's own name
			// becomes the top entry: zipping /data/Logs stores its files as Logs/routine/...
			bSuccess = zipFiles(file.getParent() + File.separator, file.getName(), outZip);
		
			outZip.finish();
		}
		finally
		{
			// Closing in finally releases the output file even when a source file cannot be read.
			outZip.close();
		}

		return bSuccess;
	}

	/**
	 * zip file or folder to a destnation ZipOutputStream
	 * 
	 * @param folderPath the parent folder path of file or folder
	 * @param filePath relative path of this file/folder to the parent folder
	 * @param zipOut the stream the entries are written to
	 * @return true if zip successfully or false if any error occurs.
	 */
	private static boolean zipFiles(String folderPath, String filePath, ZipOutputStream zipOut) throws Exception
	{
		if (zipOut == null)
		{
			return false;
		}
		File file = new File(folderPath + filePath);
		if (file.isFile())
		{
			ZipEntry zipEntry = new ZipEntry(filePath);
			FileInputStream inputStream = new FileInputStream(file);
			try
			{
				zipOut.putNextEntry(zipEntry);

				int len;
				// Files are copied in chunks of up to 100000 bytes.
				byte[] buffer = new byte[100000];
				while ((len = inputStream.read(buffer)) != -1)
				{
					zipOut.write(buffer, 0, len);
				}
			}
			finally
			{
				inputStream.close();
			}
			zipOut.closeEntry();
		}
		else
		{
			String fileList[] = file.list();
			// 如果没有子文件, 则添加进去即可
			if (fileList.length <= 0)
			{
				ZipEntry zipEntry = new ZipEntry(filePath + File.separator);
				zipOut.putNextEntry(zipEntry);
				zipOut.closeEntry();
			}

			// 如果有子文件, 遍历子文件
			for (int i = 0; i < fileList.length; i++)
			{
				// Results of nested calls are ignored, so the method returns true whenever zipOut
				// is not null and nothing throws.
				zipFiles(folderPath, filePath + File.separator + fileList[i], zipOut);
			}
		}
		return true;
	}
}
