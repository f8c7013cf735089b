/*
 * Binds shipment-history rows for HisActivity, where each row is a map of server fields shown as a
 * date title, a short goods line, a count badge and a SlipButton reflecting order status. Toggling
 * the slip button asks the activity to update that position's status, and tapping the row opens
 * ShipViewActivity with the row's whole map. Views are looked up once per inflated row and cached
 * in a HisFahuoView tag, so recycled rows are only rebound.
 */
package com.telrelor.adaptor.home;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.handlogis.R;
import com.telrelor.handlogis.home.HisActivity;
import com.telrelor.handlogis.home.ShipViewActivity;
import com.telrelor.utils.Utils;
import com.telrelor.widget.slipButton.SlipButton;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class HisFahuoAdapter extends BaseAdapter {

	private List<Map<String, Object>> mData = null;
	private LayoutInflater mInflater;
	private HisActivity context;
	
	public HisFahuoAdapter(HisActivity context, List<Map<String, Object>> arrayList) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.mData = arrayList;
	}
	
	public void refresh(List<Map<String, Object>> arrayList){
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
		HisFahuoView fahuoView;
		if(convertView == null) {
			fahuoView = new HisFahuoView();
			convertView = mInflater.inflate(R.layout.adaptor_his_fahuo, null);
			fahuoView.fahuo_his_title = (TextView) convertView.findViewById(R.id.fahuo_his_title);
			fahuoView.fahuo_his_layout = (RelativeLayout) convertView.findViewById(R.id.fahuo_his_layout);
			fahuoView.fahuo_his_good = (TextView) convertView.findViewById(R.id.fahuo_his_good);
			fahuoView.fahuo_his_good_num = (TextView) convertView.findViewById(R.id.fahuo_his_good_num);
			fahuoView.slip_btn = (SlipButton) convertView.findViewById(R.id.slip_btn);
			convertView.setTag(fahuoView);
		}else {
			fahuoView = (HisFahuoView) convertView.getTag();
		}
		final Map<String, Object> map = mData.get(position);
		fahuoView.fahuo_his_title.setText("○ " + map.get("OPT_DATE"));
		String goodDesc = String.valueOf(map.get("GOOD_DESC"));
		// Only the text before the first comma is shown, with m3 turned into m³, so "Box 2m3,Bag"
		// becomes "Box 2m³"; otherwise the fixed fallback text is shown.
		if(Utils.isNotEmpty(goodDesc)) {
			String[] split = goodDesc.split(",");
			goodDesc = split[0].replace("m3", "m³");
		}else {
			goodDesc = "无货物记录";
		}
		fahuoView.fahuo_his_good.setText(goodDesc);
		String goodNum = String.valueOf(map.get("GOOD_NUM"));
		// The count badge appears only for counts above 1, so a single item shows no number; the
		// text must parse as an int or parseInt throws.
		if(Utils.isNotEmpty(goodNum) && Integer.parseInt(goodNum)>1) {
			fahuoView.fahuo_his_good_num.setVisibility(View.VISIBLE);
			fahuoView.fahuo_his_good_num.setText(goodNum);
		}else {
			fahuoView.fahuo_his_good_num.setVisibility(View.GONE);
		}
		String orderStatus = String.valueOf(map.get("ORDER_STATUS"));
		if(Utils.isNotEmpty(orderStatus) && "1".equals(orderStatus)) {
			fahuoView.slip_btn.setCheck(true);
		}else {
			fahuoView.slip_btn.setCheck(false);
		}
		
		// The listener ignores the new check state and passes only the position to the activity.
		fahuoView.slip_btn.SetOnChangedListener(new SlipButton.OnChangedListener() {
			@Override
			public void OnChanged(boolean CheckState) {
				context.updateOrderStatus(position);
			}
		});
		
		fahuoView.fahuo_his_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The cast needs the row map to be Serializable, or it throws ClassCastException
				// before the activity starts.
				intent.putExtra("shipMap", (Serializable) map);
				context.startActivity(intent.setClass(context, ShipViewActivity.class));
			}
		});
		fahuoView.fahuo_his_title.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch on the title, so it does not reach the click
				// handling of any view that contains it.
				return true;
			}
		});
		return convertView;
	}
	
	/**
	 * Holds the row's child views so findViewById runs only when a row is first inflated.
	 */
	class HisFahuoView {
		TextView fahuo_his_title;
		RelativeLayout fahuo_his_layout;//item view
		TextView fahuo_his_good;//货物描述
		TextView fahuo_his_good_num;//货物数量
		SlipButton slip_btn;
	}
	
}
