/*
 * Drives the launch path end to end under Robolectric: a stub login server and the proxy service
 * are set up, and a bookmark pointing at the server's port is saved. The splash is then started
 * from a launcher intent, its logo animation is run to the end and Home is opened. The test prints
 * Home's visible text and saves a screenshot before stopping the server.
 */
package gnway.rdp.gnway.tkpro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanlero.presentation.GNStartActivity;
import com.welnenia.freerdpcore.presentation.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.server.LoginServer;

/**
 * The start (README): the launcher opens the splash, its animation ends and the app opens Home.
 * Not a test; run with mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		LoginServer server = AppSupport.startServer(AppSupport.serverData());
		AppSupport.registerProxyService();
		// The bookmark uses the stub's own port so that connecting reaches it.
		AppSupport.saveBookmark("Office server", server.getPort(), "ESL", "alice", "secret");

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		GNStartActivity splash = Robolectric.buildActivity(GNStartActivity.class, launcher).setup().get();
		AppSupport.runAnimationToEnd(splash.findViewById(R.id.start_logo));
		HomeActivity home = AppSupport.openNext(splash);

		View screen = home.getWindow().getDecorView();
		System.out.println("Home screen shows:\n" + AppSupport.visibleTexts(screen));
		// Only native graphics mode renders real pixels, so the screenshot is taken only when the
		// robolectric.graphicsMode property asks for it.
		if (GraphicsMode.Mode.NATIVE.name().equals(System.getProperty("robolectric.graphicsMode"))) {
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			// try-with-resources closes the file even if compress fails.
			try (FileOutputStream out = new FileOutputStream("target/home.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/home.png");
		}
		server.stop();
	}
}
