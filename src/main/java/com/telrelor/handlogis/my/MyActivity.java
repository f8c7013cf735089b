/*
 * Shows the user's account screen as a grouped list of entries that open other screens, and logs
 * the user out after a confirmation. onCreate builds the row data with createData, hands it to
 * MyAdapter, and wires the logout button to a ConfirmDialog whose confirm button runs logoutData.
 * logoutData sends a logout request on a worker thread and posts to MyHandler, which on the main
 * thread clears the stored login data, stops the push service and switches to the first tab. When
 * the order screen returns RESULT_OK, the data is rebuilt so the order count shown is current.
 */
package com.telrelor.handlogis.my;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.adaptor.my.MyAdapter;
import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.ConfirmDialog;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.MainTabActivity;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;
import com.telrelor.widget.push.PushService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyActivity extends Activity {
	private RelativeLayout top;

	/**
	 * Each entry is one group holding, under "list", its row maps with the keys text, desc,
	 * descColor and group_idx.
	 */
	private List<Map<String, Object>> mData;
	private ListView listView;
	private MyAdapter adapter;
	private Button logout_btn;

	private DBManager dbMgr;
	
	// 加载Dialog
	private Waiting waiting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my);
		Utils.getPhoneWH(this);

		((TextView) this.findViewById(R.id.main_title))
				.setText("\u6211\u7684\u6307\u5357\u8f66");

		top = (RelativeLayout) findViewById(R.id.top);
		
		// dbMgr must exist before createData runs, because createData reads the order count from
		// it.
		dbMgr = new DBManager(this);
		createData();
		
		listView = (ListView) findViewById(R.id.my_list);
		adapter = new MyAdapter(this, mData, onItemClickListener);
		listView.setAdapter(adapter);
		
		// Its listener is clickListener, so every button of the dialog closes it and only the
		// confirm button logs out.
		ensureDialog = new ConfirmDialog(this, clickListener,
				R.drawable.msg_warn_big2,
				"\u786e\u5b9a\u8981\u9000\u51fa\u5f53\u524d\u7528\u6237\uff1f");

		logout_btn = (Button) findViewById(R.id.logout_btn);
		logout_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ensureDialog.show();
			}
		});
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row view id is used as the group index from createData (0 to 2), and position is the
			// position within that group. Reordering the groups in createData means changing these
			// cases too.
			switch (view.getId()) {
			case 0:
				switch (position) {
				case 0:
					Intent intent8 = new Intent().setClass(MyActivity.this,
							AccountActivity.class);
					startActivity(intent8);
					break;
				default:
					break;
				}
				break;
			case 1:
				switch (position) {
				case 0:
					Intent intent = new Intent()
						.setClass(MyActivity.this, OrderActivity.class);
					// Request code 0 is the one onActivityResult matches to rebuild the order
					// count.
					startActivityForResult(intent, 0);
					break;
				default:
					break;
				}
				break;
			case 2:
				switch (position) {
				case 0:
					Intent intent4 = new Intent().setClass(MyActivity.this,
							GoodsActivity.class);
					startActivity(intent4);
					break;
				case 1:
					Intent intent5 = new Intent().setClass(MyActivity.this,
							LineActivity.class);
					startActivity(intent5);
					break;
				case 2:
					Intent intent6 = new Intent().setClass(MyActivity.this,
							ShipperActivity.class);
					startActivity(intent6);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog is dismissed before the switch, so it closes on cancel as well as on
			// confirm.
			ensureDialog.dismiss();
			switch (v.getId()) {
			case R.id.confirm_ensure_btn:
				logoutData();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * It is created while the activity is constructed, using the no-argument Handler constructor,
	 * so it uses the main thread's looper and handleMessage runs where views can be touched.
	 */
	private Handler mHandler = new MyHandler(this);

	private static class MyHandler extends Handler {
		
		private final MyActivity mActivity;
		
		public MyHandler(MyActivity activity) {
			mActivity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(mActivity != null) {
				// The dialog of a screen already destroyed is gone with it; dismissing it would throw.
				if(mActivity.waiting != null && mActivity.waiting.isShowing() && !mActivity.isDestroyed()) {
					mActivity.waiting.dismiss();
				}

				// 无论服务器返回结果如何，都清除本地登录信息
				Utils.memberId = "";
				// msg.obj is never read, so the same cleanup runs whether the request returned a
				// list or left null after an exception; both the static Utils.memberId and the
				// "userInfo" prefs are emptied.
				SharedPreferences userInfo = mActivity.getSharedPreferences("userInfo", 0);
				SharedPreferences.Editor edit = userInfo.edit();
				edit.putString("memberId", "");
				edit.putString("memberName", "");
				edit.putString("memberType", "");
				edit.putString("memberPhone", "");
				edit.putString("memberAddress", "");
				// commit writes synchronously, so the empty values are stored before the push
				// service stops and the tab changes.
				edit.commit();
				
				PushService.actionStop(mActivity.getApplicationContext());
				MainTabActivity.tabHost.setCurrentTab(0);
			}
		}
	};

	private ConfirmDialog ensureDialog;
	
	private void logoutData() {
		// Without a network nothing happens: no dialog is shown, no request is sent and the local
		// login data stays.
		if(!Utils.isNetworkConnected(this)) {
			return;
		}
		
		// The waiting dialog is sized from the height of the top bar and stays up until MyHandler
		// dismisses it.
		waiting = new Waiting(this, top.getHeight());
		waiting.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The message is obtained before the request and sent after the try block, so it
				// goes out on the exception path too, and a failed request still logs out locally.
				Message msg = mHandler.obtainMessage(0);
				try {
					SharedPreferences pushInfo = getSharedPreferences("PushService", 0);
					String deviceID = pushInfo.getString("deviceID", "");
					
					// MemberId is read here, before the message is sent and the handler clears it,
					// so the request still carries the current member.
					String[][] reqArray = {
							{"AppImei", Utils.imeiNum},
							{"MemberId", Utils.getMemberId(MyActivity.this)},
							{"DeviceID", deviceID},
							{"OptMobile", "1"}
					};
					msg.obj = SoapObjectUtils.getSoapList("logout", reqArray);
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = null;
				}
				msg.sendToTarget();
			}
		}).start();
	}

	private void createData() {
		// A new list replaces the old one, so a second call from onActivityResult rebuilds every
		// group instead of appending to it.
		mData = new ArrayList<Map<String, Object>>();

		List<String[]> textList = new ArrayList<String[]>();
		String[] texts1 = { "\u8d26\u6237\u8d44\u6599" }; // 账户资料
		String[] texts2 = { "\u672a\u63d0\u4ea4\u8ba2\u5355" }; // 未提交订单
		String[] texts3 = { "\u6211\u7684\u5e38\u7528\u8d27\u7269", 
				"\u6211\u7684\u53d1\u8d27\u7ebf\u8def", 
				"\u53d1\u8d27\u4eba\u8d44\u6599" }; // 常用货物
		textList.add(texts1);
		textList.add(texts2);
		textList.add(texts3);

		for(int i = 0; i < textList.size(); i++) {
			String[] texts = textList.get(i);
			
			Map<String, Object> map = new HashMap<String, Object>();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (String text : texts) {
				Map<String, Object> itemMap = new HashMap<String, Object>();
				
				String desc = "";
				int descColor = 0;
				// i is the group index. Group 0 shows the member id in order_color2, group 1 shows
				// dbMgr.getCount("1"), and group 2 rows keep an empty desc and color 0. For
				// example, if getCount returns 3, the single group-1 row gets the desc "3".
				if(i == 0) {
					desc = Utils.getMemberId(this);
					descColor = this.getResources().getColor(R.color.order_color2);
				} else if(i == 1) {
					int orderCount = dbMgr.getCount("1");
					desc = String.valueOf(orderCount);
				}
				
				itemMap.put("text", text);
				itemMap.put("desc", desc);
				itemMap.put("descColor", descColor);
				// group_idx holds the same group numbers that onItemClick switches on.
				itemMap.put("group_idx", i);
				list.add(itemMap);
			}
			map.put("list", list);
			mData.add(map);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 0:
			if(resultCode == Activity.RESULT_OK) {
				createData();
				// The adapter gets the new list because createData has replaced mData.
				adapter.refresh(mData);
			}
			break;
		default:
			break;
		}
	}

}
