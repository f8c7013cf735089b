/*
 * Launch screen that picks between a first-run welcome gallery and a timed splash. onCreate first
 * loads the screen size, status-bar height, version code and stored member id into Utils, then
 * reads the first-run flag from the userInfo preferences. On first run it shows three welcome
 * images and stores the flag as false. On later runs it plays a full-screen GIF. After a delay,
 * MyHandler calls intentMainTab, which opens MainTabActivity and finishes this activity.
 */
package com.telrelor.handlogis;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;

import com.ant.liao.GifView;
import com.telrelor.adaptor.WelcomImageAdapter;
import com.telrelor.utils.Utils;
import com.telrelor.widget.MyGallery;

/**
 * 系统启动
 *
 */
public class MainActivity extends Activity {

    private MyGallery gallery;
    private boolean ifFirstIn = false;
    private Handler mHandler = new MyHandler(this);

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.getPhoneWH(this);
        Utils.getStatusHeight(this);
        SharedPreferences userInfo = getSharedPreferences("userInfo", 0);
        // A missing key counts as first run, so a fresh install takes the welcome branch.
        ifFirstIn = userInfo.getBoolean("ifFirstIn", true); // SharedPreferences是否第一次进入标识
        Utils.memberId = userInfo.getString("memberId", "");
        Utils.getVersionCode(this);
        if (ifFirstIn) {// 第一次进入
            setContentView(R.layout.activity_main);
            gallery = (MyGallery) findViewById(R.id.gallery1);
            Integer[] imageIDs = { R.drawable.welcome1, R.drawable.welcome2, R.drawable.welcome3 };
            gallery.setAdapter(new WelcomImageAdapter(this, imageIDs));
            // 设置进入状态为false
            SharedPreferences.Editor edit = userInfo.edit();
            edit.putBoolean("ifFirstIn", false);
            // commit writes before it returns, so the next launch already takes the splash branch.
            edit.commit();
        } else {
            GifView g = new GifView(this);
            setContentView(g);
            g.setGifImage(R.drawable.read);
            // The height leaves out the status bar: a 1920-pixel screen with a 72-pixel status bar
            // gives a GIF 1848 pixels tall.
            g.setShowDimension(Utils.widthPixels, Utils.heightPixels - Utils.statusHeight);
            // The worker thread waits 3000 ms and then posts message 0. MyHandler runs
            // intentMainTab on the main thread, unless this instance has finished or been
            // destroyed (e.g. recreated on rotation) by then.
            new Thread() {
                public void run() {
                    try {
                        sleep(3000);
                        mHandler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    // 跳转到主页面
    public void intentMainTab() {
        // Being offline only shows a toast; the app still goes to the tabs.
        if (!Utils.isNetworkConnected(this)) {
            Utils.displayToast(this, Utils.netWorkNoMsg);
        }
        Intent iTab = new Intent(this, MainTabActivity.class);
        startActivity(iTab);
        // finish takes the splash out of the back stack behind the tab activity.
        finish();
    }

    // 创建菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // Returns ifFirstIn without calling super. On the welcome gallery a first back press
            // is reported as handled; on the splash it is reported as not handled.
            return ifFirstIn;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 静态内部类Handler，收到消息后跳转到主页面
     */
    private static class MyHandler extends Handler {
        private final MainActivity mActivity;

        public MyHandler(MainActivity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                mActivity.intentMainTab();
            }
        }
    }

}
