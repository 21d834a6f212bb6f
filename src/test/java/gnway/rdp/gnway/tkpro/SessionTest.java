/*
 * Runs sessions and shortcuts against a local LoginServer that is started before each test and
 * stopped after it. openAppList saves a bookmark for that server, taps it on Home, waits for the
 * app list to be started and opens it. sessionText polls the session screen's info view until it
 * has text. The tests check the text for a tapped app, for a stopped or restarted server, and for
 * a session opened from a shortcut's intent. Shortcut creation is read back as INSTALL_SHORTCUT
 * broadcasts recorded by the application shadow, and as the message of the dialog Home shows.
 */
package gnway.rdp.gnway.tkpro;

import static gnway.rdp.gnway.tkpro.AppSupport.openNext;
import static gnway.rdp.gnway.tkpro.AppSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanlero.Utils.GNAppUtil;
import com.lanlero.presentation.GNApplicationListActivity;
import com.welnenia.freerdpcore.domain.ManualBookmark;
import com.welnenia.freerdpcore.presentation.HomeActivity;
import com.welnenia.freerdpcore.presentation.SessionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import stubs.server.LoginServer;

/** A session for a tapped app, shortcuts for one app and for all apps of a server. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	/**
	 * The launcher action that the shortcut code broadcasts; it is used only to filter the
	 * recorded broadcasts.
	 */
	private static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	/**
	 * Not final: one test replaces it with a restarted server on the same port.
	 */
	private LoginServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = AppSupport.startServer(AppSupport.serverData());
		AppSupport.registerProxyService();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private GNApplicationListActivity openAppList() throws Exception {
		ManualBookmark bookmark = AppSupport.saveBookmark("Office", server.getPort(), "ESL", "alice", "secret");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(R.id.listViewBookmarks);
		View row = AppSupport.row(list, bookmark);
		// performItemClick goes through the list's item-click listener, as a real tap on the row
		// would.
		list.performItemClick(row, list.getPositionForView(row), 0);
		// The login runs away from the test thread, so the test polls until Home has started the
		// next activity.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		return openNext(home);
	}

	private static String sessionText(Activity session) throws InterruptedException {
		TextView info = session.findViewById(R.id.session_info);
		// The session fills its info view only after fetching, so the test waits for any text.
		waitFor(() -> info.getText().length() > 0);
		return info.getText().toString();
	}

	private List<Intent> installShortcutBroadcasts() {
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(intent -> INSTALL_SHORTCUT.equals(intent.getAction())).collect(Collectors.toList());
	}

	@Test
	public void tappedAppOpensItsSessionAndLeavingReturnsToTheList() throws Exception {
		GNApplicationListActivity apps = openAppList();
		ListView appList = apps.findViewById(R.id.application_list_listView);
		appList.performItemClick(appList.getChildAt(0), 0, 0);
		SessionActivity session = openNext(apps);

		String text = sessionText(session);
		assertTrue(text, text.contains("C:/Windows/notepad.exe") && text.contains("desktop.example.test:3389")
				&& text.contains("alice"));
		session.findViewById(R.id.left_button).performClick();
		// The left button ends the session with RESULT_OK. Delivering that result to the app list
		// must not close the list.
		assertEquals(Activity.RESULT_OK, shadowOf(session).getResultCode());
		shadowOf(apps).receiveResult(session.getIntent(), Activity.RESULT_OK, null);
		assertFalse(apps.isFinishing());
	}

	@Test
	public void connectionFileThatCannotBeFetchedShowsTheError() throws Exception {
		GNApplicationListActivity apps = openAppList();
		// Stopping the server before the tap means the session cannot fetch its connection file.
		server.stop();
		ListView appList = apps.findViewById(R.id.application_list_listView);
		appList.performItemClick(appList.getChildAt(1), 1, 1);
		SessionActivity session = openNext(apps);

		String text = sessionText(session);
		assertEquals(GNAppUtil.getInstance(session).getErrorInfo(), text);
		// The error text alone is shown, without the remote program details.
		assertFalse(text.contains("Remote program"));

		// a restarted server has forgotten the login: its page's message is shown
		server = new LoginServer(AppSupport.serverData(), AppSupport.DATA.getParentFile(), server.getPort());
		appList.performItemClick(appList.getChildAt(0), 0, 0);
		// Row 0 is tapped after the restart, so the message comes from the new server's page.
		assertEquals("Session expired, please log in again", sessionText(openNext(apps)));
	}

	@Test
	public void appShortcutOpensTheSessionFromItsLinkAlone() throws Exception {
		GNApplicationListActivity apps = openAppList();
		// The test waits for app 1's bitmap to be loaded before tapping that row's shortcut view.
		waitFor(() -> GNAppUtil.getInstance(apps).getObjApp(1).getBitmap() != null);
		ListView appList = apps.findViewById(R.id.application_list_listView);
		appList.getChildAt(1).findViewById(20001).performClick();
		// Three seconds of main-looper time let delayed shortcut work run before the broadcasts
		// are read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		List<Intent> shortcuts = installShortcutBroadcasts();
		assertEquals(1, shortcuts.size());
		assertEquals("Calculator", shortcuts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The session is built from the shortcut's intent alone, with no app list involved.
		ActivityController<SessionActivity> shortcut = Robolectric.buildActivity(SessionActivity.class, launch).setup();
		String text = sessionText(shortcut.get());
		assertTrue(text, text.contains("C:/Windows/calc.exe"));

		shortcut.pause().stop(); // the Home key leaves it open: a tapped app still opens its own session
		appList.performItemClick(appList.getChildAt(0), 0, 0);
		text = sessionText(openNext(apps));
		assertTrue(text, text.contains("C:/Windows/notepad.exe"));
	}

	/** Home's drop-down: one shortcut per app, or the failure message for a wrong password. */
	@Test
	public void serverShortcutsMakeOnePerAppOrFail() throws Exception {
		ManualBookmark good = AppSupport.saveBookmark("Office", server.getPort(), "ESL", "alice", "secret");
		ManualBookmark wrong = AppSupport.saveBookmark("Other", server.getPort(), "ESL", "alice", "nope");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(R.id.listViewBookmarks);

		assertEquals(home.getString(R.string.create_shortcut_success), dropDownShortcut(list, good));
		// The server lists two apps, so one shortcut is broadcast for each.
		assertEquals(2, installShortcutBroadcasts().size());
		// Resetting clears the latest dialog, so the next wait cannot match the success dialog
		// left from the first call.
		ShadowDialog.reset();
		assertEquals(home.getString(R.string.create_shortcut_fail), dropDownShortcut(list, wrong));
	}

	private String dropDownShortcut(ListView list, ManualBookmark bookmark) throws InterruptedException {
		AppSupport.row(list, bookmark).findViewById(R.id.bookmark_dropdown).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.shortcut).performClick();
		// The dialog's message is filled in after the server answers, so the test waits for
		// non-empty text as well as for the dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().length() > 0);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().toString();
	}
}
