/*
 * Shows the member's collected companies of collect type "7" in a pull-down list. The first page
 * comes from the local database; after any refresh, pages come from the SOAP "getCollect" service
 * and are written back into that database. Loads, refreshes and "more" pages run on background
 * threads and post their lists to MyHandler. MyHandler merges them into companyList, updates the
 * adapter and ends the PullDownView's loading state. A collect toggle goes from updateCollect
 * through a setCollect or delCollect service call to CollectHandler, which on a "success" reply
 * flips IF_COLLECT locally and in the database.
 */
package com.telrelor.handlogis.xianlu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.adaptor.xianlu.CompanyAdapter;
import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.ListViewDialog;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;
import com.telrelor.widget.pullDown.PullDownView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives pull-down refresh and "more" callbacks; the item-click callback below does nothing.
 */
public class CompanyCollectActivity extends Activity implements PullDownView.OnPullDownListener, AdapterView.OnItemClickListener{

	private PullDownView companyPullDownView;
	private ListView companyListView;

	/**
	 * Each row is a map keyed by column names such as IF_COLLECT, COMPANY_ID and NAME. A load or
	 * refresh replaces the list and a "more" page appends to it, and collect positions index into
	 * whichever list is current.
	 */
	private List<Map<String, Object>> companyList = new ArrayList<Map<String, Object>>();
	private CompanyAdapter companyAdapter;

	private DBManager dbMgr;

	/**
	 * Zero-based page index used to compute offsets: with companyPageNum 20, page 2 covers rows 40
	 * to 60.
	 */
	private int companyPage = 0;
	private int companyPageNum = 20;
	/**
	 * Counts refreshes started, minus failed ones; once above 0, loadData asks the server instead
	 * of the database.
	 */
	private int companyRefreshNum = 0;
	private String collectType = "7";

	private TextView no_company_text;

	private List<Map<String, Object>> dialogList = new ArrayList<Map<String, Object>>();
	private ListViewDialog dialog;

	private Waiting waiting;

	private RelativeLayout top;
	private RelativeLayout company_btn_layout;
	private Button refresh_btn;

	private RelativeLayout top_msg;
	private ImageButton top_back;

	/**
	 * Supplies "latitude" and "lontitude" for the server request; onCreate replaces it with the
	 * "localMap" intent extra.
	 */
	private Map<String, String> localMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company);

		// 标题
		TextView main_title = (TextView) findViewById(R.id.main_title);
		main_title.setText("收藏企业");
		top_back = (ImageButton) findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);

		top_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				back();
			}
		});

		no_company_text = (TextView) findViewById(R.id.no_company_text);
		no_company_text.setText(R.string.no_company_msg2);

		dbMgr = new DBManager(this);

		companyPullDownView = (PullDownView) findViewById(R.id.company_list_view);
		companyPullDownView.setOnPullDownListener(this);
		companyListView = companyPullDownView.getListView();
		companyListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		companyListView.setDividerHeight(10);
		companyAdapter = new CompanyAdapter(this, companyList, 2);
		companyListView.setAdapter(companyAdapter);
		companyPullDownView.enableAutoFetchMore(true, 1);
		// The handler later touches company_btn_layout, assigned below. This works because the
		// message is handled on the main thread after onCreate returns.
		loadCompanyData();

		top = (RelativeLayout) findViewById(R.id.top);
		company_btn_layout = (RelativeLayout) findViewById(R.id.company_btn_layout);

		refresh_btn = (Button) findViewById(R.id.refresh_btn);
		refresh_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh(true);
			}
		});

		top_msg = (RelativeLayout) findViewById(R.id.top_msg);
		top_msg.setVisibility(View.GONE);
		dialog = new ListViewDialog(this, dialogList, 6);

		@SuppressWarnings("unchecked")
		Map<String, String> localData = (Map<String, String>) getIntent().getSerializableExtra("localMap");
		localMap = localData;
	}

	/**
	 * Reads the first page from the database at offset companyPage * companyPageNum. On an
	 * exception companyList keeps its previous value, so the posted object is never null and an
	 * empty list shows the "no company" views.
	 */
	private void loadCompanyData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					companyList = dbMgr.getCollect(new String[]{Utils.getMemberId(CompanyCollectActivity.this)}, collectType, companyPage * companyPageNum, companyPageNum);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = mHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = companyList;
				msg.sendToTarget();
			}
		}).start();
	}

	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	private Handler mHandler = new MyHandler(this);
	/**
	 * Runs on the main thread and dispatches on msg.what: load, refresh or "more".
	 */
	private static class MyHandler extends Handler {
		private final CompanyCollectActivity mActivity;
		public MyHandler(CompanyCollectActivity activity) {
			mActivity = activity;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if(mActivity != null){
				if(mActivity.waiting != null && mActivity.waiting.isShowing()) mActivity.waiting.dismiss();
				if(msg.obj != null){
					List<Map<String, Object>> companyList = (List<Map<String, Object>>)msg.obj;
					// For WHAT_DID_LOAD_DATA neither branch below runs, because the loading thread
					// has already assigned companyList. Example: a refresh of 20 rows replaces the
					// list, and a following "more" of 20 rows grows it to 40.
					if(companyList.size() > 0){
						boolean ifRefresh = false;
						if(msg.what == WHAT_DID_REFRESH){
							mActivity.companyList = companyList;
							ifRefresh = true;
							// Turns "more" back on after an earlier empty page switched it off.
							mActivity.companyPullDownView.ifShowMore(true);
						}else if(msg.what == WHAT_DID_MORE){
							mActivity.companyList.addAll(companyList);
						}
						// companyRefreshNum stays 0 until a refresh has been started, and while it
						// is 0 the list comes from the local database only. Once above 0, server
						// results are written back into that database here, passing true only for
						// a refresh; a "more" page writes only its own rows.
						if(mActivity.companyRefreshNum > 0){
							mActivity.dbMgr.refresh(companyList, mActivity.collectType, ifRefresh);
						}
						mActivity.companyAdapter.refresh(mActivity.companyList);
						mActivity.company_btn_layout.setVisibility(View.GONE);
						mActivity.no_company_text.setVisibility(View.GONE);
					}else{
						// An empty "more" page hides further paging and undoes loadData's
						// increment, so the same page is asked for next time.
						if(msg.what == WHAT_DID_MORE){
							mActivity.companyPullDownView.ifShowMore(false);
							mActivity.companyPage--;
						}else{
							// An empty load or refresh clears the list and, with true, the stored
							// rows of this collect type, then shows the empty text and the refresh
							// button.
							mActivity.companyList = new ArrayList<Map<String, Object>>();
							mActivity.companyAdapter.refresh(mActivity.companyList);
							mActivity.dbMgr.refresh(mActivity.companyList, mActivity.collectType, true);
							mActivity.no_company_text.setVisibility(View.VISIBLE);
							mActivity.company_btn_layout.setVisibility(View.VISIBLE);
						}
					}
				}else{
					// A null list means loadData threw. Rolling back the refresh
					// count or page number means a failed refresh does not switch paging to the
					// server, and the next "more" asks for the page after the rows still shown.
					if(msg.what == WHAT_DID_REFRESH){
						mActivity.companyRefreshNum--;
						// arg1 holds the page captured before loadData reset companyPage to 0.
						mActivity.companyPage = msg.arg1;
					}else if(msg.what == WHAT_DID_MORE){
						mActivity.companyPage--;
					}
					Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
				}

				// Every path ends here, including empty and failed results, so the pull-down
				// indicator always stops.
				switch(msg.what){
					case WHAT_DID_LOAD_DATA:
						mActivity.companyPullDownView.notifyDidLoad();
						break;
					case WHAT_DID_REFRESH:
						mActivity.companyPullDownView.notifyDidRefresh();
						break;
					case WHAT_DID_MORE:
						mActivity.companyPullDownView.notifyDidMore();
						break;
				}
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}


	@Override
	public void onRefresh() {
		refresh(false);
	}

	/**
	 * Only the button passes true and gets a Waiting overlay sized to the top bar. The page is
	 * captured before the thread starts because loadData sets companyPage to 0.
	 */
	private void refresh(boolean ifWaiting){
		if(Utils.isNetworkConnected(this)){
			if(ifWaiting){
				waiting = new Waiting(this, top.getHeight());
				waiting.show();
			}
			final int page = companyPage;
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<Map<String, Object>> list = loadData(true);
					try {
						Message msg = mHandler.obtainMessage(WHAT_DID_REFRESH);
						msg.obj = list;
						msg.arg1 = page;
						msg.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}else{
			Utils.displayToast(this, Utils.netWorkNoMsg);
			// Without a network the counters stay as they were, and the pull indicator is still
			// told the refresh ended.
			companyPullDownView.notifyDidRefresh();
		}
	}


	@Override
	public void onMore() {
		if(Utils.isNetworkConnected(this)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<Map<String, Object>> list = loadData(false);
					try {
						Message msg = mHandler.obtainMessage(WHAT_DID_MORE);
						msg.obj = list;
						msg.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}else{
			Utils.displayToast(this, Utils.netWorkNoMsg);
			companyPullDownView.notifyDidMore();
		}
	}

	/**
	 * Changes companyRefreshNum and companyPage on the background thread before querying; the
	 * handler undoes them on failure. A refresh asks for rows 0 to 20. A "more" from page 0 moves
	 * to page 1 and asks the server for StartNum 20, EndNum 40, or the database for offset 20,
	 * count 20. Returns null on an exception and an empty list when there are no rows, and the
	 * handler treats these differently.
	 */
	private List<Map<String, Object>> loadData(boolean ifRefresh){
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		try{
			int startNum = 0;
			int endNum = 0;
			if(ifRefresh){
				companyRefreshNum++;
				startNum = 0;
				endNum = companyPageNum;
				companyPage = 0;
			}else{
				companyPage++;
				startNum = companyPage * companyPageNum;
				endNum = (companyPage + 1) * companyPageNum;
			}

			// After the first refresh, "more" pages also come from the server.
			if(companyRefreshNum > 0){
				String[][] reqArray = {{"MemberId", Utils.getMemberId(this)}, {"CollectType", collectType}, {"Latitude", localMap.get("latitude")}, {"Lontitude", localMap.get("lontitude")}, {"StartNum", String.valueOf(startNum)}, {"EndNum", String.valueOf(endNum)}};
				data = SoapObjectUtils.getSoapList("getCollect", reqArray);
			}else{
				data = dbMgr.getCollect(new String[]{Utils.getMemberId(this)}, collectType, startNum, companyPageNum);
			}

		} catch (Exception e) {
			data = null;
			e.printStackTrace();
		}
		return data;
	}


	/**
	 * position indexes companyList and is carried as the message's what.
	 */
	public void updateCollect(final int position){
		if(Utils.isNetworkConnected(this)){
			waiting = new Waiting(this, top.getHeight());
			waiting.show();
			new Thread(){
				@Override
				public void run() {
					// The message's what carries the list position, and CollectHandler passes it to
					// setCollect as the index.
					Message msg = mCollectHandler.obtainMessage(position);
					msg.obj = updateData(position);
					msg.sendToTarget();
				}
			}.start();
		}else{
			Utils.displayToast(this, Utils.netWorkNoMsg);
		}
	}

	/**
	 * An IF_COLLECT of "0" sends setCollect with OptModel 13 and type C. Any other value,
	 * including a missing one (String.valueOf gives "null"), sends delCollect with 14 and D.
	 */
	private List<Map<String, Object>> updateData(final int position){
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		try {
			Map<String, Object> map = companyList.get(position);

			String methodName = "setCollect";
			String OptModel = "13";
			String OptType = "C";
			if(!"0".equals(String.valueOf(map.get("IF_COLLECT")))){
				methodName = "delCollect";
				OptModel = "14";
				OptType = "D";
			}

			String[][] reqArray = {{"MemberId", Utils.getMemberId(this)}, {"CompanyId", String.valueOf(map.get("COMPANY_ID"))}, {"CollectType", collectType}, {"OptMobile", "1"}, {"OptModel", OptModel}, {"OptType", OptType}, {"DataSource", "1"}, {"Remark", "物流企业为" + map.get("NAME") + "（" + map.get("COMPANY_ID") + "）"}, {"OptUser", Utils.getMemberId(this)}, {"AppImei", Utils.imeiNum}, {"AppWidth", String.valueOf(Utils.widthPixels)}, {"AppHeight", String.valueOf(Utils.heightPixels)}};

			data = SoapObjectUtils.getSoapList(methodName, reqArray);
		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}


	private Handler mCollectHandler = new CollectHandler(this);
	private static class CollectHandler extends Handler {
		private final CompanyCollectActivity mActivity;
		public CollectHandler(CompanyCollectActivity activity) {
			mActivity = activity;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if(mActivity != null){
				if(mActivity.waiting != null && mActivity.waiting.isShowing()) mActivity.waiting.dismiss();
				try{
					if(msg.obj != null){
						List<Map<String, Object>> data = (List<Map<String, Object>>)msg.obj;
						if(data.size() > 0){
							// The first row's "res" must be "success". A missing "res" throws
							// inside the try and is only printed, with no toast.
							String returnMsg = data.get(0).get("res").toString();
							if("success".equals(returnMsg)){
								mActivity.setCollect(msg.what);
							}else Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);

						}else Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
					}else Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};


	/**
	 * Applies the same IF_COLLECT test as updateData, so the local row follows the operation the
	 * server just accepted. A removal deletes by company id and member; an addition stores the
	 * row's fields plus the current time.
	 */
	private void setCollect(int position){
		try{
			Map<String, Object> map = companyList.get(position);

			if(!"0".equals(String.valueOf(map.get("IF_COLLECT")))){
				map.put("IF_COLLECT", "0");
				dbMgr.delCollect(new Object[]{map.get("COMPANY_ID"), Utils.getMemberId(this)}, collectType);
			}else{
				map.put("IF_COLLECT", "1");
				dbMgr.setCollect(new Object[]{map.get("COMPANY_ID"), map.get("NAME"), map.get("COMPANY_DIS"), map.get("LINK_MAN"), map.get("ADDRESS"), map.get("PHONE"), map.get("GPS_X"), map.get("GPS_Y"), Utils.getMemberId(this), Utils.getCurrDate("yyyy-MM-dd HH:mm:ss")}, collectType);
			}

			companyAdapter.refresh(companyList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Digits and '-' build a number; any other character ends it, and empty runs are dropped.
	 * Example: "0571-1234, 138" gives "0571-1234" and "138", so a chooser dialog opens. One number
	 * is called directly, and none shows a toast.
	 */
	public void tel(String phones){
		// A new list is created each time, so the dialog is handed it through refresh below.
		dialogList = new ArrayList<Map<String, Object>>();
		String str = "";
		for(int i = 0; i < phones.length(); i ++){
			Map<String, Object> map = new HashMap<String, Object>();
			if(Character.isDigit(phones.charAt(i)) || "-".equals(String.valueOf(phones.charAt(i)))){
				str += phones.charAt(i);
				if(i == phones.length() - 1){
					map.put("text", str);
					map.put("icon", null);
					dialogList.add(map);
				}
			}else{
				if(Utils.isNotEmpty(str)){
					map.put("text", str);
					map.put("icon", null);
					dialogList.add(map);
				}

				str = "";
			}
		}

		if(dialogList.size() > 1){
			dialog.refresh(dialogList);
			dialog.show();
		}else if(dialogList.size() == 1){
			getDialogVal(0);
		}else Utils.displayToast(this, "暂无电话信息！");
	}

	/**
	 * Dials dialogList[position] with ACTION_CALL, which places the call without a confirming
	 * dialer screen.
	 */
	public void getDialogVal(int position){
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dialogList.get(position).get("text")));
		startActivity(intent);
	}

	/**
	 * Closes the database before finishing; onDestroy calls closeDB again on this path.
	 */
	private void back(){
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
		// Only the first key-down of a back press acts. Returning true keeps the default back
		// handling from also running.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
