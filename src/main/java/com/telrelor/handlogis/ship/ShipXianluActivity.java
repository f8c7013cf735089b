/*
 * Lets the user choose a shipping line's start and end station and hands the edited line back to
 * the caller as the "lineMap" result. The line arrives as an intent extra. Tapping either station
 * opens ShipXianluDialog, and clickListener writes the dialog's pick into lineMap. Saved lines of
 * collect type "3" are read from the local database on start, or from the "getCollect" web service
 * when the top-right button is pressed. A worker thread fills the shared list field, and MyHandler
 * then builds one button per line on the main thread. Picking a saved line, completing both ends
 * or pressing back all end in back().
 */
package com.telrelor.handlogis.ship;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.dialog.home.ShipXianluDialog;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShipXianluActivity extends Activity {

	private RelativeLayout top;
	private ImageButton top_back, top_right;
	private TextView start_station, end_station;
	/** 常用线路 **/
	private RelativeLayout collect_xianlu_layout, collect_xianlus;
	private int textBgPadding; // 收藏内容左右内边距

	/**
	 * Written by the loading thread and read by MyHandler and addCollectLines on the main thread;
	 * null marks a failed load.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Sent as StartNum and EndNum, so every load asks for entries 0 to 10; neither value changes
	 * in this class.
	 */
	private int page = 0, pageNum = 10;
	/**
	 * Used for the service request and for the database reads and writes alike.
	 */
	private String collectType = "3";
	private Waiting waiting;
	private Handler mHandler = new MyHandler(this);
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;

	/**
	 * 1 while the start station is being picked, 2 for the end station; clickListener uses it to
	 * decide which end of lineMap the dialog result goes to.
	 */
	private int currArea;
	private ShipXianluDialog shipXianluDialog;
	/**
	 * The line being edited, taken from the intent in addXianluData and replaced when a saved line
	 * is tapped; back() returns it.
	 */
	private Map<String, Object> lineMap;
	private DBManager dbMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ship_xianlu);
		
		TextView main_title = (TextView) findViewById(R.id.main_title);
		main_title.setText("线路信息");

		// 主界面顶部
		top = (RelativeLayout) findViewById(R.id.top);

		// 返回按钮
		top_back = (ImageButton) findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);
		top_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		// 刷新常用线路
		top_right = (ImageButton) findViewById(R.id.top_right);
		top_right.setVisibility(View.VISIBLE);
		top_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData(true);
			}
		});

		// 常用线路
		collect_xianlu_layout = (RelativeLayout) findViewById(R.id.collect_xianlu_layout);
		collect_xianlus = (RelativeLayout) findViewById(R.id.collect_xianlus);
		textBgPadding = (int) getResources().getDimension(R.dimen.text_bg_shape);

		dbMgr = new DBManager(this);
		// 加载常用线路
		loadData(false);

		// The dialog reports its pick through clickListener.
		shipXianluDialog = new ShipXianluDialog(ShipXianluActivity.this, clickListener);
		start_station = (TextView) findViewById(R.id.start_station);
		start_station.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currArea = 1;
				// lineMap is already set by addXianluData at the end of onCreate, before any tap
				// can arrive.
				selectArea(String.valueOf(lineMap.get("START_STATION")));
			}
		});
		end_station = (TextView) findViewById(R.id.end_station);
		end_station.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currArea = 2;
				selectArea(String.valueOf(lineMap.get("END_STATION")));
			}
		});
		// Runs last, after the station views are found, since addXianlu writes into them.
		addXianluData();
	}

	/**
	 * 加载内容
	 * @param ifRefresh
	 */
	private void loadData(final boolean ifRefresh) {
		// Only a refresh needs the network; without it the user gets a toast and no thread starts.
		// The local read shows no waiting dialog.
		if (ifRefresh) {
			if (!Utils.isNetworkConnected(this)) {
				Utils.displayToast(this, Utils.netWorkNoMsg);
				return;
			}
			// The waiting dialog is sized from the top bar's height and is dismissed by MyHandler.
			waiting = new Waiting(this, top.getHeight());
			waiting.show();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ifRefresh) {
					try {
						String[][] reqArray = { { "MemberId", Utils.getMemberId(ShipXianluActivity.this) },
								{ "CollectType", collectType }, { "StartNum", String.valueOf(page) },
								{ "EndNum", String.valueOf(pageNum) } };
						// Replaces list with the service rows; MyHandler later stores them in the
						// database.
						list = SoapObjectUtils.getSoapList("getCollect", reqArray);
					} catch (Exception e) {
						e.printStackTrace();
						// null tells MyHandler to show the network error toast instead of
						// redrawing the buttons.
						list = null;
					}
					mHandler.sendEmptyMessage(WHAT_DID_REFRESH);
				} else {
					try {
						list = dbMgr.getCollect(new String[] { Utils.getMemberId(ShipXianluActivity.this) },
								collectType, page, pageNum);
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
	 * 添加收藏线路
	 */
	private void addCollectLines() {
		// Old buttons are removed first, so repeated loads don't stack up.
		collect_xianlus.removeAllViews();
		if (list.size() == 0) {
			collect_xianlu_layout.setVisibility(View.GONE);
		} else {
			collect_xianlu_layout.setVisibility(View.VISIBLE);
			// Gap in pixels between stacked buttons.
			int splitLen = 4;
			// The buttons read back from the list they were drawn from; a later load may replace list.
			final List<Map<String, Object>> shown = list;
			for (int i = 0; i < list.size(); i++) {
				Button tv = new Button(ShipXianluActivity.this);
				RelativeLayout.LayoutParams tvp = createLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				Map<String, Object> map = list.get(i);
				String textName = map.get("START_STATION_DESC") + " － " + map.get("END_STATION_DESC");
				// Ids start at 1 because RelativeLayout treats an anchor of 0 as no rule; with 3
				// lines the ids are 1, 2 and 3, and button 3 is placed BELOW id 2.
				tv.setId(i + 1);
				tv.setBackgroundResource(R.drawable.text_bg_share_select);
				tv.setText(textName);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tv.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				tv.setSingleLine(true);
				tv.setPadding(textBgPadding, 8, textBgPadding, 8);
				tv.setGravity(Gravity.CENTER);
				// The tag holds the list index that the click handler reads back.
				tv.setTag(i);
				// Each button after the first sits below the one before it, whose id is i.
				if (i > 0) {
					tvp.topMargin = splitLen;
					tvp.addRule(RelativeLayout.BELOW, i);
				}
				collect_xianlus.addView(tv, tvp);
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tag back to index, e.g. the third button has tag 2 and selects
						// shown.get(2).
						lineMap = shown.get(Integer.parseInt(String.valueOf(v.getTag())));
						back();
					}
				});
			}

		}
	}

	/**
	 * 添加线路信息
	 */
	private void addXianluData() {
		// The caller must pass a serialized map under "lineMap"; this class uses its START_STATION
		// and END_STATION keys and their _DESC names.
		lineMap = (Map<String, Object>) this.getIntent().getSerializableExtra("lineMap");
		addXianlu();
	}

	private void addXianlu() {
		String temp = String.valueOf(lineMap.get("START_STATION_DESC"));
		// A blank description leaves the layout's own text in place.
		if (Utils.isNotEmpty(temp)) {
			start_station.setText(temp);
		}
		temp = String.valueOf(lineMap.get("END_STATION_DESC"));
		if (Utils.isNotEmpty(temp)) {
			end_station.setText(temp);
		}

	}

	/**
	 * 定义布局参数
	 * 
	 * @param width
	 * @param height
	 * @return
	 */
	private RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}

	private void selectArea(String currAreaId) {
		shipXianluDialog.refresh(currAreaId);
		shipXianluDialog.show();
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog hands back cityId and cityName for the picked area.
			Map<String, String> returnMap = shipXianluDialog.getData();
			if (currArea == 1) {
				lineMap.put("START_STATION", returnMap.get("cityId"));
				lineMap.put("START_STATION_DESC", returnMap.get("cityName"));
				start_station.setText(returnMap.get("cityName"));
				// Once the other end is also set, the line is complete and is returned at once;
				// otherwise only the dialog closes, so the user can pick the remaining end.
				if (Utils.isNotEmpty(String.valueOf(lineMap.get("END_STATION")))) {
					back();
				} else {
					shipXianluDialog.dismiss();
				}
			} else {
				lineMap.put("END_STATION", returnMap.get("cityId"));
				lineMap.put("END_STATION_DESC", returnMap.get("cityName"));
				end_station.setText(returnMap.get("cityName"));
				if (Utils.isNotEmpty(String.valueOf(lineMap.get("START_STATION")))) {
					back();
				} else {
					shipXianluDialog.dismiss();
				}
			}
		}
	};
	
	private void back(){
		Intent resultIntent = new Intent();
		// The possibly edited lineMap goes back to the caller under the same key it came in with.
		resultIntent.putExtra("lineMap", (Serializable)lineMap); 
		ShipXianluActivity.this.setResult(RESULT_OK, resultIntent);       
		// The database is closed before finishing; onDestroy closes it as well.
		dbMgr.closeDB();
		ShipXianluActivity.this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbMgr.closeDB();
	}

	/**
	 * 手机硬件监听事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, not key repeats, returns the result; returning true stops the
		// default back handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@SuppressWarnings("unused")
	private static class MyHandler extends Handler {
		private final ShipXianluActivity mActivity;

		public MyHandler(ShipXianluActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {

			if (mActivity == null) {
				return;
			}
			// Any waiting dialog from a refresh is dismissed, whatever the outcome.
			if (mActivity.waiting != null && mActivity.waiting.isShowing()) {
				mActivity.waiting.dismiss();
			}
			if (mActivity.list == null) {
				Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
			} else {
				// An empty list also clears any buttons already shown. Only a refresh tells the
				// user there are no lines.
				if (mActivity.list.size() == 0) {
					mActivity.addCollectLines();
					if (msg.what == WHAT_DID_REFRESH) {
						Utils.displayToast(mActivity, R.string.no_lines_msg);
					}
				} else {
					mActivity.addCollectLines();
					// 刷新数据库
					if (msg.what == WHAT_DID_REFRESH) {
						// Only service rows are written back to the database; rows just read from
						// it are not.
						mActivity.dbMgr.refresh(mActivity.list, mActivity.collectType, true);
					}
				}
			}

		}
	}
}
