/*
 * Covers three utilities: the routine file log, zipping a log folder, and playing a small WAV
 * file. The log test resets GNFileLog's static state and then checks that one log call lands in
 * the month's routine file under the app's log path. The zip test builds a folder tree in a JUnit
 * temporary folder and reads every entry back. The audio test writes a PCM WAV by hand, captures
 * what reaches AudioTrack through a Robolectric listener, and checks the return codes for three
 * bad inputs.
 */
package gnway.rdp.gnway.tkpro;

import static org.junit.Assert.*;

import com.lanlero.Utils.AudioPlayer;
import com.lanlero.Utils.GNFileLog;
import com.lanlero.Utils.GNSharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.*;

/** The routine file log, zipping a log folder, and playing a short WAV. */
@RunWith(RobolectricTestRunner.class)
public class FileLogAndAudioTest {
	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logLineGoesToThisMonthsRoutineFile() throws Exception {
		GNFileLog.reset();
		GNFileLog.path = null; // set on first use in this JVM; point it at this test's app folder
		GNFileLog.log("Tag", "message one");
		// The expected file is routine/ plus a six-digit year and month plus .log, so the test
		// passes whatever month it runs in.
		String expected = GNSharedPreferences.getLogFilePath(RuntimeEnvironment.getApplication()) + "/routine/"
				+ new SimpleDateFormat("yyyyMM").format(new Date()) + ".log";
		assertEquals(expected, GNFileLog.path);
		String text = new String(Files.readAllBytes(new File(expected).toPath()));
		// Only the end of the line is checked: the tag, a colon, the message and a CRLF. Anything
		// written before them on the line is ignored.
		assertTrue(text, text.endsWith("Tag:message one\r\n"));
	}

	@Test
	public void zipFolderPacksFilesSubFoldersAndEmptyFolders() throws Exception {
		File src = tmp.newFolder("Logs");
		Files.write(new File(src, "a.log").toPath(), "A".getBytes());
		new File(src, "routine").mkdir();
		Files.write(new File(src, "routine/202401.log").toPath(), "B".getBytes());
		new File(src, "logcat").mkdir();
		File zip = new File(tmp.getRoot(), "logs.zip");
		assertTrue(GNFileLog.zipFolder(src.getPath(), zip.getPath()));

		// A TreeMap sorts the entry names, so the string compared below does not depend on the
		// order of entries in the zip.
		Map<String, String> entries = new TreeMap<>();
		try (ZipFile read = new ZipFile(zip)) {
			for (ZipEntry e : Collections.list(read.entries())) {
				entries.put(e.getName(), new String(read.getInputStream(e).readAllBytes()));
			}
		}
		// Every entry name starts with the source folder's own name. An empty folder is kept as a
		// name ending in a slash with empty content.
		assertEquals("{Logs/a.log=A, Logs/logcat/=, Logs/routine/202401.log=B}", entries.toString());
	}

	@Test
	public void playTinyWavPlaysPcmAndRejectsBadFiles() throws Exception {
		int samples = 800;
		// A canonical WAV header is 44 bytes, followed by 16-bit samples; here 800 samples give
		// 1600 data bytes.
		ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is 36 plus 1600, which is 1636. After it come a 16-byte fmt chunk with PCM
		// format 1, 2 channels and 22050 Hz. The byte rate is 22050 × 4 = 88200, the block align
		// is 4 and there are 16 bits per sample, followed by the data size.
		wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 2).putInt(22050).putInt(88200).putShort((short) 4)
				.putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			// The ramp stays within a short: the largest value is 799 × 40 = 31960.
			wav.putShort((short) (i * 40));
		}
		File file = tmp.newFile("beep.wav");
		Files.write(file.toPath(), wav.array());
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		StringBuilder format = new StringBuilder();
		ShadowAudioTrack.addAudioDataListener((track, data, f) -> {
			played.write(data, 0, data.length);
			format.append(f.getSampleRate() + " Hz, " + f.getChannelCount() + " channels");
		});
		AudioPlayer player = new AudioPlayer();
		assertEquals(0, player.PlayTinyWav(file.getPath()));
		// Exactly the bytes after the 44-byte header must reach AudioTrack, in order.
		assertArrayEquals(Arrays.copyOfRange(wav.array(), 44, 44 + samples * 2), played.toByteArray());
		assertEquals("22050 Hz, 2 channels", format.toString());

		// The expected codes are 8 for an empty path, 22 for an empty file and 8 for a file that
		// does not exist.
		assertArrayEquals(new int[] {8, 22, 8}, new int[] {player.PlayTinyWav(""),
				player.PlayTinyWav(tmp.newFile("empty.wav").getPath()),
				player.PlayTinyWav(new File(tmp.getRoot(), "missing.wav").getPath())});
	}
}
