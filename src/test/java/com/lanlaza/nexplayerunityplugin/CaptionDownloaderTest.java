/*
 * Runs CaptionDownloader against Robolectric's DownloadManager. A download is queued, its status
 * is set by hand, and the completion broadcast is sent, so the listener reports a result and the
 * local file name.
 */
package com.lanlaza.nexplayerunityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptionDownloaderTest {
    private final List<Object[]> results = new ArrayList<Object[]>();

    private void downloadEndingIn(int status) {
        Activity activity = UnityHost.activity();
        // The listener stores each (result, path) pair, so the list's size shows how often it
        // fired.
        CaptionDownloader downloader = new CaptionDownloader(activity, (result, path) -> results.add(new Object[]{result, path}));
        downloader.download("http://127.0.0.1/captions/en.srt");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The queue id is read from the downloader's private field to find its request in the
        // shadow manager.
        long id = (Long) UnityHost.field(downloader, "mDownloadQueueId");
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        assertEquals("http://127.0.0.1/captions/en.srt", shadowOf(request).getUri().toString());
        // The status is set before the broadcast, so the receiver sees the final status when it
        // queries.
        shadowOf(request).setStatus(status);
        // The broadcast goes out twice, and the main looper is idled each time so the receiver
        // runs. The single result checked next shows that the second completion is ignored.
        for (int i = 0; i < 2; i++) {
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        try (Cursor c = manager.query(new DownloadManager.Query().setFilterById(id))) {
            c.moveToFirst();
            // The path passed to the listener must be the local file name the manager reports for
            // that id, for a failed download as well as a finished one.
            assertEquals(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)), results.get(0)[1]);
        }
    }

    @Test
    public void aFinishedDownloadReachesTheListenerOnce() {
        downloadEndingIn(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(CaptionDownloader.SUCCESS, results.get(0)[0]);
    }

    @Test
    public void aFailedDownloadReportsFail() {
        downloadEndingIn(DownloadManager.STATUS_FAILED);
        assertEquals(CaptionDownloader.FAIL, results.get(0)[0]);
    }
}
