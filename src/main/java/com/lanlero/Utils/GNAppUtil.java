/*
 * Logs into a remote-application web server, collects the list of published applications with
 * their icons and per-application GNR content, and offers raw HTTP POST helpers and launcher
 * shortcut broadcasts, all through one lazily created singleton. requestApplist stores the
 * credentials and starts AppListThread, whose getAppList waits for a GNTKProProxy port mapping,
 * rewrites mHostUrl to that loopback port, may swap the account through ConvertCloudToEsoonlink,
 * tries the JSON API in getAppListByApi and otherwise scrapes the HTML login page. Background
 * threads share mAppList, mCookies, mHostUrl, mErrMsg and mGNRContent, and report progress by
 * sending Request_* codes to caller Handlers. GNR text is fetched by getGnrFromUrl and read back
 * through getGnrContent. Icons go through getAllIcons, RefreshBitmapThread and getBitmapFromUrl
 * into a one-day disk cache.
 */
package com.lanlero.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.presentation.SessionActivity;
import com.welnenia.freerdpcore.services.GNTKProProxy;
import com.welnenia.freerdpcore.services.LibWelneNia;

import gnway.rdp.gnway.tkpro.R;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GNAppUtil {
	/**
	 * Created on the first getInstance call and then reused by every later call.
	 */
	private static GNAppUtil	gnwayAppUtil;
	/**
	 * Last content that getGnrFromUrl accepted, meaning text longer than 32 characters that
	 * differs from the extracted error text; getGnrContent returns it in quick-link mode or when
	 * no application is selected.
	 */
	private String				mGNRContent		= "";
	/**
	 * Error text from the last GNR fetch or HTML login alert; each GnrContentThread constructor
	 * resets it to empty.
	 */
	private String				mErrMsg			= "";
	/**
	 * Base server URL. requestApplist lowercases it, getAppList rewrites it to the loopback proxy
	 * port, and ConvertCloudToEsoonlink may replace it with the ip:port the cloud lookup returns;
	 * icon and GNR URIs are built by prefixing it.
	 */
	private String				mHostUrl;
	/**
	 * Cookies used by GNR fetches and by cookie-enabled DoHttpPost calls. Set to null on each
	 * requestApplist, then replaced by the HTML login client's store or by a store holding a
	 * single GNSESSIONID cookie.
	 */
	private CookieStore			mCookies;
	/**
	 * Login path read from R.string.loginurl and appended to mHostUrl for the HTML fallback login.
	 */
	private String				mExtUrl;
	/**
	 * Text after the first colon of a "<!--Server...-->" comment in the login page; createShortCut
	 * passes it to LibWelneNia.getDemo.
	 */
	private String				mServerInfo;
	private String				mVersion		= "";
	/**
	 * Charset name used to decode server responses and to form-encode request bodies; the cloud
	 * lookup in ConvertCloudToEsoonlink uses UTF-8 instead.
	 */
	private String				weblang			= "GB2312";

	/**
	 * Published applications in server order; positions in it are used by appindex,
	 * requestGnrContent(int) and getBitmapFromUrl. The parsers rebuild it inside
	 * synchronized(mAppList), but readers such as getListCount take no lock.
	 */
	private List<GNAppObj>		mAppList;
	/**
	 * Latest list thread started by requestApplist; a still-running one has its handler cleared
	 * through Reset before it is replaced.
	 */
	private AppListThread		mAppListThread;
	private String				mUset;
	private String				mUserName;
	private String				mPassWord;
	/**
	 * Application context is stored so the singleton holds no reference to the calling Activity.
	 */
	private Context				mContext;
	/**
	 * Launcher icon size in pixels from android.R.dimen.app_icon_size, used as the target edge
	 * when small icons are rescaled.
	 */
	private float				mIconSize;

	// request status

	public static final int	Request_Success			= 0;
	/**
	 * Message "what" codes sent to the Handlers given to list, icon and cloud methods;
	 * Request_Success_Icon is sent after each icon file is written.
	 */
	public static final int	Request_Network_Fail	= 1;
	public static final int	Request_Connect_Fail	= 2;
	public static final int	Request_Invalid_Password	= 3;
	public static final int	Request_Alert_Error		= 4;
	public static final int	Request_Connect_Timeout	= 5;
	public static final int	Request_Cloud_Invalid_User	= 6;
	public static final int	Request_Invalid_Server	= 11;
	public static final int	Request_Success_Icon	= 12;

	// Shortcut Intent params name
	public static final String	ShortCut_Action				= "android.gnway.rdp.gnway.tkpro.application.link";
	/**
	 * Extra keys placed on the shortcut Intent that createShortCut builds for SessionActivity.
	 */
	public static final String	ShortCut_GNLink				= "shortcutgnlink";
	public static final String	ShortCut_Link_Name			= "linkname";
	public static final String	ShortCut_Address			= "address";
	public static final String	ShortCut_Demo_Service		= "demo";

	/**
	 * When true, getGnrContent returns mGNRContent and getGnrFromUrl skips updating list entries.
	 */
	private boolean bQuickLink = false;
	/**
	 * Handler captured by the most recent RefreshBitmapThread constructor; SaveImgToFile notifies
	 * it after saving an icon.
	 */
	private Handler msgAppListHandler = null;
	private RefreshBitmapThread mRefreshBitmapThread;

	private GNAppUtil(Context context) {
		mAppList = new ArrayList<GNAppObj>();
		mExtUrl = context.getResources().getString(R.string.loginurl);
		mContext = context.getApplicationContext();
		mIconSize = context.getResources().getDimension(android.R.dimen.app_icon_size);
	}

	/**
	 * The context is used only when the instance is first built; later calls ignore their
	 * argument.
	 */
	public static GNAppUtil getInstance(Context context) {
		if (gnwayAppUtil == null) {
			gnwayAppUtil = new GNAppUtil(context);
		}
		return gnwayAppUtil;
	}
	
	/**
	 * Selected position in mAppList; -1 means none, which makes getGnrContent fall back to
	 * mGNRContent.
	 */
	private int appindex = -1;
	
	public void setCurrentAppIndex(int index) {
		appindex = index;
	}
	
	public int getCurrentAppIndex() {
		return 	appindex;	
	}
	
	public void setQuickLink(boolean bLink) {
		bQuickLink = bLink;
	}
	
	public boolean getQuickLink() {
		return	bQuickLink;	
	}
	
	public boolean requestApplist(String sUrl, String sUset, String sUserName, String sPassWord, Handler handler) {
		mAppList.clear();
		mCookies = null;
		mUset = sUset;
		mUserName = sUserName;
		mPassWord = sPassWord;
		mHostUrl = sUrl.toLowerCase(Locale.getDefault());
		if (mAppListThread != null) {
			// An old thread that is still running is not stopped; Reset clears its handler so it
			// sends no messages.
			if (mAppListThread.isAlive()) {
				mAppListThread.Reset();
				mAppListThread = null;
			}
		}
		mAppListThread = new AppListThread(handler);
		mAppListThread.start();
		return true;
	}

	/**
	 * Returns false for an out-of-range index; otherwise starts a background fetch whose result is
	 * read later through getGnrContent.
	 */
	public boolean requestGnrContent(int index) {
		if (index < 0 || index >= mAppList.size())
			return false;
		
		GnrContentThread thread = new GnrContentThread(mAppList.get(index).getGnrUri());
		thread.start();
		return true;
	}

	public boolean requestGnrContent(String sUri, String sSessionID) {
		// Seeds the cookie store with a single GNSESSIONID cookie scoped to the URI's host before
		// fetching; if the URI is malformed, the cookie is added without a domain.
		if (mCookies == null)
			mCookies = new BasicCookieStore();
		else
			mCookies.clear();
		BasicClientCookie tempCookie = new BasicClientCookie("GNSESSIONID", sSessionID);
		URL tempUrl = null;
		try {
			tempUrl = new URL(sUri);
			tempCookie.setDomain(tempUrl.getHost());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		mCookies.addCookie(tempCookie);

		GnrContentThread thread = new GnrContentThread(sUri);
		thread.start();
		return true;
	}

	/**
	 * Runs getGnrFromUrl off the caller's thread; the constructor clears mErrMsg on the caller's
	 * thread so getErrorInfo describes this fetch.
	 */
	private class GnrContentThread extends Thread {
		private String	gnrUrl;

		public GnrContentThread(String url) {
			gnrUrl = url;
			mErrMsg = "";
		}

		@Override
		public void run() {
			// Skips the fetch when the selected entry, which may differ from the one being
			// fetched, has a non-empty "pid" parameter.
			int currentIndex = getCurrentAppIndex();
			if (currentIndex >= 0) {
				if (mAppList.size() > 0) {
					if (!mAppList.get(currentIndex).getParam("pid").isEmpty()) {
						return ;
					}
				}
			}
			getGnrFromUrl(gnrUrl);
		}

	}
	
	/**
	 * Starts a background prefetch of GNR content for list entries and returns true without
	 * waiting.
	 */
	public boolean cacheGnrContent() {
		cacheGnrThread thread = new cacheGnrThread();
		thread.start();
		return true;
	}
	
	class cacheGnrThread extends Thread {
		@Override
		public void run() {
			// Fetches each entry whose cached content is null or shorter than 32 characters; the
			// whole loop ends at the first such entry that has a non-empty "pid" parameter.
			for (int i=0; i<mAppList.size(); i++) {
				String content = mAppList.get(i).getGnrContent();
				if (content == null || content.length() < 32) {
					if (!mAppList.get(i).getParam("pid").isEmpty())
						return ;
					getGnrFromUrl(mAppList.get(i).getGnrUri());
				}
			}
		}
	}
	
	/**
	 * Quick-link mode returns mGNRContent; with a selection it returns that entry's cached
	 * content, which is null if nothing has been fetched; otherwise it returns mGNRContent.
	 */
	public String getGnrContent() {
		if (bQuickLink)	{
			return mGNRContent;
		}
		
		if	(mAppList != null) {
			if (mAppList.size() > 0) {
				if (getCurrentAppIndex() >= 0) {
					return mAppList.get(getCurrentAppIndex()).getGnrContent();
				}
			}
		}
		
		return mGNRContent;
	}

	public String getErrorInfo() {
		return mErrMsg;
	}

	public Boolean refreshAppList(Handler handler) {
		// Re-runs the list fetch against the current mHostUrl. The new thread is not stored in
		// mAppListThread, so a later requestApplist cannot Reset it.
		if (mHostUrl.isEmpty())
			return false;
		new AppListThread(handler).start();
		return true;
	}

	public int getListCount() {
		return mAppList.size();
	}

	public GNAppObj getObjApp(int index) {
		if (index < 0 || index >= mAppList.size())
			return null;
		return mAppList.get(index);
	}

	/**
	 * Returns the live list rather than a copy, so changes made by background parsing show
	 * through.
	 */
	public List<GNAppObj> getObjApps() {
		return mAppList;
	}

	public String getServinfo() {
		return this.mServerInfo;
	}

	public String getAddress() {
		return mHostUrl;
	}

	public String getVersion() {
		return mVersion;
	}

	/**
	 * Downloads on a background thread and sends msg to the handler once the attempt ends, whether
	 * or not it succeeded.
	 */
	public boolean downloadFile(String url, String filename, Handler msghandler, Message msg) {
		downloaderThread thread = new downloaderThread(url, filename, msghandler, msg);
		thread.start();
		return true;
	}

	class downloaderThread extends Thread {
		private String	mUrl;
		private String	mFileName;
		private Handler	mHandler;
		private Message	mMsg;

		public downloaderThread(String sUrl, String fileName, Handler msghandler, Message msg) {
			mUrl = sUrl;
			mFileName = fileName;
			mHandler = msghandler;
			mMsg = msg;
		}

		public void run() {
			downloadToFile(mUrl, mFileName);

			if (mHandler != null) {
				mHandler.sendMessage(mMsg);
			}
		}
	}

	/**
	 * Creates the target file first, then sends a GET with a 5 s connect timeout and streams the
	 * body to the file on status 200. Returns false on any other status or exception, which can
	 * leave an empty file behind.
	 */
	public boolean downloadToFile(String url, String filename) {
		try {
			File saveFile = new File(filename);
			if (!saveFile.exists())
				saveFile.createNewFile();

			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			HttpGet httpget = new HttpGet();
			httpget.setURI(new URI(url));
			httpget.setHeader("User-Agent", "Mozilla/5.0 (Android; AppleWebKit; Safari; GNWay)");
			HttpResponse httpResponse = httpClient.execute(httpget);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				try (InputStream is = httpResponse.getEntity().getContent(); OutputStream os = new FileOutputStream(saveFile)) {
					byte[] buff = new byte[1024];
					int len;
					while ((len = is.read(buff)) > -1) {
						os.write(buff, 0, len);
					}
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getGnrFromUrl(String gnrUrl) {
		// sourceUrl keeps the caller's URL because gnrUrl may be rewritten below, and list entries
		// are matched on the original form.
		String content = "";
		String sourceUrl = gnrUrl;

		if (gnrUrl.indexOf("gnesl:") == 0) {
			String[] vecRet = LibWelneNia.processUrl(gnrUrl).split(";;;");
			if (vecRet.length != 4)
				return "";
			if (mCookies == null)
				mCookies = new BasicCookieStore();
			else
				mCookies.clear();
			BasicClientCookie tempCookie = new BasicClientCookie("GNSESSIONID", vecRet[0]);
			URL tempUrl = null;
			try {
				if ("1".equals(vecRet[2]))
					gnrUrl  = gnrUrl.replaceFirst("gnesl", "https");
				else
					gnrUrl  = gnrUrl.replaceFirst("gnesl", "http");
				tempUrl = new URL(gnrUrl);
				tempCookie.setDomain(tempUrl.getHost());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			mCookies.addCookie(tempCookie);
		}

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Connect and read timeouts are both 5 s; the cookie store may be null if no login or
			// session cookie has been set yet.
			httpClient.setCookieStore(mCookies);
			HttpGet httpget = new HttpGet();
			httpget.setHeader("User-Agent", "Mozilla/5.0 (Android; AppleWebKit; Safari; GNWay)");
			httpget.setURI(new URI(gnrUrl));
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
			HttpResponse httpResponse = httpClient.execute(httpget);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = httpResponse.getEntity().getContent();
				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				int len;
				while ((len = is.read(buff)) > -1) {
					sb.write(buff, 0, len);
				}
				content = sb.toString(weblang);
				// An HTML reply is treated as a server error: the text between the first
				// "<font...>" tag and the next "</" becomes mErrMsg. Example: "<html><font
				// color=red>Denied</font>" yields "Denied".
				if (content.indexOf("<html>") >= 0) {
					len = content.indexOf("<font");
					len = content.indexOf('>', len) + 1;
					content = content.substring(len);
					len = content.indexOf("</");
					content = content.substring(0, len);
					mErrMsg = content;
				}
			} else
				mErrMsg = "Get Gnr file fail!";
		} catch (ConnectTimeoutException te) {
			mErrMsg = "Connection to server timed out";
			te.printStackTrace();
		} catch (Exception e) {
			mErrMsg = e.toString();
			e.printStackTrace();
		}
		// Content is accepted only if longer than 32 characters and not equal to the error text.
		// Outside quick-link mode it is cached on every entry whose GNR URI equals sourceUrl.
		if (content.length() > 32 && !content.equals(mErrMsg)) {
			mGNRContent = content;
			
			if (bQuickLink)	{
				return content;
			}
			
			for (int index = 0; index < mAppList.size(); index++) {
				if (sourceUrl.equals(mAppList.get(index).getGnrUri())) {
					mAppList.get(index).setGnrContent(content);
				}
			}
		}
		return content;
	}
	
	/**
	 * Walks mAppList and fetches the icon of each entry that has no bitmap; setState(true) stops
	 * the walk before the next entry, and the current download still runs to completion.
	 */
	private class RefreshBitmapThread extends Thread {
		private volatile boolean mEnd = false;
		public RefreshBitmapThread(Handler handler) {
			msgAppListHandler = handler;
		}
		
		public void setState(boolean bEnd) {
			mEnd = bEnd;
		}
		
		public void run() {
			for (int i=0; i<mAppList.size() && !mEnd; i++) {
				if (mAppList.get(i).getBitmap() == null) {
					getBitmapFromUrl(mAppList.get(i).getIconUri(), i);
				}
			}
		}
	}
	
	
	/**
	 * Cache path is the "Icon" directory from GNSharedPreferences plus the MD5 of the URL and
	 * ".png". A file counts as fresh if modified less than 24*60*60*1000 = 86,400,000 ms (one day)
	 * ago.
	 */
	private boolean CheckImgFileValid(String imgUrl) {
		String iconFileName = GNSharedPreferences.getGNESLPath(GlobalApp.getContext(),
				"Icon");
		iconFileName += "/" + MD5.getMD5(imgUrl) + ".png";
		
		File f = new File(iconFileName);
		if (f.exists()) {
			long fmFiletime = f.lastModified();
			long curTime = System.currentTimeMillis();
			if ((curTime - fmFiletime) < (24*60*60*1000))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Replaces the cache file with the raw downloaded bytes rather than the rescaled bitmap.
	 * Returns the path, or "" on any I/O step failing, and notifies msgAppListHandler only after a
	 * successful close.
	 */
	private String SaveImgToFile(String imgUrl, byte[] icon) {
		FileOutputStream fOut; 
		String iconFileName = GNSharedPreferences.getGNESLPath(GlobalApp.getContext(),
				"Icon");
		iconFileName += "/" + MD5.getMD5(imgUrl) + ".png";
		
		File f;
		try {
			f = new File(iconFileName);
			if (f.exists()) {
				f.delete();
			}
			
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
			return "";
		}

		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		}
		
		try {
			fOut.write(icon, 0, icon.length);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		
		if (msgAppListHandler != null)
			msgAppListHandler.sendEmptyMessage(Request_Success_Icon);
		
		return iconFileName;
	}

	/**
	 * Downloads with 6 s timeouts and decodes the bytes. If either side is 11 to 79 px, it scales
	 * both sides to mIconSize independently, so 48x32 with mIconSize 72 gets factors 1.5 and 2.25
	 * and becomes 72x72. The bitmap is set on the entry before the disk cache is checked, and the
	 * file is rewritten only when the cache is stale or missing.
	 */
	public void getBitmapFromUrl(String imgUrl, int index) {
		Bitmap bitmap = null;

		try {
			URL url = new URL(imgUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(6000); // 超时设置
			connection.setReadTimeout(6000);
			connection.setDoInput(true);
			InputStream is = connection.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(is, 200*1024);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int len    = 0;
			byte[] content = new byte[1024];
			while ((len = bis.read(content)) != -1) {
				out.write(content, 0, len);
			}

			bis.close();
			byte[] icon = out.toByteArray();
			out.close();
			bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			
			if ((width > 10 && width < 80) || (height > 10 && height < 80)) {
				float scaleWidth = mIconSize / width;
				float scaleHeight = mIconSize / height;
				
				Matrix matrix = new Matrix(); 
				matrix.postScale(scaleWidth, scaleHeight);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
						height, matrix, true);
			}
			
			mAppList.get(index).setBitmap(bitmap);
			if (!CheckImgFileValid(imgUrl))
				SaveImgToFile(imgUrl, icon);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e)	{
			e.printStackTrace();
		}
	}
	
	/**
	 * Form POST. sPost is split on '&' and each pair on its first '=', so "a=1&b=x=y" sends a="1"
	 * and b="x=y"; a pair without '=' makes substring throw and returns "". Pairs whose text
	 * contains "password" are not logged. Returns the body decoded with weblang on status 200,
	 * otherwise "".
	 */
	public String DoHttpPost(String sUrl, String sHead, String sPost, boolean bCookie) {
		HttpPost httppost;
		String content = "";
		try {
			httppost = new HttpPost();
			httppost.setURI(new URI(sUrl));
			
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			String[] Params = sPost.split("&");
			for (String sPair:Params) {
				int nPos = sPair.indexOf('=');
				try {
					params.add(new BasicNameValuePair(sPair.substring(0, nPos), sPair.substring(nPos+1)));
					if (sPair.indexOf("password") == -1)
						GNFileLog.log("DoHttpPost", sPair);
				} catch (Exception e) {
					e.printStackTrace();
					GNFileLog.log("dohttppost", e.toString());
					return content;
				}
			}
			// Headers in sHead are applied only when a '&' appears after its first character:
			// "A=1&B=2" sets two headers, "A=1" sets none. The fixed headers below overwrite any
			// of the same name.
			if (sHead.indexOf('&')>0) {
				Params = sHead.split("&");
				for (String sPair:Params) {
					int nPos = sPair.indexOf('=');
					httppost.setHeader(sPair.substring(0, nPos), sPair.substring(nPos+1));
				}
			}
			httppost.setHeader("Accept", "*/*");
			httppost.setHeader("Accept-Language", "zh-cn");
			httppost.setHeader("Accept-Encoding", "identity");
			httppost.setHeader("User-Agent", "Mozilla/5.0 (Android; AppleWebKit; Safari; GNWay)");
			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			
			httppost.setEntity(new UrlEncodedFormEntity(params, weblang));
			DefaultHttpClient httpClient = new DefaultHttpClient(); 
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
			httpClient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
			if (bCookie)
				httpClient.setCookieStore(mCookies);
			HttpResponse httpResponse = httpClient.execute(httppost);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (httpResponse != null) {
					InputStream instream = httpResponse.getEntity().getContent();
					byte[] buff = new byte[1024];
					int len = -1;
					ByteArrayOutputStream strbuff = new ByteArrayOutputStream();
					while ((len = instream.read(buff)) != -1) {
						strbuff.write(buff, 0, len);
					}
					content = strbuff.toString(weblang);
				}
			}else
				GNFileLog.log("dohttppost", httpResponse.getStatusLine().getReasonPhrase());
		} catch (Exception e) {
			e.printStackTrace();
			GNFileLog.log("dohttppost", e.toString());
		}

		return content;
	}
	
	/**
	 * Writes sPost unchanged as the request body with 10 s timeouts, reads until read returns 0 or
	 * less, and decodes with the platform default charset; any exception yields "".
	 */
	public String DoHttpBasePost(String sUrl, String sHead, String sPost, boolean bCookie) {
		InputStream  reader = null;
		PrintWriter writer = null;
		String sResult = "";
		try {
			URL url = new URL(sUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestProperty("Accept", "*/*");
			urlConnection.setRequestProperty("Connection", "keep-alive");
			urlConnection.setRequestProperty("Accept-Language", "zh-cn");
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; AppleWebKit; Safari; GNWay)");
			writer = new PrintWriter(urlConnection.getOutputStream());
			writer.print(sPost);
			writer.flush();
			
			int len;
			byte[] buff = new byte[1024];
			ByteArrayOutputStream stringBuffer = new ByteArrayOutputStream();
			reader = urlConnection.getInputStream();
			while ((len = reader.read(buff)) > 0) {
				stringBuffer.write(buff, 0, len);
           }
			sResult = stringBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null)
					writer.close();
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sResult;
	}
	
	/**
	 * Writes an HTTP/1.1 POST by hand over a plain or TLS socket, defaulting to port 443 for https
	 * and 80 otherwise. "Connection: close" makes the server end the stream, which ends the read
	 * loop.
	 */
	public String DoSocketPost(String sUrl, String sPost) {
		Socket socket = null;
		BufferedWriter bw = null;
		String sResult = "";
		InputStream  is = null;
		int len;
		try {
			URL url = new URL(sUrl);
			String sHost = url.getHost();
			String sFile = url.getFile();
			int port = url.getPort();
			if (-1 == port) {
				if (url.getProtocol().equalsIgnoreCase("https"))
					port = 443;
				else
					port = 80;
			}
			InetAddress addr= InetAddress.getByName(sHost);
			socket = url.getProtocol().equalsIgnoreCase("https") ? SSLSocketFactory.getDefault().createSocket(addr, port) : new Socket(addr, port);
			bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), weblang));
			bw.write("POST "+sFile+" HTTP/1.1\r\n");
			bw.write("Accept: */*\r\n");
			bw.write("Connection: close\r\n");
			bw.write("Accept-Language: zh-cn\r\n");
			bw.write("Accept-Encoding: identity\r\n");
			bw.write("Content-Type: application/x-www-form-urlencoded\r\n");
			bw.write("User-Agent: Mozilla/5.0 (Android; AppleWebKit; Safari; GNWay)\r\n");
			bw.write("Cache-Control: no-cache\r\n");
			// The length sent is sPost's character count, which equals its encoded byte count only
			// when every character encodes to a single byte in weblang.
			bw.write("Content-Length: "+sPost.length()+"\r\n");
			bw.write("\r\n"); // 写完消息头后一定要换行
			bw.write(sPost);
			bw.flush();
			
			byte[] buff = new byte[1024];
			ByteArrayOutputStream stringBuffer = new ByteArrayOutputStream();
			is = socket.getInputStream();
			while ((len = is.read(buff)) > 0) {
				stringBuffer.write(buff, 0, len);
			}
			sResult = stringBuffer.toString(weblang);
			Log.e("*****", "Respose="+sResult);
			// Header names are searched in a lowercased copy. With a content-length header, the
			// body is that many characters after the first blank line, so "Content-Length:
			// 5\r\n\r\nhello world" yields "hello". Without one, everything after the first blank
			// line is returned.
			String sTemp = sResult.toLowerCase(Locale.getDefault());
			len = sTemp.indexOf("content-length:");
			if (len >=0) {
				sTemp = sTemp.substring(len + 15);
				len = sTemp.indexOf("\r\n");
				if (len > 0)
					sTemp = sTemp.substring(0, len).trim();
				else
					sTemp = sTemp.trim();
				len = Integer.parseInt(sTemp);
				int nBodyStart = sResult.indexOf("\r\n\r\n") + 4;
				sResult = sResult.substring(nBodyStart, nBodyStart + len);
			} else {
				len = sResult.indexOf("\r\n\r\n");
				if (len > 0)
					sResult = sResult.substring(len + 4);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
				if (is != null)
					is.close();
				if (socket != null)
					socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sResult;
	}

	/**
	 * Starts one icon thread; if one is still running, the call returns and the new handler is not
	 * used.
	 */
	public void getAllIcons(Handler handler) {
		if (mRefreshBitmapThread != null) {
			if (mRefreshBitmapThread.isAlive())
				return ;
			mRefreshBitmapThread = null;
		}
		
		mRefreshBitmapThread = new RefreshBitmapThread(handler);
		mRefreshBitmapThread.start();
	}
	
	public void terminateGetIcons() {
		// Sets the thread's stop flag; the current download is allowed to finish.
		if (mRefreshBitmapThread != null) {
			if (mRefreshBitmapThread.isAlive())
				mRefreshBitmapThread.setState(true);
		}
	}
	//----------------------------------------AppListThread
	private class AppListThread extends Thread {
		private Handler	msgHandler;

		public AppListThread(Handler handler) {
			msgHandler = handler;
		}

		public void Reset() {
			msgHandler = null;
		}

		public void run() {
			getAppList(msgHandler);
		}
	}
	
	// Returns 0 when the API gave no usable answer, 1 when the list was loaded, 2 when the server answer is invalid.
	private int getAppListByApi(Handler msgHandler) {
		// DoHttpPost re-splits this string at '&' and '=' and form-encodes each pair with weblang.
		String sApiUrl  = mHostUrl + mContext.getResources().getString(R.string.loginapi);
		String sPostData = "uset="+mUset+"&username="+mUserName+"&password="+mPassWord+"&ClientStatus=1&UsbKey=&cur_url="+mHostUrl + "/Web_sc/desktop_login.gn";
		String sContent = DoHttpPost(sApiUrl, "", sPostData, false);
		// Backslashes are doubled before parsing, so a raw "\" in the reply is read as a literal
		// backslash rather than as a JSON escape.
		sContent = sContent.replace("\\", "\\\\");
		if (sContent.isEmpty())
			return 0;
		
		try {
			JSONObject jsonObj = new JSONObject(sContent);
			if (jsonObj.length() > 0) {
				if (!jsonObj.isNull("ProgramList")) {
					JSONArray programList = jsonObj.getJSONArray("ProgramList");
					// An empty ProgramList, or an entry missing Url, Name or Image, sends
					// Request_Invalid_Server and returns 2, so getAppList fails without trying
					// HTML; a mid-loop return leaves mAppList holding the entries added so far.
					if (programList.length() == 0) {
						if (msgHandler != null)
							msgHandler.sendEmptyMessage(Request_Invalid_Server);
						return Request_Connect_Fail;
					}
					
					synchronized (mAppList) {
						mAppList.clear();
						for (int i=0; i<programList.length(); i++) {
							Object objProgram = programList.get(i);
							String programInfo = objProgram.toString();
							JSONObject programObj = new JSONObject(programInfo);
							if (programObj.length() == 0)
								continue;
							String sProgramUrl = null, sProgramName = null, sIconUrl = null;
							if (!programObj.isNull("Url"))
								sProgramUrl = programObj.getString("Url").trim();
							else {
								if (msgHandler != null)
									msgHandler.sendEmptyMessage(Request_Invalid_Server);
								return Request_Connect_Fail;
							}
							if (!programObj.isNull("Name"))
								sProgramName = programObj.getString("Name").trim();
							else {
								if (msgHandler != null)
									msgHandler.sendEmptyMessage(Request_Invalid_Server);
								return Request_Connect_Fail;
							}
							if (!programObj.isNull("Image"))
								sIconUrl = this.mHostUrl + programObj.getString("Image").trim();
							else {
								if (msgHandler != null)
									msgHandler.sendEmptyMessage(Request_Invalid_Server);
								return Request_Connect_Fail;
							}
							GNAppObj appObj = new GNAppObj();
							appObj.setAppName(sProgramName);
							appObj.setGnrUri(sProgramUrl);
							appObj.setIconUri(sIconUrl);
							mAppList.add(appObj);
						}
						if (msgHandler != null)
							msgHandler.sendEmptyMessage(Request_Success);
					}
					return 1;
				}
			}
		}
		catch (JSONException e) {
			// Unparseable JSON returns 0, which makes getAppList fall back to the HTML login.
			return 0;
		}
		return 0;
	}

	private boolean getAppList(Handler msgHandler) {
		// Returns false with no message if mHostUrl is missing or malformed.
		if (mHostUrl == null || mHostUrl.isEmpty())
			return false;
		
		URL tmpURL;
		try {
			tmpURL = new URL(mHostUrl);
		} catch (MalformedURLException malformedEx) {
			malformedEx.printStackTrace();
			return false;
		}
		
		int trytime, iProxyPort=0;
		// Polls GNTKProProxy.GetPortMap for a local port for the original host and port, up to 30
		// times with 5 s sleeps, about 150 s at worst; failure returns false without notifying the
		// handler.
		for (trytime=0; trytime<30; trytime++) {
			iProxyPort = GNTKProProxy.GetPortMap(tmpURL.getHost(), tmpURL.getPort());
			if (iProxyPort > 0) {
				break;
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (trytime >= 30)
			return false;
		mHostUrl = String.format("%s://127.0.0.1:%d/%s", tmpURL.getProtocol(), iProxyPort, tmpURL.getPath());
		
		URL url;
		try {
			url = new URL(mHostUrl);
		} catch (MalformedURLException malformedEx) {
			malformedEx.printStackTrace();
			return false;
		}
		
		mUset = mUset.trim();
		// An empty or blank uset defaults to "ESL".
		if (mUset.length() == 0)
			mUset = "ESL";
		
		// The cloud check uses the original host, because mHostUrl now holds the loopback address;
		// a successful conversion overwrites mHostUrl and the stored credentials used below.
		boolean bCloudServer = isCloudServer(tmpURL.getHost());
		if (bCloudServer) {
			if (!ConvertCloudToEsoonlink(msgHandler, new StringBuilder(tmpURL.getHost()), 
					new StringBuilder(mUserName), new StringBuilder(mPassWord)))
				return false;
		}

		// A result of 1 means loaded and 2 means failure already reported; 0 falls through to the
		// HTML login.
		int iGetApi = getAppListByApi(msgHandler);
		if (iGetApi > 0) {
			return (iGetApi == 1);
		}
		
		try {
			// HTML fallback: posts the login form with 120 s connect and read timeouts.
			HttpPost httppost = new HttpPost();
			String s = mHostUrl + mExtUrl;
			httppost.setURI(new URI(s));
			httppost.setHeader("User-Agent", "Mozilla/5.0 (Android; AppleWebKit; Safari; GNWay)");
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("cur_url", mHostUrl + "/Web_sc/desktop_login.gn"));
			params.add(new BasicNameValuePair("uset", mUset));
			params.add(new BasicNameValuePair("username", mUserName));
			params.add(new BasicNameValuePair("password", mPassWord));
			params.add(new BasicNameValuePair("ClientStatus", "1"));
			httppost.setEntity(new UrlEncodedFormEntity(params, weblang));
			DefaultHttpClient httpClient = new DefaultHttpClient(); 
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 120 * 1000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 120 * 1000);
			HttpResponse httpResponse = httpClient.execute(httppost);
			if (httpResponse == null || httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				if (msgHandler != null) {
					msgHandler.sendEmptyMessage(Request_Connect_Fail);
				}
				return false;
			}
			InputStream is = httpResponse.getEntity().getContent();
			// Reads into a 100 KiB buffer and flushes it to sb when full. When the entity reports
			// a positive length, reading stops as soon as that many bytes arrive; otherwise it
			// reads to EOF.
			byte[] buff = new byte[100 * 1024];
			int len;
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			int totalSize = 0, readSize = 0, iBuffIndex = 0;
			while ((len = is.read(buff, iBuffIndex, 100*1024 - iBuffIndex)) != -1) {
				if (totalSize == 0)
					totalSize = (int) httpResponse.getEntity().getContentLength();
				readSize += len;
				iBuffIndex += len;
				if (iBuffIndex >= 100*1024) {
					sb.write(buff, 0, iBuffIndex);
					iBuffIndex = 0;
				}
				if (totalSize <= 0) {
					continue;
				}
				if (readSize >= totalSize)
					break;
			}
			if (iBuffIndex > 0) {
				sb.write(buff, 0, iBuffIndex);
				iBuffIndex = 0;
			}
			is.close();

			String content = sb.toString(weblang);
			if (content.indexOf("<body") < 0) {
				if (msgHandler != null)
					msgHandler.sendEmptyMessage(Request_Invalid_Server);
				return false;
			}

			// Version example: a title "<title>Portal (V5.2)</title>" gives "5.2"; without "(V"
			// the rest of the page from <title> is kept.
			if (content.indexOf("<title>") > 0) {
				mVersion = content.substring(content.indexOf("<title>"));
				if (mVersion.indexOf("(V") > 0) {
					mVersion = mVersion.substring(mVersion.indexOf("(V") + 2);
					mVersion = mVersion.substring(0, mVersion.indexOf(")"));
				}
			}
			// A page without any function link is treated as a server alert and is passed whole as
			// message.obj with Request_Alert_Error.
			if (content.indexOf("/GNRemote.dll?GNFunction=") < 0) {
				if (msgHandler != null) {
					mErrMsg = content;
					Message message = msgHandler.obtainMessage(Request_Alert_Error);
					message.obj = this.mErrMsg;
					msgHandler.sendMessage(message);
				}
				return false;
			} else {
				// Example: "<!--Server:abc-->" gives mServerInfo "abc".
				int index = content.indexOf("<!--Server");
				if (index > 0) {
					mServerInfo = content.substring(index);
					index = mServerInfo.indexOf("-->");
					mServerInfo = mServerInfo.substring(0, index);
					index = mServerInfo.indexOf(":") + 1;
					mServerInfo = mServerInfo.substring(index);
				}
			}
			// A link back to a login page means the credentials were rejected.
			if (content.indexOf("href=\"desktop_login.gn\"") >= 0
					|| content.indexOf("href=\"login.gn\"") >= 0) {
				if (msgHandler != null)
					msgHandler.sendEmptyMessage(Request_Invalid_Password);
				return false;
			}

			// Cookies from this login client are kept for later GNR fetches. Scraping starts at
			// the first class="application" block; for each GetParams link it takes the icon src
			// inside the anchor, then the next GetParams link up to its quote as the GNR URI and
			// the anchor text as the name. It stops when no link remains or an anchor lacks src=.
			synchronized (mAppList) {
				mAppList.clear();
				mCookies = httpClient.getCookieStore();
				int index = content.indexOf("class=\"application");
				content = content.substring(index);
				index = content.indexOf("/GNRemote.dll?GNFunction=GetParams");
				String sTemp;
				while (index >= 0) {
					content = content.substring(index);
					sTemp = content.substring(0, content.indexOf("</a>"));
					index = sTemp.indexOf("src=");
					if (index < 0)
						break;
					GNAppObj obj = new GNAppObj();
					// Skipping 5 characters passes over `src="` so the path starts at its first
					// character.
					sTemp = sTemp.substring(index + 5);
					sTemp = sTemp.substring(0, sTemp.indexOf("\""));
					char[] chars = sTemp.toCharArray();
					for (int i = 0; i < chars.length; i++) {
						// Backslashes in icon paths become slashes so the path can be appended to
						// the URL.
						if (chars[i] == '\\')
							chars[i] = '/';
					}
					sTemp = String.valueOf(chars);
					obj.setIconUri(mHostUrl + sTemp);
					content = content.substring(content.indexOf("</a>"));

					index = content.indexOf("/GNRemote.dll?GNFunction=GetParams");
					content = content.substring(index);
					sTemp = content.substring(0, content.indexOf("\""));
					obj.setGnrUri(mHostUrl + sTemp);
					content = content.substring(content.indexOf(">") + 1);
					sTemp = content.substring(0, content.indexOf("<"));
					obj.setAppName(sTemp);

					mAppList.add(obj);

					index = content.indexOf("/GNRemote.dll?GNFunction=GetParams");
				}
			}
			if (msgHandler != null)
				msgHandler.sendEmptyMessage(Request_Success);
			return true;
		} catch (ConnectTimeoutException e) {
			// A connect timeout sends Request_Connect_Timeout; any other exception, including
			// index errors from malformed markup, sends Request_Network_Fail.
			if (msgHandler != null)
				msgHandler.sendEmptyMessage(Request_Connect_Timeout);
		} catch (Exception e) {
			if (msgHandler != null)
				msgHandler.sendEmptyMessage(Request_Network_Fail);
		}
		return false;
	}

	public void deleteShortCut(Context context, String sName) {
		// The uninstall broadcast identifies the shortcut by its name and an intent with the same
		// component and action, without the creation extras.
		Intent shortCutIntent = new Intent(context, SessionActivity.class);
		shortCutIntent.setAction(ShortCut_Action);

		Intent deleteIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		deleteIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sName);
		deleteIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);
		context.sendBroadcast(deleteIntent);
	}

	public void createShortCut(Context context, String sName, Bitmap iconBitmap, String sLink, String sServerRef) {
		// The launch intent carries the link, name, current mHostUrl, the demo value derived from
		// mServerInfo and the connection reference.
		Intent shortcutIntent = new Intent(context, SessionActivity.class);
		shortcutIntent.setAction(ShortCut_Action);
		shortcutIntent.putExtra(ShortCut_GNLink, sLink);
		shortcutIntent.putExtra(ShortCut_Link_Name, sName);
		shortcutIntent.putExtra(ShortCut_Address, mHostUrl);
		shortcutIntent.putExtra(ShortCut_Demo_Service, LibWelneNia.getDemo(mServerInfo));
		shortcutIntent.putExtra("conRef", sServerRef);

		// A trailing extension is removed from the label, so "Word.exe" becomes "Word"; a name
		// whose only dot is at position 0 is kept.
		if (sName.indexOf('.') > 0)
			sName = sName.substring(0, sName.lastIndexOf('.'));
		Intent createIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		createIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sName);
		// "duplicate" set to false asks the launcher not to add a second shortcut with the same
		// name.
		createIntent.putExtra("duplicate", false);
		createIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
		createIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		context.sendBroadcast(createIntent);
	}
	
	private boolean isIpAddress(String sAddr) {
		String sPattern = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
		Pattern pattern = Pattern.compile(sPattern);
		Matcher matcher = pattern.matcher(sAddr);
		return matcher.matches();
	}
	
	/**
	 * Resolves every address of the host on the calling thread; an unknown host yields an empty
	 * list.
	 */
	private ArrayList<String> GetHostIpList(String sHost) {
		ArrayList<String> ipAddrList = new ArrayList<String>();
		try {
			InetAddress[] inetAddrs = InetAddress.getAllByName(sHost);
			for (InetAddress inetAddr:inetAddrs) {
				ipAddrList.add(inetAddr.getHostAddress());
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return ipAddrList;
	}
	
	/**
	 * Returns false for IP literals and unresolvable names, and true when any resolved address of
	 * sAddr is also an address of the fixed cloud service host.
	 */
	public boolean isCloudServer(String sAddr) {
		boolean bResult = false;
		if (isIpAddress(sAddr))
			return bResult;
		
		ArrayList<String> sDestIps = GetHostIpList(sAddr);
		if (sDestIps.isEmpty())
			return bResult;
		ArrayList<String> sCloudServerIps = GetHostIpList("cloud.provider.example");
		for (String ip:sDestIps) {
			if (sCloudServerIps.indexOf(ip) >= 0)
				return true;
		}
		return bResult;
	}
	
	/**
	 * Posts the domain and credentials as UTF-8. An ApiResult of "01" sends
	 * Request_Cloud_Invalid_User, and any other value except "00" fails with no message. On
	 * success it stores the returned address, URL-decoded username and password in the fields and
	 * writes them into the given builders.
	 */
	public boolean ConvertCloudToEsoonlink(Handler msgHandler, StringBuilder sUrl, StringBuilder sUserName, StringBuilder sPassword) {
		try {
			Random random = new Random();
			HttpPost httppost = new HttpPost();
			httppost.setHeader("User-Agent", "Mozilla/5.0 (Android; AppleWebKit; Safari; GNWay)");
			httppost.setURI(new URI("https://cloud.provider.example/EslApi/GetEslUserInfo?Seed="+ random.nextLong()));
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			String sDomain = GNAppUtil.getURLHostName(sUrl.toString());
			params.add(new BasicNameValuePair("domain", sDomain));
			params.add(new BasicNameValuePair("username", sUserName.toString()));
			params.add(new BasicNameValuePair("password", sPassword.toString()));
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			DefaultHttpClient httpClient = new DefaultHttpClient(); 
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
			HttpResponse httpResponse = httpClient.execute(httppost);
			if (httpResponse == null || httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				if (msgHandler != null)
					msgHandler.sendEmptyMessage(Request_Connect_Fail);
				return false;
			}
			
			InputStream is = httpResponse.getEntity().getContent();
			byte[] buff = new byte[1024];
			int len = -1;
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			while ((len = is.read(buff)) != -1) {
				sb.write(buff, 0, len);
			}
			String content = sb.toString("UTF8");
			// Backslashes are doubled for the same reason as in getAppListByApi.
			content = content.replace("\\", "\\\\");
			JSONObject jsonObj = new JSONObject(content);
			String sResult = jsonObj.getString("ApiResult");
			if (sResult.compareToIgnoreCase("00") != 0) {
				if (sResult.compareToIgnoreCase("01") == 0) {
					if (msgHandler != null) {
						msgHandler.sendEmptyMessage(Request_Cloud_Invalid_User);
					}
				}
				return false;
			}
			mHostUrl = String.format("http://%s:%s", jsonObj.getString("ip"), jsonObj.getString("port"));
			mUserName = URLDecoder.decode(jsonObj.getString("username"), "UTF-8");
			mPassWord = jsonObj.getString("password");

			sUrl.delete(0, sUrl.length()).append(mHostUrl);
			sUserName.delete(0, sUserName.length()).append(mUserName);
			sPassword.delete(0, sPassword.length()).append(mPassWord);
			
			return true;
		} catch (ConnectTimeoutException e) {
			if (msgHandler != null)
				msgHandler.sendEmptyMessage(Request_Connect_Timeout);
		} catch (Exception e) {
			if (msgHandler != null)
				msgHandler.sendEmptyMessage(Request_Network_Fail);
		}
		
		return false;
	}
	
	public static String getURLHostName(String sURL) {
		String sResult = sURL;
		int nIndex = sURL.indexOf("://");
		if (nIndex > 0)
			sResult = sResult.substring(nIndex + 3);
		nIndex = sResult.indexOf(':');
		if (nIndex > 0)
			sResult = sResult.substring(0, nIndex);
		return sResult;
	}
}
