/*
 * Checks the save, copy and delete jobs end to end through ClipboardBroadcast.send. Each test
 * writes files, sends an action with path extras, then checks the files on disk, the latest toast,
 * the clipboard text or the broadcasts sent. Save is expected to copy into the pastePath folder
 * and request a media scan. Copy is expected to place a copy in TEMP and put its path on the
 * clipboard, and delete to remove files only inside TEMP. TEMP is shared by all tests, so it is
 * emptied around each one to keep name-clash and file-count checks independent.
 */
package com.android.clipboardsaveservice;

import static com.android.clipboardsaveservice.ClipboardBroadcast.clipboard;
import static com.android.clipboardsaveservice.ClipboardBroadcast.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClipboardJobsTest {

	static final String SAVE = "com.android.clipboardsaveservice.CLIPBOARD_SAVE_RECEIVER";
	static final String COPY = "com.android.clipboardsaveservice.CLIPBOARD_COPY_RECEIVER";
	static final String DELETE = "com.android.clipboardsaveservice.CLIPBOARD_DELETE_RECEIVER";
	/**
	 * The relative path resolves against the working directory, outside the per-test
	 * TemporaryFolder.
	 */
	static final File TEMP = new File("data/data/com.android.clipboardsaveservice/temp");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Application application = RuntimeEnvironment.getApplication();

	/**
	 * Runs both before and after each test, removing TEMP's direct entries; when TEMP is missing,
	 * listFiles returns null and nothing happens.
	 */
	@Before
	@After
	public void emptyTempFolder() {
		File[] files = TEMP.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	/**
	 * Creates the folder first, then writes the content and returns the new file.
	 */
	File file(File dir, String name, String content) throws IOException {
		dir.mkdirs();
		return Files.write(new File(dir, name).toPath(), content.getBytes()).toFile();
	}

	String content(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void saveJobWritesFileToFolderAndScansIt() throws Exception {
		File source = file(new File(folder.getRoot(), "shots"), "a.png", "picture");
		// The trailing slash matters: the expected scan URI joins this string directly with
		// "a.png".
		String gallery = folder.getRoot() + "/gallery/";

		send(SAVE, "copyPath", source.getPath(), "pastePath", gallery);

		assertEquals("picture", content(new File(gallery, "a.png")));
		assertEquals(application.getString(R.string.clipboard_save_gallery), ShadowToast.getTextOfLatestToast());
		List<Intent> sent = shadowOf(application).getBroadcastIntents();
		// The scan request is expected to be the last broadcast sent.
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.parse("file://" + gallery + "a.png"), scan.getData());
	}

	@Test
	public void copyJobPutsTempCopyOnClipboard() throws Exception {
		File source = file(new File(folder.getRoot(), "shots"), "a.png", "picture");

		send(COPY, "copyPath", source.getPath());

		assertEquals("picture", content(new File(TEMP, "a.png")));
		// The clipboard holds the path of the TEMP copy as plain text, not the source path.
		assertEquals(TEMP.getPath() + "/a.png", clipboard());
	}

	@Test
	public void deleteJobRemovesTempFile() throws Exception {
		File temp = file(TEMP, "a.png", "picture");

		send(DELETE, "deletePath", temp.getPath());

		assertFalse(temp.exists());
	}

	@Test
	public void saveNameClashRenamesDifferentFileAndSkipsSameFile() throws Exception {
		File source = file(new File(folder.getRoot(), "shots"), "a.png", "picture");
		File gallery = new File(folder.getRoot(), "gallery");
		file(gallery, "a.png", "picture");

		// The gallery already holds a.png with the same content, so nothing is copied and the
		// already-exists toast shows.
		send(SAVE, "copyPath", source.getPath(), "pastePath", gallery + "/");
		assertEquals(application.getString(R.string.clipboard_already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("a.png"), Arrays.asList(gallery.list()));

		file(gallery, "a.png", "another");
		// Same name but different content: the copy gets "-" plus the source folder's name before
		// the extension, so a.png from shots becomes a-shots.png.
		send(SAVE, "copyPath", source.getPath(), "pastePath", gallery + "/");
		assertEquals("picture", content(new File(gallery, "a-shots.png")));
		assertEquals("another", content(new File(gallery, "a.png")));
		assertEquals(application.getString(R.string.clipboard_save_gallery), ShadowToast.getTextOfLatestToast());

		// the renamed copy is there too now
		send(SAVE, "copyPath", source.getPath(), "pastePath", gallery + "/");
		assertEquals(application.getString(R.string.clipboard_already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(2, gallery.list().length);

		// a name without an extension gets the folder name at its end
		file(gallery, "notes", "another");
		// With no extension the suffix goes at the end: notes from shots becomes notes-shots.
		send(SAVE, "copyPath", file(source.getParentFile(), "notes", "picture").getPath(), "pastePath", gallery + "/");
		assertEquals("picture", content(new File(gallery, "notes-shots")));
	}

	@Test
	public void copyNameClashRenamesDifferentFileAndSkipsSameFile() throws Exception {
		File source = file(new File(folder.getRoot(), "shots"), "a.png", "picture");
		file(TEMP, "a.png", "picture");

		// An identical file in TEMP stops the copy, as it does for save.
		send(COPY, "copyPath", source.getPath());
		assertEquals(application.getString(R.string.clipboard_already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("a.png"), Arrays.asList(TEMP.list()));

		file(TEMP, "a.png", "another");
		send(COPY, "copyPath", source.getPath());
		assertEquals("picture", content(new File(TEMP, "a-shots.png")));
		assertEquals(TEMP.getPath() + "/a-shots.png", clipboard());
	}

	@Test
	public void copyEmptiesTempFolderOnceItHoldsSixFiles() throws Exception {
		for (int i = 0; i < 5; i++) {
			file(TEMP, "old" + i + ".png", "old");
		}
		File shots = new File(folder.getRoot(), "shots");

		// Five old files plus a.png make six.
		send(COPY, "copyPath", file(shots, "a.png", "picture").getPath());
		assertEquals(6, TEMP.list().length);

		// With six files already present, TEMP is expected to be emptied before b.png is copied
		// in, so only b.png remains.
		send(COPY, "copyPath", file(shots, "b.png", "picture").getPath());
		assertEquals(Arrays.asList("b.png"), Arrays.asList(TEMP.list()));
	}

	@Test
	public void deleteLeavesFileOutsideTempFolder() throws Exception {
		file(TEMP, "a.png", "picture");
		File outside = file(folder.getRoot(), "a.png", "picture");

		// The file has the same name and content as the one in TEMP but lies outside it, so it
		// must survive.
		send(DELETE, "deletePath", outside.getPath());

		assertTrue(outside.exists());
	}

	@Test
	public void missingSourceFileDoesNothing() throws Exception {
		File gallery = new File(folder.getRoot(), "gallery");
		String missing = folder.getRoot() + "/shots/a.png";

		// A missing source is expected to create no folder, show no toast, set no clipboard and
		// leave no file in TEMP.
		send(SAVE, "copyPath", missing, "pastePath", gallery + "/");
		send(COPY, "copyPath", missing);

		assertFalse(gallery.exists());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(clipboard());
		assertFalse(new File(TEMP, "a.png").exists());
	}

	@Test
	public void unknownActionStartsNoService() throws Exception {
		assertEquals(0, send("com.android.clipboardsaveservice.CLIPBOARD_PASTE_RECEIVER").size());

		// The error entry is expected as the second log line under this tag, naming the rejected
		// action.
		ShadowLog.LogItem logged = ShadowLog.getLogsForTag("ClipboardSaveService").get(1);
		assertEquals(Log.ERROR, logged.type);
		assertEquals("receive fail action : com.android.clipboardsaveservice.CLIPBOARD_PASTE_RECEIVER", logged.msg);
	}
}
