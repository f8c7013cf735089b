/*
 * Shows the companies that serve a line, paging them from the "getCompanyByLine" web service with
 * the stations and coordinates in the "localMap" intent extra. The first load, pull-down
 * refreshes, the refresh button and automatic load-more each run loadData on a worker thread,
 * which moves companyPage and builds the request range. The rows go in a message to MyHandler. On
 * the main thread it updates companyList and the adapter, rolls the counters back when a load
 * fails or finds nothing, and tells PullDownView that the operation is over. Public helpers dial a
 * number taken from a phone string and open a company's branch list.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.adaptor.xianlu.CompanyAdapter;
import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.ListViewDialog;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.R;
import com.telrelor.handlogis.login.LoginActivity;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;
import com.telrelor.widget.pullDown.PullDownView;
import com.telrelor.widget.pullDown.PullDownView.OnPullDownListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公司信息
 *
 */
public class CompanyActivity extends Activity implements OnPullDownListener, OnItemClickListener {
	
	private PullDownView mPullDownView;
	private TextView no_company_text;
	private ListView mListView;
	
	private Button refresh_btn;
	private RelativeLayout top, company_btn_layout;
	/**顶部信息**/
	private ImageView msg_icon;
	private TextView msg_text;
	private RelativeLayout top_msg;
	
	private CompanyAdapter mCompanyAdapter;
	
	private List<Map<String,Object>> companyList = new ArrayList<Map<String,Object>>();
	
	/**
	 * 20 rows per page; companyPage is the last page shown, and 0 after a refresh.
	 */
	private int companyPage = 0, companyPageNum = 20;
	
	/**
	 * Raised for every refresh request in loadData and lowered again when that request fails.
	 */
	private int companyRefreshNum = 0;
	
	private Waiting waiting;
	
	private ImageButton back_btn, top_right;
	
	private DBManager dbMgr;
	/**
	 * Replaced in onCreate by the intent's map. loadData reads its startStation, endStation,
	 * latitude and lontitude keys, and the map is passed on to the collect and branch screens.
	 */
	private Map<String,String> localMap = new HashMap<String,String>();

	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;

	private Handler mHandler = new MyHandler(this);
	private ListViewDialog dialog;
	/**
	 * Numbers split out by tel(); getDialogVal reads from it by position.
	 */
	private List<Map<String,Object>> dialogList = new ArrayList<Map<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company);
		
		TextView main_title = (TextView) findViewById(R.id.main_title);
		main_title.setText("线路查询");
		back_btn = (ImageButton) findViewById(R.id.top_back);
		back_btn.setVisibility(View.VISIBLE);
		back_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		 
		top_right = (ImageButton) findViewById(R.id.top_right);
		top_right.setVisibility(View.VISIBLE);
		top_right.setBackgroundResource(R.drawable.top_collect_select);
		top_right.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Without a member id the user logs in first; onActivityResult then opens the
				// collect screen on success.
				if(Utils.isEmpty(Utils.getMemberId(CompanyActivity.this))){
					Bundle bundle = new Bundle();
					bundle.putBoolean("ifResult", true);
					intent.putExtras(bundle);
					startActivityForResult(intent.setClass(CompanyActivity.this, LoginActivity.class), 0);
				} else { 
					intent.putExtra("localMap", (Serializable) localMap);
					startActivity(intent.setClass(CompanyActivity.this, CompanyCollectActivity.class));
				}
			}
		});
		
		localMap = (Map<String,String>) this.getIntent().getSerializableExtra("localMap");
		
		
		no_company_text = (TextView) findViewById(R.id.no_company_text);
		dbMgr = new DBManager(this);
		mPullDownView = (PullDownView) findViewById(R.id.company_list_view);
		mPullDownView.setOnPullDownListener(this);
		
		mListView = mPullDownView.getListView();
		// A transparent selector, so list items show no selection highlight.
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mListView.setDividerHeight(10);
		
		mCompanyAdapter = new CompanyAdapter(this, companyList, 1);
		mListView.setAdapter(mCompanyAdapter);
		mPullDownView.enableAutoFetchMore(true, 1);
		
		// The load thread only posts to mHandler, and that message is handled after onCreate
		// returns, by which time the views found below exist.
		this.loadCompanyData();
		
		top = (RelativeLayout) findViewById(R.id.top);
		
		company_btn_layout = (RelativeLayout) findViewById(R.id.company_btn_layout);
		refresh_btn = (Button) findViewById(R.id.refresh_btn);
		refresh_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				refresh(true);
			}
		});
		
		msg_icon = (ImageView) findViewById(R.id.msg_icon);
		msg_icon.setImageResource(R.drawable.msg_correct);
		msg_text = (TextView) findViewById(R.id.msg_text);
		msg_text.setText(Utils.netWorkNoMsg);
		
		top_msg = (RelativeLayout) findViewById(R.id.top_msg);
		// The message bar starts hidden.
		top_msg.setVisibility(View.GONE);

		dialog = new ListViewDialog(CompanyActivity.this, dialogList, 5);
	}
	
	/**
	 * 首次加载
	 */
	private void loadCompanyData(){
		// The first load uses the refresh paging, resetting to page 0, but reports
		// WHAT_DID_LOAD_DATA. MyHandler takes the rows on the main thread; a failed load leaves
		// companyList as it was.
		new Thread(new Runnable(){
			@Override
			public void run() {
				List<Map<String,Object>> list = null;
				try {
					list = loadData(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = mHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = list;
				msg.sendToTarget();
			}
		}).start();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	/**
	 * 刷新
	 */
	@Override
	public void onRefresh() {
		this.refresh(false);
	}

	/**
	 * ifWaiting is true only for the refresh button; a pull-down refresh shows no waiting dialog.
	 */
	private void refresh(final boolean ifWaiting){
		if(Utils.isNetworkConnected(this)){
			if(ifWaiting){
				waiting = new Waiting(this, top.getHeight());
				waiting.show();
			}
			// The page before the refresh resets it, passed in arg1 so MyHandler can restore it if
			// the request fails.
			final int page = companyPage;
			new Thread(new Runnable(){
				public void run() {
					List<Map<String,Object>> list = loadData(true);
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
		} else {
			Utils.displayToast(this, Utils.netWorkNoMsg);
			// Without a network the pull is still closed off, so the view is not left waiting for
			// a result that never comes.
			mPullDownView.notifyDidRefresh();
		}
	}

	@Override
	public void onMore() {
		// As with refresh, no network means a toast and an immediate notifyDidMore; no page
		// counter moves.
		if(Utils.isNetworkConnected(this)){

			new Thread(new Runnable(){
				public void run() {
					List<Map<String,Object>> list = loadData(false);
					try {
						Message msg = mHandler.obtainMessage(WHAT_DID_MORE);
						msg.obj = list;
						msg.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();			
		} else {
			Utils.displayToast(this, Utils.netWorkNoMsg);
			mPullDownView.notifyDidMore();
		}
	}
	
	private List<Map<String,Object>> loadData(boolean ifRefresh){
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		try {
			// Runs on worker threads, so companyPage and companyRefreshNum change off the main
			// thread before the request is sent.
			int startNum = 0, endNum = 0;
			// A refresh always asks for the first page, rows 0 to 20. A load-more advances the
			// page first: from page 0, the first load-more sends StartNum 20 and EndNum 40, and
			// the next sends 40 and 60.
			if(ifRefresh){
				++companyRefreshNum;
				startNum = 0;
				endNum = companyPageNum;
				companyPage = 0;
			} else {
				++companyPage;
				startNum = companyPage * companyPageNum;
				endNum = (companyPage + 1) * companyPageNum;
			}
			String[][] reqArray = { {"MemberId", Utils.getMemberId(this)}, {"StartStation", localMap.get("startStation")}, {"EndStation", localMap.get("endStation")}, {"Latitude", localMap.get("latitude")}, {"Lontitude", localMap.get("lontitude")}, {"StartNum", String.valueOf(startNum)}, {"EndNum", String.valueOf(endNum)} };
			list = SoapObjectUtils.getSoapList("getCompanyByLine", reqArray);
		} catch (Exception e) {
			// null, unlike an empty list, makes MyHandler undo the page move and show the network
			// error toast.
			list = null;
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Splits a phone string on every character that is neither a digit nor '-': "12-34/567" gives
	 * "12-34" and "567". Two or more numbers open the choice dialog, one number is dialled at
	 * once, and an empty result does nothing.
	 */
	public void tel(String phones){
		dialogList = new ArrayList<Map<String,Object>>();
		String str = "";
		for(int i=0; i<phones.length(); i++){
			Map<String,Object> map = new HashMap<String,Object>();
			// A separator ends the current number; a run of separators adds nothing, because str
			// is empty by then.
			if(!Character.isDigit(phones.charAt(i)) && !("-".equals(String.valueOf(phones.charAt(i))))){
				if(Utils.isNotEmpty(str)){
					map.put("text", str);
					map.put("icon", null);
					dialogList.add(map);
				}
				str = "";
			} else {
				str += phones.charAt(i);
				// The last number has no separator after it, so it is added when the final
				// character is reached.
				if(i==phones.length()-1){
					map.put("text", str);
					map.put("icon", null);
					dialogList.add(map);
				}
			}
		}
		
		if(dialogList.size() > 1){
			// The dialog was built with the earlier list, so the new one is handed to it before
			// showing.
			dialog.refresh(dialogList);
			dialog.show();
		} else if(dialogList.size() == 1) {
			getDialogVal(0);
		}
	}
	
	/**
	 * 进入详细信息
	 * @param companyId
	 * @param companyName
	 */
	public void intentBranch(String companyId, String companyName){
		// Branch details need the network, so the screen opens only when connected.
		if(Utils.isNetworkConnected(this)){
			Intent intent=new Intent();
			intent.putExtra("localMap", (Serializable) localMap);          
			intent.putExtra("companyName", companyName);          
			intent.putExtra("companyId", companyId);        
			startActivity(intent.setClass(CompanyActivity.this, CompanyBranchActivity.class));
		} else {
			Utils.displayToast(CompanyActivity.this, Utils.netWorkNoMsg);
		}
	}
	
	/**
	 * 调用打电话接口
	 * @param position
	 */
	public void getDialogVal(int position) {
		// ACTION_CALL dials directly; position indexes dialogList from the most recent tel() call,
		// which passes 0 when there is a single number.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dialogList.get(position).get("text")));
		startActivity(intent);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful login, reported with RESULT_OK, goes on to the collect screen.
		if(RESULT_OK == resultCode){
			startActivity(new Intent().setClass(this, CompanyCollectActivity.class).putExtra("localMap", (Serializable) localMap));
		}
	}
	
	/**
	 * 返回
	 */
	private void back(){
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
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	private static class MyHandler extends Handler {
		private final CompanyActivity mActivity;
		
		public MyHandler(CompanyActivity activity) {
			mActivity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			if (mActivity == null) {
				return;
			}
			if(mActivity.waiting != null && mActivity.waiting.isShowing()){
				mActivity.waiting.dismiss();
			}
			// null means the request failed; an empty list means it succeeded with no rows.
			if(msg.obj != null){
				List<Map<String, Object>> newList = (List<Map<String, Object>>) msg.obj;
				if(newList.size() > 0){
					// A refresh replaces the list and re-enables load-more; a more-load appends to
					// it; the first load takes it.
					if(msg.what == WHAT_DID_REFRESH){
						mActivity.companyList = newList;
						mActivity.mPullDownView.ifShowMore(true);
					} else if(msg.what == WHAT_DID_MORE){
						mActivity.companyList.addAll(newList);
					} else {
						mActivity.companyList = newList;
					}
					mActivity.mCompanyAdapter.refresh(mActivity.companyList);
					mActivity.company_btn_layout.setVisibility(View.GONE);
					mActivity.no_company_text.setVisibility(View.GONE);
				} else {
					if(msg.what == WHAT_DID_MORE){
						mActivity.mPullDownView.ifShowMore(false);
						// The empty page is not counted, so a later load-more asks for the same
						// range again.
						--mActivity.companyPage;
					} else {
						// An empty refresh or first load clears the old rows and shows the
						// no-company text along with the layout holding the refresh button.
						mActivity.companyList = new ArrayList<Map<String,Object>>();
						mActivity.mCompanyAdapter.refresh(mActivity.companyList);
						mActivity.no_company_text.setVisibility(View.VISIBLE);
						mActivity.company_btn_layout.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Undo the counter advanced in loadData for the request that failed. A failed refresh
				// puts back the page it reset, as the old rows stay shown. A failed first load shows
				// no page, so it steps back to -1 and the next more-load asks for page 0.
				if(msg.what == WHAT_DID_REFRESH){
					--mActivity.companyRefreshNum;
					mActivity.companyPage = msg.arg1;
				} else {
					--mActivity.companyPage;
				}
				Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
			}
			
			// Whatever the outcome, the pull-down view is told which operation ended, with
			// notifyDidLoad for the first load.
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				mActivity.mPullDownView.notifyDidLoad();
				break;
			case WHAT_DID_REFRESH:
				mActivity.mPullDownView.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:
				mActivity.mPullDownView.notifyDidMore();
				break;
			}
		}
	}

}
