/*
 * Binds order-history rows for HisActivity from maps of server fields: company, route, order
 * number, up to three goods lines, the current status with its date, and a collect button. Besides
 * filling the widgets, it copies the order id, goods string, status, status date and collect flag
 * onto the HisOrderView holder kept as the row tag. A tap on the collect button calls the
 * activity's updateCollect with the position. A tap on the row starts OrderViewActivity for a
 * result, carrying the row map and its position.
 */
package com.telrelor.adaptor.home;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.handlogis.R;
import com.telrelor.handlogis.home.HisActivity;
import com.telrelor.handlogis.home.OrderViewActivity;
import com.telrelor.utils.Utils;
import com.telrelor.view.HisOrderView;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class HisOrderAdapter extends BaseAdapter {

	private List<Map<String, Object>> mData = null;
	private LayoutInflater mInflater;
	private HisActivity context;

	public HisOrderAdapter(HisActivity context, List<Map<String, Object>> arrayList) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.mData = arrayList;
	}

	public void refresh(List<Map<String, Object>> arrayList) {
		this.mData = arrayList;
		this.notifyDataSetChanged();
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HisOrderView orderView;
		if(convertView == null) {
			orderView = new HisOrderView();
			convertView = mInflater.inflate(R.layout.adaptor_his_order, null);
			orderView.company_name = (TextView) convertView.findViewById(R.id.company_name);
			orderView.company_line = (TextView) convertView.findViewById(R.id.company_line);
			orderView.order_code = (TextView) convertView.findViewById(R.id.order_code);
			orderView.huowu1 = (TextView) convertView.findViewById(R.id.huowu1);
			orderView.huowu2_layout = (RelativeLayout) convertView.findViewById(R.id.huowu2_layout);
			orderView.huowu2 = (TextView) convertView.findViewById(R.id.huowu2);
			orderView.huowu3_layout = (RelativeLayout) convertView.findViewById(R.id.huowu3_layout);
			orderView.huowu3 = (TextView) convertView.findViewById(R.id.huowu3);
			orderView.curr_status = (TextView) convertView.findViewById(R.id.curr_status);
			orderView.curr_status_time = (TextView) convertView.findViewById(R.id.curr_status_time);
			orderView.order_collect = (Button) convertView.findViewById(R.id.order_collect);
			orderView.item_view = (RelativeLayout) convertView.findViewById(R.id.item_view);
			orderView.curr_status_layout = (RelativeLayout) convertView.findViewById(R.id.curr_status_layout);
			convertView.setTag(orderView);
		}else {
			orderView = (HisOrderView) convertView.getTag();
		}
		
		final Map<String, Object> map = mData.get(position);
		orderView.company_name.setText(String.valueOf(map.get("COMPANY_NAME")));
		orderView.company_line.setText(String.valueOf(map.get("COMPANY_LINE")));
		orderView.order_code.setText("NO."+map.get("ORDER_ID"));
		orderView.orderCode = String.valueOf(map.get("ORDER_ID"));
		orderView.companyGoods = String.valueOf(map.get("COMPANY_GOODS"));
		// Reset first, so a recycled row drops the goods lines of the row it showed before.
		orderView.huowu1.setText("");
		orderView.huowu2_layout.setVisibility(View.GONE);
		orderView.huowu3_layout.setVisibility(View.GONE);
		if(Utils.isNotEmpty(orderView.companyGoods)) {
			// Goods entries are joined by the literal text "abc". The first piece fills huowu1,
			// the second fills huowu2, and every later piece overwrites huowu3, so
			// "A,2m3abcBabcCabcD" shows "A,2m³", "B" and "D".
			String[] goodsArr = orderView.companyGoods.split("abc");
			int i=0;
			for(String value : goodsArr){
				value = value.replace("m3", "m³");
				if(i==0) {
					orderView.huowu1.setText(value);
				}else if(i==1) {
					orderView.huowu2_layout.setVisibility(View.VISIBLE);
					orderView.huowu2.setText(value);
				}else {
					orderView.huowu3_layout.setVisibility(View.VISIBLE);
					orderView.huowu3.setText(value);
				}
				i++;
			}
		}
		orderView.orderStatus = String.valueOf(map.get("ORDER_STATUS"));
		orderView.curr_status.setText(String.valueOf(map.get("STATUS_NAME")));
		// The date is shown through Utils.formatDateToChina with a leading 于, while the raw
		// STATUS_DATE string is kept on the holder.
		orderView.curr_status_time.setText("于"+Utils.formatDateToChina(String.valueOf(map.get("STATUS_DATE"))));
		orderView.statusTime = String.valueOf(map.get("STATUS_DATE"));
		
		// Any value other than "0" counts as collected, including a missing key, which
		// String.valueOf turns into "null".
		if(!"0".equals(String.valueOf(map.get("IF_COLLECT")))) {
			orderView.order_collect.setBackgroundResource(R.drawable.order_collect2);
			orderView.order_collect.setText(R.string.collect2);
			orderView.ifCollect = true;
		}else {
			orderView.order_collect.setBackgroundResource(R.drawable.order_collect);
			orderView.order_collect.setText(R.string.collect);
			orderView.ifCollect = false;
		}
		
        orderView.order_collect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.updateCollect(position);
			}
		});
        
        orderView.item_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The extras carry a flag of "1", the row map as orderGoods and the row position
				// as hisIndex; the cast needs the map to be Serializable or it throws
				// ClassCastException.
				intent.putExtra("flag", "1");
				intent.putExtra("orderGoods", (Serializable) map);
				intent.putExtra("hisIndex", position);
				// Request code 0 routes the result back to HisActivity's onActivityResult.
				context.startActivityForResult(intent.setClass(context, OrderViewActivity.class), 0);
			}
		});

		orderView.curr_status_layout.setBackgroundResource(R.drawable.white_def);
		// Padding is set after the background because setting a background drawable can replace
		// the view's padding with the drawable's own; the values are in pixels.
		orderView.curr_status_layout.setPadding(0, 8, 0, 8);
		return convertView;
	}
}
