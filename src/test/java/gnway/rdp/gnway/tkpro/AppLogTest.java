/*
 * Robolectric tests of GNAppLogActivity that use files written under the log path: crash dumps in
 * logcat/, monthly routine logs named by year and month in routine/, and zip files counted as not
 * uploaded. setUp clears static state and records the current year and month. Each test checks the
 * counts in the info text, the month stepping, opening a month's log, refreshing through the right
 * button or the static handler, and crash logging.
 */
package gnway.rdp.gnway.tkpro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.Time;
import android.widget.TextView;

import com.lanlero.Utils.GNSharedPreferences;
import com.lanlero.presentation.GNAppLogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The app log screen: counts, months with a routine log, opening a log, the test crash. */
@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
	File logs;
	int year;
	int month; // 1..12, the month the screen calls now

	@Before
	public void setUp() throws Exception {
		// The static handler outlives activities across tests in one JVM, so it is cleared before
		// each test builds its own screen.
		GNAppLogActivity.mHandler = null;
		ExplorerTest.forgetFileProviderRoots();
		logs = new File(GNSharedPreferences.getLogFilePath(RuntimeEnvironment.getApplication()));
		Time now = new Time();
		now.setToNow();
		year = now.year;
		// Time.month is 0-based, so +1 gives 1..12.
		month = now.month + 1;
	}

	/**
	 * Creates missing directories and writes a single line, enough for the file to be counted.
	 */
	static void write(File file) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "line\n".getBytes());
	}

	String routine(int y, int m) {
		// Zero padding turns month 3 into 03, giving a four-digit year followed by two digits.
		return String.format("%04d%02d.log", y, m);
	}

	static String text(GNAppLogActivity log, int id) {
		return ((TextView) log.findViewById(id)).getText().toString();
	}

	@Test
	public void showsCountsStepsMonthsWithLogsAndOpensTheMonthsLog() throws Exception {
		// January's previous month is December of the year before.
		int prevYear = month == 1 ? year - 1 : year, prev = month == 1 ? 12 : month - 1;
		write(new File(logs, "logcat/CrashDump_1.log"));
		write(new File(logs, "routine/" + routine(year, month)));
		write(new File(logs, "routine/" + routine(prevYear, prev)));
		// The zip is what the screen counts as not uploaded, checked below.
		write(new File(logs, "logs_1.zip"));
		GNAppLogActivity log = Robolectric.buildActivity(GNAppLogActivity.class).setup().get();
		String info = text(log, R.id.log_information);
		// Each count appears as its label, the number and a newline.
		assertTrue(info, info.contains(log.getString(R.string.log_crash_files) + "1\n"));
		assertTrue(info, info.contains(log.getString(R.string.log_routine_files) + "2\n"));
		assertTrue(info, info.contains(log.getString(R.string.log_not_upload_files) + "1\n"));
		assertTrue(info, info.contains(log.getString(R.string.log_uuid_info) + GNSharedPreferences.getGNLogUUID(log)));
		// The screen shows months as year.month with a dot.
		String current = String.format("%04d.%02d", year, month), previous = String.format("%04d.%02d", prevYear, prev);
		assertEquals(current, text(log, R.id.log_data_text));

		// Stepping past the current month is refused with the invalid toast.
		log.findViewById(R.id.log_data_add).performClick();
		assertEquals(current, text(log, R.id.log_data_text));
		assertEquals(log.getString(R.string.log_data_invalid), ShadowToast.getTextOfLatestToast());
		log.findViewById(R.id.log_data_minus).performClick();
		assertEquals(previous, text(log, R.id.log_data_text));
		// A second step back stays put, as no older routine log exists.
		log.findViewById(R.id.log_data_minus).performClick();
		assertEquals(previous, text(log, R.id.log_data_text));

		// Tapping the month opens its log with a plain-text VIEW intent.
		log.findViewById(R.id.log_data_text).performClick();
		Intent view = shadowOf(log).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(routine(prevYear, prev), view.getData().getLastPathSegment());

		// A dump written after opening shows only once the right button refreshes the screen.
		write(new File(logs, "logcat/CrashDump_2.log"));
		log.findViewById(R.id.right_button).performClick();
		assertTrue(text(log, R.id.log_information).contains(log.getString(R.string.log_crash_files) + "2\n"));
	}

	@Test
	public void monthWithoutLogShowsNothingAndOpensNothing() {
		GNAppLogActivity log = Robolectric.buildActivity(GNAppLogActivity.class).setup().get();
		// No routine log exists for the current month, so the month text stays empty and a tap
		// opens nothing.
		assertEquals("", text(log, R.id.log_data_text));
		log.findViewById(R.id.log_data_text).performClick();
		assertNull(shadowOf(log).getNextStartedActivity());
		assertEquals(log.getString(R.string.log_data_invalid), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void handlerRefreshesTheScreenOpenedAgain() throws Exception {
		ActivityController<GNAppLogActivity> first = Robolectric.buildActivity(GNAppLogActivity.class).setup();
		// The first screen is destroyed before a second is built, and the message below must
		// refresh that second one.
		first.pause().stop().destroy();
		GNAppLogActivity log = Robolectric.buildActivity(GNAppLogActivity.class).setup().get();
		write(new File(logs, "logcat/CrashDump_1.log"));
		GNAppLogActivity.mHandler.sendEmptyMessage(0);
		// Idling the paused main looper runs the queued message before the check.
		shadowOf(getMainLooper()).idle();
		assertTrue(text(log, R.id.log_information).contains(log.getString(R.string.log_crash_files) + "1\n"));
	}

	@Test
	public void sixthTitleTapCrashesAndTheCrashIsLogged() throws Exception {
		// each test's app wrapped the handler the one before it installed: start from a new process
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Running onCreate again installs a fresh GNCrashHandler on top of the cleared default.
		RuntimeEnvironment.getApplication().onCreate();
		GNAppLogActivity log = Robolectric.buildActivity(GNAppLogActivity.class).setup().get();
		assertTrue(text(log, R.id.log_information).contains(log.getString(R.string.log_crash_files) + "0\n"));
		// Each of the first five taps shows a toast carrying its tap count.
		for (int i = 1; i <= 5; i++) {
			log.findViewById(R.id.titleText).performClick();
			assertTrue(ShadowToast.getTextOfLatestToast().contains("(" + i + ")"));
		}
		try {
			log.findViewById(R.id.titleText).performClick();
			fail("no crash");
		} catch (NullPointerException crash) {
			// performClick throws on the test thread, so the crash is passed by hand to the
			// default handler, as an uncaught crash would be.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		}
		log.findViewById(R.id.right_button).performClick();
		assertTrue(text(log, R.id.log_information).contains(log.getString(R.string.log_crash_files) + "1\n"));
		File[] crashes = new File(logs, "logcat").listFiles();
		String dump = new String(Files.readAllBytes(crashes[0].toPath()));
		// The dump must hold the exception name and the method testCrashReport from its stack
		// trace.
		assertTrue(dump, dump.contains("NullPointerException") && dump.contains("testCrashReport"));
	}
}
