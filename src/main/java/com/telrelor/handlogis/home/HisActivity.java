/*
 * Shows two history lists for the signed-in member, orders under collect type "1" and shipments
 * under "5", with a tab switch that slides one list out and the other in. Each list first reads
 * pages of ten from the local DBManager cache. A pull-down refresh, a retry tap or a non-zero
 * "hisNum" extra asks the SOAP "getCollect" service instead; from then on page loads also go to
 * the server and replies are written back to the cache. Work runs on plain threads, and every
 * reply is posted to MyHandler for list loads or to ToggleHandler for collect and status toggles,
 * which update the shared lists and adapters on the main thread.
 */
package com.telrelor.handlogis.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.adaptor.home.HisFahuoAdapter;
import com.telrelor.adaptor.home.HisOrderAdapter;
import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.R;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;
import com.telrelor.widget.pullDown.PullDownView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The activity is the pull-down listener for both lists; onRefresh and onMore act on whichever
 * list collectType selects when they run.
 */
public class HisActivity extends Activity implements PullDownView.OnPullDownListener, AdapterView.OnItemClickListener{
	private PullDownView orderPullDownView;
	private ListView orderListView;
	private PullDownView shipPullDownView;
	private ListView shipListView;
	private HisOrderAdapter hisOrderAdapter;
	private HisFahuoAdapter hisFahuoAdapter;
	private DBManager dbMgr;
	private TextView msg_text;
	private RelativeLayout no_msg;
	private RelativeLayout no_msg_btn;
	private RelativeLayout top;
	private RelativeLayout order_switch;
	private ImageView his_order_img;
	private TextView  his_order_text;
	private RelativeLayout fahuo_switch;
	private ImageView his_fahuo_img;
	private TextView  his_fahuo_text;
	private TranslateAnimation order_out_ta;
	private TranslateAnimation order_in_ta;
	private TranslateAnimation fahuo_out_ta;
	private TranslateAnimation fahuo_in_ta;
	private ImageButton top_back;
	private Waiting waiting;
	/**
	 * Rows shown in the order list. It is replaced wholesale on a first load or refresh and
	 * appended to on page loads, so adapters are always refreshed with the current reference.
	 */
	private List<Map<String,Object>> orderList=new ArrayList<Map<String,Object>>();
	/**
	 * Zero-based index of the last order page loaded. onMore raises it before asking, and
	 * MyHandler lowers it again when that page comes back empty or fails.
	 */
	private int orderPage=0;
	private int orderPageNum=10;
	/**
	 * Count of order refreshes requested and not failed. While it is zero, loadData reads the
	 * local cache and MyHandler writes nothing back.
	 */
	private int orderRefreshNum=0;
	/**
	 * Set when the order list gets rows and cleared when a first load or refresh returns none;
	 * updateSwitchStyle uses it to show or hide the empty message.
	 */
	private boolean ifOrderData=false;
	private List<Map<String,Object>> shipList=new ArrayList<Map<String,Object>>();
	private int shipPage=0;
	private int shipPageNum=10;
	private int shipRefreshNum=0;
	/**
	 * Starts true so the empty message stays hidden until the first shipment load reports no rows.
	 */
	private boolean ifFahuoData=true;
	/**
	 * Makes only the first switch to the shipment tab trigger its local load.
	 */
	private boolean ifFirstFahuo=true;
	/**
	 * Selected tab: "1" for orders, "5" for shipments. onRefresh, onMore and MyHandler all act on
	 * the list this names at the moment they run.
	 */
	private String collectType="1";
	/**
	 * Read from the launching intent's "hisNum" extra; when not empty and not "0", the first order
	 * load is followed by a server refresh.
	 */
	private String hisNum;
	/**
	 * Message codes for MyHandler; ToggleHandler uses what for a list position instead.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
    private Handler mHandler = new MyHandler(this);
    private Handler mToggleHandler = new ToggleHandler(this);    
	 
	  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_his);
		TextView title=(TextView)this.findViewById(R.id.main_title);
		title.setText("历史记录");
		top_back=(ImageButton)this.findViewById(R.id.top_back);
		top_back.setVisibility(View.VISIBLE);
		top_back.setOnClickListener(new View.OnClickListener() {				
			
			@Override
			public void onClick(View v) {
				back();						
			}
		});	
		no_msg=(RelativeLayout)this.findViewById(R.id.no_msg);
		msg_text=(TextView)this.findViewById(R.id.msg_text);
		msg_text.getPaint().setFakeBoldText(true);		
		no_msg_btn=(RelativeLayout)this.findViewById(R.id.no_msg_btn);		
		RelativeLayout.LayoutParams msgParam=(RelativeLayout.LayoutParams)no_msg_btn.getLayoutParams();
		// The retry button takes a third of the screen width.
		msgParam.width=Utils.widthPixels/3;
		no_msg_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// MyHandler puts the normal colour back when it dismisses the waiting dialog; refresh
				// does it when offline.
				v.setBackgroundColor(HisActivity.this.getResources().getColor(R.color.bottom_btn_bg2));
				refresh(true);
			}
		});						
        addSwitchEvent();
        dbMgr=new DBManager(this);
        
        orderPullDownView=(PullDownView)findViewById(R.id.order_list_view);
        orderPullDownView.setOnPullDownListener(this);
        orderListView=orderPullDownView.getListView();
        orderListView.setDividerHeight(10);
        orderListView.setOnItemClickListener(this);
		hisOrderAdapter=new HisOrderAdapter(this,orderList);
		orderListView.setAdapter(hisOrderAdapter);

		orderPullDownView.enableAutoFetchMore(true, 1);	
		// Orders load from the cache at once; shipments wait until their tab is first opened.
		loadOrderData();
        
		shipPullDownView=(PullDownView)findViewById(R.id.fahuo_list_view);
        shipPullDownView.setOnPullDownListener(this);
        shipListView=shipPullDownView.getListView();
        // A transparent selector, so tapped shipment rows show no highlight.
        shipListView.setSelector(new ColorDrawable(0));		
		hisFahuoAdapter=new HisFahuoAdapter(this,shipList);
		shipListView.setAdapter(hisFahuoAdapter);
		shipPullDownView.enableAutoFetchMore(true, 1);
		
		top=(RelativeLayout)this.findViewById(R.id.top);
	}
	
	  private void addSwitchEvent(){
		  order_switch=(RelativeLayout)findViewById(R.id.order_switch); 
		  his_order_img=(ImageView)findViewById(R.id.his_order_img); 
		  his_order_text=(TextView)findViewById(R.id.his_order_text);
		  fahuo_switch=(RelativeLayout)findViewById(R.id.fahuo_switch); 
		  his_fahuo_img=(ImageView)findViewById(R.id.his_fahuo_img);
		  his_fahuo_text=(TextView)findViewById(R.id.his_fahuo_text);
		  // Orders slide in from and out to the left, shipments from and out to the right, each
		  // over the full screen width in 500 ms.
		  order_out_ta=new TranslateAnimation(0.0f, -Utils.widthPixels, 0.0f, 0.0f);
		  order_out_ta.setDuration(500);
		  order_in_ta=new TranslateAnimation(-Utils.widthPixels, 0.0f, 0f, 0.0f);
		  order_in_ta.setDuration(500);
		  fahuo_out_ta=new TranslateAnimation(0.0f, Utils.widthPixels, 0.0f, 0.0f);
		  fahuo_out_ta.setDuration(500);
		  fahuo_in_ta=new TranslateAnimation(Utils.widthPixels, 0.0f, 0f, 0.0f);
		  fahuo_in_ta.setDuration(500);
		  order_switch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap on the tab already shown does nothing.
				if(!"1".equals(collectType)){
					collectType="1";			
					updateSwitchStyle();
				}
			}
		   });
		  fahuo_switch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!"5".equals(collectType)){
						collectType="5";
						if(ifFirstFahuo){
							ifFirstFahuo=false;
							// collectType is already "5" here, so MyHandler treats the reply as
							// shipment data.
							loadShipData();
						}
						updateSwitchStyle();
				    }
				}
			});
	  }
	
	    /**
	     * Restyles both tab headers, animates the two lists and shows the empty message only when
	     * the newly selected list has no data.
	     */
	    private void updateSwitchStyle(){
		    if("1".equals(collectType)){
		    	his_order_img.setImageResource(R.drawable.reg_bottom_triangle);
		    	his_order_text.setTextColor(getResources().getColor(R.color.order_color2));
		    	his_fahuo_img.setImageResource(R.drawable.reg_top_triangle);
		    	his_fahuo_text.setTextColor(getResources().getColor(R.color.order_color));
		    	orderPullDownView.setVisibility(View.VISIBLE);
		    	orderPullDownView.startAnimation(order_in_ta);
		    	shipPullDownView.startAnimation(fahuo_out_ta);		    
		    	if(!ifOrderData){
		    		msg_text.setText(R.string.no_order_msg);
			    	no_msg.setVisibility(View.VISIBLE);
		    	}else{
		    		no_msg.setVisibility(View.GONE);
		    	}	    			    	
		    	shipPullDownView.setVisibility(View.GONE);	    	
		     }else{
		    	shipPullDownView.setVisibility(View.VISIBLE);
		    	his_order_img.setImageResource(R.drawable.reg_top_triangle);
		    	his_order_text.setTextColor(getResources().getColor(R.color.order_color));
		    	his_fahuo_img.setImageResource(R.drawable.reg_bottom_triangle);
		    	his_fahuo_text.setTextColor(getResources().getColor(R.color.order_color2));
		    	orderPullDownView.startAnimation(order_out_ta);
		    	shipPullDownView.startAnimation(fahuo_in_ta);	
		    	if(!ifFahuoData){
		    		msg_text.setText(R.string.no_fahuo_msg);
			    	no_msg.setVisibility(View.VISIBLE);
		    	}else{
		    		no_msg.setVisibility(View.GONE);
		    	}
		    	orderPullDownView.setVisibility(View.GONE);			    
		   }
	    }
		
	private void loadOrderData(){
		// hisNum is read before the thread starts, so it is set by the time MyHandler handles this
		// load.
		hisNum=getIntent().getStringExtra("hisNum");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// Reads the first page (offset orderPage*orderPageNum, ten rows) from the
					// cache straight into orderList; if the read throws, the previous list is
					// posted instead.
					orderList=dbMgr.getCollect(new String[]{Utils.getMemberId(HisActivity.this)},collectType,orderPage*orderPageNum,orderPageNum);
				}catch(Exception e){e.printStackTrace();}
				Message msg = mHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = orderList;
				msg.sendToTarget();
			}
		}).start();
	}
	
	private void loadShipData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// Always reads collect type "5", whatever collectType holds when the thread
					// runs.
					shipList=dbMgr.getCollect(new String[]{Utils.getMemberId(HisActivity.this)},"5",shipPage*shipPageNum,shipPageNum);
				}catch(Exception e){e.printStackTrace();}
				Message msg = mHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = shipList;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * Toggles IF_COLLECT of orderList[position]. The reply goes to ToggleHandler with the position as
	 * `what` and 1 as `arg1`.
	 */
	public void updateCollect(int position){
		if(Utils.isNetworkConnected(this)){
			// The dialog is sized from the title bar height and dismissed by ToggleHandler.
			waiting=new Waiting(this,top.getHeight());
			waiting.show();
			final int pos=position;
	        new Thread(){
	        	public void run() {
	        	  Message msg = mToggleHandler.obtainMessage(pos, 1, 0); // arg1 1: a collect toggle
				  msg.obj = updateCollectData(pos);
				  msg.sendToTarget();
	        }
	      }.start();
		}else{
			Utils.displayToast(this, Utils.netWorkNoMsg);
		}
	}
	
	/**
	 * Runs on the worker thread. It picks setCollect (model "4") when IF_COLLECT is "0", else
	 * delCollect (model "5"), and sends the row's fields. Returns the raw reply, or null when the
	 * call or map access throws, which ToggleHandler reports as a network error.
	 */
	private List<Map<String,Object>> updateCollectData(int position){
		List<Map<String,Object>> list=null;
		try{
			Map<String,Object> map=orderList.get(position);
			String cmdID="setCollect";
			String optModel="4";
			// This local collectType hides the field, so the request and the cache write always
			// use type "1".
			String collectType="1";
			// IF_COLLECT is compared as text, so "1", the number 1 or a missing key (read as
			// "null") all count as collected.
			if(!"0".equals(String.valueOf(map.get("IF_COLLECT")))){
				cmdID="delCollect";
				optModel="5";
			}
			String[][] reqArray={	    
		    		{"OrderId",String.valueOf(map.get("ORDER_ID"))},
		    		{"MemberId", Utils.getMemberId(this)},
		    		{"OrderStatus",String.valueOf(map.get("ORDER_STATUS"))},		    		
		    		{"CompanyName",String.valueOf(map.get("COMPANY_NAME"))},
		    		{"CompanyLine",String.valueOf(map.get("COMPANY_LINE"))},
		    		{"CompanyGoods",String.valueOf(map.get("COMPANY_GOODS"))},
		    		{"StatusDate",String.valueOf(map.get("STATUS_DATE"))},
		    		{"StatusName",String.valueOf(map.get("STATUS_NAME"))},
		    		{"CollectType",collectType},
		    		{"OptMobile","1"},
		            {"OptModel", optModel},
		            {"OptType", "C"},
		            {"DataSource", "1"},
		            {"Remark", "运单号为"+map.get("ORDER_ID")},
		            {"OptUser", Utils.getMemberId(this)},
		            {"AppImei", Utils.imeiNum},
	            	{"AppWidth", String.valueOf(Utils.widthPixels)},
	            	{"AppHeight",String.valueOf(Utils.heightPixels)}
	        };
			list=SoapObjectUtils.getSoapList(cmdID, reqArray);
			// The local table is written only on a "success" reply, the same test on which
			// ToggleHandler later flips the in-memory flag.
			if(list!=null&&list.size()>0&&"success".equals(String.valueOf(list.get(0).get("res")))){
				if(!"0".equals(String.valueOf(map.get("IF_COLLECT")))){
					dbMgr.delCollect(new Object[]{String.valueOf(map.get("ORDER_ID")),Utils.getMemberId(this)}, collectType);
				}else{
					dbMgr.setCollect(new Object[]{
			    		String.valueOf(map.get("ORDER_ID")),
			    		String.valueOf(map.get("ORDER_STATUS")),
			    		Utils.getMemberId(this),
			    		Utils.getCurrDate("yyyy-MM-dd HH:mm:ss"),
			    		String.valueOf(map.get("COMPANY_NAME")),
			    		String.valueOf(map.get("COMPANY_LINE")),
			    		String.valueOf(map.get("COMPANY_GOODS")),
			    		String.valueOf(map.get("STATUS_DATE")),
			    		String.valueOf(map.get("STATUS_NAME"))
					}, collectType);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
         }
	    return list;
	}
	 
	 /**
	  * Toggles the status of shipList[position]. The reply goes to ToggleHandler with the position as
	  * `what`.
	  */
	 public void updateOrderStatus(int position){
		if(Utils.isNetworkConnected(this)){
			final int pos=position;
			new Thread(){
				public void run() {
					// arg1 stays 0, which ToggleHandler takes as a status toggle.
					Message msg = mToggleHandler.obtainMessage(pos);
					msg.obj = updateOrderStatusData(pos);
					msg.sendToTarget();
				}
			}.start();
		}else{
			Utils.displayToast(this, Utils.netWorkNoMsg);
			// The tapped switch has moved itself: put it back to the status kept.
			hisFahuoAdapter.refresh(shipList);
		}
	}
	
	/**
	 * Worker-thread request that flips a shipment: status "1" is sent as "2" with model "8",
	 * anything else as "1" with model "7". It writes nothing locally; setOrderStatus does that on
	 * the main thread after a success.
	 */
	private List<Map<String,Object>> updateOrderStatusData(int position){
		List<Map<String,Object>> list=null;
		try{
			Map<String,Object> map=shipList.get(position);
			String optModel="7";
			String orderStatus="1";
			// The raw map value is compared, so only the String "1" counts as status 1.
			if("1".equals(map.get("ORDER_STATUS"))){
				optModel="8";
				orderStatus="2";
			}
			String[][] reqArray={	    
		    		{"OrderCode",String.valueOf(map.get("ORDER_CODE"))},		    		
		    		{"OrderStatus",orderStatus},		    		
		    		{"OptMobile","1"},
		            {"OptModel", optModel},
		            {"OptType", "U"},
		            {"DataSource", "1"},
		            {"Remark", "订单号为"+map.get("ORDER_CODE")},
		            {"OptUser", Utils.getMemberId(this)},
		            {"AppImei", Utils.imeiNum},
	            	{"AppWidth", String.valueOf(Utils.widthPixels)},
	            	{"AppHeight",String.valueOf(Utils.heightPixels)}
			};
			// Returns the reply, or null if building or sending the request throws.
			list=SoapObjectUtils.getSoapList("updateOrderStauts", reqArray);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	 
	/**
	 * Handles both toggle replies on the main thread: what holds the list position, and arg1 is 1
	 * for a collect toggle and 0 for a status toggle. Only a non-empty reply whose first row's
	 * "res" is "success" changes any row data.
	 */
	private static class ToggleHandler extends Handler {
	        private final HisActivity mActivity;
	        public ToggleHandler(HisActivity hisActivity){
	        	mActivity=hisActivity;
	        }
	        @Override
	        public void handleMessage(Message msg) {
	        	if(mActivity!=null){
	        		 // The dialog is dismissed even when the activity is finishing, before the
	        		 // reply is dropped.
	        		 if (mActivity.waiting != null
							&& mActivity.waiting.isShowing()) {
						mActivity.waiting.dismiss();
					}
	        		// back() or onDestroy has closed the database: the reply is dropped.
	        		if(mActivity.isFinishing()||mActivity.isDestroyed()) return;
	        		try{
						if(msg.obj!=null){
							List<Map<String,Object>> list=(List<Map<String,Object>>)msg.obj;
							if(list.size()>0){
								// A first row without "res" throws here and is caught, so no toast
								// is shown.
								String returnMsg=list.get(0).get("res").toString();
								if ("success".equals(returnMsg)) {
									// arg1 tells which request this answers, whatever tab is
									// shown now.
									if (msg.arg1 == 1) 
										mActivity.setCollect(msg.what);
									else
										mActivity.setOrderStatus(msg.what);
								}else{
									Utils.displayToast(mActivity,Utils.netWorkExceptionMsg);
								}
							}else{
								Utils.displayToast(mActivity,Utils.netWorkExceptionMsg);
							}
						}else{
							Utils.displayToast(mActivity,Utils.netWorkExceptionMsg);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					// A status switch moves itself when tapped; rebinding shows the status kept, so a
					// failed toggle puts the switch back.
					if (msg.arg1 != 1)
						mActivity.hisFahuoAdapter.refresh(mActivity.shipList);
	        	}
	       }   
	 }
	 
	/**
	 * Flips the in-memory IF_COLLECT after a successful toggle; any value other than "0" becomes
	 * "0". The cache was already written by updateCollectData.
	 */
	private void setCollect(int position){
		Map<String,Object> map=orderList.get(position);
		if(!"0".equals(String.valueOf(map.get("IF_COLLECT")))){
			map.put("IF_COLLECT", "0");
		}else{
			map.put("IF_COLLECT", "1");
		}
		hisOrderAdapter.refresh(orderList);
	}
	 
	private void setOrderStatus(int position){
		 Map<String,Object> map=shipList.get(position);
		 String orderStatus="1";
		 // Same toggle rule as updateOrderStatusData, so the stored status matches what was sent.
		 if("1".equals(map.get("ORDER_STATUS"))){
			 orderStatus="2";
		 }		
		 // The cache is updated first, then the row; ToggleHandler rebinds the adapter afterwards
		 // so the switch shows the new status.
		 dbMgr.updateOrderStatus(new Object[]{orderStatus,map.get("ORDER_CODE")});
		 map.put("ORDER_STATUS", orderStatus);
	}
	 
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		
	}

	@Override
	public void onRefresh() {
		// A pull-down refresh shows no waiting dialog, unlike the retry button.
		refresh(false);	
		
	}
	 
	/**
	 * Reloads the first page of the selected list on a worker thread through loadData(true).
	 * Offline, it calls notifyDidRefresh at once, since no reply will arrive to do it.
	 */
	private void refresh(boolean ifWaiting){
		if(Utils.isNetworkConnected(this)){
			if(ifWaiting){
				waiting=new Waiting(this,top.getHeight());
				waiting.show();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<Map<String,Object>> list=loadData(true);
					try{
						Message msg=mHandler.obtainMessage(WHAT_DID_REFRESH);
						msg.obj=list;
						msg.sendToTarget();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}).start();
		}else{
			Utils.displayToast(this, Utils.netWorkNoMsg);
			// No waiting dialog, so the retry button's normal colour is put back here.
			no_msg_btn.setBackgroundColor(getResources().getColor(R.color.bottom_btn_bg));
			if("1".equals(collectType)){
				orderPullDownView.notifyDidRefresh();
			}else{
				shipPullDownView.notifyDidRefresh();
			}
		}
	}

	@Override
	public void onMore() {
		// Offline, notifyDidMore is called here, since no reply will come to call it.
		if(Utils.isNetworkConnected(this)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<Map<String,Object>> list=loadData(false);
					try{
						Message msg=mHandler.obtainMessage(WHAT_DID_MORE);
						msg.obj=list;
						msg.sendToTarget();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}).start();
		}else{
			Utils.displayToast(this, Utils.netWorkNoMsg);
			if("1".equals(collectType)){
				orderPullDownView.notifyDidMore();
			}else{
				shipPullDownView.notifyDidMore();
			}
		}
	}
	
	/**
	 * Works out the range for the selected list and fetches it: from the server once a refresh has
	 * been requested, otherwise from the cache. Example: with orderPage 1, a further page raises
	 * it to 2 and asks for StartNum 20, EndNum 30, or cache offset 20 with 10 rows. Any exception
	 * yields null, which MyHandler treats as a failure and uses to undo the counter raised here.
	 */
	private List<Map<String,Object>> loadData(boolean ifRefresh){
		List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
		try{
			int startPage=0;
			int pageNum=0;
			int endPage=0;
			int refreshNum=0;
			if("1".equals(collectType)){
				if(ifRefresh){
					// Counted before the request, so the refresh that starts server use already
					// goes to the server.
					orderRefreshNum++;
					startPage=0;
					pageNum=orderPageNum;
					endPage=orderPageNum;
				}else{
					orderPage++;
					startPage=orderPage*orderPageNum;
					endPage=(orderPage+1)*orderPageNum;
				}
				refreshNum=orderRefreshNum;
				// pageNum is set again for both branches, so the page-load path also has it.
				pageNum=orderPageNum;
			}else{
				if(ifRefresh){
					shipRefreshNum++;
					startPage=0;
					pageNum=shipPageNum;
					endPage=shipPageNum;
				}else{
					shipPage++;
					startPage=shipPage*shipPageNum;
					endPage=(shipPage+1)*shipPageNum;
				}
				refreshNum=shipRefreshNum;	
				pageNum=shipPageNum;
			}
			// only the local cache is used until the first refresh has been requested
			if(refreshNum>0){
				String[][] reqArray={	    
			    		{"MemberId", Utils.getMemberId(this)},
			    		{"CollectType",collectType},
			    		{"StartNum",String.valueOf(startPage)},
			    		{"EndNum",String.valueOf(endPage)}
			    };
				list=SoapObjectUtils.getSoapList("getCollect", reqArray);	
			}else{
				list=dbMgr.getCollect(new String[]{Utils.getMemberId(this)},collectType,startPage,pageNum);
			}	
		}catch(Exception e){
			list=null;
			e.printStackTrace();
		}
		return list;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 carries "hisIndex" and "ifCollect" to set that order row's flag. A null data
		// or an index outside orderList throws and is ignored, leaving the row unchanged.
		switch(requestCode){
		case 0:
			try{
				int hisIndex=data.getIntExtra("hisIndex", 0);
				boolean ifCollect=data.getBooleanExtra("ifCollect", false);
				Map<String,Object> map=orderList.get(hisIndex);
				if(ifCollect){
					map.put("IF_COLLECT", "1");
				}else{
					map.put("IF_COLLECT", "0");
				}
				hisOrderAdapter.refresh(orderList);
			}catch(Exception e){}
			break;
		}
	}
	
	/**
	 * Applies list loads on the main thread. Non-empty replies replace (refresh) or extend (page
	 * load) the selected list and may be cached; empty ones end paging or clear the list; null
	 * ones undo the counter loadData raised and show a toast. Unless the activity is finishing,
	 * the matching pull-down view is then told the load is done, whatever the outcome.
	 */
	private static class MyHandler extends Handler {
        private final HisActivity mActivity;
        public MyHandler(HisActivity hisActivity){
        	mActivity=hisActivity;
        }
        @Override
        public void handleMessage(Message msg) {
        	if(mActivity!=null){
        		if (mActivity.waiting != null && mActivity.waiting.isShowing()) {
        			// The retry button's normal colour comes back when the dialog is dismissed.
        			mActivity.no_msg_btn.setBackgroundColor(mActivity.getResources().getColor(R.color.bottom_btn_bg));
					mActivity.waiting.dismiss();
				}
				// back() or onDestroy has closed the database: the reply is dropped.
				if(mActivity.isFinishing()||mActivity.isDestroyed()) return;
				if(msg.obj!=null){
					List<Map<String,Object>> list=(List<Map<String,Object>>)msg.obj;
					if(list.size()>0){
						// The tab is taken from collectType now, not from when the request
						// started.
						if("1".equals(mActivity.collectType)){
							boolean ifRefresh=false;
							if(msg.what==WHAT_DID_REFRESH){
								mActivity.orderList=list;
								mActivity.orderPage=0;
								mActivity.orderPullDownView.ifShowMore(true);
								ifRefresh=true;
							}else if(msg.what==WHAT_DID_MORE){
								mActivity.orderList.addAll(list);
							}
							// Only server data is written to the cache; rows read from the cache
							// are not written back. A refresh passes true, a page load false and
							// writes only the new page.
							if(mActivity.orderRefreshNum>0){
								mActivity.dbMgr.refresh(list, mActivity.collectType, ifRefresh);
							}
							mActivity.hisOrderAdapter.refresh(mActivity.orderList);
							mActivity.ifOrderData=true;
						}else{
							boolean ifRefresh=false;
							if(msg.what==WHAT_DID_REFRESH){
								mActivity.shipList=list;
								mActivity.shipPage=0;
								mActivity.shipPullDownView.ifShowMore(true);
								ifRefresh=true;
							}else if(msg.what==WHAT_DID_MORE){
								mActivity.shipList.addAll(list);
							}
							if(mActivity.shipRefreshNum>0){
								// The whole shipList, with any new page already appended, is
								// passed to the cache here.
								mActivity.dbMgr.refresh(mActivity.shipList, mActivity.collectType, ifRefresh);
							}
							mActivity.hisFahuoAdapter.refresh(mActivity.shipList);
							mActivity.ifFahuoData=true;
						}
						mActivity.no_msg.setVisibility(View.GONE);
					}else{
						if("1".equals(mActivity.collectType)){
							if(msg.what==WHAT_DID_MORE){
								mActivity.orderPullDownView.ifShowMore(false);		
								// Lowering the page makes the next onMore ask for the same range
								// again; ifShowMore is turned back on by the next successful
								// refresh.
								mActivity.orderPage--;
							}else{
								// An empty first load or refresh clears the list and passes the
								// empty list to the cache with true, as a refresh does.
								mActivity.orderList=new ArrayList<Map<String,Object>>();
								mActivity.orderPage=0;
								mActivity.hisOrderAdapter.refresh(mActivity.orderList);
								mActivity.dbMgr.refresh(mActivity.orderList, mActivity.collectType, true);
								mActivity.ifOrderData=false;
								mActivity.msg_text.setText(R.string.no_order_msg);
							 	mActivity.no_msg.setVisibility(View.VISIBLE);
							}
						}else{
							if(msg.what==WHAT_DID_MORE){
								mActivity.shipPullDownView.ifShowMore(false);		
								mActivity.shipPage--;
							}else{
								mActivity.shipList=new ArrayList<Map<String,Object>>();
								mActivity.shipPage=0;
								mActivity.hisFahuoAdapter.refresh(mActivity.shipList);
								mActivity.dbMgr.refresh(mActivity.shipList, mActivity.collectType, true);
								mActivity.ifFahuoData=false;
								mActivity.msg_text.setText(R.string.no_fahuo_msg);
							 	mActivity.no_msg.setVisibility(View.VISIBLE);
							}
						}
					}
				}else{
					if("1".equals(mActivity.collectType)){
						// Example: a failed first refresh takes orderRefreshNum from 1 back to 0,
						// so later loads read the cache again.
						if(msg.what==WHAT_DID_REFRESH)
							mActivity.orderRefreshNum--;
						else if(msg.what==WHAT_DID_MORE)
							mActivity.orderPage--;
					}else{
						if(msg.what==WHAT_DID_REFRESH)
							mActivity.shipRefreshNum--;
						else if(msg.what==WHAT_DID_MORE)
							mActivity.shipPage--;
					}
					Utils.displayToast(mActivity, Utils.netWorkExceptionMsg);
				}
				switch (msg.what) {
				case WHAT_DID_LOAD_DATA:
					if("1".equals(mActivity.collectType)){
						mActivity.orderPullDownView.notifyDidLoad();
						// Only the order list's first load can start the automatic refresh
						// requested by hisNum.
						if(Utils.isNotEmpty(mActivity.hisNum)&&!"0".equals(mActivity.hisNum)){
							mActivity.refresh(true);
						}
					}else{
						mActivity.shipPullDownView.notifyDidLoad();
					}
					break;
				case WHAT_DID_REFRESH:
					if("1".equals(mActivity.collectType)){
						mActivity.orderPullDownView.notifyDidRefresh();
					}else{
						mActivity.shipPullDownView.notifyDidRefresh();
					}
					break;
				case WHAT_DID_MORE:
					if("1".equals(mActivity.collectType)){
						mActivity.orderPullDownView.notifyDidMore();
					}else{
						mActivity.shipPullDownView.notifyDidMore();
					}
					break;
				}
        	}
       }
	}
	
	private void back(){
  		// The database is closed before finishing; onDestroy closes it too for exits without back().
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
		boolean result=false;
		// Only the first back press, not key repeats, goes through back(). The event is consumed
		// so the default handling doesn't also run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
			back();
			result=true;
		}else{
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
