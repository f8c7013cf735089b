/*
 * Shows the member's unsubmitted orders (collect type "6") in a pull-down list, and lets the user
 * open one for editing or check several and delete them. The first page is read from the local
 * database on a worker thread. Pull refresh and fetch-more run loadData on worker threads, which
 * switch to the getCollect SOAP call once a refresh has been made, and post the result to
 * MyHandler on the main thread. MyHandler replaces or extends orderList, writes server pages back
 * into the database and rolls back the paging state on failure. Delete mode is optStatus 2:
 * delCollect gathers the checked codes, the confirm dialog sends them to the server, and
 * UpdateHandler calls setCollect to drop those rows locally when the reply says success.
 */
package com.telrelor.handlogis.my;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.adaptor.my.OrderAdapter;
import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.ConfirmDialog;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.R;
import com.telrelor.handlogis.ship.ShipActivity;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;
import com.telrelor.widget.pullDown.PullDownView;
import com.telrelor.widget.pullDown.PullDownView.OnPullDownListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 订单列表类
 * 
 */
public class OrderActivity extends Activity implements OnPullDownListener, OnItemClickListener{
	/**
	 * Message codes that MyHandler uses to choose how to merge the result and which list-view
	 * notification to send: 0 is the first local load, 1 is a refresh that replaces the list, 2 is
	 * a fetch-more that appends to it.
	 */
	private final static int WHAT_DID_LOAD_DATA = 0; // 加载完成刷新UI
    private final static int WHAT_DID_REFRESH = 1; // 重置刷新
    private final static int WHAT_DID_MORE = 2; //更多刷新
    //返回按钮
    private ImageButton top_back = null;
    //标题按钮
  	private ImageButton top_right = null;
  	//无单据
  	private TextView no_order_text = null;
  	//最外层布局
  	private RelativeLayout top=null;
  	//单据表
    private ListView orderListView = null;
    //滚动
    private PullDownView orderPullDownView = null;
    //单据集合
  	private List<Map<String, Object>> orderList = new ArrayList<Map<String, Object>>();
  	//本地数据库
  	private DBManager dbMgr = null;
  	//更多 页码
  	private int orderPage = 0;
  	//刷新前的页码，刷新失败时恢复
  	private int orderOldPage = 0;
  	//页码条数
  	private int orderPageNum = 20;
  	//是否刷新
  	private int orderRefreshNum = 0;
    //等待进度条
 	private Waiting waiting = null;
 	//提交按钮
 	private Button order_add = null;
	/**
	 * Passed unchanged to every database read, database delete and SOAP request, so each list
	 * shown here is filtered to this type.
	 */
	private String collectType = "6";//类型6是订单
	/**
	 * Also set to 1 when an order is opened in ShipActivity. The button, the back key and row
	 * clicks treat any value other than 2 as normal mode.
	 */
	public int optStatus = 0;	//0是提交，2是删除
	private boolean ifAllCheck=false;//是否全选
	//确认删除框
	private ConfirmDialog confirmDialog = null;
	private OrderAdapter orderAdapter = null;
	/**
	 * Built by delCollect from the checked orders and read by updateData on the worker thread. It
	 * is rebuilt before each confirm dialog is shown.
	 */
	private String orders = "";
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order);
		TextView main_title=(TextView)findViewById(R.id.main_title);
		main_title.setText("未提交订单");
		//返回按钮
		top_back = (ImageButton)findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);
		top_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		//右侧按钮图标
		top_right = (ImageButton)findViewById(R.id.top_right);
		top_right.setBackgroundResource(R.drawable.top_check);
		top_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ifAllCheck){
					ifAllCheck=false;
					top_right.setBackgroundResource(R.drawable.top_check);
				}else{
					ifAllCheck=true;
					top_right.setBackgroundResource(R.drawable.top_check2);
				}
				// The flag and the icon change together, so top_check2 is shown only while
				// ifAllCheck is true, and the adapter is given the new state on each tap.
				orderAdapter.checkAll(ifAllCheck);
			}
		});
		//无单据时的提示语
		no_order_text=(TextView)findViewById(R.id.no_order_text);
		//初始化数据库
		dbMgr = new DBManager(this);
		
		//初始化单据列表
		orderPullDownView = (PullDownView) findViewById(R.id.order_list_view);
		orderPullDownView.setOnPullDownListener(this);
		orderListView = orderPullDownView.getListView();
		orderListView.setSelector(new ColorDrawable(Color.TRANSPARENT)); 

		// Later code assigns new list objects to orderList, so each change is pushed with
		// orderAdapter.refresh(orderList) instead of relying on this first reference.
		orderAdapter = new OrderAdapter(this, orderList);
		orderListView.setAdapter(orderAdapter);
		
		// 显示更多
		orderPullDownView.enableAutoFetchMore(true, 1);
		// The result is handled on the main thread only after onCreate returns, so the views
		// looked up below are set by the time MyHandler uses them.
		loadOrderData();
		
		top=(RelativeLayout)findViewById(R.id.top);
		//提交刷新按钮
		order_add=(Button)findViewById(R.id.order_add);
		order_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In delete mode the button deletes the checked orders. Otherwise it refreshes
				// from the server with the waiting dialog, and it also resets optStatus from 1
				// back to 0.
				if(optStatus==2){
					delCollect();
				}else{
					optStatus=0;
					refresh(true);
				}
			}
		});
		
		// One dialog is built here and reused for every delete; both of its buttons report to
		// confirmListener.
		confirmDialog = new ConfirmDialog(this,confirmListener,R.drawable.msg_warn_big2,"您确定要删除所选订单？");
	}
	
	//点击确认框按钮
    private OnClickListener confirmListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any button closes the dialog, but only the ensure button starts the server delete.
			confirmDialog.dismiss();
			switch (v.getId()) {
				case R.id.confirm_ensure_btn:
					if (Utils.isNetworkConnected(OrderActivity.this)) {
						// Stored in the field so UpdateHandler can dismiss it when the reply
						// arrives.
						waiting = new Waiting(OrderActivity.this, top.getHeight());
						waiting.show();
						new Thread() {
							public void run() {
								// The reply, or null when the call threw, is handed to
								// UpdateHandler on the main thread.
								Message msg = mUpdateHandler.obtainMessage(0);
								msg.obj = updateData(0);
								msg.sendToTarget();
							};
						}.start();
					}else {
						Utils.displayToast(OrderActivity.this, Utils.netWorkNoMsg);
					}
					break;
			}
		}
	};

    /**
     * 读取未完成订单
     */
	private void loadOrderData(){
		new Thread(new Runnable() {
			public void run() {
				// A failed read sends null, so the handler shows the failure instead of taking it
				// for no orders and clearing the stored ones.
				List<Map<String, Object>> list = null;
				try {
					// Reads the rows starting at orderPage*orderPageNum from the local database,
					// limited to orderPageNum rows; at start that is offset 0 with 20 rows.
					orderList = dbMgr.getCollect(new String []{Utils.getMemberId(OrderActivity.this)}, collectType, orderPage*orderPageNum, orderPageNum);
					list = orderList;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// WHAT_DID_LOAD_DATA makes MyHandler finish with notifyDidLoad instead of a
				// refresh or more notification.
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
	 * 
	 * 下拉刷新的实现
	 */
	@Override
	public void onRefresh() {
		// The pull gesture already shows progress, so no waiting dialog is opened.
		refresh(false);
	}
	
	private void refresh(boolean ifWaiting){
		// Without a network, notifyDidRefresh is still called so the pull view leaves its
		// refreshing state.
		if (Utils.isNetworkConnected(this)) {
			if(ifWaiting){
				waiting = new Waiting(OrderActivity.this, top.getHeight());
				waiting.show();
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A null result marks a failed read, and MyHandler then rolls back
					// orderRefreshNum and orderPage.
					List<Map<String, Object>> newSC = loadData(true);
					try {
						Message msg = mHandler.obtainMessage(WHAT_DID_REFRESH);
						msg.obj = newSC;
						msg.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}else {
			Utils.displayToast(this,Utils.netWorkNoMsg);
			orderPullDownView.notifyDidRefresh();
		}
	}

	@Override
	public void onMore() {
		if (Utils.isNetworkConnected(this)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// loadData(false) advances orderPage before reading. MyHandler steps it back
					// when the page comes back empty or fails.
					List<Map<String, Object>> newSC = loadData(false);
					try {
						Message msg = mHandler.obtainMessage(WHAT_DID_MORE);
						msg.obj = newSC;
						msg.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}else {
			Utils.displayToast(this,Utils.netWorkNoMsg);
			// Ends the footer's loading state even though nothing was fetched.
			orderPullDownView.notifyDidMore();
		}
	}
	
	//刷新或更多读取
	private List<Map<String, Object>> loadData(boolean ifRefresh) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			int startNum=0;
			int endNum=0;
			if (ifRefresh) { // 刷新
	        	// Once orderRefreshNum is above 0, every later read goes to the server instead of
	        	// the local database. A failed refresh lowers it again in the handler and puts
	        	// back the page of the rows still shown.
	        	orderRefreshNum=orderRefreshNum+1;
	        	
	        	// A refresh always restarts at offset 0 and keeps the old page so a failure can
	        	// restore it. For example, from page 2 it reads offsets 0 to 20 and saves 2 in
	        	// orderOldPage.
	        	startNum=0;
	        	endNum=orderPageNum;
	        	orderOldPage=orderPage;
	        	orderPage=0;
	        } else {// 更多刷新
	            // A fetch-more from page 0 moves to page 1 and asks for rows 20 to 40. The server
	            // takes a start and an end, while the database takes a start and a count.
	            ++orderPage;
	            startNum=orderPage*orderPageNum;
	            endNum=(orderPage+1)*orderPageNum;
	        }
			//每页条数
	        int pageNum = orderPageNum;
			// Reads stay local until the first refresh has been made, and after that they go to
			// the server.
			if(orderRefreshNum>0){
				String [][]reqArray = {
						{"MemberId",Utils.getMemberId(this)},
						{"CollectType",collectType},
						{"StartNum",String.valueOf(startNum)},
		        		{"EndNum",String.valueOf(endNum)}
				};
		    	String methodName="getCollect";
				list=SoapObjectUtils.getSoapList(methodName, reqArray);
			}else{
				list = dbMgr.getCollect(new String []{Utils.getMemberId(this)}, collectType, startNum, pageNum);
			}
        } catch(Exception e) {
        	// Null tells MyHandler that the read failed, as opposed to an empty list, which means
        	// there were no rows.
        	list=null;
            e.printStackTrace();
        }
        return list;
	}
	
    /**
     * 订单点击
     * @param position
     */
	public void updateOrder(int position){
		// In normal mode the row's map and its position go to ShipActivity; the position comes
		// back in onActivityResult to remove the row.
		if(optStatus!=2){
			optStatus=1;
			Intent intent = new Intent();
			intent.putExtra("shipMap", (Serializable) orderList.get(position));
			intent.putExtra("updatePostion", String.valueOf(position));
			startActivityForResult(intent.setClass(this, ShipActivity.class), 0);
		}else{
			boolean ifCheck=true;
			//在编辑状态
			OrderAdapter.OrderView holder = (OrderAdapter.OrderView) orderListView.getChildAt(position - orderListView.getFirstVisiblePosition()).getTag();
			holder.order_checkbox.toggle();
			// The static OrderAdapter.isSelected map, keyed by row position, is what delCollect
			// and setCollect read to find checked rows.
			OrderAdapter.isSelected.put(position, holder.order_checkbox.isChecked());
			if(holder.order_checkbox.isChecked()){
				// Checking a row turns on the check-all icon once every row is checked, and
				// unchecking any row turns it off.
				for(int i=0;i<orderList.size();i++) {
					if(!OrderAdapter.isSelected.get(i)){
						ifCheck=false;
						break;
					}
		        }
				if(ifCheck&&!ifAllCheck){
					ifAllCheck=true;
					top_right.setBackgroundResource(R.drawable.top_check2);
				}
			}else{
				if(ifAllCheck){
					ifAllCheck=false;
					top_right.setBackgroundResource(R.drawable.top_check);
				}
			}
		}
	}
	
    /**
     * 开始删除单据
     * @param position
     */
	public void startDel(int position){
		if(optStatus!=2){
			// Pull refresh stays off while in delete mode. Leaving it turns it on again.
			orderPullDownView.setMEnableRefresh(false);
			optStatus=2;
			// Redraws the rows for delete mode before updateOrder toggles the pressed row, so that
			// row becomes the first selection.
			orderAdapter.refresh(orderList);
			updateOrder(position);
			updateLayout();
		}
	}
	
    public void delCollect(){
    	boolean ifCheck=false;
    	//需要删除的单据代码
        orders="";
        // Checked rows with codes A and B give "'A'##'B'##", and the trim below removes the last
        // "##" to leave "'A'##'B'".
        for (int i = 0; i < orderList.size(); i++) {
        	if (OrderAdapter.isSelected.get(i)) {
        		ifCheck=true;
            	orders=orders+"'"+orderList.get(i).get("ORDER_CODE")+"'##";
            }
        }
        if(ifCheck){
        	orders=orders.substring(0, orders.length()-2);
            // Nothing is sent until the ensure button of the dialog is pressed.
            confirmDialog.show();
        }else{
        	Utils.displayToast(this, "您还没有选择要删除的订单！");
        }
    }
    
    @SuppressWarnings("static-access")
	private List<Map<String, Object>> updateData(int position) {
        List<Map<String, Object>> list = null;
        try {
        		String methodName="delCollect";
            	String optType="D";
            	String optRemark="删除订单 - ";
            	// The server deletes by the codes in orders and the member id; the reply list is
            	// returned as is, or null if the call threw.
            	String [][]reqArray= {
                	    { "OrderCodes",orders},
                	    { "MemberId", Utils.getMemberId(OrderActivity.this)},
                    	{"CollectType", collectType},
                    	{"OptMobile", "1"},
                    	{"OptModel", "12"},
                    	{"OptType", optType},
                    	{"DataSource", "1"},
                    	{"Remark", optRemark},
                    	{"OptUser", Utils.getMemberId(OrderActivity.this)},
                    	{"AppImei", Utils.imeiNum},
                    	{"AppWidth", String.valueOf(Utils.widthPixels)},
                    	{"AppHeight", String.valueOf(Utils.heightPixels)}
                };
            	list = SoapObjectUtils.getSoapList(methodName, reqArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return list;
    }
    
    private void setCollect(int position) {
    	if(optStatus==2){
    		// Walks backwards so that remove(i) does not shift rows still to be visited; removing
    		// index 1 first would move old row 3 to index 2.
    		for (int i = orderList.size()-1; i >=0; i--) {
                if (OrderAdapter.isSelected.get(i)) {
                	// The local copy is deleted only here, after the server has reported success.
                	dbMgr.delCollect(new Object [] {orderList.get(i).get("ORDER_CODE")}, collectType);
                	orderList.remove(i);
                }
            }
    	}
    	
    	orderAdapter.refresh(orderList);
    	// When the last row is gone, delete mode ends and pull refresh is turned on again; with
    	// rows left, delete mode stays on.
    	if(orderList.size()>0){
			no_order_text.setVisibility(View.GONE);
		}else{
			no_order_text.setVisibility(View.VISIBLE);
			if(optStatus==2){
				orderPullDownView.setMEnableRefresh(true);
				optStatus=0;
				updateLayout();
			}
		}
    }
	
	private void updateLayout(){
		// Leaving delete mode clears every check, so the next delete mode starts with nothing
		// selected.
		if(optStatus==2){
			top_right.setVisibility(View.VISIBLE);
			order_add.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bottom_del, 0, 0);  
			order_add.setText(R.string.del_check_text);
		}else{
			top_right.setVisibility(View.INVISIBLE);
			order_add.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bottom_add, 0, 0);
			order_add.setText(R.string.refresh2);
			ifAllCheck=false;
			top_right.setBackgroundResource(R.drawable.top_check);
			orderAdapter.checkAll(ifAllCheck);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The index comes back as the string updateOrder put in, so it points at the right row
		// only if orderList is unchanged while ShipActivity is open.
		if (resultCode==RESULT_OK) {
			String updatePostion=data.getStringExtra("updatePostion");
			orderList.remove(Integer.parseInt(updatePostion));
			orderAdapter.refresh(orderList);
			if(orderList.size()>0){
				no_order_text.setVisibility(View.GONE);
			}else{
				no_order_text.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 makes a held key act once, and going through back() leaves delete
		// mode before the screen is closed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void back(){
		if(optStatus==2){
			orderPullDownView.setMEnableRefresh(true);
			optStatus=0;
			updateLayout();
		}else{
			// The database is closed when the screen finishes; onDestroy closes it on any other way out.
			dbMgr.closeDB();
			Intent resultIntent = new Intent();
			// Always returns RESULT_OK with an empty intent to the caller.
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbMgr.closeDB();
	}
	
    @SuppressLint("HandlerLeak") private Handler mHandler = new MyHandler(OrderActivity.this);
    /**
     * Runs on the main thread for all three list loads; it owns every change of orderList,
     * orderPage and orderRefreshNum after a read.
     */
    private static class MyHandler extends Handler {
		private final OrderActivity mActivity;
        public MyHandler(OrderActivity activity) {
        	mActivity = activity;
        }
        @SuppressWarnings("unchecked")
		@Override
        public void handleMessage(Message msg) {
            // A reply that comes after the screen was left is dropped: the database is closed.
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                if (mActivity.waiting != null && mActivity.waiting.isShowing()) {
                	mActivity.waiting.dismiss();
                }
        		// A non-empty list is merged. An empty refresh or first load clears both the list
        		// and the stored orders, while an empty fetch-more only means there are no more
        		// pages.
        		if (msg.obj != null) {
        			List<Map<String, Object>> newList = (List<Map<String, Object>>) msg.obj;
        			if (newList.size() > 0) {
        				boolean ifRefresh=false;
        				
        				if (msg.what == WHAT_DID_REFRESH) {
                            ifRefresh=true;
                            mActivity.orderList=newList;
                            // A refresh turns fetch-more on again, in case an earlier empty page
                            // turned it off.
                            mActivity.orderPullDownView.ifShowMore(true);
                        } else if (msg.what == WHAT_DID_MORE) {
                            mActivity.orderList.addAll(newList);
                        }
        				
        				//刷新本地数据库
                        if (mActivity.orderRefreshNum > 0) {
                        	// Only server data is written back, so rows read from the database are
                        	// not stored twice; the whole list is passed along with whether it
                        	// replaced the old one.
                        	mActivity.dbMgr.refresh(mActivity.orderList, mActivity.collectType, ifRefresh);
                        }
                        
                        mActivity.orderAdapter.refresh(mActivity.orderList);
                        mActivity.no_order_text.setVisibility(View.GONE);
					} else {//没有新单据
						if (msg.what == WHAT_DID_MORE) {
							mActivity.orderPullDownView.ifShowMore(false);
							// loadData moved the page from 1 to 2, and an empty reply sets it back
							// to 1 so the next fetch-more asks for the same page.
							mActivity.orderPage--;//返回页码减一
						}else{
							mActivity.orderList=new ArrayList<Map<String,Object>>();
							mActivity.orderAdapter.refresh(mActivity.orderList);
							mActivity.dbMgr.refresh(mActivity.orderList, mActivity.collectType, true);
							mActivity.no_order_text.setVisibility(View.VISIBLE);
						}
					}
				} else {//获取数据失败
					// A failed first refresh sets orderRefreshNum back to 0, so reads return to
					// the database, and the page of the rows still shown is restored.
					if (msg.what == WHAT_DID_REFRESH) {
						mActivity.orderRefreshNum--;
						mActivity.orderPage=mActivity.orderOldPage;
					} else if (msg.what == WHAT_DID_MORE) {
						mActivity.orderPage--;
					}
					Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
				}
        		// The pull view is notified for every outcome so that its progress indicator
        		// stops.
        		switch (msg.what) {
					case WHAT_DID_REFRESH:
	                    mActivity.orderPullDownView.notifyDidRefresh();
	                    break;
	                case WHAT_DID_LOAD_DATA:
	                	mActivity.orderPullDownView.notifyDidLoad();
	                    break;
	                case WHAT_DID_MORE:
	                	mActivity.orderPullDownView.notifyDidMore();
	                    break;
				}
            }
        }
    }
    
    @SuppressLint("HandlerLeak") private Handler mUpdateHandler = new UpdateHandler(OrderActivity.this);
    private static class UpdateHandler extends Handler {
		private final OrderActivity mActivity;
        public UpdateHandler(OrderActivity activity) {
        	mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {

            // Only a reply whose first map has "res" equal to "success" removes rows; a null,
            // empty or other reply shows the network error toast.
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                if (mActivity.waiting != null && mActivity.waiting.isShowing()) {
                	mActivity.waiting.dismiss();
                }
				// Catches the exception thrown when the first map has no "res" entry and toString
				// is called on null.
				try {
					if (msg.obj != null) {
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> list = (List<Map<String, Object>>) msg.obj;
						if (list.size() > 0) {
							String returnMsg = list.get(0).get("res").toString();
							if ("success".equals(returnMsg)) {
								mActivity.setCollect(msg.what);
							} else {
								Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
							}
						} else {
							Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
						}
					} else {
						Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
    }
}
