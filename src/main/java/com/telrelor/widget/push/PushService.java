/*
 * Service that does no work and allows no binding here; actionStop stops it through the Context it
 * is given.
 */
package com.telrelor.widget.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 推送服务，退出登录时停止
 *
 */
public class PushService extends Service {

    public static void actionStop(Context context) {
        context.stopService(new Intent(context, PushService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
