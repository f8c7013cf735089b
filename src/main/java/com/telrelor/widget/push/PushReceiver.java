/*
 * Receives push broadcasts and passes any clientid extra to MainTabActivity.setClientId;
 * broadcasts without that extra are ignored.
 */
package com.telrelor.widget.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telrelor.handlogis.MainTabActivity;

/**
 * 个推消息接收：取得clientid后交给MainTabActivity.setClientId保存
 *
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String clientId = intent.getStringExtra("clientid");
        if (clientId != null) {
            MainTabActivity.setClientId(clientId);
        }
    }
}
