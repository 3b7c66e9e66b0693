/*
 * Relays three broadcast actions to the matching start-service actions in this same package,
 * copying the path extras across unchanged; any other action is only logged as an error.
 */
package com.android.clipboardsaveservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ClipboardAppReceiver extends BroadcastReceiver {
	
	final String TAG = "ClipboardSaveService";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "BroadcastReceiver : onReceive");
		
		// Putting the literal first means a broadcast with no action falls through to the error
		// branch instead of throwing.
		if("com.android.clipboardsaveservice.CLIPBOARD_SAVE_RECEIVER".equals(intent.getAction())) {
			Log.i(TAG, "entered CLIPBOARD_SAVE_RECEIVER");
			
			Intent saveServiceIntent = new Intent();
			saveServiceIntent.setAction("com.android.clipboardsaveservice.CLIPBOARD_SAVE_SERVICE");
			// Setting the package makes the intent explicit, so it resolves only to a service
			// inside this app.
			saveServiceIntent.setPackage(context.getPackageName());
			// A missing extra is forwarded as null; the save action passes both paths, while copy
			// and delete pass one each.
			saveServiceIntent.putExtra("copyPath", intent.getStringExtra("copyPath"));
			saveServiceIntent.putExtra("pastePath", intent.getStringExtra("pastePath"));
			context.startService(saveServiceIntent);
		}
		else if("com.android.clipboardsaveservice.CLIPBOARD_COPY_RECEIVER".equals(intent.getAction())) {
			Log.i(TAG, "entered CLIPBOARD_COPY_RECEIVER");
			
			Intent copyServiceIntent = new Intent();
			copyServiceIntent.setAction("com.android.clipboardsaveservice.CLIPBOARD_COPY_SERVICE");
			copyServiceIntent.setPackage(context.getPackageName());
			copyServiceIntent.putExtra("copyPath", intent.getStringExtra("copyPath"));
			context.startService(copyServiceIntent);
		}
		else if("com.android.clipboardsaveservice.CLIPBOARD_DELETE_RECEIVER".equals(intent.getAction())) {
			Log.i(TAG, "entered CLIPBOARD_DELETE_RECEIVER");
			
			Intent deleteServiceIntent = new Intent();
			deleteServiceIntent.setAction("com.android.clipboardsaveservice.CLIPBOARD_DELETE_SERVICE");
			deleteServiceIntent.setPackage(context.getPackageName());
			deleteServiceIntent.putExtra("deletePath", intent.getStringExtra("deletePath"));
			context.startService(deleteServiceIntent);
		}
		else {
			Log.e(TAG, "receive fail action : " + intent.getAction());
		}
	}

}
