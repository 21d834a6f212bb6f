package gnway.rdp.gnway.tkpro;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlero.Utils.GNSharedPreferences;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.ConnectionReference;
import com.welnenia.freerdpcore.domain.ManualBookmark;
import com.welnenia.freerdpcore.services.GNTKProProxy;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.LoginServer;

/** What the tests and the start share: the stand-in server, Android's host part, waiting. */
public class AppSupport {
	public static final File DATA = new File("stubs/server-data.json");

	public static JSONObject serverData() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(DATA.toPath()), "UTF-8"));
	}

	public static LoginServer startServer(JSONObject data) throws Exception {
		return new LoginServer(data, DATA.getParentFile(), 0);
	}

	/**
	 * Android's part: the user granted storage, and bindService hands the proxy service's binder
	 * to whoever binds it.
	 */
	public static void registerProxyService() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GNTKProProxy.class),
				Robolectric.setupService(GNTKProProxy.class).onBind(null));
	}

	public static ManualBookmark saveBookmark(String label, int port, String uset, String user, String password) {
		ManualBookmark bookmark = new ManualBookmark();
		bookmark.setLabel(label);
		bookmark.setHostname("127.0.0.1");
		bookmark.setPort(port);
		bookmark.setUserSet(uset);
		bookmark.setUsername(user);
		bookmark.setPassword(password);
		GlobalApp.getManualBookmarkGateway().insert(bookmark);
		return bookmark;
	}

	/** The stored orientation is cached in statics, which outlive a test in one JVM: a new process forgets it. */
	public static void forgetOrientation() {
		GNSharedPreferences.orientationMap = null;
		GNSharedPreferences.cfgOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	}

	/** The list row showing this bookmark. */
	public static View row(ListView list, BookmarkBase bookmark) {
		String refStr = ConnectionReference.getManualBookmarkReference(bookmark.getId());
		for (int i = 0; i < list.getChildCount(); i++) {
			if (refStr.equals(list.getChildAt(i).getTag())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + refStr);
	}

	/** Runs the main looper while background threads work, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** Android's part of startActivity: builds the activity the given one started. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T openNext(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** The texts a user sees, one per line. */
	public static String visibleTexts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	/** The frames a device would draw: the animation advances past its end, which fires its listener. */
	public static void runAnimationToEnd(View view) {
		Animation animation = view.getAnimation();
		animation.getTransformation(SystemClock.uptimeMillis(), new Transformation());
		animation.getTransformation(SystemClock.uptimeMillis() + animation.getDuration() + 1, new Transformation());
		shadowOf(getMainLooper()).idle();
	}
}
