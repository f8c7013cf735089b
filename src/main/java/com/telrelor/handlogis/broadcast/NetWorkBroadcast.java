/*
 * Receiver that passes connectivity changes to the HomeActivity given to its constructor by
 * calling netWorkChanged with the current network state. Any exception from that call is printed,
 * not thrown.
 */
package com.telrelor.handlogis.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telrelor.handlogis.home.HomeActivity;
import com.telrelor.utils.Utils;

/**
 * 网络变化广播
 *
 */
public class NetWorkBroadcast extends BroadcastReceiver {

    private HomeActivity homeActivity;

    public NetWorkBroadcast() {
    }

    public NetWorkBroadcast(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            homeActivity.netWorkChanged(Utils.isNetworkConnected(context));
        } catch (Exception e) {
            System.out.println("网络变化异常！");
            e.printStackTrace();
        }
    }

}
