/*
 * Starts a service that carries one serialized ad in its Intent and passes that ad to the shared
 * ApkDownloader on each start command. Subclasses only choose which service class runs. Binding is
 * not supported.
 */
package com.calsator.libs.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.calsator.libs.b.ApkDownloader;
import com.calsator.libs.bean.AdvertModel;

/**
 * 广告下载服务：从启动 Intent 取出广告，交给下载器
 */
public abstract class BaseAdService extends Service {

    public static final String EXTRA_MODEL = "model";

    public static void start(Context context, Class<?> service, AdvertModel model) {
        Intent intent = new Intent(context, service);
        intent.putExtra(EXTRA_MODEL, model);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent is skipped. START_NOT_STICKY asks the system not to recreate the service
        // after it is killed.
        if (intent != null) {
            ApkDownloader.getInstance().start((AdvertModel) intent.getSerializableExtra(EXTRA_MODEL));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
