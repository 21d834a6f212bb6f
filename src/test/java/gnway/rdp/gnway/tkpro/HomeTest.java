/*
 * Exercises Home and the screens around it under Robolectric. Each test first registers the proxy
 * service and afterwards clears the stored orientation through AppSupport. Servers are saved
 * through AppSupport.saveBookmark, and Home's list is read back as the text of its visible rows.
 * The tests cover the splash opening Home in landscape, the listing, deleting from the drop-down
 * popup and from the long-press dialog (both confirmed by the shared confirm helper), connecting
 * from long press against a local LoginServer, the menus and buttons, and opening a connection
 * file.
 */
package gnway.rdp.gnway.tkpro;

import static gnway.rdp.gnway.tkpro.AppSupport.openNext;
import static gnway.rdp.gnway.tkpro.AppSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanlero.Utils.GNSharedPreferences;
import com.lanlero.presentation.GNAboutActivity;
import com.lanlero.presentation.GNApplicationListActivity;
import com.lanlero.presentation.GNHelpActivity;
import com.lanlero.presentation.GNSetActivity;
import com.lanlero.presentation.GNStartActivity;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.domain.ConnectionReference;
import com.welnenia.freerdpcore.domain.ManualBookmark;
import com.welnenia.freerdpcore.presentation.BookmarkActivity;
import com.welnenia.freerdpcore.presentation.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home and its menus: the start, the server list, deleting a server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() {
		// Registered before any activity is built, so screens that use the service find it.
		AppSupport.registerProxyService();
	}

	@After
	public void tearDown() {
		// Orientation is held in static state, so it is cleared after every test to keep it out of
		// the next one.
		AppSupport.forgetOrientation();
	}

	@Test
	public void splashOpensHomeInTheStoredOrientation() throws Exception {
		// commit() writes the preference synchronously, so the splash reads landscape on creation.
		RuntimeEnvironment.getApplication().getSharedPreferences(GNSharedPreferences.OrientationDataFile, Context.MODE_PRIVATE)
				.edit().putBoolean("landscape", true).commit();
		GNStartActivity splash = Robolectric.buildActivity(GNStartActivity.class).setup().get();
		// Home is opened only when the logo animation ends, so the animation is run to its end.
		AppSupport.runAnimationToEnd(splash.findViewById(R.id.start_logo));

		assertTrue(splash.isFinishing());
		HomeActivity home = openNext(splash);
		// 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, the orientation stored above.
		assertEquals(0, home.getRequestedOrientation());
	}

	@Test
	public void homeListsSavedServersUnderTheirHeader() {
		AppSupport.saveBookmark("Office", 8080, "ESL", "alice", "secret");
		AppSupport.saveBookmark("Branch", 9090, "ESL", "bob", "secret");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		String texts = AppSupport.visibleTexts(home.findViewById(R.id.listViewBookmarks));
		// The header row comes first, then each server's label and host:port. Branch is expected
		// before Office even though Office was saved first.
		assertEquals(home.getString(R.string.section_bookmarks) + "\nBranch\n127.0.0.1:9090\nOffice\n127.0.0.1:8080\n", texts);
	}

	@Test
	public void deleteFromDropDownAndFromLongPressAsksThenRemoves() {
		ManualBookmark first = AppSupport.saveBookmark("Office", 8080, "ESL", "alice", "secret");
		ManualBookmark second = AppSupport.saveBookmark("Branch", 9090, "ESL", "bob", "secret");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(R.id.listViewBookmarks);

		row(list, first).findViewById(R.id.bookmark_dropdown).performClick();
		// The drop-down button shows a PopupWindow, which the application shadow records as the
		// latest one.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.delete).performClick();
		confirm();
		assertNull(GlobalApp.getManualBookmarkGateway().findById(first.getId()));

		row(list, second).performLongClick();
		// Item 2 of the long-press dialog is its delete entry; a confirmation dialog follows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		confirm();
		assertNull(GlobalApp.getManualBookmarkGateway().findById(second.getId()));
		// After both deletions only the header text remains in the list.
		assertEquals(home.getString(R.string.section_bookmarks) + "\n", AppSupport.visibleTexts(list));
	}

	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Both delete paths must show the same confirmation text at the start of the message.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(dialog.getContext().getString(R.string.confirmdelcon)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion work posted to the main looper runs here, before the caller looks up the
		// bookmark.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void longPressConnectOpensTheAppListAsATapDoes() throws Exception {
		// A local LoginServer answers the login, so connecting can reach the app list.
		stubs.server.LoginServer server = AppSupport.startServer(AppSupport.serverData());
		ManualBookmark bookmark = AppSupport.saveBookmark("Office", server.getPort(), "ESL", "alice", "secret");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		row(home.findViewById(R.id.listViewBookmarks), bookmark).performLongClick();
		// Item 0 of the long-press dialog is the connect entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// The app list opens only after the login exchange, so the test polls until Home has
		// started an activity.
		AppSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(GNApplicationListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The server is stopped here rather than in a teardown, so it stays up only while this
		// test needs it.
		server.stop();
	}

	@Test
	public void menusOpenTheirScreens() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Class<?>[] screens = {BookmarkActivity.class, GNSetActivity.class, GNHelpActivity.class, GNAboutActivity.class};
		int[] ids = {R.id.newBookmark, R.id.appSettings, R.id.help, R.id.about};
		for (int i = 0; i < ids.length; i++) {
			// The menu ids and screen classes are paired by index; each click must be handled and
			// must start its screen.
			assertTrue(shadowOf(home).clickMenuItem(ids[i]));
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		home.findViewById(R.id.setting).performClick();
		assertEquals(GNSetActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.serverList_add_button).performClick();
		assertEquals(BookmarkActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Exit is handled by finishing Home itself rather than by starting another screen.
		assertTrue(shadowOf(home).clickMenuItem(R.id.exit));
		assertTrue(home.isFinishing());
	}

	@Test
	public void connectionFileOpensTheForm() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/office.gnr"));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, view).setup().get();
		Intent form = shadowOf(home).getNextStartedActivity();
		assertEquals(BookmarkActivity.class.getName(), form.getComponent().getClassName());
		// The form receives the file's path wrapped by ConnectionReference.getFileReference in the
		// conRef extra.
		assertEquals(ConnectionReference.getFileReference("/sdcard/office.gnr"), form.getStringExtra("conRef"));
	}
}
