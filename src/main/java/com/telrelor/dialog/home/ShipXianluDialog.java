/*
 * Bottom sheet dialog with three linked wheels (province, area, city), filled from AreaUtils
 * tables, for picking one city. A caller may pass an area id through refresh before or after the
 * dialog is shown. The id is stored, and once onCreate has built the views, loadData turns it into
 * three wheel indices and moves each wheel there. Finishing a scroll on a higher wheel rebuilds
 * the lists of the wheels below it. getData reads the three current positions back as an id and a
 * display name.
 */
package com.telrelor.dialog.home;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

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
 * 线路选择底部弹出对话框
 *
 */

public class ShipXianluDialog extends Dialog{

	private ImageView hide_img;
	private Button submit_btn;
	
	private WheelView province;
	private WheelView area;
	private WheelView city;
	/**
	 * Area id to preselect; an empty id starts every wheel at its first entry.
	 */
	private String areaId;
	/**
	 * True while the province wheel is scrolling, so the area listener does not rebuild a city
	 * list that the province listener is about to replace.
	 */
	private boolean ifScroll = false;
	
	private View.OnClickListener clickListener;
	
	public ShipXianluDialog(Context mContext) {
		super(mContext,R.style.dialog);
		setDialog();
	}
	
	public ShipXianluDialog(Context mContext,View.OnClickListener clickListener) {
		super(mContext,R.style.dialog);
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
	 * areaId 地区Id
	 */
	public void refresh(String areaId){
		this.areaId = areaId;
		
		// submit_btn is only set in onCreate, so a refresh before the dialog is first shown just
		// stores the id and onCreate loads it later.
		if(submit_btn != null){
			loadData();
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_xianlu);
		
		hide_img = (ImageView) findViewById(R.id.hide_img);
		hide_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		province = (WheelView) findViewById(R.id.province);
		area = (WheelView) findViewById(R.id.area);
		city = (WheelView) findViewById(R.id.city);
		addWheelView();
		
		submit_btn = (Button) findViewById(R.id.submit_btn);
		// Submit goes to the caller's listener, while the close image dismisses on its own.
		submit_btn.setOnClickListener(clickListener);
		setCanceledOnTouchOutside(true);
	}
	
	/**
	 * 加载展示数据
	 */
	private void loadData(){
		try {
			if(Utils.isNotEmpty(areaId)){
				// The wheels need adapters before their positions can be compared, so the first
				// load with an id builds them.
				if(province.getAdapter() == null) initData();
				int[] ids = AreaUtils.getCityIndex(areaId);
				
				// Only wheels that differ are touched, and a changed higher level rebuilds the
				// lists below it first. Example: indices {2,1,3} with the province at 0 load the
				// area names of province 2, select area 1, load the cities of areaIds[2][1] and
				// select city 3.
				if(province.getCurrentItem() != ids[0]){
					province.setCurrentItem(ids[0]);
					area.setAdapter(new ArrayWheelAdapter<String>(AreaUtils.areaNames[ids[0]]));
					area.setCurrentItem(ids[1]);
					city.setAdapter(new ArrayWheelAdapter<String >(AreaUtils.getCityList(AreaUtils.areaIds[ids[0]][ids[1]])));
					city.setCurrentItem(ids[2]);
					
				}else{
					if(area.getCurrentItem() != ids[1]){
						area.setCurrentItem(ids[1]);
						city.setAdapter(new ArrayWheelAdapter<String >(AreaUtils.getCityList(AreaUtils.areaIds[ids[0]][ids[1]])));
						city.setCurrentItem(ids[2]);
					}else{
						if(city.getCurrentItem() != ids[2])
							city.setCurrentItem(ids[2]);
					}
				}
			}else{
				initData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载初始化数据
	 */
	private void initData(){
		province.setAdapter(new ArrayWheelAdapter<String>(AreaUtils.provinceNames));
		province.setCurrentItem(0);
		area.setAdapter(new ArrayWheelAdapter<String >(AreaUtils.areaNames[0]));
		area.setCurrentItem(0);
		city.setAdapter(new ArrayWheelAdapter<String >(AreaUtils.getCityList("")));
		city.setCurrentItem(0);
	}
	
	/**
	 * 添加序列监听
	 */
	private void addWheelView() {
		province.setVisibleItems(7);
		area.setVisibleItems(7);
		city.setVisibleItems(7);
		// Data is loaded before the listeners are attached.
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
			// A new province resets the area to its first entry and the city list to that area's
			// cities at index 0.
			area.setAdapter(new ArrayWheelAdapter<String>(AreaUtils.areaNames[wheel.getCurrentItem()]));
			area.setCurrentItem(0);
			city.setAdapter(new ArrayWheelAdapter<String >(AreaUtils.getCityList(AreaUtils.areaIds[wheel.getCurrentItem()][0])));
			city.setCurrentItem(0);
		}
	};
	
	OnWheelScrollListener areaScrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}
		public void onScrollingFinished(WheelView wheel) {
			// Skipped during a province scroll, whose finish handler sets the city list itself.
			if(!ifScroll){
				city.setAdapter(new ArrayWheelAdapter<String >(AreaUtils.getCityList(AreaUtils.areaIds[province.getCurrentItem()][wheel.getCurrentItem()])));
				city.setCurrentItem(0);
			}
		}
	};
	
	OnWheelScrollListener cityScrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}
		public void onScrollingFinished(WheelView wheel) {
		}
	};
	
	public Map<String, String> getData(){
		Map<String, String> returnMap = new HashMap<String, String>();
		// The id comes from the three indices, and the name joins only the area and city labels,
		// without the province.
		String cityId = AreaUtils.getCityId(province.getCurrentItem(), area.getCurrentItem(), city.getCurrentItem());
		String cityName = area.getAdapter().getItem(area.getCurrentItem());
		cityName += city.getAdapter().getItem(city.getCurrentItem());
		returnMap.put("cityId", cityId);
		returnMap.put("cityName", cityName);
		return returnMap;
	}
	
}
