/*
 * Shows the member's saved goods (collect type "2") in a pull-down list, read from the local
 * database until a refresh has reached the "getCollect" SOAP service, after which server pages are
 * used and copied into the database. Worker threads fetch pages or submit add, edit and delete
 * requests, then post the results to two handlers that update goodList, the adapter and the
 * database on the main thread. optStatus is the shared mode (0 add, 1 edit, 2 delete selection).
 * It decides what the bottom button does, which SOAP method updateData calls and how setCollect
 * applies a success locally. goodPage, goodOldPage and goodRefreshNum track paging and whether the
 * server is in use, and are stepped back when a request fails.
 */
package com.telrelor.handlogis.my;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import com.telrelor.adaptor.my.GoodAdapter;
import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.ConfirmDialog;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.dialog.my.GoodDialog;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;
import com.telrelor.widget.pullDown.PullDownView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsActivity extends Activity implements PullDownView.OnPullDownListener,AdapterView.OnItemClickListener {
	
	private PullDownView goodPullDownView;
	private TextView no_good_text;
	
	private ListView goodListView;
	private GoodAdapter goodAdapter ;
	private List<Map<String, Object>> goodList = new ArrayList<Map<String, Object>>();
	private DBManager dbMgr;
	
	/**
	 * Zero-based page index. loadData moves it before the request is sent, and MyHandler moves it
	 * back on failure or on an empty "more" page.
	 */
	private int goodPage = 0;
	private int goodOldPage = 0;//刷新前的页码，刷新失败时恢复
	/**
	 * Page size: with 20, page 2 asks the server for StartNum 40 to EndNum 60.
	 */
	private int goodPageNum = 20;
	/**
	 * Counts refreshes started. While it is 0, pages come from the local database and MyHandler
	 * writes nothing back; once it is above 0, pages come from the server and are mirrored into
	 * the database. A failed refresh takes it back down.
	 */
	private int goodRefreshNum = 0;
	
	/**
	 * Passed to every database and SOAP call, so only this kind of collected item is read or
	 * written.
	 */
	private String collectType = "2";
	
	private GoodDialog goodDialog;
	private Button good_add;
	/**
	 * Holds the entry taken from the dialog on submit; setCollect puts this same map object into
	 * goodList.
	 */
	private Map<String,Object> goodMap = new HashMap<String,Object>();
	public int optStatus = 0;//0-新增,1-修改,2-删除
	/**
	 * List position of the item being edited, set by updateGood and sent as the message what, so
	 * UpdateHandler can hand it to setCollect.
	 */
	private int updateIndex = 0;
	private ImageButton top_right;
	private RelativeLayout top;
	/**
	 * Mirrors the top-right icon: top_check2 when true, top_check when false.
	 */
	private boolean ifAllCheck = false;
	
	/**
	 * Message codes for mHandler; the final switch uses them to call the matching PullDownView
	 * notify method.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	
	private ConfirmDialog confirmDialog;
	
	
	/**
	 * Selected names built by delCollect, each quoted and joined with "##", sent as the "Goods"
	 * request field.
	 */
	private String goods="";
	private Waiting waiting;
	private Handler mHandler = new GoodsActivity.MyHandler(this);
	private Handler mUpdateHandler = new GoodsActivity.UpdateHandler(this);
	
	/**
	 * Applies loaded pages on the main thread. A refresh replaces the list and a "more" load
	 * appends to it. A null result means failure, so the counters are stepped back and the same
	 * page or refresh can be tried again. A reply that comes after the screen was left is dropped,
	 * since the database is closed by then.
	 */
	private static class MyHandler extends Handler{
		private final GoodsActivity mActivity;
		public MyHandler(GoodsActivity activity){
			mActivity = activity;
		}
		@Override
		public void handleMessage(Message msg){
			if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()){
				if (mActivity.waiting != null && mActivity.waiting.isShowing()){
					mActivity.waiting.dismiss();
				}
				if(msg.obj != null){
					List<Map<String, Object>> goodList = (List<Map<String, Object>>)msg.obj;
					if (goodList.size() > 0){
						// For WHAT_DID_LOAD_DATA neither branch runs, because loadGoodData has
						// already stored the list in goodList; only the adapter and the empty text
						// are updated.
						boolean ifRefresh = false;
						if (msg.what == WHAT_DID_REFRESH){
							mActivity.goodList = goodList;
							ifRefresh = true;
							mActivity.goodPullDownView.ifShowMore(true);
						}else if (msg.what == WHAT_DID_MORE){
							mActivity.goodList.addAll( goodList);
						}
						//刷新数据库
						if (mActivity.goodRefreshNum > 0) {
							// ifRefresh is true only for a refresh result and false for an
							// appended page.
							mActivity.dbMgr.refresh(goodList, mActivity.collectType, ifRefresh);
						}
						mActivity.goodAdapter.refresh(mActivity.goodList); 
						mActivity.no_good_text.setVisibility(View.GONE);
					}else{
						//加载完毕后，没数据
						if (msg.what == WHAT_DID_MORE){
							mActivity.goodPullDownView.ifShowMore(false);
							mActivity.goodPage --;
						}else{
							mActivity.goodList = new ArrayList<Map<String, Object>>();
							mActivity.goodAdapter.refresh(mActivity.goodList); 
							mActivity.dbMgr.refresh(mActivity.goodList, mActivity.collectType, true);
							mActivity.no_good_text.setVisibility(View.VISIBLE);
						}
					}
				}else{
					// A null result means loadData or the database read threw. A refresh gets back
					// its old page and count, and a "more" gets back its page.
					if (msg.what == WHAT_DID_REFRESH) {
						mActivity.goodRefreshNum --;
						mActivity.goodPage = mActivity.goodOldPage;
					}else if (msg.what == WHAT_DID_MORE) {
						mActivity.goodPage --;
					}
					Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
				}
				// Every path ends here, so the pull-down view always leaves its loading state.
				switch (msg.what) {
				case WHAT_DID_LOAD_DATA:
					mActivity.goodPullDownView.notifyDidLoad();
					break;
				case WHAT_DID_REFRESH:
					mActivity.goodPullDownView.notifyDidRefresh();
					break;
				case WHAT_DID_MORE:
					mActivity.goodPullDownView.notifyDidMore();
					break;
				}
			}
		}
	}
	
	/**
	 * Handles the reply to an add, edit or delete request. The message what carries the list index
	 * (updateIndex, or 0 for delete). Only a first row whose "res" is "success" lets setCollect
	 * apply the change locally. A row without "res" throws on toString, and the catch below
	 * swallows it.
	 */
	private static class UpdateHandler extends Handler{
		private final GoodsActivity mActivity;
		public UpdateHandler(GoodsActivity activity){
			mActivity = activity;
		}
		@Override
		public void handleMessage(Message msg){
			if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()){
				if (mActivity.waiting != null && mActivity.waiting.isShowing()){
					mActivity.waiting.dismiss();
				}
				try{
					if(msg.obj != null){
						List<Map<String, Object>> list =
								(List<Map<String, Object>>)msg.obj;
						if (list.size() > 0){
							String returnMsg = list.get(0).get("res").toString();
							if ("success".equals(returnMsg)){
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
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * 按钮监听事件
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.submit_btn:
					// goodMap is replaced before the thread starts, so updateData and setCollect
					// both see the new values. optStatus is 0 or 1 here, set when the dialog was
					// opened.
					if (goodDialog.checkData()){
						if (Utils.isNetworkConnected(GoodsActivity.this)){
							goodMap = goodDialog.getData();
							waiting = new Waiting(GoodsActivity.this, top.getHeight());
							waiting.show();
							new Thread(){
		 						public void run() {
		 							Message msg = mUpdateHandler.obtainMessage(updateIndex);
		 							msg.obj = updateData(updateIndex);
		 				    		msg.sendToTarget();
		 						}
		 					}.start();
						}else{
							Utils.displayToast(GoodsActivity.this, Utils.netWorkNoMsg);
						}
					}
					break;
				case R.id.hide_img:
					goodDialog.dismiss();
					break;
			}
		}
	};
	
	/**
	 * 按钮监听事件
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog closes for any button, but only the ensure button sends a request. This
			// dialog is shown only from delCollect, which runs in mode 2, so updateData picks
			// "delCollect".
			confirmDialog.dismiss();
			switch (v.getId()) {
				case R.id.confirm_ensure_btn:
					if (Utils.isNetworkConnected(GoodsActivity.this)){
						waiting = new Waiting(GoodsActivity.this, top.getHeight());
						waiting.show();
						new Thread(){
	 						public void run() {
	 							Message msg = mUpdateHandler.obtainMessage(0);
	 							msg.obj = updateData(0);
	 				    		msg.sendToTarget();
	 						}
	 					}.start();
					}else{
						Utils.displayToast(GoodsActivity.this, Utils.netWorkNoMsg);
					}
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_goods);
		
		TextView main_title = (TextView) this.findViewById(R.id.main_title);
		main_title.setText("常用货物");
		ImageButton top_back = (ImageButton) this.findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);
		top_back.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		top_right = (ImageButton) this.findViewById(R.id.top_right);
		top_right.setBackgroundResource(R.drawable.top_check);
		top_right.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//全选/全不选
				if (ifAllCheck){
					ifAllCheck = false;
					top_right.setBackgroundResource(R.drawable.top_check);
				}else{
					ifAllCheck = true;
					top_right.setBackgroundResource(R.drawable.top_check2);
				}
				goodAdapter.checkAll(ifAllCheck);
			}
		});
		
		no_good_text = (TextView) this.findViewById(R.id.no_good_text);
		dbMgr = new DBManager(this);
		
		goodPullDownView = (PullDownView) findViewById(R.id.good_list_view);
		goodPullDownView.setOnPullDownListener(this);
		
		goodListView = goodPullDownView.getListView();
		goodListView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 防止ListView条目点击变色
		
		
		goodAdapter = new GoodAdapter(this, goodList);
		goodListView.setAdapter(goodAdapter);
		
		goodPullDownView.enableAutoFetchMore(true, 1);
		
		// The result is handled on the main thread only after onCreate returns, so top and
		// goodDialog, set below, are ready by then.
		loadGoodData();
		
		top = (RelativeLayout) findViewById(R.id.top);
		
		goodDialog = new GoodDialog(this, clickListener, goodMap);
		
		good_add = (Button) findViewById(R.id.good_add);
		good_add.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In delete mode the bottom button submits the selected rows. Otherwise it opens
				// the dialog with an empty name for a new entry in mode 0.
				if (optStatus == 2){
					delCollect();
				}else{
					optStatus= 0;
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("GOODS_NAME", "");
					goodDialog.refresh(map);
					goodDialog.show();
				}
			}
		});
		
		confirmDialog = new ConfirmDialog(this, confirmListener, R.drawable.msg_warn_big2, "您确定要删除所选货物信息？");
	}
	
	
	/**
	 * First fill from the local database only. If the read throws, goodList stays unchanged and
	 * null is posted, so the handler shows the failure instead of clearing the stored goods.
	 */
	private void loadGoodData(){
		 new Thread(new Runnable() {
		        
		        @Override
		        public void run() {    
		            
	        		List<Map<String, Object>> list = null;
	        		try{
	        			goodList = dbMgr.getCollect(new String[]{Utils.getMemberId(GoodsActivity.this)},
	        					collectType,
	        					goodPage*goodPageNum, 
	        					goodPageNum);
	        			list = goodList;
	        		}catch (Exception e) {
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
	

/***************下拉刷新分页查询*********************************/



	@Override
	public void onRefresh() {
		refresh(false);
	}
	
	/**
	 * ifWaiting only controls the full-screen overlay; onRefresh passes false.
	 */
	private void refresh(boolean ifWaiting){
		if (Utils.isNetworkConnected(this)){
			if (ifWaiting){
				waiting = new Waiting(this, top.getHeight());
				waiting.show();
			}
			new Thread(new Runnable() {
		        public void run() {    
		            List<Map<String, Object>> list = loadData(true);
		        	try{
			        	Message msg = mHandler.obtainMessage(WHAT_DID_REFRESH);
			        	msg.obj = list; 
			    		msg.sendToTarget();
		        	}catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        }
		    }).start();
		}else{
			Utils.displayToast(GoodsActivity.this, Utils.netWorkNoMsg);
			// With no network, the pending pull still has to be closed, or the view stays in its
			// refreshing state.
			goodPullDownView.notifyDidRefresh();
		}
	}

	@Override
	public void onMore() {
		if (Utils.isNetworkConnected(this)){
			new Thread(new Runnable() {
		        public void run() {    
		            List<Map<String, Object>> list = loadData(false);
		        	try{
		        		
					    Message msg = mHandler.obtainMessage(WHAT_DID_MORE);
					    msg.obj = list; 
					    msg.sendToTarget();
		        	}catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        }
		    }).start();
		}else{
			Utils.displayToast(GoodsActivity.this, Utils.netWorkNoMsg);
			// Closes the pending "more" state, which MyHandler would otherwise do.
			goodPullDownView.notifyDidMore();
		}
	}
	
	/**
	 * Runs on a worker thread and moves the paging counters itself. A refresh saves the page in
	 * goodOldPage, resets it to 0 and asks for rows 0 to 20. A "more" bumps the page first, so
	 * going from 0 to 1 asks for 20 to 40. Any exception returns null, which MyHandler treats as
	 * failure.
	 */
	private List<Map<String, Object>> loadData(boolean ifRefresh){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		try {
			int startNum = 0;
			int endNum = 0;
			if (ifRefresh){
				goodRefreshNum++;
				startNum = 0;
				endNum = goodPageNum;
				goodOldPage = goodPage;
				goodPage = 0;
			}else{
				goodPage++;
				startNum = goodPage*goodPageNum;
				endNum = (goodPage+1)*goodPageNum;
			}
			
			int collectNum = goodPageNum;
			if (goodRefreshNum > 0){
				String[][] soapRequests = {	{"MemberId",Utils.getMemberId(this)},
											{"CollectType",collectType},
											{"StartNum",String.valueOf(startNum)},
											{"EndNum",String.valueOf(endNum)}
				};
				list = SoapObjectUtils.getSoapList("getCollect", soapRequests);
			}else{//取本地数据库
				// Before any refresh, startNum is used as the offset and collectNum (one page) as
				// the row count.
				list = dbMgr.getCollect(new String[]{Utils.getMemberId(GoodsActivity.this)}, 
						collectType,
						startNum,collectNum);
			}
		} catch (Exception e) {
			list = null;
			e.printStackTrace();
		}
		return list;
	}
	
	
	/**
	 * Outside delete mode, it opens the dialog on the row's data in edit mode. In delete mode, it
	 * toggles the row's checkbox, stores the state in GoodAdapter.isSelected and keeps the
	 * select-all icon in step. The row view is found by position minus first visible position, so
	 * the row must be on screen.
	 */
	public void updateGood(int index){
		
		if (optStatus != 2){
			optStatus = 1;
			updateIndex = index;
			goodDialog.refresh(goodList.get(index));
			goodDialog.show();
		}else{
			GoodAdapter.GoodView gv = (GoodAdapter.GoodView) goodListView.getChildAt(index - goodListView.getFirstVisiblePosition()).getTag();
			gv.good_checkbox.toggle();
			GoodAdapter.isSelected.put(index, gv.good_checkbox.isChecked());
			if (gv.good_checkbox.isChecked()){
				// A newly checked row turns select-all on only if a scan finds no unchecked row;
				// unchecking any row turns it off.
				int someUnchecked = 0;
				for (int i=0;i<goodList.size();i++){
					if (!GoodAdapter.isSelected.get(i)){
						someUnchecked=1;
						break;
					}
				}
				if (someUnchecked==0 && !ifAllCheck){
					ifAllCheck = true;
					top_right.setBackgroundResource(R.drawable.top_check2);
				}
			}else{
				if (ifAllCheck){
					ifAllCheck = false;
					top_right.setBackgroundResource(R.drawable.top_check);
				}
			}
		}
	}
	
	/**
	 * Enters delete mode only once. It turns off pull refresh, redraws the rows, then calls
	 * updateGood (now in mode 2) to select the pressed row, and swaps the layout.
	 */
	public void startDel(int index){
		if (optStatus !=2){
			goodPullDownView.setMEnableRefresh(false);
			optStatus=2;
			goodAdapter.refresh(goodList); 
			updateGood( index);
			updateLayout();
		}
	}
	
	public void delCollect(){
		boolean ifCheck = false;
		goods = "";
		for (int i=0;i<goodList.size();i++){
			if (GoodAdapter.isSelected.get(i)){
				ifCheck = true;
				goods += "'" +goodList.get(i).get("GOODS_NAME") + "'##";
			}
		}
		if (ifCheck){ 
			// For names A and B the loop builds "'A'##'B'##", and this cut leaves "'A'##'B'".
			goods = goods.substring(0, goods.length()-2);
			confirmDialog.show();
		}else{
			Utils.displayToast(this, "您还没有选择要删除的货物！");
		}
	}
	
	/**
	 * Chooses method, log type and remark by optStatus: setCollect/C, updateCollect/U or
	 * delCollect/D. Every field is sent each time. OldGoodName is filled only in edit mode, from
	 * the row at index before it changes. A thrown exception returns null, which UpdateHandler
	 * reports as a network error.
	 */
	private List<Map<String, Object>> updateData(int index) {
		try {
			String methodName = "setCollect";
			String oldGoodName = "";
			//日志记录 
			String optType = "C";
			String remark = "新增常用货物 - " + goodMap.get("GOODS_NAME");
			if (optStatus == 1) {
				optType = "U";
				methodName = "updateCollect";
				remark = "修改常用货物 - " + goodMap.get("GOODS_NAME");
				oldGoodName = String.valueOf(goodList.get(index).get("GOODS_NAME"));
			}else if (optStatus == 2) {
				optType = "D";
				methodName = "delCollect";
				remark = "删除常用货物 - ";
			}
			// 提交数据
			String[][] request = {{"OldGoodName",oldGoodName},
					{"GoodName", String.valueOf(goodMap.get("GOODS_NAME"))},
					{"Goods",goods},
					{"MemberId", Utils.getMemberId(this)},
					{"CollectType",collectType},
					{"OptMobile","1"},
					{"OptModel","9"},
					{"OptType",optType},
					{"DataSource","1"},
					{"Remark",remark},
					{"OptUser",Utils.getMemberId(this)},
					{"AppImei",Utils.imeiNum},
					{"AppWidth",String.valueOf(Utils.widthPixels)},
					{"AppHeight",String.valueOf(Utils.heightPixels)}
			};
			
			return SoapObjectUtils.getSoapList(methodName, request);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Runs only after the server reported success, keeping the database and the list in step with
	 * it.
	 */
	private void setCollect(int index){
		
		if (optStatus == 1){
			//数据库
			dbMgr.updateCollect(new Object[]{goodMap.get("GOODS_NAME"), 
					goodList.get(index).get("GOODS_NAME"), 
					Utils.getMemberId(this)}, 
					collectType);
			//列表
			goodList.remove(index);
			goodList.add(index, goodMap);
		}else if (optStatus == 2){
			// Walks backwards so removing a row does not shift the indexes still to be checked.
			for (int i=goodList.size()-1;i>=0;i--){
				if (GoodAdapter.isSelected.get(i)){
					//数据库 
					dbMgr.delCollect(new Object[]{goodList.get(i).get("GOODS_NAME"), 
							Utils.getMemberId(this)}, 
							collectType);
						//列表
							goodList.remove(i);
				}
			}
		}else{
			// Adding a name that already exists removes the old copy from the database and the
			// list first, so the entry moves to the top instead of appearing twice.
			for (Map<String, Object>  map : goodList) {
				if (String.valueOf(map.get("GOODS_NAME")).equals(String.valueOf(goodMap.get("GOODS_NAME")))){
					//数据库
					dbMgr.delCollect(new Object[]{goodMap.get("GOODS_NAME"), 
							Utils.getMemberId(this)}, 
							collectType);
					//列表
					goodList.remove(map);
					// Stops right after the removal, since continuing the for-each over a changed
					// list would throw ConcurrentModificationException.
					break;
				}
			}
			//列表
			goodList.add(0,goodMap);
			
			//数据库
			dbMgr.setCollect(new Object[]{String.valueOf(goodMap.get("GOODS_NAME")), 
					Utils.getMemberId(this), 
					Utils.getCurrDate("yyyy-MM-dd HH:mm:ss")}, 
					collectType);
		}
		//列表
		goodAdapter.refresh(goodList);
		
		if (goodDialog != null && goodDialog.isShowing()){
			goodDialog.dismiss();
		}
		
		//提示信息
		if (goodList.size() > 0){ 
			no_good_text.setVisibility(View.GONE);
		}else{
			no_good_text.setVisibility(View.VISIBLE);
			// Deleting the last row leaves delete mode by itself, because no row is left to
			// select.
			if (optStatus == 2){
				goodPullDownView.setMEnableRefresh(true);
				optStatus =0;
				updateLayout();
			}
		}
	}
	
	/**
	 * Delete mode shows the select-all button and turns the bottom button into delete. Other modes
	 * hide it, restore add and clear every selection.
	 */
	private void updateLayout(){
		if (optStatus == 2){
			top_right.setVisibility(View.VISIBLE);
			good_add.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bottom_del, 0, 0);
			good_add.setText(R.string.del_check_text);
		}else{
			top_right.setVisibility(View.INVISIBLE);
			good_add.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bottom_add, 0, 0);
			good_add.setText(R.string.add_good);
			ifAllCheck = false;
			top_right.setBackgroundResource(R.drawable.top_check);
			goodAdapter.checkAll(ifAllCheck);
		}
		
	}
	
	/**
	 * In delete mode, back only leaves that mode. Otherwise it closes the database and ends the
	 * screen.
	 */
	private void back(){
		if (optStatus == 2){
			goodPullDownView.setMEnableRefresh(true);
			optStatus=0;
			updateLayout();
		}else{
			dbMgr.closeDB();
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Only the first back event is consumed and returns true; repeats from a held key go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	back();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbMgr.closeDB();
	}

 
}
