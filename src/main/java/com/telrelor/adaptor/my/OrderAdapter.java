/*
 * Lists orders as rows for OrderActivity. Each row shows the order date, the first goods
 * description and a count badge. Checkbox state is kept in the static isSelected map keyed by
 * position; init resets it when data loads, and checkAll sets every entry. Checkboxes appear only
 * while the activity's optStatus is 2. Taps and long presses on the row layout call back into the
 * activity with the row position.
 */
package com.telrelor.adaptor.my;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.handlogis.R;
import com.telrelor.handlogis.my.OrderActivity;
import com.telrelor.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderAdapter extends BaseAdapter{
    private List<Map<String, Object>> mData = null;
    private LayoutInflater mInflater;
    /**
     * Shared by every instance; keys cover 0 to mData.size() - 1, which getView relies on when it
     * unboxes the entry for its position.
     */
    public static HashMap<Integer,Boolean> isSelected;
    private OrderActivity context;

    public OrderAdapter(OrderActivity context, List<Map<String, Object>> mData){
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.mData = mData;
        init();
    }

    public void refresh(List<Map<String, Object>> mData) {
        this.mData = mData;
        init();
        notifyDataSetChanged();
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("UseSparseArrays")
	private void init() {
        // Rebuilt on each data load, which clears old selections. Example: 4 orders give keys 0 to
        // 3, all false.
        isSelected = new HashMap<Integer,Boolean>();
        for(int i = 0; i < mData.size(); i++) {
            if(isSelected.size() < i+1)
                isSelected.put(i, false);
        }
    }

    /**
     * Applies ifCheck to all current indices, then redraws the visible rows.
     */
    public void checkAll(boolean ifCheck) {
        for(int i = 0; i < mData.size(); i++) {
            isSelected.put(i, ifCheck);
        }
        notifyDataSetChanged();
    }

    public class OrderView {
        TextView my_order_title;
        RelativeLayout my_order_layout;
        TextView my_order_good;
        TextView my_order_good_num;
        public CheckBox order_checkbox;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        OrderView view = null;
        if (convertView == null) {
            view = new OrderView();
            convertView = mInflater.inflate(R.layout.adaptor_my_order, null);
            view.my_order_title = (TextView) convertView.findViewById(R.id.my_order_title);
            view.my_order_layout = (RelativeLayout) convertView.findViewById(R.id.my_order_layout);
            view.my_order_good = (TextView) convertView.findViewById(R.id.my_order_good);
            view.my_order_good_num = (TextView) convertView.findViewById(R.id.my_order_good_num);
            view.order_checkbox = (CheckBox) convertView.findViewById(R.id.order_checkbox);
            convertView.setTag(view);
        } else {
            view = (OrderView) convertView.getTag();
        }
        Map<String,Object> map = mData.get(position);
        view.my_order_title.setText("○ " + map.get("OPT_DATE"));
        String goodDesc = String.valueOf(map.get("GOOD_DESC"));
        if(Utils.isNotEmpty(goodDesc)) {
            // Keeps only the text before the first comma and writes "m3" as "m³". Example:
            // "2m3,boxes" becomes "2m³".
            goodDesc = goodDesc.split(",")[0].replace("m3", "m³");
        } else {
            goodDesc = "无货物记录";
        }
        view.my_order_good.setText(goodDesc);
        String goodNum = String.valueOf(map.get("GOOD_NUM"));
        // The count badge appears only for values above 1. Example: "3" is shown and "1" is
        // hidden. A non-numeric value throws NumberFormatException.
        if(Utils.isNotEmpty(goodNum) && Integer.parseInt(goodNum) > 1) {
            view.my_order_good_num.setVisibility(View.VISIBLE);
            view.my_order_good_num.setText(goodNum);
        } else {
            view.my_order_good_num.setVisibility(View.GONE);
        }
        if(context.optStatus == 2) {
            view.order_checkbox.setVisibility(View.VISIBLE);
            view.order_checkbox.setChecked(isSelected.get(position));
        } else {
            view.order_checkbox.setVisibility(View.GONE);
        }
        // Set on each bind so a recycled row hands the activity its current position.
        view.my_order_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.updateOrder(position);
            }
        });
        view.my_order_layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                context.startDel(position);
                return true;
            }
        });
        view.my_order_title.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch on the title line, so taps there go no further than the
                // title itself.
                return true;
            }
        });
        return convertView;
    }
}
