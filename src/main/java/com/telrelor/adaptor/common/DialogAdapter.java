/*
 * Renders the option list of a ListViewDialog as one button per entry. Each entry is a map whose
 * "text" key gives the label and whose optional "icon" key gives a drawable id. A tap reports the
 * position back to the dialog through itemOnclick, and refresh swaps in a new list and asks
 * attached views to rebind.
 */
package com.telrelor.adaptor.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.telrelor.dialog.common.ListViewDialog;
import com.telrelor.handlogis.R;

import java.util.List;
import java.util.Map;

public class DialogAdapter extends BaseAdapter {

	private List<Map<String, Object>> mData = null;
	private LayoutInflater mInflater;
	private ListViewDialog dialog;

	public DialogAdapter(Context context, List<Map<String, Object>> arrayList, ListViewDialog dialog) {
		mInflater = LayoutInflater.from(context);
		this.dialog = dialog;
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
		DialogView dialogView;
		if(convertView == null) {
			dialogView = new DialogView();
			convertView = mInflater.inflate(R.layout.adaptor_dialog, null);
			dialogView.btn = (Button) convertView.findViewById(R.id.dialog_btn);
			convertView.setTag(dialogView);
		}else {
			dialogView = (DialogView)convertView.getTag();
		}
		// The background depends on where the row sits: a lone item gets btn_shape_select;
		// otherwise the first gets top_shape_select, the last bottom_shape_select and the rest
		// btn_def_select, so three items show top, default and bottom.
		if(mData.size()==1) {
			dialogView.btn.setBackgroundResource(R.drawable.btn_shape_select);
		}else if(position==0){
    		dialogView.btn.setBackgroundResource(R.drawable.top_shape_select);
    	}else if(position==mData.size()-1) {
    		dialogView.btn.setBackgroundResource(R.drawable.bottom_shape_select);
    	}else {
    		dialogView.btn.setBackgroundResource(R.drawable.btn_def_select);
    	}
		Map<String, Object> map = mData.get(position);
		dialogView.btn.setText(String.valueOf(map.get("text")));
		if(map.get("icon")!=null) {
			// The icon value is turned into text and parsed as an int resource id, so a value that
			// is not an integer string throws NumberFormatException; the icon is drawn left of the
			// label with 10 px padding.
			dialogView.btn.setCompoundDrawablesWithIntrinsicBounds(Integer.parseInt(String.valueOf(map.get("icon"))), 0, 0, 0);
			dialogView.btn.setCompoundDrawablePadding(10);
		}
		dialogView.btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.itemOnclick(position);
			}
		});
		return convertView;
	}

	class DialogView {
		Button btn;
	}
}
