/*
 * Maps file extensions to MIME types and icon categories through one lookup table, and builds
 * ACTION_VIEW intents for opening local files. getIntent takes the file's extension from getExt,
 * prefixes a dot, looks up the MIME type, and passes both to getCommonIntent, which exposes the
 * file through a FileProvider content URI. The other intent builders use fixed or wildcard types
 * with file URIs and do not consult the table.
 */
package com.lanlero.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

public class MIME_TYPE {
	//{文件扩展名, 图标类型(用于渲染文件图标),  文件类型1, 文件类型2}
	public static final String[][] mime_type =
		{
		{ ".",          "folder",    "*",         "*"},

	    { ".3gp",      "video",    "video",       "3gpp"},
	    { ".apk",      "unknown",  "application", "vnd.android.package-archive" },
	    { ".asf",      "video",    "video",       "x-ms-asf"},
	    { ".avi",      "video",    "video",       "x-msvideo" },
	    { ".bin",      "unknown",  "application", "octet-stream" },
	    { ".bmp",      "image",    "image",       "bmp" },
	    { ".c",        "txt",  "text",        "plain" },
	    { ".class",    "unknown",  "application", "octet-stream" },
	    { ".conf",     "txt",  "text",        "plain" },
	    { ".cpp",      "txt",  "text",        "plain" },
	    { ".chm",      "unknown",  "application", "x-chm" },
	    { ".doc",      "docx",  "application", "msword" },
	    { ".docx",     "docx",  "application", "msword" },
	    { ".xls",      "xlsx",  "application", "vnd.ms-excel" },
	    { ".xlsx",     "xlsx",  "application", "vnd.ms-excel" },
	    { ".exe",      "unknown",  "application", "octet-stream" },
	    { ".gif",      "image",    "image",       "gif" },
	    { ".gtar",     "archive",  "application", "x-gtar" },
	    { ".gz",       "archive",  "application", "x-gzip" },
	    { ".h",        "txt",  "text",        "plain" },
	    { ".htm",      "web",  "text",        "html" },
	    { ".html",     "web",  "text",        "html" },
	    { ".css",      "web",  "text",        "css" },
	    { ".jar",      "archive",  "application", "java-archive" },
	    { ".java",     "txt",  "text",        "plain" },
	    { ".jpeg",     "image",   "image",       "jpeg"},
	    { ".jpg",      "image",   "image",       "jpeg" },
	    { ".js",       "txt",  "application", "x-javascript" },
	    { ".log",      "txt",  "text",        "plain" },
	    { ".m3u",      "audio",    "audio",       "x-mpegurl" },
	    { ".m4a",      "audio",    "audio",       "mp4a-latm" },
	    { ".m4b",      "audio",    "audio",       "mp4a-latm" },
	    { ".m4p",      "audio",    "audio",       "mp4a-latm" },
	    { ".m4u",      "video",    "video",       "vnd.mpegurl" },
	    { ".m4v",      "video",    "video",       "x-m4v" },
	    { ".mov",      "video",    "video",       "quicktime" },
	    { ".mp2",      "audio",    "audio",       "x-mpeg" },
	    { ".mp3",      "audio",    "audio",       "x-mpeg" },
	    { ".mp4",      "video",    "video",       "mp4" },
	    { ".mpc",      "audio",  "application", "vnd.mpohun.certificate" },
	    { ".mpe",      "video",    "video",       "mpeg" },
	    { ".mpeg",     "video",    "video",       "mpeg" },
	    { ".mpg",      "video",    "video",       "mpeg" },
	    { ".mpg4",     "video",    "video",       "mp4" },
	    { ".mpga",     "audio",    "audio",       "mpeg" },
	    { ".msg",      "unknown",  "application", "vnd.ms-outlook" },
	    { ".ogg",      "audio",    "audio",       "ogg" },
	    { ".pdf",      "pdf",  "application", "pdf" },
	    { ".png",      "image",    "image",       "png" },
	    { ".pps",      "unknown",  "application", "vnd.ms-powerpoint" },
	    { ".ppt",      "pptx",  "application", "vnd.ms-powerpoint" },
	    { ".prop",     "txt",  "text",        "plain" },
	    { ".rar",      "archive",  "application", "x-rar-compressed" },
	    { ".rc",       "txt",  "text",        "plain" },
	    { ".rmvb",     "video",    "video",       "x-pn-realvideo" },
	    { ".rtf",      "txt",  "application", "rtf" },
	    { ".sh",       "txt",  "text",        "plain" },
	    { ".tar",      "archive",  "application", "x-tar" },
	    { ".tgz",      "archive",  "application", "x-compressed" },
	    { ".txt",      "txt",  "text",        "plain" },
	    { ".wav",      "wav",  "audio",       "x-wav" },
	    { ".wma",      "audio",    "audio",       "x-ms-wma" },
	    { ".wmv",      "video",    "video",       "x-ms-wmv"},
	    { ".wps",      "docx",  "application", "vnd.ms-works" },
	    { ".xml",      "web",  "text",        "plain" },
	    { ".z",        "archive",  "application", "x-compress" },
	    { ".zip",      "archive",  "application", "zip" },

	    { "",          "unknown",  "*",           "*" } };

	public static String getMimeTypeByFileType(String name) {
	    int i;
	    // The loop has no bound check; only the empty-extension row at the end of the table stops
	    // it, so that row must stay last.
	    for (i = 0; ; i++) {
	        if (mime_type[i][0].length() == 0            ||
	            mime_type[i][0].compareToIgnoreCase(name) == 0) {
	            break;
	        }
	    }
	    return mime_type[i][2]+"/"+mime_type[i][3];
	}
	
	/**
	 * Same scan as getMimeTypeByFileType. An unmatched extension gives "unknown", and "." gives
	 * "folder".
	 */
	public static String getIconTypeByFileType(String name){
		int i;
	    for (i = 0; ; i++) {
	        if (mime_type[i][0].length() == 0            ||
	            mime_type[i][0].compareToIgnoreCase(name) == 0) {
	            break;
	        }
	    }
	    return mime_type[i][1];
	}

	/**
	 * A null or empty path gives null.
	 */
	public static Intent getIntent(Context context, String strPath) {
		if(strPath == null || strPath.length() <= 0)
				return null;
		return getIntent(context, new File(strPath));
	}
	
	public static Intent getIntent(Context context, File filePath) {
		//Checks whether the source is valid.
		if(!filePath.exists()) return null;

		String name = "." + MIME_TYPE.getExt(filePath);

		String MIMEtype = MIME_TYPE.getMimeTypeByFileType(name);
		
		return getCommonIntent(context, filePath, MIMEtype);
	}
	
	public static String getExt(String szfile) {
		return getExt(new File(szfile));
	}
	
	/**
	 * Takes the text after the last dot, lowercased. A name without a dot returns the whole name,
	 * so "Makefile" gives "makefile", which then matches no row. Directories give "".
	 */
	public static String getExt(File file) {
		if (file.isDirectory())
			return "";

		String name = file.getName();
		/* 取得扩展名 */
		return name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
	}
	
	/**
	 * 获取一个通过FileProvider打开指定类型文件的intent
	 * 
	 * @param context
	 * @param file
	 * @param MIMEtype
	 * 
	 * @return
	 */
	public static Intent getCommonIntent(Context context, File file, String MIMEtype) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// The authority is the package name plus ".fileprovider" and must match a provider
		// declared for the app. FileProvider throws IllegalArgumentException when the file lies
		// outside that provider's configured paths.
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// Lets the receiving app read the content URI without holding a storage permission of its
		// own.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		intent.setDataAndType(uri, MIMEtype);
		
		return intent;
	}

	public static Intent getHtmlFileIntent(String param) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Builds a content URI whose authority is "com.android.htmlfileprovider" and whose encoded
		// path is the whole param string.
		Uri uri = Uri.parse(param).buildUpon().encodedAuthority("com.android.htmlfileprovider").scheme("content")
				.encodedPath(param).build();
		intent.setDataAndType(uri, "text/html");
		return intent;
	}

	/**
	 * 获取一个用于打开文本文件的intent
	 * 
	 * @param file
	 * @param paramBoolean
	 * 
	 * @return
	 */
	public static Intent getTextFileIntent(File file, boolean paramBoolean) {
		// Uses a plain file URI typed "text/plain", with no read permission granted.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (paramBoolean) {
			Uri uri1 = Uri.fromFile(file);
			intent.setDataAndType(uri1, "text/plain");
		} else {
			Uri uri2 = Uri.fromFile(file);
			intent.setDataAndType(uri2, "text/plain");
		}
		return intent;
	}

	/**
	 * 获取一个用于打开音频文件的intent
	 * 
	 * @param file
	 * 
	 * @return
	 */
	public static Intent getAudioFileIntent(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("oneshot", 0);
		intent.putExtra("configchange", 0);
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "audio/*");
		return intent;
	}

	/**
	 * 获取一个用于打开视频文件的intent
	 * 
	 * @param file
	 * 
	 * @return
	 */
	public static Intent getVideoFileIntent(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("oneshot", 0);
		intent.putExtra("configchange", 0);
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "video/*");
		return intent;
	}
}
