/*
 * Hosts the four main screens in a TabHost and switches between them with a row of custom bottom
 * image buttons. onCreate builds the tabs and publishes the TabHost through a static field and
 * Utils.tabHost. It also sizes each button from the screen width and wires each click to the tab
 * whose tag has the same index in str. The "my" tab opens only when a member id is stored;
 * otherwise login starts for a result, and a RESULT_OK reply opens that tab. A tab-change listener
 * restyles the old and new buttons, and the push SDK is started at the end of onCreate.
 */
package com.telrelor.handlogis;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.igexin.slavesdk.MessageManager;
import com.telrelor.handlogis.home.HomeActivity;
import com.telrelor.handlogis.login.LoginActivity;
import com.telrelor.handlogis.more.MoreActivity;
import com.telrelor.handlogis.my.MyActivity;
import com.telrelor.handlogis.xianlu.XianluActivity;
import com.telrelor.utils.Utils;

/**
 * 系统4个主tab：首页 线路 我的 更多
 *
 */
@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity {

    public static TabHost tabHost;
    private Intent intent;
    /**
     * res, str and btns are parallel arrays, so index i in each refers to the same tab. Because
     * initTab adds the tabs in this same order, i is also the TabHost tab index.
     */
    private Integer[] res = new Integer[] { R.id.home_btn, R.id.xianlu_btn, R.id.my_btn, R.id.more_btn }; // 底部tab按键
                                                                                                        // 顺序：home xianlu
                                                                                                        // my more
    private String[] str = new String[] { "home", "xianlu", "my", "more" }; // 选项卡
                                                                            // 顺序：home xianlu my more
    private ImageButton[] btns = new ImageButton[res.length]; // 底部按键
    /**
     * Index of the button currently styled as selected. setTab reads it to restore the old button,
     * then overwrites it.
     */
    private int upIndex = 0; // 上次选中的tab页
    /**
     * Loop counter for the button setup in onCreate; it equals res.length once onCreate has run.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);

        Utils.getPhoneWH(this);

        tabHost = getTabHost();
        initTab();
        Utils.tabHost = tabHost;

        while (position < res.length) {
            ImageButton btn = (ImageButton) findViewById(res[position]);
            RelativeLayout.LayoutParams btnParam = (RelativeLayout.LayoutParams) btn.getLayoutParams();
            // On a 1080-pixel-wide screen each button is 1080 / 4 = 270 pixels wide and 270 * 3 /
            // 4 = 202 pixels high, using integer division.
            btnParam.width = (Utils.widthPixels / res.length); // 底部按钮宽度：宽度平均 均分
            btnParam.height = (btnParam.width * 3 / 4); // 底部按钮高度：按钮宽度的3/4
            // The tag carries the index into the click handler, which reads it back with parseInt.
            btn.setTag(position); // 设置按钮标识
            btns[position] = btn;
            btn.setOnClickListener(new View.OnClickListener() { // 按钮点击事件

                @Override
                public void onClick(View v) {
                    int index = Integer.parseInt(String.valueOf(v.getTag()));
                    if (index == 2) { // 如果是我的栏目
                        if (Utils.isEmpty(Utils.getMemberId(MainTabActivity.this))) { // 判断是否已经登陆
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("ifResult", true);
                            intent.putExtras(bundle);
                            // Sends ifResult=true with request code 0. A RESULT_OK reply reaches
                            // onActivityResult, which switches to the my tab.
                            startActivityForResult(intent.setClass(MainTabActivity.this, LoginActivity.class), 0);
                        } else {
                            tabHost.setCurrentTabByTag(MainTabActivity.this.str[index]);
                        }
                    } else {
                        tabHost.setCurrentTabByTag(MainTabActivity.this.str[index]);
                    }
                }
            });
            position++;
        }
        // 加载个推SDK
        loadGeTuiSDK();
    }

    private void initTab() {
        intent = new Intent(this, HomeActivity.class); // 首页
        tabHost.addTab(tabHost.newTabSpec(str[0]).setIndicator("首页").setContent(intent));
        intent = new Intent(this, XianluActivity.class); // 线路
        tabHost.addTab(tabHost.newTabSpec(str[1]).setIndicator("线路").setContent(intent));
        intent = new Intent(this, MyActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 我的
        tabHost.addTab(tabHost.newTabSpec(str[2]).setIndicator("我的").setContent(intent));
        intent = new Intent(this, MoreActivity.class); // 更多
        tabHost.addTab(tabHost.newTabSpec(str[3]).setIndicator("更多").setContent(intent));
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() { // 标签改变事件

            @Override
            public void onTabChanged(String tabId) {
                // getCurrentTab gives a tab index that matches btns, because the tabs were added
                // in the same order as the buttons.
                setTab(tabHost.getCurrentTab());
            }

        });
    }

    // 设置选项背景
    private void setTab(int tabIndex) {
        // Restores the old button: the two edge buttons get their rounded left or right drawable,
        // and the middle buttons get the default colour. When the old and new index are equal,
        // nothing is restored. Example: going from 0 to 2 sets button 0 to bottom_shape_left and
        // button 2 to order_color2.
        if (upIndex == 0 && tabIndex != 0) {
            btns[upIndex].setBackgroundResource(R.drawable.bottom_shape_left);
        } else if (upIndex == res.length - 1 && tabIndex != res.length - 1) {
            btns[upIndex].setBackgroundResource(R.drawable.bottom_shape_right);
        } else if (upIndex != tabIndex) {
            btns[upIndex].setBackgroundResource(R.color.btn_def_color);
        }
        if (tabIndex == 0) {
            btns[tabIndex].setBackgroundResource(R.drawable.bottom_shape_left2);
        } else if (tabIndex == res.length - 1) {
            btns[tabIndex].setBackgroundResource(R.drawable.bottom_shape_right2);
        } else {
            btns[tabIndex].setBackgroundResource(R.color.order_color2);
        }
        upIndex = tabIndex;
    }

    // 推送相关
    // 保存当前deviceID的SharedPreferences
    private static SharedPreferences mPrefs;
    private void loadGeTuiSDK() {
        mPrefs = getSharedPreferences("PushService", Context.MODE_PRIVATE);
        //初始化个推SDK
        MessageManager.getInstance().initialize(getApplicationContext());
    }
    //提供刷新当前deviceID的接口，方便主activity调用
    public static void setClientId(String clientId){
        // mPrefs is set only in loadGeTuiSDK, so a call made before this activity's onCreate
        // stores nothing.
        if(mPrefs != null){
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("deviceID", clientId);
            editor.commit();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // requestCode is not checked, so any RESULT_OK reply switches to the my tab.
            tabHost.setCurrentTabByTag(str[2]);
        }
    }
}
