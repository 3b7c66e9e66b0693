/*
 * Stand-in for the device maker's framework class android.sec.clipboard.util.FileHelper, which no
 * registry serves: the members this app calls, doing the file work for real.
 */
package android.sec.clipboard.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileHelper {

	private static final FileHelper sInstance = new FileHelper();

	public static FileHelper getInstance() {
		return sInstance;
	}

	public boolean checkFile(File file) {
		return file.isFile();
	}

	public boolean makeDir(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	public boolean fileCopy(File src, File dest) {
		try {
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean delete(File file) {
		return file.delete();
	}
}
