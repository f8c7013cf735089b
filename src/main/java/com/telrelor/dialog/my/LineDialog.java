/*
 * Bottom sheet dialog for choosing a route: a start city and a destination city, each picked on
 * one shared set of province, area and city wheels. Tapping a station field makes it the target
 * (currArea) and moves the wheels to that field's stored id. When a wheel finishes scrolling, the
 * selection is written back into the target's id and text. initAreaData reaches a stored id one
 * level at a time: it animates the highest wheel that differs and leaves pending indices in
 * selectArea and selectCity for the scroll-finished listeners to continue. checkData requires both
 * ids before getData returns them with their texts.
 */
package com.telrelor.dialog.my;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrelor.handlogis.R;
import com.telrelor.utils.AreaUtils;
import com.telrelor.utils.Utils;
import com.telrelor.widget.wheel.ArrayWheelAdapter;
import com.telrelor.widget.wheel.OnWheelScrollListener;
import com.telrelor.widget.wheel.WheelView;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * 线路提交底部弹出对话框
 *
 */

public class LineDialog extends Dialog{

	private ImageView hide_img;
	private Button submit_btn;
	private TextView start_station;
	private TextView end_station;
	
	private WheelView province;
	private WheelView area;
	private WheelView city;
	/**
	 * City ids of the start and the destination; getAreaData overwrites the one chosen by
	 * currArea.
	 */
	private String startAreaId;
	private String endAreaId;
	//当前区域：0-出发地 1-目的地
	private int currArea = 0;
	
	/**线路数据*/
	private Map<String,Object> map;
	private View.OnClickListener clickListener;
	

	
	/**
	 * True while the province wheel scrolls, so the area and city listeners do not act while the
	 * province is still changing.
	 */
	private boolean ifScroll = false;
	/**
	 * Pending target indices set by initAreaData and cleared by the listeners once used.
	 */
	private String selectArea = "";
	private String selectCity = "";
	
	public LineDialog(Context mContext) {
		super(mContext,R.style.dialog);
	}
	
	public LineDialog(Context mContext,View.OnClickListener clickListener,Map<String,Object> map) {
		super(mContext,R.style.dialog);
		this.map = map;
		this.clickListener = clickListener;
		setDialog();
	}

	/**
	 * 设置窗口显示
	 */
	private void setDialog() {
		Window dialogWindow = getWindow();  
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);//可以设置显示的位置
		dialogWindow.setWindowAnimations(R.style.animBottom);//添加动画
	}
	
	/**
	 * 对话框刷新
	 * map 线路数据
	 */
	public void refresh(Map<String,Object> map){
		this.map = map;
		// start_station is only set in onCreate, so before that refresh just stores the map;
		// afterwards it makes the start field current again.
		if(start_station != null){
			currArea = 0;
			start_station.setBackgroundResource(R.drawable.white_shape);
			end_station.setBackgroundResource(R.drawable.ship_shape);
			loadData();
		}
	}
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_my_line);
		
		currArea = 0;
		hide_img = (ImageView) findViewById(R.id.hide_img);
		// The caller's listener gets both close and submit taps and must tell them apart by view.
		hide_img.setOnClickListener(clickListener);

		start_station = (TextView) findViewById(R.id.start_station);
		end_station = (TextView) findViewById(R.id.end_station);
		
		submit_btn = (Button) findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(clickListener);
		focusListener();
		
		province = (WheelView) findViewById(R.id.province);
		area = (WheelView) findViewById(R.id.area);
		city = (WheelView) findViewById(R.id.city);
		addWheelView();
		
		// This second load runs with the scroll listeners attached, unlike the one inside
		// addWheelView.
		loadData();
		setCanceledOnTouchOutside(true);
	}
	
	/**
	 * 加载展示数据
	 */
	private void loadData(){
		try {
			// A field without a description shows a placeholder string instead.
			if(Utils.isNotEmpty(String.valueOf(map.get("START_STATION_DESC")))){
				start_station.setText(String.valueOf(map.get("START_STATION_DESC")));
			}else{
				start_station.setText(R.string.start_station_hide);
			}
			if(Utils.isNotEmpty(String.valueOf(map.get("END_STATION_DESC")))){
				end_station.setText(String.valueOf(map.get("END_STATION_DESC")));
			}else{
				end_station.setText(R.string.end_station_hide);
			}
			startAreaId = String.valueOf(map.get("START_STATION"));
			endAreaId = String.valueOf(map.get("END_STATION"));
			// The wheels follow the start id, matching the currArea of 0 set by onCreate and
			// refresh.
			initAreaData(startAreaId,true);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 添加序列监听
	 */
	private void addWheelView() {
		province.setVisibleItems(7);
		area.setVisibleItems(7);
		city.setVisibleItems(7);
		loadData();
		province.addScrollingListener(provinceScrollListener);
		area.addScrollingListener(areaScrollListener);
		city.addScrollingListener(cityScrollListener);
	}
	
	OnWheelScrollListener provinceScrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
			ifScroll = true;
		}
		public void onScrollingFinished(WheelView wheel) {
			ifScroll = false;
			area.setAdapter(new ArrayWheelAdapter<String>(AreaUtils.areaNames[wheel.getCurrentItem()]));
			city.setAdapter(new ArrayWheelAdapter<String >(AreaUtils.getCityList(AreaUtils.areaIds[wheel.getCurrentItem()][0])));
			city.setCurrentItem(0);
			// An empty selectArea means the user moved the province, so the area goes to 0 and the
			// choice is written at once. Otherwise a pending target is continued. For example, a
			// target area of 1 while the area sits at 0 animates the area to 1 and leaves
			// selectCity for the area listener. If the area already matches, the city is moved
			// here instead.
			if(Utils.isEmpty(selectArea)){
				area.setCurrentItem(0);
				getAreaData();
			}else{
				if(area.getCurrentItem() != Integer.parseInt(selectArea)){
					area.setCurrentItem(Integer.parseInt(selectArea),true);
				}else{
					city.setCurrentItem(Integer.parseInt(selectCity),true);
					selectCity = "";
				}
				selectArea = "";
			}
		}
	};
	
	OnWheelScrollListener areaScrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}
		public void onScrollingFinished(WheelView wheel) {
			// Ignored during a province scroll. It rebuilds the city list for the current province
			// and area, then either records the first city or moves to the pending city index.
			if(!ifScroll){
				city.setAdapter(new ArrayWheelAdapter<String >(AreaUtils.getCityList(AreaUtils.areaIds[province.getCurrentItem()][wheel.getCurrentItem()])));
				if(Utils.isEmpty(selectCity)){
					city.setCurrentItem(0);
					getAreaData();
				}else{
					if(city.getCurrentItem() != Integer.parseInt(selectCity))
						city.setCurrentItem(Integer.parseInt(selectCity),true);
					selectCity = "";
				}
			}
		}
	};
	
	OnWheelScrollListener cityScrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}
		public void onScrollingFinished(WheelView wheel) {
			// Records the city a finished scroll landed on, unless the province is still
			// scrolling.
			if(!ifScroll)
				getAreaData();
		}
	};
	
	/**
	 * 初始化数据选择城市
	 * areaId 初始所选id
	 * ifReash true：需重新加载所有数据
	 */
	private void initAreaData(String areaId,boolean ifReash){
		if(Utils.isNotEmpty(areaId)){
			if(province.getAdapter() == null) initData();
			int[] ids = AreaUtils.getCityIndex(areaId);
			// The indices are stored as text so the scroll-finished listeners can finish the chain
			// one level at a time. Empty text means no pending target: a wheel that does not move
			// here leaves none for the listeners below it.
			selectArea = String.valueOf(ids[1]);
			selectCity = String.valueOf(ids[2]);
			// Example: an id mapping to {2,1,3}, with the province already at 2 and the area at 0,
			// clears selectArea and animates the area to 1; the area listener later moves the city
			// to 3.
			if(province.getCurrentItem() != ids[0]){
				province.setCurrentItem(ids[0],true);
			}else{
				selectArea = "";
				if(area.getCurrentItem() != ids[1]){
					area.setCurrentItem(ids[1],true);
				}else{
					selectCity = "";
					if(city.getCurrentItem() != ids[2])
						city.setCurrentItem(ids[2],true);
				}
			}
		}else{
			// An empty id resets all three wheels to their first entries; callers that need that
			// choice recorded call getAreaData themselves.
			if(ifReash) initData();
			province.setCurrentItem(0);
			area.setCurrentItem(0);
			city.setCurrentItem(0);
		}
	}
	
	/**
	 * 加载初始化数据
	 */
	private void initData(){
		province.setAdapter(new ArrayWheelAdapter<String>(AreaUtils.provinceNames));
		area.setAdapter(new ArrayWheelAdapter<String >(AreaUtils.areaNames[0]));
		city.setAdapter(new ArrayWheelAdapter<String >(AreaUtils.getCityList("")));
	}
	
	/**
	 * 返回选择城市
	 */
	private void getAreaData(){
		// The name is the area label plus the city label; a currArea of 0 writes the start, and
		// any other value writes the destination.
		String cityId = AreaUtils.getCityId(province.getCurrentItem(), area.getCurrentItem(), city.getCurrentItem());
		String cityName = area.getAdapter().getItem(area.getCurrentItem());
		cityName += city.getAdapter().getItem(city.getCurrentItem());
		if(currArea == 0){
			startAreaId = cityId;
			start_station.setText(cityName);
		}else{
			endAreaId = cityId;
			end_station.setText(cityName);
		}
	}
	
	
	/**
	 * 出发地、目的地点击监听
	 */
	private void focusListener() {
		start_station.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currArea = 0;
				// white_shape marks the active field and ship_shape the other one.
				v.setBackgroundResource(R.drawable.white_shape);
				end_station.setBackgroundResource(R.drawable.ship_shape);
				initAreaData(startAreaId,true);
				// With no stored id, initAreaData only reset the wheels to their first entries, so
				// that choice is recorded here.
				if(Utils.isEmpty(startAreaId)) getAreaData();
			}
		});
		
		end_station.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currArea = 1;
				v.setBackgroundResource(R.drawable.white_shape);
				start_station.setBackgroundResource(R.drawable.ship_shape);
				initAreaData(endAreaId,true);
				if(Utils.isEmpty(endAreaId)) getAreaData();
			}
		});
	}
	
	/**
	 * 数据校验
	 */
	public boolean checkData(){
		// The start is checked first, so at most one toast shows; the result is true only when
		// both ids are non-empty.
		boolean flag = false;
		if(Utils.isEmpty(startAreaId)){
			Utils.displayToast(getContext(), R.string.ship_xianlu_start_no);
		}else{
			if(Utils.isEmpty(endAreaId)){
				Utils.displayToast(getContext(), R.string.ship_xianlu_end_no);
			}else{
				flag = true;
			}
		}
		
		return flag;
	}
	
	public Map<String,Object> getData(){
		Map<String,Object> returnMap = new HashMap<String,Object>();
		// Descriptions are the field texts, which may still be the placeholder strings.
		returnMap.put("START_STATION_DESC",start_station.getText().toString());
		returnMap.put("START_STATION",startAreaId);
		returnMap.put("END_STATION_DESC",end_station.getText().toString());
		returnMap.put("END_STATION",endAreaId);
		return returnMap;
	}
	
}
