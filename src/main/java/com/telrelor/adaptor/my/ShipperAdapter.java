/*
 * Binds a list of shipper records, each a map keyed by fields such as SHIPPER_NAME, to rows of the
 * shipper list, and sends row taps back to the owning ShipperActivity. Check states live in the
 * static isSelected map, keyed by row position. init rebuilds that map with every entry false
 * whenever data is set, and checkAll overwrites it before a redraw. getView reuses row holders
 * through the view tag, hides text fields that come out empty, and shows checkboxes only while the
 * activity's optStatus is 2. Each newly inflated row also gets a one-time layout pass that fills
 * its top strip with repeated circle images.
 */
package com.telrelor.adaptor.my;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.handlogis.R;
import com.telrelor.handlogis.my.ShipperActivity;
import com.telrelor.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发货人适配器
 */
public class ShipperAdapter extends BaseAdapter {
	private ShipperActivity context;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mData = null;

	/**
	 * Static, so every adapter instance shares one map. A new adapter or a refresh replaces it,
	 * and getView reads it by position when the checkbox is shown.
	 */
	public static HashMap<Integer, Boolean> isSelected; // 用来控制CheckBox的选中状况

	// 构造函数
	public ShipperAdapter(ShipperActivity context, List<Map<String, Object>> data) {
		this.context = context;
		this.mInflater = LayoutInflater.from(this.context);
		this.mData = data;
		init();// 初始化
	}

	/**
	 * Swapping the list resets every check state to false before the redraw, so selections do not
	 * survive a refresh.
	 */
	public void refresh(List<Map<String, Object>> mData) {
		this.mData = mData;
		init();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id follows the slot rather than the record
		// across refreshes.
		return position;
	}

	@SuppressLint("UseSparseArrays")
	private void init() {
		// The map is fresh each time, so the size test below holds for every index and each
		// position from 0 to size-1 ends up false.
		isSelected = new HashMap<Integer, Boolean>();

		for (int i = 0; i < mData.size(); i++) {
			if (isSelected.size() < i + 1) {
				isSelected.put(i, false);
			}
		}
	}

	/**
	 * Writes the same value for every current row; for example, true with 5 rows sets keys 0 to 4.
	 * It then redraws so the visible checkboxes follow.
	 */
	public void checkAll(boolean ifCheck) {
		for (int i = 0; i < mData.size(); i++) {
			isSelected.put(i, ifCheck);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ShipperView view; // 自定义视图
		// Only freshly inflated rows get a new holder and the top-strip listener; recycled rows
		// reuse both through the tag.
		if (convertView == null) {
			view = new ShipperView();
			convertView = mInflater.inflate(R.layout.adaptor_my_shipper, null);
			view.my_shipper_layout = (LinearLayout) convertView.findViewById(R.id.my_shipper_layout);
			view.top_circle = (ImageView) convertView.findViewById(R.id.top_circle);
			view.shipper_name_layout = (RelativeLayout) convertView.findViewById(R.id.shipper_name_layout);
			view.shipper_name = (TextView) convertView.findViewById(R.id.shipper_name);
			view.shipper_phone = (TextView) convertView.findViewById(R.id.shipper_phone);
			view.shipper_address = (TextView) convertView.findViewById(R.id.shipper_address);
			view.shipper_checkbox = (CheckBox) convertView.findViewById(R.id.shipper_checkbox);
			addTopImg(view.my_shipper_layout, view.top_circle);// 添加顶部视图
			convertView.setTag(view);
		} else {
			view = (ShipperView) convertView.getTag();
		}

		Map<String, Object> map = mData.get(position);

		String temp = String.valueOf(map.get("SHIPPER_NAME"));
		if (Utils.isNotEmpty(temp)) {
			view.shipper_name.setVisibility(View.VISIBLE);
			view.shipper_name.setText(temp);
		} else {
			view.shipper_name.setVisibility(View.GONE);
		}
		temp = String.valueOf(map.get("SHIPPER_PHONE"));
		if (Utils.isNotEmpty(temp)) {
			view.shipper_phone.setVisibility(View.VISIBLE);
			view.shipper_phone.setText(temp);
		} else {
			view.shipper_phone.setVisibility(View.GONE);
		}
		// A missing area description or address counts as empty, not as the text "null".
		temp = (Utils.isEmpty(String.valueOf(map.get("SHIPPER_AREA_DESC"))) ? "" : String.valueOf(map.get("SHIPPER_AREA_DESC")))
				+ (Utils.isEmpty(String.valueOf(map.get("SHIPPER_ADDRESS"))) ? "" : String.valueOf(map.get("SHIPPER_ADDRESS")));
		if (Utils.isNotEmpty(temp)) {
			view.shipper_address.setVisibility(View.VISIBLE);
			view.shipper_address.setText(temp);
		} else {
			view.shipper_address.setVisibility(View.GONE);
		}
		// 分情况显示
		if (context.optStatus == 2) {// 选择
			view.shipper_checkbox.setVisibility(View.VISIBLE);
			// Unboxing the stored Boolean relies on init or checkAll having put a value for this
			// position.
			view.shipper_checkbox.setChecked(isSelected.get(position));
		} else {
			view.shipper_checkbox.setVisibility(View.GONE);
		}

		// Listeners are reattached on each bind so a recycled row reports its current position,
		// not the one it was first built for.
		view.shipper_name_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.updateShipper(position);
			}
		});
		view.shipper_name_layout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				context.startDel(position);
				return true;
			}
		});

		// 消费掉触摸事件
		view.my_shipper_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		return convertView;
	}

	/**
	 * 添加顶部视图
	 * 
	 * @param my_shipper_layout
	 * @param top_circle
	 */
	private void addTopImg(final LinearLayout my_shipper_layout, final ImageView top_circle) {
		// Widths are zero before layout, so the work waits for the first global layout and then
		// unregisters itself, running once per inflated row.
		ViewTreeObserver vto = top_circle.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				top_circle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				float layoutWidth = (float) my_shipper_layout.getWidth();
				int splitW = 20;
				// Counts how many circle-plus-gap slots fit after one leading gap, then drops one
				// for the circle already in the layout. For example, width 700 and circle 30 give
				// floor(680/50) = 13, minus 1 is 12 added circles, each 20 pixels right of the
				// previous one. A count of zero or less adds none.
				int stepNum = (int) Math.floor((layoutWidth - splitW) / (top_circle.getWidth() + splitW)) - 1;
				for (int i = 0; i < stepNum; i++) {
					ImageView iv = new ImageView(context);
					LinearLayout.LayoutParams ivp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					iv.setBackgroundResource(R.drawable.top_circle);
					ivp.leftMargin = splitW;
					my_shipper_layout.addView(iv, ivp);
				}
			}
		});
	}

	// 自定义控件集合
	public class ShipperView {
		LinearLayout my_shipper_layout;
		ImageView top_circle;
		RelativeLayout shipper_name_layout;
		TextView shipper_name, shipper_phone, shipper_address;
		/**
		 * The only holder field visible outside this class.
		 */
		public CheckBox shipper_checkbox;
	}
}
