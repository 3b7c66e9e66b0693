/*
 * Copies the file named by the copyPath extra into a temp folder under the app's data directory
 * and puts the copy on the clipboard as a bitmap. Before copying, it deletes the folder's plain
 * files once the folder holds six or more entries. If a file of the same name is already there,
 * CompareFile samples both files. Differing content is copied under a name tagged with the
 * source's parent folder, while matching content, or a tagged copy that already exists, only shows
 * a toast. Each path through onStart ends with stopSelf for its startId.
 */
package com.android.clipboardsaveservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.sec.clipboard.ClipboardExManager;
import android.sec.clipboard.data.list.ClipboardDataBitmap;
import android.sec.clipboard.util.FileHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

public class ClipboardCopyFileAppService extends Service {
	
	final String TAG = "ClipboardCopyFileAppService";
	Context mContext = null;
	/**
	 * Static so one toast is reused across service instances; showToast swaps its text rather than
	 * stacking new toasts.
	 */
	private static Toast mToast = null;
	/**
	 * Entry count in the temp folder at which clearing starts; directories count toward it but are
	 * not deleted.
	 */
	final int LIMIT_FILE_COUNT = 6;
	
	// Compares two files by size and a few sampled blocks of content
	private boolean CompareFile(String aFilepathSrc, String aFilepathDest) 
    {
		FileInputStream fisSrc;
		FileInputStream fisDest;       
        int iSrcFileSize = 0;
        int iDestFileSize = 0;
        
        int iBlockSize = 128;   // 128 byte buffer
        int iCntBlock = 5;

        try {
            fisSrc = new FileInputStream(aFilepathSrc);
            fisDest = new FileInputStream(aFilepathDest);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // check file size
        try {
            // Sizes are cast to int, and unequal sizes return false at once without reading any
            // content.
            iSrcFileSize = (int) fisSrc.getChannel().size();
            iDestFileSize = (int) fisDest.getChannel().size();

            if(iSrcFileSize != iDestFileSize)
            {
                fisSrc.close();
                fisDest.close();
                return false;
            }
        } catch (IOException e) 
        {
            e.printStackTrace();
            try {
                fisSrc.close();
                fisDest.close();
            } catch (IOException e1) 
            {
                e1.printStackTrace();
            }
            return false;
        }

        // Empty files never count as equal; a file no larger than one block is read as a single
        // block of its full size.
        if(iSrcFileSize < 1) { //At least 1byte
            try {
                fisSrc.close();
                fisDest.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        } else if (iSrcFileSize <= iBlockSize) { //When file size is too small
            iBlockSize = iSrcFileSize;
        }

        // Samples up to five evenly spread blocks. For 1000 bytes, 1000/128 is 7, capped at 5, and
        // the gap is (1000-640)/5 = 72, so there are five 128-byte reads, each followed by a
        // 72-byte skip. A 50-byte file gives one 50-byte block and no skip.
        iCntBlock = iSrcFileSize / iBlockSize;
        if(iCntBlock >= 5){ //Max loop : 5
            iCntBlock = 5;
        }
        int iSkipSize = (iSrcFileSize - (iBlockSize * iCntBlock))/iCntBlock;

        boolean bSameData = true;
        BufferedInputStream bisSrc = null;
        BufferedInputStream bisDest = null;
        byte[] byteSrc;
        byte[] byteDest;
        try {
            byteSrc = new byte[iBlockSize];
            byteDest = new byte[iBlockSize];
            bisSrc = new BufferedInputStream(fisSrc);
            bisDest = new BufferedInputStream(fisDest);
            for(int i = 0; i < iCntBlock && bSameData; i++) 
            {
                bisSrc.read(byteSrc, 0, iBlockSize);

                bisDest.read(byteDest, 0, iBlockSize);

                bisSrc.skip(iSkipSize);
                bisDest.skip(iSkipSize);

                // Once a byte differs, bSameData stays false for the rest of this block, and the
                // outer loop then stops.
                for(int j = 0; j < iBlockSize; j++)
                {
                    if(bSameData && byteSrc[j] == byteDest[j])
                    {
                        bSameData = true;
                    }
                    else
                    {
                        bSameData = false;
                    }
                }
            }
        } catch(IOException e){
            bSameData = false;
            e.printStackTrace();
        } finally {
            // Any failure while closing is logged and does not change the returned result.
            try {
                if (bisSrc != null)
                {
                    bisSrc.close();
                }
                if (bisDest != null)
                {
                    bisDest.close();
                }
                if (fisSrc != null)
                {
                    fisSrc.close();
                }
                if (fisDest != null)
                {
                    fisDest.close();
                }
            } catch (IOException e1) 
            {
                Log.d("ClipboardServiceEx", "close : " + e1.getMessage());
                e1.printStackTrace();
            }
        }

        return bSameData;
    }
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Stored so that showToast and the toast branches below find a non-null context.
		mContext = this;
		ClipboardExManager mCM = (ClipboardExManager)getSystemService("clipboardEx");
		FileHelper mFileHelper = FileHelper.getInstance();
		
		String copyPath = intent.getStringExtra("copyPath");
		// Relative path with no leading slash, so Java resolves it against the process working
		// directory.
		String pastePath = "data/data/" + getPackageName() + "/temp/";
		File mCopyFile = new File(copyPath);
		File mPasteFile = new File(pastePath);
		
		// When the source is missing, the service stops for this start id and nothing else runs,
		// because all the remaining work is in the else branch.
		if(!(mFileHelper.checkFile(mCopyFile))) {
			Log.w(TAG, "No target file");
			this.stopSelf(startId);
		}
		else {
			pastePath += mCopyFile.getName();
			
			// Cleanup runs only if the folder is a readable, writable directory after makeDir.
			mFileHelper.makeDir(mPasteFile);
			if(mPasteFile.isDirectory() && mPasteFile.canRead() && mPasteFile.canWrite() && mPasteFile.exists()) {
				File[] mFileList = mPasteFile.listFiles();
				
				//delete old files
				if(mFileList.length >= LIMIT_FILE_COUNT) {
					// Deletes every plain file, not just the oldest, so the folder starts over
					// once it reaches six entries.
					for(int i = 0; i < mFileList.length; i++) {
						if(mFileList[i].isFile() && mFileList[i].exists()) {
							mFileList[i].delete();
						}
					}
				}
			}
			
			//copy file
			if(!(mFileHelper.checkFile(new File(pastePath)))) {
				// No file with this name is in temp yet, so the file is copied straight across and
				// its path is handed to the clipboard.
				if(!(mFileHelper.fileCopy(mCopyFile, new File(pastePath)))){
					Log.w(TAG, "Failed to copy file");
				}
				else {
					ClipboardDataBitmap mClipBmp = new ClipboardDataBitmap();
					if(mClipBmp.SetBitmapPath(pastePath)) {
						// Both failure cases stop the service and return early; on success,
						// control falls through to the stopSelf at the end.
						if(!(mCM.setData(this, mClipBmp))) {
							Log.w(TAG, "Error Copy Clipboard [setData]");
							this.stopSelf(startId);
							return;
						}
					}
					else {
						Log.w(TAG, "Error Copy Clipboard [SetBitmap]");
						this.stopSelf(startId);
						return;
					}
				}
			}
			else {
				
				// Same name but different content, so a second name is built that includes the
				// source's parent folder.
				if(!CompareFile(copyPath,pastePath)) {
					
					// Splits on every dot, including dots earlier in the path, so the loop below
					// has to rejoin all tokens but the last.
					StringTokenizer mST = new StringTokenizer(pastePath, ".");
					
					String tempPath = mST.nextToken();
					String copyDirName = mCopyFile.getParentFile().getName();
					int tokenCount = mST.countTokens();
					
					// countTokens counts only what remains after the first token; the loop appends
					// all but the final one, which is read below as the extension. For a.b.png in
					// folder Pictures, the name becomes a.b-Pictures.png.
					if(tokenCount > 1) {
						for(int i = 1; i < tokenCount; i++) {
							tempPath = tempPath + "." + mST.nextToken();
						}
					}
					
					// A name without a dot gets the folder tag at the end instead, so notes in
					// Pictures becomes notes-Pictures.
					tempPath = mCopyFile.getName().contains(".") ? tempPath + "-" + copyDirName + "." + mST.nextToken() : pastePath + "-" + copyDirName;
					
					// If the tagged name is already taken, no content check is made and only the
					// already-exists toast is shown.
					if(mFileHelper.checkFile(new File(tempPath))) {
						if(mContext != null) {
							showToast(mContext.getResources().getString(R.string.clipboard_already_exists));
							Log.w(TAG, "The same file already exists");
						}
						else {
							Log.w(TAG, "mContext is null");
						}
					}
					else {
						if(!(mFileHelper.fileCopy(mCopyFile, new File(tempPath)))) {
							Log.w(TAG, "Failed to copy file");
						}
						else {
							ClipboardDataBitmap mClipBmp = new ClipboardDataBitmap();
							if(mClipBmp.SetBitmapPath(tempPath)) {
								if(!(mCM.setData(this, mClipBmp))) {
									Log.w(TAG, "Error Copy Clipboard [setData]");
									this.stopSelf(startId);
									return;
								}
							}
							else {
								Log.w(TAG, "Error Copy Clipboard [SetBitmap]");
								this.stopSelf(startId);
								return;
							}
						}
					}
				}
				else {
					// Same name and matching sampled bytes, so nothing is copied.
					if(mContext != null) {
						showToast(mContext.getResources().getString(R.string.clipboard_already_exists));
						Log.w(TAG, "The same file already exists");
					}
					else {
						Log.w(TAG, "mContext is null");
					}
				}
				
			}
			
			// Reached on every path that did not return early.
			this.stopSelf(startId);
		}

	}
	/**
	 * Reusing the shared toast replaces a message still on screen instead of queuing another one.
	 */
	private void showToast(String message){
        if(mContext != null){
            if(mToast == null){
                mToast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
            }else{
                mToast.setText(message);
            }
            mToast.show();
        }
        else {
        	Log.w(TAG, "mContext is null");
        }
        
    }
}
