/*
 * Downloads an ad's APK on a new thread into the app's files directory and reports start,
 * progress, failure and finish as EventBus events. It then asks the system, on the main thread, to
 * open the file for install. A file that is already present is installed without downloading
 * again. The singleton keeps no state, and each start call spawns its own thread.
 */
package com.calsator.libs.b;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calsator.libs.QYSdk;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.e.StringUtils;
import com.calsator.libs.e.a_2;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.DownInstallEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APK 下载安装：后台下载到应用目录，完成后打开安装；已下载完整的文件直接安装
 */
public class ApkDownloader {

    private static final ApkDownloader INSTANCE = new ApkDownloader();

    public static ApkDownloader getInstance() {
        return INSTANCE;
    }

    /**
     * Returns quietly for a null model or an empty url. The download runs off the calling thread
     * because it does blocking network and file I/O.
     */
    public void start(final AdvertModel model) {
        if (model == null || StringUtils.isEmpty(model.url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(model);
            }
        }).start();
    }

    private void download(AdvertModel model) {
        // Needs QYSdk.init to have run, since the download directory comes from the host context.
        Context context = QYSdk.getAppContext();
        File dir = new File(context.getFilesDir(), "qys_download");
        // 以链接的哈希命名，下载中写入 .tmp，完整后才改名，所以存在的 apk 都是完整的
        final File apk = new File(dir, Integer.toHexString(model.url.hashCode()) + ".apk");
        // Status codes match DownInstallEvent: 3 start, 8 progress, 4 finished, 5 failed. Only
        // start and a fresh finish also send a report event.
        if (!apk.exists()) {
            post(model, 3, 0, "download_start");
            File tmp = new File(dir, apk.getName() + ".tmp");
            try {
                // The directory must exist before FileOutputStream opens the .tmp file, or the
                // open throws.
                dir.mkdirs();
                HttpURLConnection connection = (HttpURLConnection) new URL(model.url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // getContentLength gives -1 when the server sends no length. Total is then not
                // positive and no progress events are posted.
                long total = connection.getContentLength();
                long done = 0;
                int percent = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        // Posts only when the whole percent grows, so there are at most 100
                        // progress events. Example: with total 200000, the first 8192-byte read
                        // gives 8192*100/200000 = 4 and posts 4, and the second read gives 8 and
                        // posts again.
                        if (total > 0 && done * 100 / total > percent) {
                            percent = (int) (done * 100 / total);
                            post(model, 8, percent, null);
                        }
                    }
                }
                // The rename makes the .apk appear only once it is fully written, which is what
                // lets the exists() check above skip downloading again.
                if (!tmp.renameTo(apk)) {
                    throw new IOException("rename " + tmp);
                }
            } catch (IOException e) {
                // On any I/O failure the partial .tmp file is deleted so the next attempt starts
                // fresh. Status 5 is posted and install is skipped.
                a_2.a("download", e.toString());
                tmp.delete();
                post(model, 5, 0, null);
                return;
            }
            post(model, 4, 100, "download_finish");
        } else {
            // For a file that is already downloaded, the finish status is posted without the
            // download_finish report.
            post(model, 4, 100, null);
        }
        install(context, model, apk);
    }

    /**
     * Sends the status to download listeners. When report is non-null, it also sends an
     * AdvertEvent carrying that report name for the same ad type.
     */
    private void post(AdvertModel model, int status, int progress, String report) {
        EventBus.getDefault().post(new DownInstallEvent(model.advertType, status, progress));
        if (report != null) {
            EventBus.getDefault().post(new AdvertEvent(model.advertType, report));
        }
    }

    /**
     * Posts to the main looper before starting the installer. NEW_TASK is needed because the
     * context is the Application, not an Activity.
     */
    private void install(final Context context, final AdvertModel model, final File apk) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new AdvertEvent(model.advertType, "install_start"));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }
}
