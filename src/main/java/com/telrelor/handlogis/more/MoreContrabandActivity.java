/*
 * Shows the contraband category list: the activity first loads saved rows from the local database
 * on a background thread, and the top-right button fetches fresh rows from the web service
 * instead. Each worker thread replaces the shared list, with null meaning failure, and posts a
 * message code to MyHandler. The handler runs on the UI thread, where it closes the waiting dialog
 * and reports failure. If no rows came back, it falls back to the built-in title/description
 * arrays. Otherwise it writes web results back to the database and refreshes the adapter. The
 * database manager is closed when the screen is left.
 */
package com.telrelor.handlogis.more;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.adaptor.more.MoreAdapter;
import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更多-禁运品
 * 
 */
public class MoreContrabandActivity extends Activity {

	/**
	 * The message code tells the handler which source filled the list, because only
	 * WHAT_DID_REFRESH results are written back to the database.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0; // 加载数据
	private static final int WHAT_DID_REFRESH = 1;// 刷新数据

	private Waiting waiting;

	private RelativeLayout top;
	private ImageButton top_back, top_right;

	private ListView contraband_list;
	/**
	 * Shared between threads: a worker thread replaces this reference (null on failure) and the
	 * handler reads it on the UI thread. The adapter is built with the initial empty list, and
	 * later calls to refresh pass whichever list is current.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private MoreAdapter adapter;

	/**
	 * Created while the activity is being constructed on the main thread, so the handler is bound
	 * to the main looper and handleMessage can touch views.
	 */
	private Handler mHandler = new MyHandler(this);

	// 数据库
	private DBManager dbMgr;

	// 类别/描述
	String[] titles = { "易燃易爆类", "液体类", "违禁类", "不明物品类", "空运禁运类" };
	/**
	 * Parallel to titles by index, because createData pairs titles[i] with descs[i]. Both arrays
	 * hold five entries and must keep the same length.
	 */
	String[] descs = {
			"\u7ea2\u78f7\u3001\u8418\u3001\u8d5b\u7490\u73de\u3001\u6613\u71c3\u56fa\u4f53\u3001\u5316\u5de5\u539f\u6599\u3001\u84c4\u7535\u6c60\u3001\u6253\u706b\u673a\u3001\u6c27\u5316\u6d4e\u3001\u78f7\u3001\u77f3\u68c9\uff08\u7a7a\u8fd0\uff09\u3001\u5b89\u5168\u706b\u67f4\u3001\u785d\u7ea4\u8c61\u7259\u3001\u78f7\u3001\u786b\u9ec4\u3001\u6d3b\u6027\u70ad\u3001\u786b\u5316\u94a0\u3001\u91d1\u5c5e\u50ac\u5316\u5242\u3001\u9499\u3001\u78b3\u5316\u7269\u3001\u9541\u3001\u94a1\u3001\u78b1\u571f\u91d1\u5c5e\u5408\u91d1\u3001\u7898\u3001\u4e52\u4e53\u7403\u3001\u5316\u5b66\u6c27\u6c14\u53d1\u751f\u5668\u3001\u904e\u6c27\u5316\u6c34\u7d20\u6c34\u3001\u76d0\u7d20\u9178\u76d0\u7c7b\u3001\u786b\u9178\u6c28\u80a5\u6599\u3001\u7532\u9187 \u3001\u916e\u3001\u9185\u6c27\u5316\u7269\uff08\u6811\u8102\u6216\u5c01\u5370\u50ac\u5316\u5242\uff09\u3001\u6c14\u56ca\u3001\u6c14\u538b\u6cf5\u3001\u7164\u6c14\u74f6\u3001\u6f5c\u6c34\u6cf5\u3001\u538b\u7f29\u6c7d\u4f53\u3001\u5bfc\u706b\u7d22\u3001\u70b8\u836f\u3001\u70df\u82b1\u3001\u97ad\u70ae\u3001\u653e\u70df\u7b52\u3001\u5bfc\u706b\u7ebf\u3001\u7206\u53d1\u9489\u3001\u70b8\u836f\uff08\u542b\u9ed1\u706b\u836f\uff09\u3001\u96f7\u7ba1\u3001\u70df\u82b1\u3001\u6454\u70ae\u3001\u62c9\u70ae \u3001\u53d1\u4ee4\u7eb8\u3001\u6c14\u96fe\u5242\u3001\u74e6\u65af\u6c14\u74f6\u3001\u5f15\u706b\u6027\u70df\u96fe\u6c14\u6d88\u5316\u5668\u3001\u538b\u7f29\u9178\u7d20\u51b7\u51bb\u7528\u74e6\u65af\u7c7b\u3001\u6df1\u51b7\u6db2\u5316\u74e6\u65af(RCL)\u7b49\u3002",
			"\u80f6\u6c34\uff08\u8150\u8680\u6216\u6613\u71c3\uff09\u3001\u9152\u7cbe\uff08\u4e59\u9187\uff09\u3001\u9e21\u773c\u6c34\u3001\u4e73\u80f6\u6f06\u3001\u9508\u6c34\u3001\u6cb9\u58a8\u3001\u67d3\u6599\u3001\u5929\u90a3\u6c34\u3001\u6d82\u6599\u3001\u6cb9\u6f06\u3001\u55dc\u55b1\u6c34\u3001\u6c7d\u6cb9\u3001\u6469\u4e1d\u3001\u55b7\u6cb9\u3001\u55b7\u96ea\u3001\u5f3a\u9178\u3001\u5f3a\u78b1\u3001\u519c\u836f\u3001\u5370\u5237\u58a8\u3001\u706f\u6cb9\u3001\u7c98\u5408\u5242\u3001\u53cc\u6c27\u6c34\u7b49\u3001\u6db2\u4f53\u6c28\u4ee5\u53ca\u4e00\u5207\u4e0d\u660e\u6db2\u4f53\u7b49\u3002",
			"\u70df\u8349\u7c7b\u3001\u97f3\u5e26/\u5149\u76d8\uff08\u65e0\u8bc1\uff09\u3001\u75ab\u82d7\uff0c\u5149\u789f\u3001\u94a2\u5200\u3001\u5e72\u51b0\u3001\u8d4c\u5177\u3001\u73b0\u91d1\uff08\u5361\uff09\uff0c\u6709\u4ef7\u8bc1\u5238\u7b49\u3001\u73a9\u5177\uff08\u4eff\u519b\u706b\u7c7b\uff09\u3001\u6bd2\u54c1\u3001\u7812\u971c\u3001\u6c34\u94f6\u7b49\u3002\u86c7\u3001\u9cc4\u9c7c\u53ca\u5176\u5b83\u6d3b\u4f53\u52a8\u7269\u3002",
			"不明粉剂（白色粉末）等。",
			"\u4ee5\u4e0a\u56db\u79cd\u7c7b\u522b\u7684\u7269\u54c1\u90fd\u4e0d\u80fd\u6536\u4ee5\u53ca\u9999\u6599\u3001\u9999\u7cbe\u3001\u9999\u6c34\u7b49\u4e00\u5207\u7684\u6db2\u4f53\u7c7b\u3001\u69b4\u83b2\u3001\u7816\u5934\u3001\u97f3\u54cd\u3001\u5e72\u7535\u6c60\u3001\u84c4\u7535\u6c60\u3001\u4e0d\u95f4\u65ad\u7535\u6e90\u3001\u78c1\u6027\u6750\u6599\u3001\u5177\u6709\u9ebb\u9189\u3001\u6bd2\u5bb3\u7b49\u80fd\u9020\u6210\u98de\u884c\u4eba\u5458\u6216\u9a7e\u9a76\u4eba\u5458\u60c5\u7eea\u70e6\u71e5\u6216\u4e0d\u9002\uff0c\u5f71\u54cd\u98de\u884c\u4efb\u52a1\u7684\u6b63\u786e\u6267\u884c\u6216\u5f71\u54cd\u9a7e\u9a76\u4eba\u5458\u7684\u7269\u54c1\u3002" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_contraband);
		((TextView) findViewById(R.id.main_title)).setText("禁运品");

		top = (RelativeLayout) findViewById(R.id.top);
		top_back = (ImageButton) findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);
		top_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
		top_right = (ImageButton) findViewById(R.id.top_right);
		top_right.setVisibility(View.VISIBLE);
		// The refresh button takes the web-service path, which checks the network first and shows
		// a waiting dialog.
		top_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData(true);
			}
		});

		// 实例化数据库
		dbMgr = new DBManager(this);

		contraband_list = (ListView) findViewById(R.id.contraband_list);
		adapter = new MoreAdapter(this, list);
		contraband_list.setAdapter(adapter);

		// 加载数据
		loadData(false);
	}

	/**
	 * 加载数据
	 */
	private void loadData(final boolean ifRefresh) {
		// Only a refresh checks the network and shows the waiting dialog. The initial local load
		// is silent, so waiting can still be null when the handler runs, and the handler checks
		// for that.
		if (ifRefresh) {
			// 判断网络是否可用
			if (!Utils.isNetworkConnected(this)) {
				Utils.displayToast(this, Utils.netWorkNoMsg);
				return;
			}
			// 显示等待框
			waiting = new Waiting(this, top.getHeight());
			waiting.show();
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Exceptions become a null list so the handler can tell a failed fetch (null)
				// apart from a reply with no rows (empty).
				if (ifRefresh) {// 刷新加载
					// 访问WebService
					try {
						list = SoapObjectUtils.getSoapList("getContraband",
								null);
					} catch (Exception e) {
						e.printStackTrace();
						list = null;
					}
					// 发送消息
					mHandler.sendEmptyMessage(WHAT_DID_REFRESH);
				} else {// 加载数据
					// 查询数据库
					try {
						// The handler passes the same key "2" to refreshMore, so a refresh writes
						// back to the rows this load reads.
						list = dbMgr.getMoreData("2");
					} catch (Exception e) {
						e.printStackTrace();
						list = null;
					}
					// 发送消息
					mHandler.sendEmptyMessage(WHAT_DID_LOAD_DATA);
				}
			}
		}).start();
	}

	/**
	 * 创建数据
	 */
	private void createData() {
		// Only called when the current list is empty, so the built-in entries are appended to an
		// empty list. They are shown but never saved to the database.
		for (int i = 0; i < titles.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("MORE_TITLE", titles[i]);
			map.put("MORE_DESC", descs[i]);

			list.add(map);
		}
		adapter.refresh(list);
	}

	/**
	 * Handler:跟UI交互
	 * 
	 */
	private static class MyHandler extends Handler {
		private final MoreContrabandActivity mActivity;

		public MyHandler(MoreContrabandActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// 页面已关闭则丢弃消息：数据库已关闭
			if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
				// 关闭等待框
				if (mActivity.waiting != null && mActivity.waiting.isShowing()) {
					// This is dismissed before any early return, so every outcome below closes
					// the dialog.
					mActivity.waiting.dismiss();
				}
				// 给出提示，服务器连接异常
				if (mActivity.list == null) {
					Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
					return;
				}

				// 判断数据是否为空
				if (mActivity.list.size() == 0) {
					// 创建数据
					mActivity.createData();
					return;
				}

				// 如果是查WebService的数据，就要写进数据库
				if (msg.what == WHAT_DID_REFRESH) {
					mActivity.dbMgr.refreshMore(mActivity.list, "2");
				}

				// 显示新的数据
				mActivity.adapter.refresh(mActivity.list);
			}
		}
	}

	/**
	 * 返回
	 */
	private void back() {
		// The toolbar button and the back key both come through here, so the database is closed on
		// either exit. onDestroy closes it for any other exit; a second close does no harm.
		dbMgr.closeDB();
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbMgr.closeDB();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first back-key event leaves the screen; auto-repeat events from a held key
			// get the default handling.
			if (event.getRepeatCount() == 0) {
				back();
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}
}
