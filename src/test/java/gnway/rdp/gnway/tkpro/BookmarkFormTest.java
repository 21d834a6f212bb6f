package gnway.rdp.gnway.tkpro;

import static gnway.rdp.gnway.tkpro.AppSupport.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.ConnectionReference;
import com.welnenia.freerdpcore.domain.ManualBookmark;
import com.welnenia.freerdpcore.presentation.BookmarkActivity;
import com.welnenia.freerdpcore.presentation.HomeActivity;
import com.welnenia.freerdpcore.services.BookmarkBaseGateway;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;

import stubs.server.LoginServer;

/** The server form saves, checks its fields and loads the server's user sets. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkFormTest {

	@Before
	public void setUp() {
		AppSupport.registerProxyService();
	}

	private static void fill(BookmarkActivity form, String name, String server, String port, String user, String password) {
		((EditText) form.findViewById(R.id.account_name)).setText(name);
		((EditText) form.findViewById(R.id.account_server)).setText(server);
		((EditText) form.findViewById(R.id.account_port)).setText(port);
		((EditText) form.findViewById(R.id.user_name)).setText(user);
		((EditText) form.findViewById(R.id.user_passWord)).setText(password);
	}

	@Test
	public void addThenEditAServerFromHome() throws Exception {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		home.findViewById(R.id.serverList_add_button).performClick();
		BookmarkActivity form = openNext(home);
		assertEquals(home.getString(R.string.default_port), ((EditText) form.findViewById(R.id.account_port)).getText().toString());
		fill(form, "Office", "http://Office.Example.test", "8080", "alice", "secret");
		form.findViewById(R.id.right_button).performClick();
		assertTrue(form.isFinishing());
		controller.pause().resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(AppSupport.visibleTexts(home.findViewById(R.id.listViewBookmarks)).contains("Office\noffice.example.test:8080\n"));

		List<BookmarkBase> saved = GlobalApp.getManualBookmarkGateway().findAll();
		assertEquals(1, saved.size());
		AppSupport.row(home.findViewById(R.id.listViewBookmarks), saved.get(0)).findViewById(R.id.bookmark_dropdown).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.edit).performClick();
		BookmarkActivity edit = openNext(home);
		assertEquals("alice", ((EditText) edit.findViewById(R.id.user_name)).getText().toString());
		((EditText) edit.findViewById(R.id.account_name)).setText("Head office");
		edit.findViewById(R.id.right_button).performClick();

		saved = GlobalApp.getManualBookmarkGateway().findAll();
		assertEquals(1, saved.size());
		assertEquals("Head office", saved.get(0).getLabel());
		assertEquals("office.example.test", ((ManualBookmark) saved.get(0)).getHostname());
	}

	@Test
	public void eachEmptyFieldShowsItsMessageAndSavesNothing() {
		BookmarkActivity form = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		String[][] cases = {{"", "host", "80", "alice"}, {"Office", "http://", "80", "alice"}, {"Office", "host", " ", "alice"}, {"Office", "host", "80", ""}};
		int[] messages = {R.string.servername_empty, R.string.serveraddress_empty, R.string.serverport_empty, R.string.account_empty};
		for (int i = 0; i < cases.length; i++) {
			fill(form, cases[i][0], cases[i][1], cases[i][2], cases[i][3], "secret");
			form.findViewById(R.id.right_button).performClick();
			assertEquals(form.getString(messages[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		assertFalse(form.isFinishing());
		assertTrue(GlobalApp.getManualBookmarkGateway().findAll().isEmpty());
		form.onBackPressed();
	}

	private static Spinner touchUserSets(BookmarkActivity form, int port) {
		fill(form, "Office", "127.0.0.1", String.valueOf(port), "alice", "secret");
		Spinner userSets = form.findViewById(R.id.user_uset);
		userSets.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		return userSets;
	}

	@Test
	public void touchingTheUserSetsListsTheServersOrToastsItsError() throws Exception {
		LoginServer server = AppSupport.startServer(AppSupport.serverData());
		BookmarkActivity form = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		Spinner userSets = touchUserSets(form, server.getPort());
		AppSupport.waitFor(() -> userSets.getAdapter().getCount() == 3);
		assertEquals(form.getString(R.string.account_uset), userSets.getAdapter().getItem(0));
		assertEquals("Sales", userSets.getAdapter().getItem(1));

		Locale english = Locale.getDefault();
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		try {
			touchUserSets(form, server.getPort());
			AppSupport.waitFor(() -> "\u9500\u552e".equals(userSets.getAdapter().getItem(1)));
		} finally {
			Locale.setDefault(english);
		}

		userSets.setSelection(1);
		form.findViewById(R.id.right_button).performClick();
		assertEquals("SALES", GlobalApp.getManualBookmarkGateway().findAll().get(0).getUserSet());
		Intent edit = new Intent().putExtra(BookmarkActivity.PARAM_CONNECTION_REFERENCE,
				ConnectionReference.getManualBookmarkReference(GlobalApp.getManualBookmarkGateway().findAll().get(0).getId()));
		java.lang.reflect.Field changed = BookmarkActivity.class.getDeclaredField("settings_changed");
		changed.setAccessible(true);
		changed.set(null, false); // a static that a new process starts false
		form = Robolectric.buildActivity(BookmarkActivity.class, edit).setup().get();
		Spinner editSets = touchUserSets(form, server.getPort());
		AppSupport.waitFor(() -> editSets.getAdapter().getCount() == 3);
		editSets.setSelection(2); // only the user set changes
		form.findViewById(R.id.right_button).performClick();
		assertEquals("STAFF", GlobalApp.getManualBookmarkGateway().findAll().get(0).getUserSet());

		server.stop();
		form = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		touchUserSets(form, server.getPort());
		AppSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HttpGet: "));
		form.onBackPressed();
	}

	@Test
	public void aServerThatNeverAnswersEndsTheWaitWithAnError() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			BookmarkActivity form = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
			touchUserSets(form, silent.getLocalPort());
			AppSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertTrue(ShadowToast.getTextOfLatestToast().contains("SocketTimeoutException"));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			form.onBackPressed();
		}
	}

	@Test
	public void ipCheckAcceptsOnlyDottedQuadsWithoutLeadingZeros() {
		assertTrue(BookmarkActivity.isIPAddress(" 192.168.1.20 "));
		assertTrue(BookmarkActivity.isIPAddress("10.0.0.255"));
		assertFalse(BookmarkActivity.isIPAddress(""));
		assertFalse(BookmarkActivity.isIPAddress("10.0.0"));
		assertFalse(BookmarkActivity.isIPAddress("10.01.0.1"));
		assertFalse(BookmarkActivity.isIPAddress("0.1.2.3"));
		assertFalse(BookmarkActivity.isIPAddress("10.0.0.256"));
		assertFalse(BookmarkActivity.isIPAddress("10.a.0.1"));
		assertFalse(BookmarkActivity.isIPAddress("10..0.1"));
	}

	@Test
	public void referenceStringsTellTheirKindAndCarryTheId() {
		String ref = ConnectionReference.getManualBookmarkReference(42);
		assertTrue(ConnectionReference.isBookmarkReference(ref) && ConnectionReference.isManualBookmarkReference(ref));
		assertEquals(42, ConnectionReference.getManualBookmarkId(ref));
		String file = ConnectionReference.getFileReference("/sdcard/a.gnr");
		assertFalse(ConnectionReference.isManualBookmarkReference(file) || ConnectionReference.isHostnameReference(file)
				|| ConnectionReference.isPlaceholderReference(file));
	}

	@Test
	public void gatewayInsertGivesAnIdThatUpdateAndDeleteUse() {
		BookmarkBaseGateway gateway = GlobalApp.getManualBookmarkGateway();
		ManualBookmark bookmark = AppSupport.saveBookmark("Office", 80, null, "alice", "secret");
		assertTrue(bookmark.getId() > 0);
		assertEquals("", gateway.findById(bookmark.getId()).getUserSet());
		bookmark.setPort(8080);
		assertTrue(gateway.update(bookmark));
		assertEquals(8080, ((ManualBookmark) gateway.findById(bookmark.getId())).getPort());
		assertEquals(1, gateway.findAll().size());
		gateway.delete(bookmark.getId());
		assertNull(gateway.findById(bookmark.getId()));
	}
}
