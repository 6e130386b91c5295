/*
 * Downloads an APK over HTTP on a new thread for each start command and saves it in the download
 * directory under a name built from the package and version. Progress is shown in a notification
 * and posted as messages to whichever Handler a bound client has set. Clients bind, get the
 * service through DownloadBinder and call setHandler. Messages sent while no handler is set are
 * dropped. Each thread ends with stopSelf(startId), so the service stops only when the most recent
 * start has finished.
 */
package com.torsavo.pass.common;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载服务：后台下载安装包，进度显示在通知栏并发给绑定者的 Handler
 */
public class MYDownloadService extends Service {

    private static final int MB = 1024 * 1024;

    private final DownloadBinder binder = new DownloadBinder();
    /**
     * It is volatile because a client sets it on one thread and the download threads read it.
     */
    private volatile Handler handler;

    public class DownloadBinder extends Binder {
        public MYDownloadService getService() {
            return MYDownloadService.this;
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String url = intent.getStringExtra(PassHelper.URL_KEY);
        final String title = intent.getStringExtra(PassHelper.TITLE_KEY);
        final String packageName = intent.getStringExtra(PassHelper.PACKAGE_NAME_KEY);
        final NotificationHelper notification = new NotificationHelper(this, title, intent.getStringExtra(PassHelper.CONTENT_KEY));
        // For example, package "com.a.b" with version "3" gives "com.a.b_3.apk". A missing extra
        // becomes "null" in the name.
        final File file = new File(PassHelper.getDownloadDir(),
                packageName + "_" + intent.getStringExtra(PassHelper.PACKAGE_VERSION_KEY) + ".apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, file, title, packageName, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The partial file is deleted, so no broken APK is left behind. The failure
                    // message carries only the title.
                    file.delete();
                    notification.cancel();
                    Bundle data = new Bundle();
                    data.putString(PassHelper.TITLE_KEY, title);
                    send(PassHelper.MSG_DOWNLOAD_FAILED, data, null);
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void download(String url, File file, String title, String packageName,
                          NotificationHelper notification) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connection times out after 6 s, and each read after 10 s.
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(10000);
        if (connection.getResponseCode() != 200) {
            throw new Exception("Download Failed, Response Code:" + connection.getResponseCode());
        }
        // getContentLength returns -1 when the length is unknown. In that case every progress
        // value below stays 0.
        long total = connection.getContentLength();
        long current = 0;
        int lastProgress = -1;
        byte[] buffer = new byte[8192];
        int len;
        try (InputStream is = connection.getInputStream(); OutputStream os = new FileOutputStream(file)) {
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
                current += len;
                // For example, 12 MB read out of a 48 MB total gives 12*100/48 = 25.
                int progress = total > 0 ? (int) (current * 100 / total) : 0;
                // Progress is sent only when it changes, and never as 100 inside the loop. The
                // single 100 message goes out after the streams close and is the only one that
                // carries the file.
                if (progress != lastProgress && progress < 100) {
                    lastProgress = progress;
                    notification.showProgress(progress);
                    sendProgress(title, progress, current, total, packageName, null);
                }
            }
        }
        notification.cancel();
        // The total is reported as current, so the final sizes agree even when the content length
        // was unknown.
        sendProgress(title, 100, current, current, packageName, file);
    }

    private void sendProgress(String title, int progress, long current, long total, String packageName, File file) {
        Bundle data = new Bundle();
        data.putString(PassHelper.TITLE_KEY, title);
        data.putString(PassHelper.PROGRESS_KEY, "" + progress);
        // Sizes are whole megabytes, truncated and sent as strings: 1.9 MB is sent as "1".
        data.putString(PassHelper.DOWNLOAD_SIZE_KEY, "" + current / MB);
        data.putString(PassHelper.TOTAL_SIZE_KEY, "" + total / MB);
        data.putString(PassHelper.PACKAGE_NAME_KEY, packageName);
        send(PassHelper.MSG_DOWNLOAD_PROGRESS, data, file);
    }

    private void send(int what, Bundle data, Object obj) {
        Handler target = handler;
        if (target == null) {
            return;
        }
        // obj is the finished file, or null for progress and failure messages.
        Message msg = Message.obtain(target, what, obj);
        msg.setData(data);
        target.sendMessage(msg);
    }
}
