/*
 * Shows the member's saved lines (start and end station pairs, collect type "3") in a pull-down
 * list and lets the user add, edit and delete them. Reads run on worker threads and post their
 * lists to MyHandler. MyHandler updates lineList and the adapter, and after a server refresh it
 * also writes the rows to the local DBManager copy. Writes go through updateData on a worker
 * thread to UpdateHandler, which applies them locally through setCollect when the server answers
 * "success". The shared field optStatus picks the mode for the click handlers, updateData and
 * setCollect: 0 adds, 1 edits the row at updateIndex, 2 deletes the rows checked in
 * LineAdapter.isSelected.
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

import com.telrelor.adaptor.my.LineAdapter;
import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.ConfirmDialog;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.dialog.my.LineDialog;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;
import com.telrelor.widget.pullDown.PullDownView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pull-down callbacks onRefresh and onMore start the network reads; row actions come in
 * through the public methods updateLine and startDel.
 */
public class LineActivity extends Activity implements PullDownView.OnPullDownListener, AdapterView.OnItemClickListener {
	private ImageButton top_back, top_right;
	private DBManager dbMgr;
	
	/**
	 * Each map holds START_STATION, START_STATION_DESC, END_STATION and END_STATION_DESC as used
	 * here. The list is replaced wholesale on load and refresh, so every change is handed to the
	 * adapter again through lineAdapter.refresh.
	 */
	private List<Map<String, Object>> lineList = new ArrayList<Map<String, Object>>();
	private TextView no_line_text;
	private PullDownView linePullDownView;
	private ListView lineListView;
	private LineAdapter lineAdapter;
	private Waiting waiting;
	private LineDialog lineDialog;
	private Button line_add;
	
	/**
	 * Zero-based page index. Page p covers rows p*linePageNum to (p+1)*linePageNum, so page 2 with
	 * 20 per page asks for rows 40 to 60.
	 */
	private int linePage = 0;
	private int lineOldPage = 0; //刷新前的页码，刷新失败时恢复
	private int linePageNum = 20;
	/**
	 * Counts refreshes sent to the server. While it is zero, paging reads the local database
	 * instead, and MyHandler does not write results back to it.
	 */
	private int lineRefreshNum = 0;
	
	/**
	 * Sent with every database and server call made here.
	 */
	private String collectType = "3";
	/**
	 * Message what codes for MyHandler; each one picks which PullDownView notify call ends the
	 * request.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	/**
	 * Line being added or edited. It is filled from LineDialog.getData on submit and later put
	 * into lineList as it is by setCollect.
	 */
	private Map<String, Object> lineMap = new HashMap<String, Object>();
	public int optStatus = 0; //0-不操作，1-修改，2-删除
	/**
	 * Row being edited. It is set by updateLine and sent as the Message what to UpdateHandler,
	 * which passes it on to setCollect.
	 */
	private int updateIndex = 0;
	private ConfirmDialog confirmDialog;
	private RelativeLayout top;
	/**
	 * Mirrors the top-right select-all icon: true shows top_check2, false shows top_check.
	 */
	private boolean ifAllCheck = false;
	/**
	 * Holds the "##"-joined start and end stations of the checked rows, built by delCollect and
	 * sent by updateData in delete mode.
	 */
	private String[] lines = new String[2];
	/**
	 * Both handlers are built during construction on the main thread, so their messages are
	 * handled there, where the views may be changed.
	 */
	private Handler mHandler = new MyHandler(this);
	private Handler mUpdateHandler = new UpdateHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_line);
		((TextView) findViewById(R.id.main_title)).setText("常用线路");
		
		top_back = (ImageButton) findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);
		top_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
			
		});
		top_right = (ImageButton) findViewById(R.id.top_right);
		top_right.setBackgroundResource(R.drawable.top_check);
		// Flips select-all and pushes it to every row through lineAdapter.checkAll; updateLayout
		// shows this button in delete mode and hides it otherwise.
		top_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ifAllCheck){
					ifAllCheck = false;
					top_right.setBackgroundResource(R.drawable.top_check);
				}else{
					ifAllCheck = true;
					top_right.setBackgroundResource(R.drawable.top_check2);
				}
				lineAdapter.checkAll(ifAllCheck);
			}
			
		});
		
		no_line_text = (TextView) findViewById(R.id.no_line_text);
		dbMgr = new DBManager(this);
		
		linePullDownView = (PullDownView) findViewById(R.id.line_list_view);
		linePullDownView.setOnPullDownListener(this);
		lineListView = linePullDownView.getListView();
		
		lineListView.setSelector(new ColorDrawable(Color.TRANSPARENT)); //去掉listview的背景色
		lineAdapter = new LineAdapter(this, lineList);
		lineListView.setAdapter(lineAdapter);
		linePullDownView.enableAutoFetchMore(true, 1);
		
		// Starts the first read from the local database; its result arrives later through
		// MyHandler as WHAT_DID_LOAD_DATA.
		loadLineData();
		
		top = (RelativeLayout) findViewById(R.id.top);
		
		// lineDialog gets clickListener, so its submit and hide buttons land in that listener.
		lineDialog = new LineDialog(this, clickListener, lineMap);
		line_add = (Button) findViewById(R.id.line_add);
		line_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In delete mode the bottom button deletes the checked rows; otherwise it opens
				// the dialog with blank fields for a new line.
				if(optStatus == 2){
					delCollect();
				}else{
					optStatus = 0; //去掉删除的状态，变为不操作状态
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("START_STATION_DESC", "");
					map.put("START_STATION", "");
					map.put("END_STATION_DESC", "");
					map.put("END_STATION", "");
					lineDialog.refresh(map);
					lineDialog.show();
				}
			}
			
		});
		
		// Its buttons go to confirmListener; only the ensure button starts the delete.
		confirmDialog = new ConfirmDialog(this, confirmListener, R.drawable.msg_warn_big2, "您确定要删除所选线路信息？");
	}
	
	/**
	 * 一进来即加载数据
	 */
	private void loadLineData(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// A failed read sends null, so MyHandler shows the failure instead of clearing the
				// stored lines.
				List<Map<String, Object>> list = null;
				try {
					// Reads page linePage from the local database: offset linePage*linePageNum, at
					// most linePageNum rows, so rows 0 to 19 at start.
					lineList = dbMgr.getCollect(new String[] {Utils.getMemberId(LineActivity.this)}, collectType, linePage * linePageNum, linePageNum);
					list = lineList;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The message is sent even on failure, so the pull-down view still hears that the
				// load is over.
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
	
	private void refresh(final boolean ifWaiting){
		// Without a network the refresh is ended at once, so the pull-down view is told the
		// refresh is over.
		if(Utils.isNetworkConnected(this)){
			// onRefresh passes false, so a pull gesture shows no Waiting dialog.
			if(ifWaiting){
				waiting = new Waiting(this, top.getHeight());
				waiting.show();
			}
			new Thread(new Runnable(){
	            @Override
	            public void run() {
	            	// loadData(true) resets paging to page 0; a null list marks failure for
	            	// MyHandler.
	            	List<Map<String, Object>> list = loadData(true);
	            	try {
	        			Message msg = mHandler.obtainMessage(WHAT_DID_REFRESH);
	        			msg.obj = list;
	        			msg.sendToTarget();
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		} 
	            }
	        }).start();
		}else{
			Utils.displayToast(this, Utils.netWorkNoMsg);
			linePullDownView.notifyDidRefresh();
		}
	}

	@Override
	public void onMore() {
		// Same shape as refresh, but loadData(false) moves to the next page and the reply is
		// WHAT_DID_MORE, which appends.
		if(Utils.isNetworkConnected(this)){
			new Thread(new Runnable(){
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
			linePullDownView.notifyDidMore();
		}
	}
	
	/**
	 * 根据soap结构请求数据
	 * @param ifRefresh 是否刷新
	 * @return
	 */
	private List<Map<String, Object>> loadData(boolean ifRefresh){
		List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();
		try {
			int begNum = 0;
			int endNum = 0;
			if(ifRefresh){
				// The count goes up before the request. MyHandler takes it back down when the
				// result is null, so a failed first refresh falls back to local paging, and puts
				// back the page of the rows still shown.
				lineRefreshNum++;
				// A refresh always asks for the first page: rows 0 to 20 with 20 per page.
				begNum = 0 * linePageNum;
				endNum = (1) * linePageNum;
				lineOldPage = linePage;
				linePage = 0;
			}else{
				// The page moves before the request; MyHandler undoes it on failure or when the
				// page comes back empty. From page 1, linePage becomes 2 and the server is asked
				// for rows 40 to 60.
				linePage++;
				begNum = linePage * linePageNum;
				endNum = (linePage + 1) * linePageNum;
			}
			int pageNum = linePageNum;
			// The server gets begin and end row numbers, while the local database gets an offset
			// and a count, such as 40 and 20.
			if(lineRefreshNum > 0){ 
				String[][] reqArray = {
						{"MemberId", Utils.getMemberId(this)},
						{"CollectType", this.collectType},
						{"StartNum", String.valueOf(begNum)},
						{"EndNum", String.valueOf(endNum)}
				};
				datalist = SoapObjectUtils.getSoapList("getCollect", reqArray);
			}else{
				datalist = dbMgr.getCollect(new String[] {Utils.getMemberId(this)}, this.collectType, begNum, pageNum);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Null rather than an empty list tells MyHandler the read failed, so it rolls back
			// paging instead of clearing the list.
			datalist = null;
		}
		return datalist;
	}
	
	/**
	 * Applies read results on the main thread: null means failure, an empty list means no rows,
	 * and anything else is new data.
	 */
	private static class MyHandler extends Handler
    {
        private final LineActivity mActivity;

        public MyHandler(LineActivity activity)
        {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // A reply that comes after the screen was left is dropped: the database is closed.
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed())
            {
                if (mActivity.waiting != null && mActivity.waiting.isShowing()) {
					mActivity.waiting.dismiss();
				}
                if(msg.obj != null){
                	List<Map<String, Object>> list = (List<Map<String, Object>>) msg.obj;
                	if(list.size() > 0){
                		boolean ifRefresh = false;
                		// A refresh replaces the list and turns load-more back on, and a more-page
                		// appends. The initial load already set lineList on its worker thread, so
                		// here it is only redrawn.
                		if(msg.what == WHAT_DID_REFRESH){
                			mActivity.lineList = list;
                			ifRefresh = true;
                			mActivity.linePullDownView.ifShowMore(true);
                		}else if(msg.what == WHAT_DID_MORE){
                			mActivity.lineList.addAll(list);
                		}
                		if(mActivity.lineRefreshNum > 0){ //已从服务器取数，则同步到本地数据库
                    		mActivity.dbMgr.refresh(list, mActivity.collectType, ifRefresh);
                    	}
                		mActivity.lineAdapter.refresh(mActivity.lineList);
                		mActivity.no_line_text.setVisibility(View.GONE);
                	}else{
                		// An empty more-page means the end: load-more is hidden and linePage goes
                		// back to the last page that had rows.
                		if(msg.what == WHAT_DID_MORE){
                			mActivity.linePullDownView.ifShowMore(false);
                			mActivity.linePage--;
                		}else{
                			// An empty load or refresh clears the list, the adapter and the stored
                			// rows, and shows the empty text.
                			mActivity.lineList = new ArrayList<Map<String, Object>>();
                			mActivity.lineAdapter.refresh(mActivity.lineList);
                			mActivity.dbMgr.refresh(mActivity.lineList, mActivity.collectType, true);
                			mActivity.no_line_text.setVisibility(View.VISIBLE);
                		}
                	}
        		}else{ //null则提示网络失败信息
        			if(msg.what == WHAT_DID_REFRESH){
                		mActivity.lineRefreshNum--;
                		// Restores the page saved in loadData, so a later load-more continues
                		// after the rows still shown. If page 3 was shown, 3 comes back and the
                		// next more asks for page 4.
                		mActivity.linePage = mActivity.lineOldPage;
                	}else if(msg.what == WHAT_DID_MORE){
                		mActivity.linePage--;
                	}
        			Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
        		}
                
                // Runs on success, empty result and failure alike, so the pull-down view always
                // leaves its loading state.
                switch (msg.what){
                case WHAT_DID_LOAD_DATA:
                	mActivity.linePullDownView.notifyDidLoad();
                	break;
                case WHAT_DID_REFRESH:
                	mActivity.linePullDownView.notifyDidRefresh();
                	break;
                case WHAT_DID_MORE:
                	mActivity.linePullDownView.notifyDidMore();
                	break;
                }
            }
        }
	}	
	
	/**
	 * Outside delete mode, a row tap opens the dialog to edit that row and sets optStatus to 1. In
	 * delete mode it toggles the row's checkbox and keeps the select-all icon in step.
	 */
	public void updateLine(int position){
		if(this.optStatus != 2){ //修改
			this.optStatus = 1;
			this.updateIndex = position;
			lineDialog.refresh(lineList.get(position));
			lineDialog.show();
		}else{
			int someUnchecked = 0;
			// Finds the row's view by its offset from the first visible row, so position must
			// refer to a row on screen; position 12 with first visible 10 reads child 2.
			LineAdapter.LineView holder = (LineAdapter.LineView) lineListView.getChildAt(position - lineListView.getFirstVisiblePosition()).getTag();
			holder.line_checkbox.toggle();
			LineAdapter.isSelected.put(position, holder.line_checkbox.isChecked());
			if(holder.line_checkbox.isChecked()){
				// Select-all turns on only when every row in lineList is checked; the first
				// unchecked row stops the scan.
				for (int i = 0; i < lineList.size(); i++) {
					if(!LineAdapter.isSelected.get(i)){
						someUnchecked = 1;
						break;
					}
				}
				if(someUnchecked == 0 && !ifAllCheck){
					ifAllCheck = true;
					top_right.setBackgroundResource(R.drawable.top_check2);
				}
			}else{
				// Unchecking any row turns select-all off.
				if(ifAllCheck){
					ifAllCheck = false;
					top_right.setBackgroundResource(R.drawable.top_check);
				}
			}			
		}
	}
	
	/**
	 * Enters delete mode and checks the given row at once through updateLine, which takes its
	 * delete branch because optStatus is already 2.
	 */
	public void startDel(int position){
		if(this.optStatus != 2){ //切换至删除状态
			// Pull-to-refresh stays off while in delete mode; leaving it turns it on again.
			linePullDownView.setMEnableRefresh(false);
			this.optStatus = 2;
			lineAdapter.refresh(lineList);
			updateLine(position);
			updateLayout();
		}
	}
	
	/**
	 * 线路弹窗按钮监听器
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			switch (v.getId()) {
			// checkData must pass first. The request runs off the main thread, and its reply goes
			// to UpdateHandler with updateIndex as what.
			case R.id.submit_btn: //新增或修改线路
				if(lineDialog.checkData()){
					if(Utils.isNetworkConnected(LineActivity.this)){
						// lineMap is replaced by the dialog data before the thread starts, because
						// updateData and later setCollect read it.
						lineMap = lineDialog.getData();
						waiting = new Waiting(LineActivity.this, top.getHeight());
                		waiting.show();
                		new Thread(){
    						@Override
    						public void run() {
    			    			// In add mode updateIndex is whatever the last edit left, but
    			    			// updateData and setCollect use it only when optStatus is 1.
    			    			Message msg = mUpdateHandler.obtainMessage(LineActivity.this.updateIndex);
    			    			msg.obj = updateData(LineActivity.this.updateIndex);
    			    			msg.sendToTarget();
    						}
    					}.start();
					}else{
						Utils.displayToast(LineActivity.this, Utils.netWorkNoMsg);
					}
				}
				break;
			case R.id.hide_img: //隐藏线路窗口
				lineDialog.dismiss();
				break;
			}
		}
	};
	
	/**
	 * Joins the checked rows' stations with "##". Rows A→B and C→D give "A##C##" and "B##D##", and
	 * the substring cuts the trailing "##". With nothing checked it only shows a toast.
	 */
	public void delCollect(){
		boolean ifCheck = false;
		String startStation = "";
		String endStation = "";
		for (int i = 0; i < lineList.size(); i++) {
			if (LineAdapter.isSelected.get(i)) {
				ifCheck = true;
				startStation += lineList.get(i).get("START_STATION") + "##";
				endStation += lineList.get(i).get("END_STATION") + "##";
			}
		}
		if(ifCheck){
			startStation = startStation.substring(0, startStation.length() - 2);
			endStation = endStation.substring(0, endStation.length() - 2);
			// Kept in lines for updateData, which runs only after the user confirms.
			this.lines[0] = startStation;
			this.lines[1] = endStation;
			confirmDialog.show();
		}else{
			Utils.displayToast(this, "您还没有选择要删除的线路！");
		}
	}
	
	/**
	 * 删除确认弹窗按钮监听器
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The dialog closes for any button; only confirm_ensure_btn starts the delete.
			confirmDialog.dismiss();
			switch (v.getId()) {
				case R.id.confirm_ensure_btn:
					if(Utils.isNetworkConnected(LineActivity.this)){
						waiting = new Waiting(LineActivity.this, top.getHeight());
	            		waiting.show();
	            		new Thread(){
							@Override
							public void run() {
				    			// what is 0 because the delete branch of setCollect ignores the
				    			// index and reads isSelected instead.
				    			Message msg = mUpdateHandler.obtainMessage(0);
				    			msg.obj = updateData(0);
				    			msg.sendToTarget();
							}
						}.start();
					}else{
						Utils.displayToast(LineActivity.this, Utils.netWorkNoMsg);
					}
					break;
			}
		}
	};
	
	/**
	 * 请求服务器新增、修改或删除常用线路
	 * @param position - 要修改的线路索引值
	 * @return 服务器返回的结果列表，异常时为null
	 */
	private List<Map<String, Object>> updateData(int position){
		// Stays null on any exception, which UpdateHandler reports as a network error.
		List<Map<String, Object>> datalist = null;
		try {
			String methodName = "setCollect";
			String optType = "C";
			String remark = "新增常用线路 - " + this.lineMap.get("START_STATION_DESC") + " - " + this.lineMap.get("END_STATION_DESC");
			String startStation = String.valueOf(this.lineMap.get("START_STATION"));
			String endStation = String.valueOf(this.lineMap.get("END_STATION"));
			String beforeStartStation = "";
			String beforeEndStation = "";
			// optStatus picks the server method and OptType. Add uses setCollect/C, and edit uses
			// updateCollect/U with the old stations from lineList[position]. Delete uses
			// delCollect/D with the joined station strings.
			if(optStatus == 1){
				optType = "U";
				methodName = "updateCollect";
				remark = "修改常用线路 - " + this.lineMap.get("START_STATION_DESC") + " - " + this.lineMap.get("END_STATION_DESC");
				beforeStartStation = String.valueOf(this.lineList.get(position).get("START_STATION"));
				beforeEndStation = String.valueOf(this.lineList.get(position).get("END_STATION"));
			}else if(optStatus == 2){ //删除线路
				optType = "D";
				methodName = "delCollect";
				startStation = this.lines[0];
				endStation = this.lines[1];
				remark = "删除常用线路";
			}
			// The old stations stay empty unless editing.
			String[][] reqArray = {
					{"OldStartStation", beforeStartStation},
					{"OldEndStation", beforeEndStation},
					{"StartStation", startStation},
					{"EndStation", endStation},
					{"StartStationDesc", String.valueOf(this.lineMap.get("START_STATION_DESC"))},
					{"EndStationDesc", String.valueOf(this.lineMap.get("END_STATION_DESC"))},
					{"MemberId", Utils.getMemberId(this)},
					{"CollectType", this.collectType},
					{"OptMobile", "1"},
					{"OptModel", "10"},
					{"OptType", optType},
					{"DataSource", "1"},
					{"Remark", remark},
					{"OptUser", Utils.getMemberId(this)},
					{"AppImei", Utils.imeiNum},
					{"AppWidth", String.valueOf(Utils.widthPixels)},
					{"AppHeight", String.valueOf(Utils.heightPixels)}
			};
			datalist = SoapObjectUtils.getSoapList(methodName, reqArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datalist;
	}
	
	/**
	 * Treats a reply as success only when its first row's res value is "success"; then setCollect
	 * applies the change locally with the index carried in what.
	 */
	private static class UpdateHandler extends Handler
    {
        private final LineActivity mActivity;

        public UpdateHandler(LineActivity activity)
        {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed())
            {
                if (mActivity.waiting != null && mActivity.waiting.isShowing()) {
					mActivity.waiting.dismiss();
				}
                
                // A reply whose first row lacks res throws here; the catch only logs it, so no
                // toast is shown.
                try {
                	if(msg.obj != null) {
            			List<Map<String, Object>> list = (List<Map<String, Object>>) msg.obj;
            			if(list.size() > 0){
            				String returnMsg = list.get(0).get("res").toString();
            				if("success".equals(returnMsg)){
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
	 * 常用线路新增、修改或删除
	 * @param index
	 */
	private void setCollect(int index){
		// An edit updates the stored row matched by its old stations and member, then puts lineMap
		// in at the same index.
		if(optStatus == 1){ //修改
			this.dbMgr.updateCollect(new Object[]{
					this.lineMap.get("START_STATION"), this.lineMap.get("START_STATION_DESC"),
					this.lineMap.get("END_STATION"), this.lineMap.get("END_STATION_DESC"),
					this.lineList.get(index).get("START_STATION"), this.lineList.get(index).get("END_STATION"),
					Utils.getMemberId(this)
			}, this.collectType);
			this.lineList.remove(index);
			this.lineList.add(index, this.lineMap);
		}else if(optStatus == 2){ //删除
			// Runs backwards so removing a row never shifts the indexes still to be checked;
			// isSelected is read by the positions from before the removal.
			for (int i = (this.lineList.size() - 1); i >= 0; i--) {
				if (LineAdapter.isSelected.get(i)) {
					this.dbMgr.delCollect(new Object[]{this.lineList.get(i).get("START_STATION"), this.lineList.get(i).get("END_STATION"), Utils.getMemberId(this)}, collectType);
					this.lineList.remove(i);
				}
			}
		}else{ //新增
			// A new line that matches an existing start and end is first removed from the database
			// and the list, so it is stored once and moves to the top. The break is needed because
			// the list changed during the loop.
			for (Map<String, Object> map : this.lineList) {
				if(
					String.valueOf(map.get("START_STATION")).equals(String.valueOf(this.lineMap.get("START_STATION")))
					&&
					String.valueOf(map.get("END_STATION")).equals(String.valueOf(this.lineMap.get("END_STATION")))
				){
					this.dbMgr.delCollect(new Object[]{this.lineMap.get("START_STATION"), this.lineMap.get("END_STATION"), Utils.getMemberId(this)}, collectType);
					this.lineList.remove(map);
					break;
				}
			}
			this.lineList.add(0, this.lineMap);
			// Stored with the current time formatted as text.
			this.dbMgr.setCollect(new Object[]{
					this.lineMap.get("START_STATION"), this.lineMap.get("START_STATION_DESC"),
					this.lineMap.get("END_STATION"), this.lineMap.get("END_STATION_DESC"),
					Utils.getMemberId(this), Utils.getCurrDate("yyyy-MM-dd HH:mm:ss")
			}, this.collectType);
		}
		lineAdapter.refresh(this.lineList);
		if(lineDialog != null && lineDialog.isShowing()){
			lineDialog.dismiss();
		}
		if(lineList.size() > 0){
			no_line_text.setVisibility(View.GONE);
		}else{
			no_line_text.setVisibility(View.VISIBLE);
			// Deleting the last row leaves delete mode, turns refresh back on and restores the
			// bottom button.
			if(optStatus == 2){
				linePullDownView.setMEnableRefresh(true);
				this.optStatus = 0;
				updateLayout();
			}
		}
	}
	
	/**
	 * 更改删除状态后按钮状态随之变化
	 */
	private void updateLayout(){
		if(optStatus == 2){ //如果当前状态为删除，则更换按钮显示文字
			top_right.setVisibility(View.VISIBLE);
			// The bottom button becomes the delete button; its click handler checks optStatus to
			// choose delete over add.
			line_add.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bottom_del, 0, 0);
			line_add.setText(R.string.del_check_text);
		}else{
			top_right.setVisibility(View.INVISIBLE);
			line_add.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bottom_add, 0, 0);
			line_add.setText(R.string.add_xianlu_text2);
			//切换至非删除状态，则修改为未全选状态
			ifAllCheck = false;
			top_right.setBackgroundResource(R.drawable.top_check);
			lineAdapter.checkAll(ifAllCheck);
		}
	}
	
	/**
	 * In delete mode, back only exits delete mode. Otherwise the DB is closed and the activity
	 * finishes; onDestroy closes it on any other way out.
	 */
	private void back(){
		if(optStatus == 2){
			linePullDownView.setMEnableRefresh(true);
			this.optStatus = 0;
			updateLayout();
		}else{
			dbMgr.closeDB();
			this.finish();
		}
	}
	
	/**
	 * 物理返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean value = true;
		// Only the first back key event is handled here; repeats and other keys get the default
		// handling. Returning true skips the default finish, so back() decides.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			back();
		}else{
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbMgr.closeDB();
	}
	
}
