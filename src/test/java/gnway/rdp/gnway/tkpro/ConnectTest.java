package gnway.rdp.gnway.tkpro;

import static gnway.rdp.gnway.tkpro.AppSupport.openNext;
import static gnway.rdp.gnway.tkpro.AppSupport.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlero.Utils.GNAppUtil;
import com.lanlero.Utils.GNSharedPreferences;
import com.lanlero.Utils.MD5;
import com.lanlero.presentation.GNApplicationListActivity;
import com.sun.net.httpserver.HttpServer;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.domain.ManualBookmark;
import com.welnenia.freerdpcore.presentation.HomeActivity;
import com.welnenia.freerdpcore.services.GNTKProProxy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import stubs.server.LoginServer;

/** Tapping a server logs in through the proxy and lists its apps. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private LoginServer server;

	@Before
	public void setUp() throws Exception {
		server = AppSupport.startServer(AppSupport.serverData());
		AppSupport.registerProxyService();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Taps the only saved server on Home. */
	private HomeActivity tapServer(String user, String password) {
		ManualBookmark bookmark = AppSupport.saveBookmark("Office", server.getPort(), "ESL", user, password);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(R.id.listViewBookmarks);
		View row = AppSupport.row(list, bookmark);
		list.performItemClick(row, list.getPositionForView(row), 0);
		return home;
	}

	private static String loginMessage() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.alert_message) != null
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().length() > 0);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().toString();
	}

	@Test
	public void rightPasswordListsAppsWithCachedIconsAndLogoutCloses() throws Exception {
		HomeActivity home = tapServer("alice", "secret");
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		GNApplicationListActivity apps = openNext(home);

		ListView appList = apps.findViewById(R.id.application_list_listView);
		assertEquals(2, appList.getAdapter().getCount());
		String texts = AppSupport.visibleTexts(appList);
		assertTrue(texts, texts.contains("Notepad.exe") && texts.contains("Calculator.exe"));
		GNAppUtil appUtil = GNAppUtil.getInstance(apps);
		for (int i = 0; i < 2; i++) {
			File icon = new File(GNSharedPreferences.getGNESLPath(GlobalApp.getContext(), "Icon"),
					MD5.getMD5(appUtil.getObjApp(i).getIconUri()) + ".png");
			waitFor(icon::exists);
		}

		apps.findViewById(R.id.left_button).performClick();
		assertTrue(apps.isFinishing());
	}

	@Test
	public void linkInAnIconPageLoadsOnTheMainThread() throws Exception {
		HomeActivity home = tapServer("alice", "secret");
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		GNAppUtil.getInstance(home).getObjApp(0).setParam("pid", "1");
		GNApplicationListActivity apps = openNext(home);
		WebView icon = ((ListView) apps.findViewById(R.id.application_list_listView)).getChildAt(0)
				.findViewById(R.id.application_listView_image);
		String link = "http://127.0.0.1:" + server.getPort() + "/";
		assertTrue(shadowOf(icon).getWebViewClient().shouldOverrideUrlLoading(icon, link));
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getSimpleName().equals("LoadUrlThread"))) {
			Thread.sleep(10);
		}
		assertNull(shadowOf(icon).getLastLoadedUrl()); // the load thread did not touch the WebView itself
		shadowOf(getMainLooper()).idle();
		assertEquals(link, shadowOf(icon).getLastLoadedUrl());
	}

	@Test
	public void loginFailuresShowTheirMessages() throws Exception {
		tapServer("alice", "wrong");
		assertEquals(GlobalApp.getContext().getString(R.string.InvalidPassword), loginMessage());

		ShadowDialog.reset();
		tapServer("idle", "secret");
		assertEquals(GlobalApp.getContext().getString(R.string.involidserver), loginMessage());

		ShadowDialog.reset();
		server.stop();
		tapServer("alice", "secret");
		assertEquals(GlobalApp.getContext().getString(R.string.NetworkFail), loginMessage());
	}

	@Test
	public void webFormLoginListsTheAppsWhenTheServerHasNoApi() throws Exception {
		server.stop();
		JSONObject data = AppSupport.serverData().put("loginApi", false);
		server = AppSupport.startServer(data);
		HomeActivity home = tapServer("alice", "secret");
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		GNApplicationListActivity apps = openNext(home);
		assertEquals(2, ((ListView) apps.findViewById(R.id.application_list_listView)).getAdapter().getCount());
	}

	@Test
	public void tapBeforeTheProxyServiceIsBoundLogsInOnceItIs() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName proxy = new ComponentName(app, GNTKProProxy.class);
		shadowOf(app).setComponentNameAndServiceForBindService(proxy, null); // the bind has not answered yet
		ManualBookmark bookmark = AppSupport.saveBookmark("Office", server.getPort(), "ESL", "alice", "secret");
		bookmark.setHostname("localhost"); // a host whose proxy no earlier test started
		GlobalApp.getManualBookmarkGateway().update(bookmark);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(R.id.listViewBookmarks);
		View row = AppSupport.row(list, bookmark);
		list.performItemClick(row, list.getPositionForView(row), 0);

		shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(proxy, Robolectric.setupService(GNTKProProxy.class).onBind(null));
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(GNApplicationListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anAlertPageWithoutItsScriptShowsItsText() throws Exception {
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", exchange -> {
			byte[] body = "<html><body><font color=\"red\">Account alert: locked</font></body></html>".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		page.start();
		ManualBookmark bookmark = AppSupport.saveBookmark("Office", page.getAddress().getPort(), "ESL", "alice", "secret");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(R.id.listViewBookmarks);
		View row = AppSupport.row(list, bookmark);
		list.performItemClick(row, list.getPositionForView(row), 0);
		assertEquals("Account alert: locked", loginMessage());
		page.stop(0);
	}

	@Test
	public void proxyForwardsBytesOnlyForStartedHosts() throws Exception {
		assertEquals(0, GNTKProProxy.GetPortMap("127.0.0.2", server.getPort()));
		((GNTKProProxy.GNTKProProxyBinder) Robolectric.setupService(GNTKProProxy.class).onBind(null)).StartProxy("127.0.0.1");
		int local = GNTKProProxy.GetPortMap("127.0.0.1", server.getPort());
		assertEquals(local, GNTKProProxy.GetPortMap("127.0.0.1", server.getPort()));
		try (Socket socket = new Socket("127.0.0.1", local)) {
			OutputStream out = socket.getOutputStream();
			out.write("GET /GNRemote.dll?GNFunction=GetServerOEMTypes HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = socket.getInputStream();
			String answer = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("oemproduct"));
		}
	}
}
