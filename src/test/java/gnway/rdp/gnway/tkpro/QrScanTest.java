/*
 * Tests adding a server by scanning a QR code, from Home and from the server form. showCamera
 * encodes a JSON server description as a 300×300 QR image, saves it as a PNG and sets the
 * camera.frame system property to its path; tearDown clears the property. scan builds the
 * CaptureActivity that the screen started for a result and feeds its result code and intent back
 * to that screen. The tests then check the saved bookmarks, Home's list, the form closing, and the
 * invalid-code toast.
 */
package gnway.rdp.gnway.tkpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.ManualBookmark;
import com.welnenia.freerdpcore.presentation.BookmarkActivity;
import com.welnenia.freerdpcore.presentation.HomeActivity;
import com.zbar.lib.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** A server added by scanning its QR code, from Home and from the server form. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
	/**
	 * A complete code has server, port, uset, user, pwd and CustomLabel, all as JSON strings.
	 */
	private static final String FULL_CODE =
			"{\"server\":\"127.0.0.1\",\"port\":\"8080\",\"uset\":\"ESL\",\"user\":\"alice\",\"pwd\":\"secret\",\"CustomLabel\":\"Scanned\"}";

	@Before
	public void setUp() {
		AppSupport.registerProxyService();
	}

	@After
	public void tearDown() {
		// The property is global to the JVM, so it is cleared after each test.
		System.clearProperty("camera.frame");
	}

	/** Points the camera at a picture of this QR text. */
	private static void showCamera(String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 300; x++) {
			for (int y = 0; y < 300; y++) {
				// Dark modules are drawn black and light ones white, giving a plain two-colour
				// image.
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		File frame = File.createTempFile("camera", ".png");
		ImageIO.write(image, "png", frame);
		System.setProperty("camera.frame", frame.getPath());
	}

	/** Android's part: runs the scanner the activity started and hands its result back. */
	private static void scan(Activity from) {
		// The screen must have started the scanner for a result; this takes the intent it used.
		Intent scanIntent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scanIntent.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scanIntent).setup().get();
		// The scanner's own result code and intent are handed back as if the scanner had finished.
		shadowOf(from).receiveResult(scanIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	@Test
	public void scanFromHomeSavesAndListsTheServer() throws Exception {
		showCamera(FULL_CODE);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		controller.get().findViewById(R.id.scan).performClick();
		// Home is paused while the scanner is in front and resumed after the result, as on a
		// device. The main looper is then idled before the list is read.
		controller.pause();
		scan(controller.get());
		controller.resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		List<BookmarkBase> saved = GlobalApp.getManualBookmarkGateway().findAll();
		assertEquals(1, saved.size());
		assertEquals("alice", saved.get(0).getUsername());
		assertEquals(8080, ((ManualBookmark) saved.get(0)).getPort());
		// The new row shows the code's CustomLabel and host:port, not the user name.
		assertTrue(AppSupport.visibleTexts(controller.get().findViewById(R.id.listViewBookmarks)).contains("Scanned\n127.0.0.1:8080"));
	}

	@Test
	public void scanFromTheFormFillsAndSavesIt() throws Exception {
		showCamera(FULL_CODE);
		BookmarkActivity form = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		form.findViewById(R.id.layout_scan).performClick();
		scan(form);

		// From the form, a good scan saves the server and closes the form.
		assertTrue(form.isFinishing());
		assertEquals("Scanned", GlobalApp.getManualBookmarkGateway().findAll().get(0).getLabel());
	}

	@Test
	public void incompleteCodeShowsInvalidAndSavesNothing() throws Exception {
		// Removing only the pwd field leaves the JSON valid but incomplete.
		showCamera(FULL_CODE.replace(",\"pwd\":\"secret\"", ""));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.scan).performClick();
		scan(home);

		assertEquals(home.getString(R.string.scan_QR_invalid), ShadowToast.getTextOfLatestToast());
		// The toast is the only effect; nothing is saved.
		assertTrue(GlobalApp.getManualBookmarkGateway().findAll().isEmpty());
	}
}
