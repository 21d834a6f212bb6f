package com.welnenia.freerdpcore.domain;

/**
 * Reference strings the screens pass around: "MBMID://id" for a stored manual bookmark,
 * "HOST://name" for a host name, "PLCHLDR://name" for a placeholder row and "FILE://path" for a
 * connection file.
 */
public class ConnectionReference {
	private static final String PREFIX_MANUAL_BOOKMARK_ID = "MBMID://";
	private static final String PREFIX_HOSTNAME = "HOST://";
	private static final String PREFIX_PLACEHOLDER = "PLCHLDR://";
	private static final String PREFIX_FILE = "FILE://";

	public static String getManualBookmarkReference(long bookmarkId) {
		return PREFIX_MANUAL_BOOKMARK_ID + bookmarkId;
	}

	public static String getFileReference(String path) {
		return PREFIX_FILE + path;
	}

	public static boolean isBookmarkReference(String refStr) {
		return isManualBookmarkReference(refStr);
	}

	public static boolean isManualBookmarkReference(String refStr) {
		return refStr != null && refStr.startsWith(PREFIX_MANUAL_BOOKMARK_ID);
	}

	public static boolean isHostnameReference(String refStr) {
		return refStr != null && refStr.startsWith(PREFIX_HOSTNAME);
	}

	public static boolean isPlaceholderReference(String refStr) {
		return refStr != null && refStr.startsWith(PREFIX_PLACEHOLDER);
	}

	public static long getManualBookmarkId(String refStr) {
		return Long.parseLong(refStr.substring(PREFIX_MANUAL_BOOKMARK_ID.length()));
	}

	public static String getPlaceholder(String refStr) {
		return refStr.substring(PREFIX_PLACEHOLDER.length());
	}
}
