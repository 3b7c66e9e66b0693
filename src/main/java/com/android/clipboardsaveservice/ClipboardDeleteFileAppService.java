/*
 * Deletes the file named by the deletePath extra, but only when the temp folder under the app's
 * data directory is a readable, writable directory and the file's canonical path lies inside it;
 * otherwise it logs and stops.
 */
package com.android.clipboardsaveservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.sec.clipboard.util.FileHelper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class ClipboardDeleteFileAppService extends Service {
	
	final String TAG = "ClipboardDeleteFileAppService";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		FileHelper mFileHelper = FileHelper.getInstance();
		
		String deletePath = intent.getStringExtra("deletePath");
		String pastePath = "data/data/" + getPackageName() + "/temp/";
		File mDeleteFile = new File(deletePath);
		File mPasteFile = new File(pastePath);
		
		if(!(mFileHelper.checkFile(mDeleteFile))) {
			Log.w(TAG, "No target file");
			this.stopSelf(startId);
		}
		else {
			if(mPasteFile.isDirectory() && mPasteFile.canRead() && mPasteFile.canWrite() && mPasteFile.exists()) {
				if(isInsideFolder(mDeleteFile, mPasteFile)) {
					Log.i(TAG, "Temp file will be deleted");
					mFileHelper.delete(mDeleteFile);
				}
				else {
					Log.w(TAG, "Target file is not in temp folder");
				}
			}
			this.stopSelf(startId);
		}
	}

	/**
	 * Canonical paths resolve .. segments and symbolic links before the prefix check, and the
	 * trailing separator keeps a sibling such as temp2 from matching temp. Any IOException counts
	 * as outside the folder.
	 */
	private boolean isInsideFolder(File file, File folder) {
		try {
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}
}
