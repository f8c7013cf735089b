/*
 * A dialog pinned to the bottom of the screen, used to edit a shipper's name, phone, area and
 * street address. It is filled from a map and read back as a new map. The constructor stores the
 * map and click listener, and onCreate binds the views, wires focus handling and calls
 * addWheelView. addWheelView calls loadData, which fills the fields and positions three linked
 * wheels for province, city and district. Tapping the area text hides the keyboard and shows the
 * wheels, and each finished scroll rebuilds the lower wheels and calls getAreaData to record the
 * chosen id and label.
 */
package com.telrelor.dialog.my;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.handlogis.R;
import com.telrelor.utils.AreaUtils;
import com.telrelor.utils.Utils;
import com.telrelor.widget.wheel.ArrayWheelAdapter;
import com.telrelor.widget.wheel.OnWheelScrollListener;
import com.telrelor.widget.wheel.WheelView;

import java.util.HashMap;
import java.util.Map;

public class ShipperDialog extends Dialog {

	/**
	 * Source values keyed SHIPPER_*, replaced by refresh and read only by loadData.
	 */
	private Map<String, Object> map;
	private ImageView hide_img;
	private RelativeLayout shipper_name_layout,shipper_phone_layout,shipper_address_layout;// 输入层
	private EditText  shipper_name,shipper_phone,shipper_address;
	private LinearLayout temp_layout;
	private TextView shipper_area;
	private LinearLayout select_layout;
	private WheelView province;// 省
	private WheelView area;// 地级市
	private WheelView city;// 区县
	/**
	 * Only the province listener sets this, and the area and city listeners skip their work while
	 * it is true.
	 */
	private boolean ifScroll = false;// 是否在滚动状态
	/**
	 * loadData sets this back to true when the map has no area, so the default wheel position is
	 * committed on the next tap.
	 */
	private boolean ifFirstSelect = true;// 首次打开选择器时是否写入当前选中地区
	private Button submit_btn;// 提交按钮
	/**
	 * Comes from the map or from getAreaData, and checkData rejects it when empty.
	 */
	private String areaId;// 所选地区ID
	private View focusedView;// 键盘要隐藏的视图
	private InputMethodManager imm;// 隐藏和显示键盘
	private View.OnClickListener clickListener;

	public ShipperDialog(Context mContext) {
		super(mContext, R.style.dialog);
	}
	
	/**
	 * Views are not bound until onCreate, so the map is only applied to the fields at that point.
	 */
	public ShipperDialog(Context mContext,View.OnClickListener clickListener,Map<String, Object> map) {
		super(mContext, R.style.dialog);
		this.map = map;
		this.clickListener = clickListener;
		setDialog();
	}

	// 设置窗口的相关属性
	private void setDialog() {
		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
		dialogWindow.setWindowAnimations(R.style.animBottom);
	}
	
	/**
	 * Before onCreate, shipper_name is null, so the new map is only stored here and is loaded
	 * later when onCreate runs addWheelView.
	 */
	public void refresh(Map<String, Object> map) {
		this.map = map;
		if(shipper_name != null) {
			shipper_name.setFocusableInTouchMode(true);
			shipper_name.requestFocus();
			loadData();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_my_shipper);
		hide_img = ((ImageView)findViewById(R.id.hide_img));
		hide_img.setOnClickListener(clickListener);
		temp_layout = ((LinearLayout)findViewById(R.id.temp_layout));
		select_layout = ((LinearLayout)findViewById(R.id.select_layout));
		shipper_name_layout = ((RelativeLayout)findViewById(R.id.shipper_name_layout));
		shipper_name = ((EditText)findViewById(R.id.shipper_name));
		shipper_name.setFocusableInTouchMode(true);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);// 打开时弹出键盘
		// Seeded with the name field so the area tap has a window token for hiding the keyboard
		// even before any focus change.
		focusedView = shipper_name;
		submit_btn = ((Button)findViewById(R.id.submit_btn));
		submit_btn.setOnClickListener(clickListener);
		shipper_area = ((TextView)findViewById(R.id.shipper_area));
		shipper_phone_layout = ((RelativeLayout)findViewById(R.id.shipper_phone_layout));
		shipper_phone = ((EditText)findViewById(R.id.shipper_phone));
		shipper_address_layout = ((RelativeLayout)findViewById(R.id.shipper_address_layout));
		shipper_address = ((EditText)findViewById(R.id.shipper_address));
		focusListener();
		province = ((WheelView)findViewById(R.id.province));
		area = ((WheelView)findViewById(R.id.area));
		city = ((WheelView)findViewById(R.id.city));
		addWheelView();
		this.setCanceledOnTouchOutside(true);
	}
	
	/**加载数据**/
	private void loadData() {
		try {
			// A missing name or phone shows as the text "null", since String.valueOf renders null
			// that way; a missing address shows as an empty field.
			shipper_name.setText(String.valueOf(map.get("SHIPPER_NAME")));
			shipper_name.setSelection(shipper_name.getText().length());//将光标移至文字末尾
			shipper_phone.setText(String.valueOf(map.get("SHIPPER_PHONE")));
			if(Utils.isNotEmpty(String.valueOf(map.get("SHIPPER_AREA_DESC")))) {
				shipper_area.setText(String.valueOf(map.get("SHIPPER_AREA_DESC")));
			} else {
				shipper_area.setText(R.string.shipper_area_text);
			}
			shipper_address.setText(Utils.isEmpty(String.valueOf(map.get("SHIPPER_ADDRESS"))) ? "" : String.valueOf(map.get("SHIPPER_ADDRESS")));
			areaId = String.valueOf(map.get("SHIPPER_AREA"));
			if (Utils.isNotEmpty(areaId)) {
				if(province.getAdapter() == null) initAreaData();
				int[] ids = AreaUtils.getCityIndex(areaId);
				if (province.getCurrentItem() != ids[0]) {
					province.setCurrentItem(ids[0]);
					// The area and city lists both depend on the province, so both adapters are
					// replaced before their indexes are set.
					this.area.setAdapter(new ArrayWheelAdapter<String>(AreaUtils.areaNames[ids[0]]));
					this.area.setCurrentItem(ids[1]);
					city.setAdapter(new ArrayWheelAdapter<String>(AreaUtils.getCityList(AreaUtils.areaIds[ids[0]][ids[1]])));
					this.city.setCurrentItem(ids[2]);
				} else if (area.getCurrentItem() != ids[1]) {
					this.area.setCurrentItem(ids[1]);
					city.setAdapter(new ArrayWheelAdapter<String>(AreaUtils.getCityList(AreaUtils.areaIds[ids[0]][ids[1]])));
					this.city.setCurrentItem(ids[2]);
				} else if (city.getCurrentItem() != ids[2]) {
					this.city.setCurrentItem(ids[2]);
				}
			} else {
				// With no area, the wheels reset to their first entries, and that default is
				// committed when the area text is next tapped.
				ifFirstSelect = true;
				initAreaData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**加载地址滚动条**/
	private void addWheelView() {
		province.setVisibleItems(7);
		area.setVisibleItems(7);
		city.setVisibleItems(7);
		loadData();
		province.addScrollingListener(provinceScrollListener);
		area.addScrollingListener(areaScrollListener);
		city.addScrollingListener(cityScrollListener);
	}
	
	/**
	 * Resets all three wheels to index 0 of their lists.
	 */
	private void initAreaData() {
		this.province.setAdapter(new ArrayWheelAdapter<String>(AreaUtils.provinceNames));
		this.province.setCurrentItem(0);
		this.area.setAdapter(new ArrayWheelAdapter<String>(AreaUtils.areaNames[0]));
		this.area.setCurrentItem(0);
		this.city.setAdapter(new ArrayWheelAdapter<String>(AreaUtils.getCityList("")));
		this.city.setCurrentItem(0);
	}

	/**
	 * The label joins the area and city item texts with no separator and leaves out the province,
	 * so items "X" and "Y" give "XY".
	 */
	private void getAreaData() {
		String cityId = AreaUtils.getCityId(province.getCurrentItem(), area.getCurrentItem(), city.getCurrentItem());
		String cityName = area.getAdapter().getItem(area.getCurrentItem());
		cityName += city.getAdapter().getItem(city.getCurrentItem());
		areaId = cityId;
		shipper_area.setText(cityName);
	}
	
	/**
	 * Tapping a row's layout moves focus into its field, and each focus change restyles that row
	 * through updateEditBg.
	 */
	private void focusListener() {
		shipper_name_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shipper_name.setFocusableInTouchMode(true);
				shipper_name.requestFocus();
			}
		});
		shipper_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				updateEditBg(shipper_name_layout, hasFocus, view);
			}
		});
		shipper_phone_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shipper_phone.setFocusableInTouchMode(true);
				shipper_phone.requestFocus();
			}
		});
		shipper_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				updateEditBg(shipper_phone_layout, hasFocus, view);
			}
		});
		shipper_address_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shipper_address.setFocusableInTouchMode(true);
				shipper_address.requestFocus();
			}
		});
		shipper_address.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				updateEditBg(shipper_address_layout, hasFocus, view);
			}
		});
		// 隐藏或显示键盘
		imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows the overlay and wheel panel, commits the current wheel choice on the first open,
		// and hides the keyboard for the last focused field.
		shipper_area.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				temp_layout.setVisibility(View.VISIBLE);
				temp_layout.requestFocus();
				temp_layout.setFocusableInTouchMode(true);
				view.setBackgroundResource(R.drawable.white_shape);
				select_layout.setVisibility(View.VISIBLE);
				if(ifFirstSelect) {
					ifFirstSelect = false;
					getAreaData();
				}
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * Gaining focus closes the wheel panel and overlay, restores the area background and records
	 * the view for later keyboard hiding. Losing focus only restores the row background.
	 */
	private void updateEditBg(RelativeLayout rLayout, boolean hasFocus, View v) {
		if (hasFocus) {
			focusedView = v;
			rLayout.setBackgroundResource(R.drawable.white_shape);
			select_layout.setVisibility(View.GONE);
			shipper_area.setBackgroundResource(R.drawable.ship_shape);
			temp_layout.setVisibility(View.GONE);
		} else {
			rLayout.setBackgroundResource(R.drawable.ship_shape);
		}
	}

	// 省份滚动监听，滚动结束后刷新地级市和区县
	OnWheelScrollListener provinceScrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
			ifScroll = true;
		}

		public void onScrollingFinished(WheelView wheel) {
			ifScroll = false;
			area.setAdapter(new ArrayWheelAdapter<String>(AreaUtils.areaNames[wheel.getCurrentItem()]));
			area.setCurrentItem(0);
			city.setAdapter(new ArrayWheelAdapter<String>(AreaUtils.getCityList(AreaUtils.areaIds[wheel.getCurrentItem()][0])));
			city.setCurrentItem(0);
			getAreaData();
		}
	};

	OnWheelScrollListener areaScrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}

		public void onScrollingFinished(WheelView wheel) {
			// Rebuilds only the city wheel, from the current province and the chosen area.
			if (!ifScroll) {
				city.setAdapter(new ArrayWheelAdapter<String>(AreaUtils.getCityList(AreaUtils.areaIds[province.getCurrentItem()][wheel.getCurrentItem()])));
				city.setCurrentItem(0);
				getAreaData();
			}
		}
	};

	OnWheelScrollListener cityScrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}

		public void onScrollingFinished(WheelView wheel) {
			// The city wheel has no dependents, so only the chosen id and label are refreshed.
			if (!ifScroll) {
				getAreaData();
			}
		}
	};
	
	/**
	 * Checks the name, phone, area and address in that order. It shows a toast for the first empty
	 * one and returns false.
	 */
	public boolean checkData() {
		if (Utils.isEmpty(shipper_name.getText().toString())) {
			Utils.displayToast(getContext(), R.string.shipper_name_no);
			return false;
		}
		if (Utils.isEmpty(shipper_phone.getText().toString())) {
			Utils.displayToast(getContext(), R.string.shipper_phone_no);
			return false;
		}
		if (Utils.isEmpty(areaId)) {
			Utils.displayToast(getContext(), R.string.shipper_area_no);
			return false;
		}
		if (Utils.isEmpty(shipper_address.getText().toString())) {
			Utils.displayToast(getContext(), R.string.shipper_address_no);
			return false;
		}
		return true;
	}
	
	/**
	 * Uses the same keys loadData reads, so the result can be passed back to refresh.
	 * SHIPPER_AREA_DESC holds whatever label is shown, including the placeholder text when no area
	 * was chosen.
	 */
	public Map<String, Object> getData() {
		Map<String,Object> returnMap = new HashMap<String, Object>();
		returnMap.put("SHIPPER_NAME", shipper_name.getText().toString());
		returnMap.put("SHIPPER_PHONE", shipper_phone.getText().toString());
		returnMap.put("SHIPPER_AREA", areaId);
		returnMap.put("SHIPPER_AREA_DESC", shipper_area.getText().toString());
		returnMap.put("SHIPPER_ADDRESS", shipper_address.getText().toString());
		return returnMap;
	}

}
