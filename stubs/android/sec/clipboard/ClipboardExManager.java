/*
 * Stand-in for the device maker's framework class android.sec.clipboard.ClipboardExManager, which no
 * registry serves and which a device hands out as getSystemService("clipboardEx"): it puts the data it
 * is given on Android's own clipboard, as a clip holding the bitmap's path.
 */
package android.sec.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.sec.clipboard.data.list.ClipboardDataBitmap;

public class ClipboardExManager {

	public boolean setData(Context context, ClipboardDataBitmap data) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("bitmap", data.GetBitmapPath()));
		return true;
	}
}
