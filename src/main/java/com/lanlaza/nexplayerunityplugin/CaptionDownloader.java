/*
 * Downloads one caption file through the Android DownloadManager into the public Downloads
 * directory and reports the outcome to a listener. download enqueues the request and registers a
 * receiver for the completion broadcast. The receiver is built once in the constructor; it looks
 * up the queued id, records the local file name and status, calls the listener, then unregisters
 * itself. The queue id, path and result are fields shared between download and the receiver, so
 * download must run before any completion is handled.
 */
package com.lanlaza.nexplayerunityplugin;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.util.List;

public class CaptionDownloader 
{
    private static final String LOG_TAG = "CaptionDownloader";
	private CaptionDownloadIListener mListener;
    private Context mContext;
    private BroadcastReceiver mDownloadBroadcastReceiver = null;
    private DownloadManager mDownloadManager = null;
    private long mDownloadQueueId;
    private String mFilePath = null;
    /**
     * Starts at FAIL, and only a successful status moves it to SUCCESS; nothing in this class sets
     * it back.
     */
    private int mResult = FAIL;
    public static final int SUCCESS = 0;
    public static final int FAIL = 1;

    public interface CaptionDownloadIListener 
    {
        public void onCaptionDownloadComplete(int result, String captionPath);
    }

    public CaptionDownloader(Context context, CaptionDownloadIListener listener)
    {
        mContext = context;
        mListener = listener;
       
        mDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        mDownloadBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                {
                    DownloadManager.Query query = new DownloadManager.Query();
                    // The lookup uses this instance's own stored queue id, not any id carried in
                    // the intent.
                    query.setFilterById(mDownloadQueueId);
                    Cursor cursor = mDownloadManager.query(query);
                    // With no matching row, the listener still runs with the current mFilePath and
                    // mResult, which are null and FAIL on first use.
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        mFilePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if( status == DownloadManager.STATUS_SUCCESSFUL )
                        {
                            mResult = SUCCESS;
                        }
                        Log.d(LOG_TAG, "mDownloadBroadcastReceiver mFilePath : " + mFilePath + " status : " + status + " mResult : " + mResult);
                    }
                    cursor.close();

                    mListener.onCaptionDownloadComplete(mResult, mFilePath);
                    // Unregistering here pairs one registration with one completion, so each file
                    // needs its own call to download.
                    mContext.unregisterReceiver(mDownloadBroadcastReceiver);
                }

            }
        };
    }

    public void download(String contentUrl)
    {
        Uri uri = Uri.parse(contentUrl);
        DownloadManager.Request req = new DownloadManager.Request(uri);
        List<String> segmentList = uri.getPathSegments();
        req.setTitle("Download");
        req.setDescription("caption");
        // Only Wi-Fi is allowed, so on mobile data the request waits in the queue.
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        // The file takes the URL's last path segment as its name, e.g. a path ending in
        // subs/en.srt saves as en.srt; a URL with no path segments makes get(-1) throw.
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, segmentList.get(segmentList.size()-1));
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        mDownloadQueueId = mDownloadManager.enqueue(req);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 on, registering needs an explicit export flag, and exported lets the
        // system's download broadcast reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mDownloadBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mDownloadBroadcastReceiver, filter);
        }
    }
}
