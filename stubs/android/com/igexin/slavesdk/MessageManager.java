/*
 * Stand-in for the push SDK's MessageManager (com.igexin.slavesdk), a push service that can't be had
 * here. initialize gives this device a client id, kept in the SDK's own preferences, and hands it to
 * the app as the SDK does: a broadcast with the action ACTION_CLIENT_ID and the extra "clientid".
 */
package com.igexin.slavesdk;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MessageManager {

    public static final String ACTION_CLIENT_ID = "com.igexin.slavesdk.action.CLIENT_ID";
    private static final MessageManager instance = new MessageManager();

    public static MessageManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("igexin_sdk", Context.MODE_PRIVATE);
        String clientId = prefs.getString("clientid", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("clientid", clientId).commit();
        }
        Intent intent = new Intent(ACTION_CLIENT_ID).setPackage(context.getPackageName());
        intent.putExtra("clientid", clientId);
        context.sendBroadcast(intent);
    }
}
