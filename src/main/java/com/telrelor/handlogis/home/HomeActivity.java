/*
 * Home screen with waybill search, a scan button, a ship tile and a history tile that shows a
 * badge count. Network work runs on plain threads that store results in static lists and then post
 * a message. MyHandler reads those lists on the main thread: 0 for a search result, 1 for the
 * server history count, 2 for the version check. onCreate starts the chain with checkVersion; its
 * message 2 calls addHisNum, which may post message 1. onStart opens the static DBManager and
 * registers a connectivity receiver, and onStop undoes both, so database use belongs between them.
 */
package com.telrelor.handlogis.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.VersionDialog;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.R;
import com.telrelor.handlogis.login.LoginActivity;
import com.telrelor.handlogis.ship.ShipActivity;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 首页：用户可以查询运单，查看运单详细信息、发货、点击历史揽件图标查看历史揽件
 */
public class HomeActivity extends Activity {

    private SharedPreferences userInfo;
    private Waiting waiting;
    private EditText order;
    private ImageButton search_btn;
    private ImageButton saosao;
    private ImageView fahuo_img;
    private RelativeLayout fahuo;
    private ImageView his_img;
    private RelativeLayout his;
    private RelativeLayout top;
    private RelativeLayout top_msg;
    private TextView msg_text;
    public NetWorkBroadcast netWorkBroadcast;
    /**
     * Static result slots. Each is written by a worker thread before it posts its message and read
     * by MyHandler when that message arrives, so a new request overwrites the earlier result.
     */
    private static List<Map<String, Object>> list;
    private static List<Map<String, Object>> hisList;// 历史揽件数据
    private static List<Map<String, Object>> versionList;// 版本数据
    private static DBManager dbMgr;
    /**
     * Static so that the static ifHisNum can reach them; onCreate must assign them before any call
     * to ifHisNum.
     */
    private static TextView his_num;
    private static RelativeLayout his_num_layout;// 更多历史揽件数目显示

    private Handler mHandler = new MyHandler(this);

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Utils.getPhoneWH(this);

        // 上方title
        TextView title = (TextView) this.findViewById(R.id.main_title);
        title.setText("首页");

        // 搜索框相关
        order = (EditText) this.findViewById(R.id.order);

        search_btn = (ImageButton) this.findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchOrder();
            }

        });

        // 扫一扫
        saosao = (ImageButton) this.findViewById(R.id.saosao);
        saosao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, CaptureActivity.class));
            }

        });

        // 网络变化相关
        top = (RelativeLayout) this.findViewById(R.id.top);
        top_msg = (RelativeLayout) this.findViewById(R.id.top_msg);
        msg_text = (TextView) this.findViewById(R.id.msg_text);
        msg_text.setText(Utils.netWorkNoMsg);
        userInfo = getSharedPreferences("userInfo", 0);
        // Sets the no-network banner from the current state before any broadcast arrives.
        netWorkChanged(Utils.isNetworkConnected(this));

        // 更多历史揽件相关
        his_num_layout = (RelativeLayout) this.findViewById(R.id.his_num_layout);
        his_num = (TextView) this.findViewById(R.id.his_num);
        // Starts the version check. Its message 2 also loads the history count, so both run once
        // per onCreate.
        checkVersion();
        
        // 发货点击事件
        fahuo = (RelativeLayout) this.findViewById(R.id.fahuo);
        fahuo_img = (ImageView) this.findViewById(R.id.fahuo_img);
        fahuo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for every event keeps this view getting the rest of the gesture
                // through ACTION_UP.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    fahuo_img.setBackgroundColor(getResources().getColor(R.color.order_color2));
                    break;

                case MotionEvent.ACTION_UP:
                    fahuo_img.setBackgroundColor(getResources().getColor(R.color.btn_def_color));
                    // A release above or below the tile counts as cancelled, and only the
                    // highlight is reset. The horizontal position is not checked.
                    if (event.getY() > v.getHeight() || event.getY() <= 0) {
                        break;
                    }

                    if (Utils.isNotEmpty(Utils.getMemberId(HomeActivity.this))) {
                        // 已登陆，进入发货
                        startActivity(new Intent().setClass(HomeActivity.this, ShipActivity.class));
                    } else {
                        // 未登陆，先登陆
                        startActivity(new Intent().setClass(HomeActivity.this, LoginActivity.class));
                    }

                    break;
                }
                return true;
            }

        });

        // 历史揽件点击事件
        his = (RelativeLayout) this.findViewById(R.id.his);
        his_img = (ImageView) this.findViewById(R.id.his_img);
        his.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    his_img.setBackgroundColor(getResources().getColor(R.color.order_color2));
                    break;

                case MotionEvent.ACTION_UP:
                    his_img.setBackgroundColor(getResources().getColor(R.color.btn_def_color));
                    if (event.getY() > v.getHeight() || event.getY() <= 0) {
                        break;
                    }

                    // 判断是否已经登陆
                    if (Utils.isNotEmpty(Utils.getMemberId(HomeActivity.this))) {
                        // Read before ifHisNum clears it, so HisActivity gets the count shown at
                        // the time of the tap.
                        String hisNum = his_num.getText().toString();
                        // An empty badge or one already at 0 skips the reset and the server call.
                        if (Utils.isNotEmpty(hisNum) && !"0".equals(hisNum)) {
                            // 更新 “更多”栏目历史揽件数量
                            ifHisNum(0, true);
                            new Thread() { // 更新历史揽件数目

                                public void run() {
                                    try {
                                        // The member id and network are checked again inside the
                                        // thread. The server's reply is not read.
                                        if (Utils.isNotEmpty(Utils.getMemberId(HomeActivity.this)) && Utils.isNetworkConnected(HomeActivity.this)) {
                                            String[][] reqArray = { { "MemberId", Utils.getMemberId(HomeActivity.this) } };
                                            SoapObjectUtils.getSoapList("updateOrderCollect", reqArray);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("hisNum", hisNum);
                        intent.putExtras(bundle);
                        startActivity(intent.setClass(HomeActivity.this, HisActivity.class));
                    } else {
                        startActivity(new Intent().setClass(HomeActivity.this, LoginActivity.class));
                    }
                    break;
                }
                return true;
            }

        });
    }

    /**
     * 按照运单号查询运单
     * 
     */
    private void searchOrder() {
        // A blank field only shows a toast; no request is sent.
        if (Utils.isEmpty(order.getText().toString())) {
            Utils.displayToast(this, "您还没有输入运单号哦！");
        } else {
            if (Utils.isNetworkConnected(this)) {
                // 正在查询中
                waiting = new Waiting(this, top.getHeight()); // 上面搜索框的高度
                waiting.show();
                new Thread() {
                    public void run() {
                        // 加载运单数据
                            loadData();
                        try {
                            // The 500 ms pause starts after loadData returns, so the waiting
                            // dialog stays up at least that long.
                            sleep(500);
                            mHandler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                Utils.displayToast(this, Utils.netWorkNoMsg);
            }
        }
    }

    /**
     * 
     * @Description: 进入运单列表
     */
    private void orderView() {
        // 存储运单列表数据
        Intent intent = new Intent();
        // putExtra takes a Serializable, so the List is cast; the list object itself must
        // implement Serializable.
        intent.putExtra("orderGoods", (Serializable) list);
        startActivity(intent.setClass(this, OrderViewActivity.class));
    }

    /**
     * 从服务器查询运单数据
     * 
     */
    private void loadData() {
        try {
            // Along with the waybill number, the request sends the member id, the device IMEI and
            // the screen size from Utils, plus fixed operation codes.
            String[][] reqArray = { { "OrderId", order.getText().toString() }, { "MemberId", Utils.getMemberId(this) }, { "OptMobile", "1" }, { "OptModel", "1" }, { "OptType", "R" }, { "DataSource", "1" },
                    { "Remark", "查询运单为" + order.getText().toString() }, { "OptUser", Utils.getMemberId(this) }, { "AppImei", Utils.imeiNum }, { "AppWidth", String.valueOf(Utils.widthPixels) },
                    { "AppHeight", String.valueOf(Utils.heightPixels) } };
            list = SoapObjectUtils.getSoapList("orderGoods", reqArray);
        } catch (Exception e) {
            // null marks a failed request, and MyHandler then shows the network-exception toast.
            // An empty list instead means the waybill was not found.
            list = null;
            e.printStackTrace();
        }
    }

    /**
     * 
     * @Description: 网络状态变化以后处理方法，显示或隐藏无网络提示
     * @param ifNetWork
     */
    public void netWorkChanged(Boolean ifNetWork) {
        if (ifNetWork) {
            top_msg.setVisibility(View.GONE);
        } else {
            top_msg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 
     * 添加历史揽件数量
     */
    private void addHisNum() {
        // Does nothing without a member id. Otherwise it shows the count cached in the database,
        // and when online, message 1 later replaces it with the server count. It relies on onStart
        // having opened dbMgr.
        if (Utils.isNotEmpty(Utils.getMemberId(this))) {
            // 显示数据库中的历史揽件数量
            ifHisNum(dbMgr.getHisNum(), false);

            if (Utils.isNetworkConnected(this)) {
                new Thread() { // 缓冲读取数据

                    public void run() {
                        try {
                            loadHisNum();
                            sleep(500);
                            mHandler.sendEmptyMessage(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * 版本更新
     */
    private void checkVersion() {
        if (Utils.isNetworkConnected(this)) {
            // Read here and copied into a final for the worker thread. When true, the request is
            // skipped and versionList cleared, so no dialog appears. Message 2 is still sent so
            // addHisNum runs. When offline, message 2 is sent at once with no version, so addHisNum
            // still shows the cached count.
            final boolean isDownload = userInfo.getBoolean("isDownload", false);
            new Thread() { // 缓冲读取数据

                public void run() {
                    try {
                        if (!isDownload) { // 是否已下载最新版本
                            loadVersion();
                        } else {
                            versionList = null;
                        }
                        sleep(500);
                        mHandler.sendEmptyMessage(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            versionList = null;
            mHandler.sendEmptyMessage(2);
        }
    }

    /**
     * 从服务器查询某一用户历史揽件数量
     * 
     */
    private void loadHisNum() {
        String[][] reqArray = { { "MemberId", Utils.getMemberId(this) } };
        // Message 1 reads the result as the NUM field of the first row.
        hisList = SoapObjectUtils.getSoapList("getHisNum", reqArray);
    }

    /**
     * 检测是否有新版本更新
     */
    private void loadVersion() {
        String[][] reqArray = { { "ConstCode", "VERSION_ANDROID_PUBLIC" }, { "OptMobile", "1" }, { "OptModel", "3" }, { "OptType", "C" }, { "DataSource", "1" }, { "Remark", "进入大众版APP首页" },
                { "OptUser", Utils.getMemberId(this) }, { "AppImei", Utils.imeiNum }, { "AppWidth", String.valueOf(Utils.widthPixels) }, { "AppHeight", String.valueOf(Utils.heightPixels) } };
        // Message 2 reads the result as the CONST_VALUE field of the first row.
        versionList = SoapObjectUtils.getSoapList("getConstValue", reqArray);
    }

    /**
     * 
     * 更新历史揽件数量ui
     * 
     * @param hisNum 大于9时记为9
     * @param ifUpdate 是否同时更新数据库
     */
    public static void ifHisNum(int hisNum, boolean ifUpdate) {
        // Example: 15 shows as 9, and with ifUpdate the saved value is also 9. A value of 0 or
        // less hides the badge.
        if (hisNum > 0) {
            if (hisNum > 9) {
                hisNum = 9;
            }
            his_num_layout.setVisibility(View.VISIBLE);
        } else {
            his_num_layout.setVisibility(View.GONE);
        }
        // 更新ui (a cleared badge reads "0", so the his tile skips the update next time)
        his_num.setText(String.valueOf(hisNum));

        if (ifUpdate) {
            // 更新数据库
            dbMgr.saveHisNum(hisNum);
        }
    }

    @Override
    protected void onStart() {
        // dbMgr is static and opened on every start, since onStop closes it.
        dbMgr = new DBManager(this);
        // 动态注册网络变化广播
        netWorkBroadcast = new NetWorkBroadcast();
        // Registered here and unregistered in onStop, so netWorkChanged is called only while the
        // activity is started.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(netWorkBroadcast, filter);

        super.onStart();
    }

    @Override
    protected void onStop() {
        // 解注册广播
        this.unregisterReceiver(netWorkBroadcast);

        // After this close, dbMgr must not be used until onStart opens a new one.
        dbMgr.closeDB();// 关闭数据库
        super.onStop();
    }

    /**
     * 静态内部类Handler，处理查询运单、历史揽件数量和版本检测的结果
     */
    private static class MyHandler extends Handler {
        private final HomeActivity mActivity;

        public MyHandler(HomeActivity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity != null) {
                if (msg.what == 0) {
                    // waiting was created by searchOrder just before it started the thread that
                    // sends message 0.
                    mActivity.waiting.dismiss();
                    if (list == null) {
                        Utils.displayToast(mActivity, Utils.netWorkExceptionMsg); // 网络异常
                    } else if (list.size() == 0) {
                        Utils.displayToast(mActivity, "该运单不存在或系统未录入！"); // 数据不存在
                    } else {
                        mActivity.orderView();
                    }
                } else if (msg.what == 1) {
                    if (hisList != null) {
                        if (hisList.size() > 0) {
                            try {
                                // Missing fields and parse failures are swallowed, so the cached
                                // count stays on screen.
                                String hisNum = hisList.get(0).get("NUM").toString();
                                ifHisNum(Integer.parseInt(hisNum), true);
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (msg.what == 2) {
                    // Runs before the version check, so the count appears whether or not a dialog
                    // follows.
                    mActivity.addHisNum(); // 添加历史揽件数量
                    if (versionList != null) {
                        if (versionList.size() > 0) {
                            try {
                                String version = versionList.get(0).get("CONST_VALUE").toString();
                                if (Utils.isNotEmpty(version) && Integer.parseInt(version) > Utils.getVersionCode(mActivity)) { // 有新版本
                                    // Turns the integer version into the float passed to
                                    // VersionDialog. With CONST_VALUE 12 and an installed code of
                                    // 11, the version is newer and the value is (12 - 1) / 10 + 1
                                    // = 2.1.
                                    VersionDialog versionDialog = new VersionDialog(mActivity, (Integer.parseInt(version) - 1) / 10.0F + 1.0F);
                                    versionDialog.show();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * 
     *         网络变化广播
     */
    class NetWorkBroadcast extends BroadcastReceiver {

        public NetWorkBroadcast() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // As an inner class it calls this activity's netWorkChanged directly. This is the
                // receiver onStart registers, not the class in the broadcast package.
                netWorkChanged(Utils.isNetworkConnected(context));
            } catch (Exception e) {
                System.out.println("网络变化异常！");
                e.printStackTrace();
            }
        }

    }
}
