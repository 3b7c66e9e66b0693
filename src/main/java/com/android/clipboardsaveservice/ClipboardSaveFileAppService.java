/*
 * A started service that copies the file named by the "copyPath" intent extra into the folder
 * named by "pastePath", then asks the media scanner to index the copy. onStart builds the target
 * path, creates the folder and copies the file when nothing is there yet. When a file already
 * exists at the target, CompareFile checks whether it holds the same data. If the data differs,
 * the copy is saved under a name with a dash and the source's parent folder name added. Success
 * and duplicate outcomes show a message through one shared Toast, and each start ends with
 * stopSelf.
 */
package com.android.clipboardsaveservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.sec.clipboard.util.FileHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

public class ClipboardSaveFileAppService extends Service {

    final String TAG = "ClipboardSaveFileAppService";

    /**
     * Static, so every instance of the service reuses one Toast, and a new message replaces the
     * text of the one already showing.
     */
    private static Toast mToast = null;
    Context mContext = null;

    /**
     * Returns true only when both files have the same nonzero size and up to five sampled blocks
     * match byte for byte, so it does not read whole files; a missing file or read error yields
     * false.
     */
    private boolean CompareFile(String file1, String file2) {
        boolean bResult = false;
        boolean bSameData = true;

        FileInputStream fisSrc = null;
        FileInputStream fisDest = null;
        BufferedInputStream bisSrc = null;
        BufferedInputStream bisDest = null;

        try {
            fisSrc = new FileInputStream(file1);
            fisDest = new FileInputStream(file2);

            int iSrcSize = (int)fisSrc.getChannel().size();
            int iDestSize = (int)fisDest.getChannel().size();

            if (iSrcSize != iDestSize) {
                return false;
            } else if (iSrcSize < 1) {
                return false;
            }

            // Compare at most five sample blocks of up to 128 bytes spread over the files
            int iBuffSize = (iSrcSize > 128) ? 128 : iSrcSize;
            // Example: a 1000-byte file gives 128-byte blocks and a count of 7, capped to 5, and
            // an offset of (1000 - 640) / 5 = 72, so blocks start at 0, 200, 400, 600 and 800; a
            // 50-byte file gives one 50-byte block and offset 0.
            int iCnt = iSrcSize / iBuffSize;

            iCnt = ( iCnt < 5 ) ? iCnt : 5;
            int iOffset = (iSrcSize - (iCnt * iBuffSize)) / iCnt;

            byte[] srcArray = new byte[iBuffSize];
            byte[] destArray = new byte[iBuffSize];

            bisSrc = new BufferedInputStream(fisSrc);
            bisDest = new BufferedInputStream(fisDest);

            for (int i = 0; i < iCnt; ++i ) {
                if ( !bSameData) {
                    break;
                }

                // Both streams read and skip the same amounts, so each pass compares bytes at the
                // same file positions.
                bisSrc.read(srcArray, 0, iBuffSize);
                bisDest.read(destArray, 0, iBuffSize);

                bisSrc.skip(iOffset);
                bisDest.skip(iOffset);

                for (int j = 0; j < iBuffSize; ++j) {
                    if ( !bSameData) {
                        break;
                    }

                    if ( !(srcArray[j] == destArray[j]) ) {
                        bSameData = false;
                    }
                }
            }
            bResult = bSameData;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
            bResult = false;
        } finally {
            try {
                if (bisSrc != null) bisSrc.close();
                if (bisDest != null) bisDest.close();
                if (fisSrc != null) fisSrc.close();
                if (fisDest != null) fisDest.close();
            } catch (IOException closeEx) {
                Log.d("ClipboardServiceEx", "close : " + closeEx.getMessage());
                closeEx.printStackTrace();
            }
        }
        return bResult;
    }
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        mContext = this;

        FileHelper mFileHelper = FileHelper.getInstance();

        String copyPath = intent.getStringExtra("copyPath");
        String pastePath = intent.getStringExtra("pastePath");

        Log.i(TAG, "Copy Path : " + copyPath);
        Log.i(TAG, "Paste Path : " + pastePath);

        File copyFile = new File(copyPath);
        File pasteFile = new File(pastePath);

        String savePath = null;

        // If checkFile rejects the source, this start ends with no copy and no message.
        if ( mFileHelper.checkFile(copyFile) == false ) {
            Log.w(TAG, "No target file");
            stopSelf(startId);
            return;
        }

        // Plain concatenation, so pastePath must end with a separator, e.g. "/sd/Pics/" + "a.jpg".
        savePath = pastePath + copyFile.getName();
        Log.i(TAG, "savePath : " + savePath);

        mFileHelper.makeDir(pasteFile);

        if ( mFileHelper.checkFile( new File(savePath) ) == false ) {
            boolean bResult = mFileHelper.fileCopy(copyFile, new File(savePath));
            if (bResult) {
                Log.i(TAG, "save finished with pastePath");
                showToast(mContext.getResources().getString(R.string.clipboard_save_gallery));

                // The scan URI is built from the same pieces as savePath, so it names the file
                // just written.
                Intent scanIntent = new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + pastePath + copyFile.getName()));
                if (mContext != null) {
                    mContext.sendBroadcast(scanIntent);
                }
            } else {
                Log.w(TAG, "Failed to save file");
            }
        } else {
            // When the sampled data matches, the copy is skipped and the "already exists" message
            // is shown.
            boolean bResult = CompareFile(copyPath, savePath);
            if ( bResult == false ) {

                // A different file with the same name exists: append the source folder name before the extension, if any
                StringTokenizer st = new StringTokenizer(savePath, ".");
                // The whole path is split on dots. For example, "/sd/Pics/a.b.jpg" with parent
                // folder "Cam" gives the first token "/sd/Pics/a" and two tokens left; the loop
                // adds ".b", and the last token "jpg" gives "/sd/Pics/a.b-Cam.jpg". A name with no
                // dot, such as "notes", gives "/sd/Pics/notes-Cam".
                String first = st.nextToken();
                String parent = copyFile.getParentFile().getName();

                String midData = "";

                int countTokens = st.countTokens();
                if (countTokens > 1) {
                    for (int i = 1; i < countTokens; ++i)
                        midData += "." + st.nextToken();
                }

                String convertPath = copyFile.getName().contains(".") ? first + midData + "-" + parent + "." + st.nextToken() : savePath + "-" + parent;
                Log.i(TAG, "convertPath = " + convertPath);

                // There is only one fallback name; if it is also taken, nothing is copied and the
                // duplicate message is shown.
                if ( mFileHelper.checkFile(new File(convertPath)) == false ) {
                    bResult = mFileHelper.fileCopy(copyFile, new File(convertPath));
                    if (bResult) {

                        Log.i(TAG, "save finished with convertPath");
                        showToast(mContext.getResources().getString(R.string.clipboard_save_gallery));

                        Intent scanIntent = new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + convertPath));
                        if (mContext != null) {
                            mContext.sendBroadcast(scanIntent);
                        }
                    } else {
                        Log.w(TAG, "Failed to save file");
                    }
                } else {
                    Log.w(TAG, "The same file already exists");
                    showToast(mContext.getResources().getString(R.string.clipboard_already_exists));
                }
            } else {
                Log.w(TAG, "The same file already exists");
                showToast(mContext.getResources().getString(R.string.clipboard_already_exists));
            }
        }
        // Stopping with startId lets a later start that is still pending keep the service alive.
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * Without a context there is nothing to show a Toast with, so only a warning is logged.
     */
    private void showToast(String msg) {
        if (mContext != null) {
            if (mToast == null) {
                mToast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
            } else {
                mToast.setText(msg);
            }
            mToast.show();
        } else {
            Log.w(TAG, "mContext is null");
        }
    }
}
