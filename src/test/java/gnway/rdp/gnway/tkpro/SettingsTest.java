/*
 * Checks the settings menu and the screens it opens under Robolectric, reading stored values back
 * through GNSharedPreferences. The menu test taps each row and matches it by index to a screen
 * class, then checks the cache path shown and the printer name reloaded when the printer screen
 * returns. The session-options tests store choices through the left button or the back key and
 * reopen the screen to see them restored. The gesture test stores a type code on each radio click.
 * The help test checks the website and feedback intents and the about screen's title. Orientation
 * state is cleared after each test.
 */
package gnway.rdp.gnway.tkpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import com.lanlero.Utils.GNSharedPreferences;
import com.lanlero.presentation.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Settings menu, session options, gesture type, help and about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@After
	public void resetStatics() {
		AppSupport.forgetOrientation();
	}

	/**
	 * setup() runs create, start and resume, so the returned activity is visible and ready for
	 * clicks.
	 */
	static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	static boolean checked(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	@Test
	public void settingsRowsOpenTheirScreensAndShowPrinterAndCachePath() {
		// With storage mounted, the cache row shows the sdcard string followed by /GNESL/SyncFile.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GNSetActivity set = open(GNSetActivity.class);
		// Rows and screens are paired by index; each tap must start exactly its screen.
		int[] rows = {R.id.set_display, R.id.set_conversation, R.id.set_gesture, R.id.set_print, R.id.set_cache,
				R.id.set_app_log, R.id.set_help, R.id.set_about};
		Class<?>[] screens = {GNDisplayActivity.class, GNConversationActivity.class, GNGestureActivity.class,
				GNBlueToothActivity.class, GNExplorerActivity.class, GNAppLogActivity.class, GNHelpActivity.class,
				GNAboutActivity.class};
		for (int i = 0; i < rows.length; i++) {
			set.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(set.getString(R.string.sdcard) + "/GNESL/SyncFile",
				((TextView) set.findViewById(R.id.cache_value_textview)).getText().toString());

		// The printer screen stores a choice; the menu shows it when that screen returns.
		set.findViewById(R.id.set_print).performClick();
		Intent printScreen = shadowOf(set).getNextStartedActivity();
		GNSharedPreferences.setExpandComponentData(set, "printname", "PT-66DC\n00:11:22:33:44:55");
		// Even a cancelled result makes the menu reread the stored printer name.
		shadowOf(set).receiveResult(printScreen, Activity.RESULT_CANCELED, null);
		assertEquals("PT-66DC\n00:11:22:33:44:55",
				((TextView) set.findViewById(R.id.print_value_textview)).getText().toString());
	}

	@Test
	public void sessionOptionsAreStoredOnLeftButtonAndShownOnReopen() {
		GNConversationActivity con = open(GNConversationActivity.class);
		View rates = con.findViewById(R.id.con_scalerate);
		// The scale-rate choices stay hidden until double-click scaling is checked.
		assertEquals(View.GONE, rates.getVisibility());
		con.findViewById(R.id.con_checkBox_exit).performClick();
		con.findViewById(R.id.con_checkBox_display_login_bg).performClick();
		con.findViewById(R.id.con_checkBox_Dclickscale).performClick();
		assertEquals(View.VISIBLE, rates.getVisibility());
		con.findViewById(R.id.con_scalerate_five).performClick();
		con.findViewById(R.id.left_button).performClick();
		assertTrue(con.isFinishing());
		// The exit box starts checked, so one click stores "false".
		assertEquals("false", GNSharedPreferences.getConversationStatusByKey(con, "exit_before"));
		assertEquals("5", GNSharedPreferences.getConversationStatusByKey(con, "scalerate"));

		GNConversationActivity again = open(GNConversationActivity.class);
		assertFalse(checked(again, R.id.con_checkBox_exit));
		assertTrue(checked(again, R.id.con_checkBox_display_login_bg));
		assertTrue(checked(again, R.id.con_checkBox_Dclickscale));
		assertTrue(checked(again, R.id.con_scalerate_five));
		// Virtual mouse was not touched, so it reopens in its default checked state.
		assertTrue(checked(again, R.id.con_checkBox_virtual_mouse));
		assertEquals(View.VISIBLE, again.findViewById(R.id.con_scalerate).getVisibility());
	}

	@Test
	public void backKeyAlsoStoresSessionOptions() {
		GNConversationActivity con = open(GNConversationActivity.class);
		con.findViewById(R.id.con_checkBox_virtual_mouse).performClick();
		con.findViewById(R.id.con_checkBox_scan).performClick();
		// The back key stores the options just as the left button does.
		con.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("false", GNSharedPreferences.getConversationStatusByKey(con, "virtual_mouse"));
		assertEquals("false", GNSharedPreferences.getConversationStatusByKey(con, "repeat_scan"));
		// No rate was picked, so the default "3" is stored.
		assertEquals("3", GNSharedPreferences.getConversationStatusByKey(con, "scalerate"));
	}

	@Test
	public void gestureTypeIsStoredAndShownOnReopen() {
		GNGestureActivity gesture = open(GNGestureActivity.class);
		// The old type is checked when nothing has been stored yet.
		assertTrue(checked(gesture, R.id.gesture_radioBtn_old));
		gesture.findViewById(R.id.gesture_radioBtn_new).performClick();
		// The type is stored on each click, as 0 for old, 1 for new and 2 for oemptc.
		assertEquals("1", GNSharedPreferences.getConversationStatusByKey(gesture, "gesture_type"));
		gesture.findViewById(R.id.gesture_radioBtn_oemptc).performClick();
		assertEquals("2", GNSharedPreferences.getConversationStatusByKey(gesture, "gesture_type"));

		GNGestureActivity again = open(GNGestureActivity.class);
		assertTrue(checked(again, R.id.gesture_radioBtn_oemptc));
		again.findViewById(R.id.gesture_radioBtn_old).performClick();
		assertEquals("0", GNSharedPreferences.getConversationStatusByKey(again, "gesture_type"));
	}

	@Test
	public void helpRowsOpenWebsiteAndFeedbackAndAboutOpens() {
		GNHelpActivity help = open(GNHelpActivity.class);
		help.findViewById(R.id.help_website).performClick();
		Intent website = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		// Both help targets come from string resources and open as ACTION_VIEW intents.
		assertEquals(Uri.parse(help.getString(R.string.homepage)), website.getData());
		help.findViewById(R.id.help_feedback).performClick();
		assertEquals(Uri.parse(help.getString(R.string.opinionpage)), shadowOf(help).getNextStartedActivity().getData());

		GNAboutActivity about = open(GNAboutActivity.class);
		assertEquals(about.getString(R.string.set_about), ((TextView) about.findViewById(R.id.titleText)).getText().toString());
	}
}
