/*
 * Drives the file cache screen under Robolectric against real files on disk. Before each test the
 * setup clears FileProvider's static root cache, writes two files into the folder the app's
 * preferences name, builds the activity and lays out the list rows so that getChildAt returns real
 * row views. The tests then tap rows, the edit button and the select-all and delete actions. They
 * check the started intent, the confirmation dialog, toasts, the folder's contents and the adapter
 * count. Disk and list are read only after the dialog's positive button is clicked and the main
 * looper has been idled.
 */
package gnway.rdp.gnway.tkpro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.widget.*;

import com.lanlero.Utils.GNSharedPreferences;
import com.lanlero.presentation.GNExplorerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** The file cache screen: lists, opens and deletes the synced files. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
	/**
	 * The sync folder on disk, the activity under test and its file list, all set anew in
	 * createFilesAndOpen before every test.
	 */
	File folder;
	GNExplorerActivity explorer;
	ListView list;

	/** FileProvider keeps its roots in a static cache, but each test has a new app folder. */
	static void forgetFileProviderRoots() throws Exception {
		// sCache is a private static field, so it is read through reflection with a null instance;
		// the unchecked cast to Map is what allows clear().
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@Before
	public void createFilesAndOpen() throws Exception {
		forgetFileProviderRoots();
		// The folder comes from the same preference the activity reads, so the files written next
		// are the ones it lists.
		folder = new File(GNSharedPreferences.getSyncFilePath(RuntimeEnvironment.getApplication()));
		// Both files exist before the activity is built, so its first listing already holds two
		// rows.
		Files.write(new File(folder, "notes.txt").toPath(), "hello".getBytes());
		// 2048 zero bytes give the second file some content; only its name is checked.
		Files.write(new File(folder, "photo.png").toPath(), new byte[2048]);
		explorer = Robolectric.buildActivity(GNExplorerActivity.class).setup().get();
		list = explorer.findViewById(R.id.explorer_listFile);
		// Robolectric does not lay out ListView children by itself; without this call getChildAt
		// would return null.
		shadowOf(list).populateItems();
	}

	TextView rowName(int i) {
		return list.getChildAt(i).findViewById(R.id.file_item_txtview);
	}

	@Test
	public void listsFilesAndTapOpensTheFileThroughTheFileProvider() {
		assertEquals(2, list.getChildCount());
		// The test does not rely on the row order. It finds which row holds notes.txt, and the
		// other row must then be photo.png.
		int row = rowName(0).getText().toString().equals("notes.txt") ? 0 : 1;
		assertEquals("photo.png", rowName(1 - row).getText().toString());
		list.getChildAt(row).performClick();
		Intent view = shadowOf(explorer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The MIME type is expected to follow from the .txt name.
		assertEquals("text/plain", view.getType());
		assertEquals("content", view.getData().getScheme());
		assertEquals("gnway.rdp.gnway.tkpro.fileprovider", view.getData().getAuthority());
		assertEquals("notes.txt", view.getData().getLastPathSegment());
		// The content URI is useful to the viewer only if the intent grants read access, so the
		// flag bit must be set.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void editSelectAllAndConfirmedDeleteRemovesFilesFromDiskAndList() {
		// The right button switches the screen to edit mode, which enables the select-all and
		// delete actions.
		explorer.findViewById(R.id.right_button).performClick();
		explorer.findViewById(R.id.explorer_operation_select_all).performClick();
		explorer.findViewById(R.id.explorer_operation_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation message is expected to state the number of selected files, two here.
		assertTrue(shadowOf(confirm).getMessage().toString().contains("2"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion results are posted to the main looper, so it is idled before disk and adapter
		// are checked.
		shadowOf(getMainLooper()).idle();
		assertEquals(0, folder.listFiles().length);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void inEditModeTapSelectsOnlyThatRowForDeleting() {
		explorer.findViewById(R.id.right_button).performClick();
		// The rows are laid out again after the switch to edit mode, so the clicked child belongs
		// to the current layout.
		shadowOf(list).populateItems();
		String name = rowName(0).getText().toString();
		list.getChildAt(0).performClick();
		// In edit mode a tap must select the row, not start a viewer, so no activity may have been
		// started.
		assertNull(shadowOf(explorer).getNextStartedActivity());
		explorer.findViewById(R.id.explorer_operation_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(new File(folder, name).exists());
		// One of the two files is gone, so exactly one remains on disk and in the adapter.
		assertEquals(1, folder.listFiles().length);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void deleteWhenTheFolderCannotBeListedDoesNothing() throws Exception {
		// card is created as a plain empty file, so card/GNESL can never become a directory.
		File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card");
		Files.write(card.toPath(), new byte[0]); // the stored folder's storage is gone: it cannot be made
		GNSharedPreferences.setGNESLPath(RuntimeEnvironment.getApplication(), card + "/GNESL");
		GNExplorerActivity gone = Robolectric.buildActivity(GNExplorerActivity.class).setup().get();
		// The activity reports the unusable folder with a toast as soon as it is set up.
		assertEquals(gone.getString(R.string.explorer_invalid_folder), ShadowToast.getTextOfLatestToast());
		gone.findViewById(R.id.right_button).performClick();
		gone.findViewById(R.id.explorer_operation_delete).performClick();
		// With nothing listable, delete must not open a confirmation dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void deleteWithNothingSelectedOnlyToasts() {
		explorer.findViewById(R.id.right_button).performClick();
		explorer.findViewById(R.id.explorer_operation_delete).performClick();
		// Delete with no selection gives only the no-selection toast; there is no dialog, and both
		// files stay on disk.
		assertEquals(explorer.getString(R.string.explorer_delete_no_select), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, folder.listFiles().length);
	}
}
