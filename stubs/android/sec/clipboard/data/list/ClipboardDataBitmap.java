/*
 * Stand-in for the device maker's framework class android.sec.clipboard.data.list.ClipboardDataBitmap,
 * which no registry serves: it holds the path of the image file put on the clipboard.
 */
package android.sec.clipboard.data.list;

import java.io.File;

public class ClipboardDataBitmap {

	private String mBitmapPath;

	public boolean SetBitmapPath(String path) {
		mBitmapPath = path;
		return path != null && new File(path).isFile();
	}

	public String GetBitmapPath() {
		return mBitmapPath;
	}
}
