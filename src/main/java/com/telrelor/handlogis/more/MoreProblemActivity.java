/*
 * Shows a list of common questions, each a title with a description, plus a hotline row that opens
 * a two-entry dialog and places a call. On creation a worker thread reads cached rows from the
 * local database. The top-right button instead fetches "getProblem" from the SOAP service, but
 * only when the network is connected. Either worker replaces the shared list field and posts a
 * message to MyHandler, which updates the adapter on the main thread and, after a refresh, writes
 * the server rows back to the database. The DBManager is created in onCreate and closed when the
 * screen is left.
 */
package com.telrelor.handlogis.more;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.adaptor.more.MoreAdapter;
import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.ListViewDialog;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreProblemActivity extends Activity {

	private RelativeLayout top;
	private ImageButton top_back, top_right;

	private MoreAdapter adapter;
	/**
	 * Shared with the worker thread, which replaces the whole reference. The adapter is built on
	 * this initial empty instance and then receives each new list through refresh.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private RelativeLayout kefu_layout;
	private ListView problem_list;

	/**
	 * Parallel arrays: createData pairs titles[i] with descs[i], so both must keep the same
	 * length.
	 */
	String[] titles = { "运单查询", "用户登录" };
	String[] descs = {
			"运单查询只支持星途TMS会员用户查询运单信息，不能查询国内其它快递公司的运单。掌上星途后续会根据用户需求，陆续支持国内主流快递公司运单查询。",
			"掌上星途支持TMS会员客户直接登陆，使用物流公司分配给您的用户名和密码即可进行登陆，无需进行注册。" };

	private ListViewDialog dialog;
	/**
	 * Indexes match showPhones, so the row tapped in the dialog is the number dialled in
	 * getDialogVal.
	 */
	private String[] phones = { "000-00000001", "000-00000002" };
	private String[] showPhones = { "业务  " + phones[0], "客服  " + phones[1] };
	private List<Map<String, Object>> dialogList = new ArrayList<Map<String, Object>>();

	private DBManager dbMgr;

	// 加载水滴
	private Waiting waiting;
	/**
	 * Message codes. Only a WHAT_DID_REFRESH result is stored back into the database.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;

	private Handler mHandler = new MyHandler(this);

	private static class MyHandler extends Handler {
		private final MoreProblemActivity mActivity;

		public MyHandler(MoreProblemActivity activity) {
			mActivity = activity;
		}

		/**
		 * A null list means the load threw. An empty list falls back to the built-in entries.
		 * Otherwise the rows are shown, and they are cached only if they came from the server.
		 * A message that arrives after the screen is left or destroyed is dropped, since the
		 * database is closed by then.
		 */
		@Override
		public void handleMessage(Message msg) {
			MoreProblemActivity activity = mActivity;
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
				if (activity.waiting != null && activity.waiting.isShowing()) {
					activity.waiting.dismiss();
				}
				if (activity.list == null) {
					Utils.displayToast(activity, Utils.netWorkExceptionMsg);
				} else if (activity.list.size() == 0) {
					activity.createData();
				} else {
					if (msg.what == WHAT_DID_REFRESH) {
						activity.dbMgr.refreshMore(activity.list, "1");
					}
					activity.adapter.refresh(activity.list);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_problem);
		((TextView) findViewById(R.id.main_title)).setText("常见问题");

		top = (RelativeLayout) findViewById(R.id.top);
		top_back = (ImageButton) findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);
		top_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
		top_right = (ImageButton) findViewById(R.id.top_right);
		top_right.setVisibility(View.VISIBLE);
		top_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData(true);
			}
		});

		dbMgr = new DBManager(MoreProblemActivity.this);

		// 服务热线，点击 业务/客服 弹出框
		dialog = new ListViewDialog(MoreProblemActivity.this, dialogData(), 2);
		kefu_layout = (RelativeLayout) findViewById(R.id.kefu_layout);
		kefu_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});

		problem_list = (ListView) findViewById(R.id.problem_list);
		// The adapter starts on the empty list. loadData(false) then fills it from the cache, with
		// no network check and no waiting overlay.
		adapter = new MoreAdapter(MoreProblemActivity.this, list);
		problem_list.setAdapter(adapter);
		loadData(false);
	}

	/**
	 * 获取联系方式列表
	 */
	private List<Map<String, Object>> dialogData() {
		// Appends to dialogList without clearing it. onCreate calls it once, which gives two rows
		// whose icon is null.
		Map<String, Object> map;
		for (String showPhone : showPhones) {
			map = new HashMap<String, Object>();
			map.put("text", showPhone);
			map.put("icon", null);
			dialogList.add(map);
		}
		return dialogList;
	}

	/**
	 * For a refresh, the waiting overlay is sized from the top bar's height; the refresh starts
	 * from a click, so layout has already happened.
	 */
	private void loadData(final boolean ifRefresh) {
		if (ifRefresh) {
			if (!Utils.isNetworkConnected(MoreProblemActivity.this)) {
				Utils.displayToast(MoreProblemActivity.this, Utils.netWorkNoMsg);
				return;
			}
			waiting = new Waiting(MoreProblemActivity.this, top.getHeight());
			waiting.show();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (ifRefresh) {
					try {
						// An exception leaves list null, which the handler reports as a network
						// error; the database branch below does the same.
						list = SoapObjectUtils.getSoapList("getProblem", null);
					} catch (Exception e) {
						e.printStackTrace();
						list = null;
					}
					mHandler.sendEmptyMessage(WHAT_DID_REFRESH);
				} else {
					// 先从数据库中获取数据
					try {
						list = dbMgr.getMoreData("1");
					} catch (Exception e) {
						e.printStackTrace();
						list = null;
					}
					mHandler.sendEmptyMessage(WHAT_DID_LOAD_DATA);
				}
			}
		}).start();
	}

	/**
	 * The handler calls this only when the loaded list is empty. It appends one row per title, two
	 * here, and pushes them to the adapter without caching them.
	 */
	private void createData() {
		for (int i = 0; i < titles.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("MORE_TITLE", titles[i]);
			map.put("MORE_DESC", descs[i]);
			list.add(map);
		}
		adapter.refresh(list);
	}

	/**
	 * Receives the index of the tapped dialog row, so position 0 dials phones[0]. ACTION_CALL
	 * starts the call directly rather than opening the dialler.
	 */
	public void getDialogVal(int position) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phones[position]));
		startActivity(intent);
	}

	/**
	 * The back button and key go through here so the database is closed before the activity
	 * finishes. onDestroy closes it for any other exit; a second close does no harm.
	 */
	private void back() {
		dbMgr.closeDB();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbMgr.closeDB();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a back press is handled, so a held key does not call back
		// repeatedly.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
