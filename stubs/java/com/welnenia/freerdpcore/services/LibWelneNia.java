package com.welnenia.freerdpcore.services;

import android.net.Uri;

/**
 * STAND-IN for the bridge to the app's native remote-desktop engine, which can't be had here.
 * It reads the links and connection files the stand-in login server (stubs/java/stubs/server)
 * writes and reports what the engine would connect to; it draws no remote desktop.
 *
 * Link form: gnesl://host:port/GNRemote.dll?GNFunction=GetParams&app=ID&sid=SESSION[&ssl=1]
 * Connection file: lines "key:type:value" as in an .rdp file (full address, username,
 * remoteapplicationprogram).
 */
public class LibWelneNia {

	/** session id;;;host:port;;;"1" for https else "0";;;app id, or "" for a link without a session. */
	public static String processUrl(String gneslUrl) {
		Uri uri = Uri.parse(gneslUrl);
		String sid = uri.getQueryParameter("sid");
		if (sid == null) {
			return "";
		}
		String ssl = "1".equals(uri.getQueryParameter("ssl")) ? "1" : "0";
		return sid + ";;;" + uri.getEncodedAuthority() + ";;;" + ssl + ";;;" + uri.getQueryParameter("app");
	}

	/** A link from which getGnrFromUrl loads the app's connection file again. */
	public static String getGNLink(String gnrUri, String deviceId) {
		String link = gnrUri.replaceFirst("^https?:", "gnesl:");
		if (gnrUri.startsWith("https:")) {
			link += "&ssl=1";
		}
		return link + "&dev=" + deviceId;
	}

	/** "true" when the server names itself a demo service. */
	public static String getDemo(String serverInfo) {
		return String.valueOf(serverInfo != null && serverInfo.toLowerCase().contains("demo"));
	}

	/** Opens a session from a connection file and returns what the engine reports. */
	public static String openSession(String connectionText, String desktopSize) {
		String address = null, user = "", program = "";
		for (String line : connectionText.split("\r?\n")) {
			String[] field = line.split(":", 3);
			if (field.length < 3) {
				continue;
			}
			if (field[0].equalsIgnoreCase("full address")) {
				address = field[2].trim();
			} else if (field[0].equalsIgnoreCase("username")) {
				user = field[2].trim();
			} else if (field[0].equalsIgnoreCase("remoteapplicationprogram")) {
				program = field[2].trim();
			}
		}
		if (address == null || address.isEmpty()) {
			return "Connection failed: the connection file names no address";
		}
		return "Remote program: " + program + "\nHost: " + address + "\nUser: " + user + "\nDesktop: " + desktopSize;
	}
}
