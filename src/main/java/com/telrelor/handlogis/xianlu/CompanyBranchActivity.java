/*
 * Shows a paged list of one company's branches fetched from a SOAP service, with pull-to-refresh,
 * load-more, favouriting each branch and dialing its phone numbers. Fetches run on worker threads:
 * loadData moves companyPage and builds the StartNum/EndNum window, and results come back to
 * MyHandler, which replaces or extends companyList, undoes the page step on empty or failed
 * replies and tells the PullDownView the operation has ended. Favouriting runs updateCollect, then
 * updateData against the server, then CollectHandler and setCollect, which flips IF_COLLECT in the
 * row and mirrors it in the local database only after the server answers success. Opening the
 * collections screen needs a member id, so without one the login screen is started for a result
 * first.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分店
 */
public class CompanyBranchActivity extends Activity implements PullDownView.OnPullDownListener, AdapterView.OnItemClickListener {
	
	/**
	 * Message codes that tell MyHandler which operation a reply belongs to: first load, refresh or
	 * load more.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
    private static final int WHAT_DID_REFRESH = 1;
    private static final int WHAT_DID_MORE = 2;
    
    private RelativeLayout top,company_btn_layout,top_msg;
    private TextView no_company_text,msg_text;
	private ImageView msg_icon;
	private Button refresh_btn;
	private DBManager dbMgr;
	private Waiting waiting;
	private ImageButton top_back,top_right;
	
	private List<Map<String, Object>> companyList = new ArrayList<Map<String,Object>>();
	private CompanyAdapter companyAdapter;
	private PullDownView companyPullDownView;
	private ListView companyListView;
	/**
	 * Zero-based page last requested, 20 rows each. loadData moves it before each fetch, and
	 * MyHandler moves it back when a "more" fetch yields nothing, so the next "more" asks for the
	 * same window again.
	 */
	private int companyPage = 0;
    private int companyPageNum = 20;
    /**
     * Count of refresh requests, raised in loadData and lowered again by MyHandler when a refresh
     * fails.
     */
    private int companyRefreshNum = 0;
    
    /**
     * Sent as CollectType in the favourite requests and passed as the type argument to the
     * DBManager favourite calls.
     */
    private String collectType = "7";
    private String companyId;
    /**
     * Location and start-station values read by loadData. onCreate replaces it with the map from
     * the intent, and it is forwarded unchanged to the collections screen.
     */
    private Map<String, String> localMap = new HashMap<String, String>();
    
    private ListViewDialog dialog;
    /**
     * Phone numbers parsed by tel. getDialogVal indexes into this list, so it must be the same
     * list the dialog was last refreshed with.
     */
    private List<Map<String, Object>> dialogList = new ArrayList<Map<String,Object>>();
    
    /**
     * Both handlers are created while the activity is constructed on the main thread, so their
     * handleMessage runs there and may touch views.
     */
    private Handler mHandler = new MyHandler(this);
    private Handler mCollectHandler = new CollectHandler(this);
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company);
		
		/* initialize */
		TextView title = (TextView) findViewById(R.id.main_title);
		title.setText(getIntent().getStringExtra("companyName"));
		companyId = getIntent().getStringExtra("companyId");
		top_back = (ImageButton)findViewById(R.id.top_back);
        top_back.setVisibility(View.VISIBLE);
        top_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
        top_right = (ImageButton)findViewById(R.id.top_right);
        top_right.setVisibility(View.VISIBLE);
        top_right.setBackgroundResource(R.drawable.top_collect_select);
        top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Without a stored member id the login screen is started for a result.
				// onActivityResult then opens the collections screen if it returns RESULT_OK.
				if(Utils.isEmpty(Utils.getMemberId(CompanyBranchActivity.this))){
					Bundle bundle = new Bundle();
					bundle.putBoolean("ifResult", true);
					intent.putExtras(bundle);
					startActivityForResult(intent.setClass(CompanyBranchActivity.this, LoginActivity.class),0);
				}else{
					intent.putExtra("localMap", (Serializable) localMap);
					startActivity(intent.setClass(CompanyBranchActivity.this, CompanyCollectActivity.class));
				}
			}
		});
        
        // Replaces the empty default map. The top_right listener reads the field only when
        // clicked, so it forwards this map.
        localMap = (Map<String, String>) getIntent().getSerializableExtra("localMap");
		
        no_company_text = (TextView) findViewById(R.id.no_company_text);
		no_company_text.setText(R.string.no_company_msg3);
		dbMgr = new DBManager(this);
		companyPullDownView = (PullDownView)findViewById(R.id.company_list_view);
        companyPullDownView.setOnPullDownListener(this);
        companyListView = companyPullDownView.getListView();
        companyListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        companyListView.setDividerHeight(10);
        companyAdapter = new CompanyAdapter(this, companyList, 3);
        companyListView.setAdapter(companyAdapter);
        
        companyPullDownView.enableAutoFetchMore(true, 1);
        // load data
        loadCompanyData();
        
        top = (RelativeLayout)findViewById(R.id.top);
        company_btn_layout = (RelativeLayout)findViewById(R.id.company_btn_layout);
        refresh_btn = (Button)findViewById(R.id.refresh_btn);
        refresh_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				refresh(true);
			}
		});
        msg_icon = (ImageView) findViewById(R.id.msg_icon);
        msg_icon.setImageResource(R.drawable.msg_correct);
        msg_text = (TextView) findViewById(R.id.msg_text);
        msg_text.setText(Utils.netWorkNoMsg);
        top_msg = (RelativeLayout) findViewById(R.id.top_msg);
        top_msg.setVisibility(View.GONE);
        
        // dialog
    	dialog = new ListViewDialog(this,dialogList,7);
	}
	
	/**
	 * Runs the first page fetch off the main thread. The handler takes the list and shows it under
	 * WHAT_DID_LOAD_DATA. A failed fetch sends a null obj, which the handler reports as a network
	 * error, and leaves companyList as it was.
	 */
	private void loadCompanyData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Map<String, Object>> list = null;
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

	@Override
	public void onRefresh() {
		refresh(false);
	}

	/**
	 * The button passes true to show a Waiting dialog under the top bar, which MyHandler
	 * dismisses. The pull gesture passes false. Without a network it only shows a toast and calls
	 * notifyDidRefresh so the PullDownView ends its refresh.
	 */
	private void refresh(boolean ifWaiting){
        if (Utils.isNetworkConnected(CompanyBranchActivity.this)) {
        	if(ifWaiting){
        		waiting = new Waiting(CompanyBranchActivity.this, top.getHeight()); 
                waiting.show();
        	}
        	// Page before the refresh, captured before loadData resets it to 0, so MyHandler can
        	// restore it from arg1 if the fetch fails. For example, after two "more" loads the
        	// page is 2, and a failed refresh puts 2 back.
        	final int page = companyPage;
        	new Thread(new Runnable() {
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
            Utils.displayToast(CompanyBranchActivity.this, Utils.netWorkNoMsg);
            companyPullDownView.notifyDidRefresh();
        }
    }
	
	@Override
	public void onMore() {
		if (Utils.isNetworkConnected(CompanyBranchActivity.this)) {
	        new Thread(new Runnable() {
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
	        Utils.displayToast(CompanyBranchActivity.this, Utils.netWorkNoMsg);
	        companyPullDownView.notifyDidMore();
	    }
	}

	/**
	 * Blocking SOAP call meant for a worker thread. It returns getSoapList's rows, or null on any
	 * exception, which MyHandler reports as a network error.
	 */
	private List<Map<String, Object>> loadData(boolean ifRefresh){
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		try {
			int startNum = 0;
			int endNum = 0;
			if(ifRefresh){
				companyRefreshNum = companyRefreshNum + 1;
				startNum = 0;
				endNum = companyPageNum;
				companyPage = 0;
			}else{
				companyPage = companyPage + 1;
				// Window per page: page 1 gives StartNum 20 and EndNum 40, and page 2 gives 40 and
				// 60. A refresh always asks for 0 to 20.
				startNum = companyPage * companyPageNum;
				endNum = (companyPage + 1) * companyPageNum;
			}
			String[][] reqArray = { 
					{ "MemberId", Utils.getMemberId(CompanyBranchActivity.this) },
					{ "StartStation", localMap.get("startStation") },
					{ "CompanyId", companyId },
					{ "Latitude", localMap.get("latitude") },
					{ "Lontitude", localMap.get("lontitude") },
					{ "StartNum", String.valueOf(startNum) },
					{ "EndNum", String.valueOf(endNum) }};
			list = SoapObjectUtils.getSoapList("getCompanyBranch", reqArray);
		} catch (Exception e) {
			list = null;
			e.printStackTrace();
		}
		return list;
	}

	// 收藏
	public void updateCollect(final int position) {
		if (Utils.isNetworkConnected(CompanyBranchActivity.this)) {
			waiting = new Waiting(CompanyBranchActivity.this, top.getHeight());
			waiting.show();
			new Thread() {
				@Override
				public void run() {
					Message msg = mCollectHandler.obtainMessage(position);
					msg.obj = updateData(position);
					msg.sendToTarget();
				}
			}.start();
		} else {
			Utils.displayToast(CompanyBranchActivity.this, Utils.netWorkNoMsg);
		}
	}
	
	private List<Map<String, Object>> updateData(int position) {
		List<Map<String, Object>> list = null;
		try {
			Map<String, Object> map = companyList.get(position);
			String method = "setCollect";
			String type = "13";
			String operType = "C";
			
			// Any IF_COLLECT other than "0" is treated as collected, including a missing value,
			// since String.valueOf turns null into "null". Such a row is removed with delCollect,
			// model 14 and type D, while "0" is added with setCollect, 13 and C.
			if(!"0".equals(String.valueOf(map.get("IF_COLLECT")))){
    			method = "delCollect";
    			type = "14";
    			operType = "D";
    		}
			String[][] reqArray = { 
					{ "MemberId", Utils.getMemberId(CompanyBranchActivity.this) }, 
					{ "CompanyId", String.valueOf(map.get("COMPANY_ID")) },
					{ "CollectType", collectType }, 
					{ "OptMobile", "1" },
					{ "OptModel", type }, 
					{ "OptType", operType }, 
					{ "DataSource", "1" }, 
					{ "Remark", "物流企业为" + map.get("NAME") + "（" + map.get("COMPANY_ID") + "）" },
					{ "OptUser", Utils.getMemberId(CompanyBranchActivity.this) }, 
					{ "AppImei", Utils.imeiNum },
					{ "AppWidth", String.valueOf(Utils.widthPixels) },
					{ "AppHeight", String.valueOf(Utils.heightPixels) } };
			list = SoapObjectUtils.getSoapList(method, reqArray);
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}
	
	/**
	 * Called only after the server has returned success. It applies the same IF_COLLECT test as
	 * updateData, so the row, the local database and the server change together. The adding branch
	 * passes the row's fields, the member id and the current time positionally.
	 */
	private void setCollect(int position){
		try {
			Map<String, Object> map = companyList.get(position);
			if(!"0".equals(String.valueOf(map.get("IF_COLLECT")))){
				map.put("IF_COLLECT", "0");
    			dbMgr.delCollect(new Object[]{map.get("COMPANY_ID"),Utils.getMemberId(this)}, collectType);
    		}else{
    			map.put("IF_COLLECT", "1");
    			dbMgr.setCollect(new Object[]{
    				map.get("COMPANY_ID"),
    				map.get("NAME"),
    				map.get("COMPANY_DIS"),
    				map.get("LINK_MAN"),
    				map.get("ADDRESS"),
    				map.get("PHONE"),
    				map.get("GPS_X"),
    				map.get("GPS_Y"),
    				Utils.getMemberId(this),
    				Utils.getCurrDate("yyyy-MM-dd HH:mm:ss")
    			}, collectType);
    		}
			companyAdapter.refresh(companyList);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}

	// 电话拨号号码集合
	public void tel(String phones) {
		dialogList = new ArrayList<Map<String,Object>>();
		String tel = "";
		for (int i = 0; i < phones.length(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (Character.isDigit(phones.charAt(i))|| "-".equals(String.valueOf(phones.charAt(i)))) {
				tel += phones.charAt(i);
				// A run that reaches the end of the string has no following separator to flush it,
				// so it is added here.
				if (i == phones.length() - 1) {
					map.put("text", tel);
					map.put("icon", null);
					dialogList.add(map);
				}
				continue;
			}
			if (Utils.isNotEmpty(tel)) {
				map.put("text", tel);
				map.put("icon", null);
				dialogList.add(map);
			}
			tel = "";
		}
		if (dialogList.size() > 1) {
			dialog.refresh(dialogList);
			dialog.show();
		} else if (dialogList.size() == 1) {
			getDialogVal(0);
		}
	}
	
	/**
	 * ACTION_CALL places the call directly rather than opening the dialer, which on Android needs
	 * the CALL_PHONE permission. The position must index the current dialogList.
	 */
	public void getDialogVal(int position) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ dialogList.get(position).get("text")));
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK means login succeeded.
		if (resultCode == RESULT_OK) {
			// Reacts to RESULT_OK whatever the request code, and forwards the same localMap as the
			// top_right button does.
			startActivity(new Intent().setClass(CompanyBranchActivity.this, CompanyCollectActivity.class).putExtra("localMap", (Serializable) localMap));
		}
	}
	
	/**
	 * Applies fetch replies on the main thread. A non-empty list replaces companyList on load or
	 * refresh, with refresh also re-enabling "more", and is appended on more. An empty reply to
	 * more turns "more" off and undoes the page step. An empty load or refresh clears the list and
	 * shows the no-company text and the refresh button. Every reply, failed or not, ends with the
	 * matching notify call so the PullDownView leaves its loading state.
	 */
	private static class MyHandler extends Handler{
		private final CompanyBranchActivity mActivity;
		public MyHandler(CompanyBranchActivity activity) {
			mActivity = activity;
		}
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null) {
				// Checked on every reply, since refresh(true) and updateCollect both create this
				// dialog and either may still be showing it.
				if (mActivity.waiting != null && mActivity.waiting.isShowing()) {
	                mActivity.waiting.dismiss();
	            }
				if(msg.obj != null){
					List<Map<String, Object>> companyList = (List<Map<String, Object>>) msg.obj;
	            	if(companyList.size() > 0){
		                if(msg.what == WHAT_DID_REFRESH){
		                    mActivity.companyList = companyList;
		                    mActivity.companyPullDownView.ifShowMore(true);
		                }else if(msg.what == WHAT_DID_MORE){
		                    mActivity.companyList.addAll(companyList);
		                }else{
		                    mActivity.companyList = companyList;
		                }
		                mActivity.companyAdapter.refresh(mActivity.companyList);
		                mActivity.company_btn_layout.setVisibility(View.GONE);
						mActivity.no_company_text.setVisibility(View.GONE);
	            	}else{
	            		if(msg.what == WHAT_DID_MORE){
	            			mActivity.companyPullDownView.ifShowMore(false);
	            			// Example: page 1 came back empty, so the page returns to 0 and a
	            			// later "more" asks for rows 20 to 40 again.
	            			mActivity.companyPage = mActivity.companyPage - 1;
	            		}else{
	            			mActivity.companyList = new ArrayList<Map<String,Object>>();
	                		mActivity.companyAdapter.refresh(mActivity.companyList);
	                		mActivity.no_company_text.setVisibility(View.VISIBLE);
							mActivity.company_btn_layout.setVisibility(View.VISIBLE);
	            		}
	            	}
				}else{
					// A failed refresh puts back the page it reset, as the old rows stay shown. A
					// failed first load shows no page, so it steps back to -1 and the next "more"
					// asks for page 0.
					if(msg.what == WHAT_DID_REFRESH){
						mActivity.companyRefreshNum = mActivity.companyRefreshNum - 1;
						mActivity.companyPage = msg.arg1;
					}else{
						mActivity.companyPage = mActivity.companyPage - 1;
					}
					Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
				}
	        	switch (msg.what) {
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
	
	/**
	 * Here msg.what carries the row position, not an operation code. Only a first result row whose
	 * "res" is "success" changes the row. Any other value, an empty list or null shows the network
	 * error toast. An exception while reading the reply is caught and logged, leaving the row
	 * unchanged.
	 */
	private static class CollectHandler extends Handler{
		private final CompanyBranchActivity mActivity;
		public CollectHandler(CompanyBranchActivity activity) {
			mActivity = activity;
		}
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null) {
				if (mActivity.waiting != null && mActivity.waiting.isShowing()) {
	                mActivity.waiting.dismiss();
	            }
				try {
					if(msg.obj != null){
	                    List<Map<String, Object>> resultList = (List<Map<String, Object>>) msg.obj;
	                    if(resultList.size() > 0){
		                    String resVal = resultList.get(0).get("res").toString();
		                    if("success".equals(resVal)){
		                        mActivity.setCollect(msg.what);
		                    }else{
		                        Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
		                    }
	                    }else{
	                    	Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
	                    }
	                }else{
	                    Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
	                }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Closes the database before finishing. onDestroy closes it again afterwards.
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
        boolean ret;
        // Only the first back-key event, with repeat count 0, goes through back(). Repeats from a
        // held key fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            back();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

}
