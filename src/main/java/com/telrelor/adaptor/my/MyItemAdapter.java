/*
 * Draws the rows inside one group of the nested list. Each row shows a "text" entry and an
 * optional "desc" entry with its own colour. Its rounded background is chosen by its place in the
 * group, and the map's "group_idx" is stored as its view id.
 */
package com.telrelor.adaptor.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrelor.handlogis.R;
import com.telrelor.utils.Utils;

import java.util.List;
import java.util.Map;

public class MyItemAdapter extends BaseAdapter {
    private List<Map<String, Object>> mData = null;
    private LayoutInflater mInflater;

    public MyItemAdapter(Context mContext, List<Map<String, Object>> mData) {
        mInflater = LayoutInflater.from(mContext);
        this.mData = mData;
    }

    public void refresh(List<Map<String, Object>> mData) {
        this.mData = mData;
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

    public View getView(int position, View convertView, ViewGroup parent) {
        DialogView view = null;
        if (convertView == null) {
            view = new DialogView();
            convertView = mInflater.inflate(R.layout.adaptor_my_item, null);
            view.my_item_layout = (LinearLayout) convertView.findViewById(R.id.my_item_layout);
            view.my_item_text = (TextView) convertView.findViewById(R.id.my_item_text);
            view.my_item_desc = (TextView) convertView.findViewById(R.id.my_item_desc);
            convertView.setTag(view);
        } else {
            view = (DialogView) convertView.getTag();
        }

        // A lone row gets the all-round shape; otherwise the first row gets the top shape, the
        // last the bottom shape, and the rest the plain one. Example with 3 rows: 0 takes the top
        // shape, 1 the default and 2 the bottom.
        if(mData.size() == 1) {
            view.my_item_layout.setBackgroundResource(R.drawable.white_shape_select);
        } else {
            if(position == 0) {
                view.my_item_layout.setBackgroundResource(R.drawable.top_shape_white_select);
            } else if(position == mData.size() - 1) {
                view.my_item_layout.setBackgroundResource(R.drawable.bottom_shape_white_select);
            } else {
                view.my_item_layout.setBackgroundResource(R.drawable.white_def_select);
            }
        }
        Map<String, Object> map = mData.get(position);
        view.my_item_text.setText(String.valueOf(map.get("text")));
        // String.valueOf turns a missing "desc" into the text "null", and that text is what gets
        // checked.
        if(Utils.isNotEmpty(String.valueOf(map.get("desc")))) {
            view.my_item_desc.setText(String.valueOf(map.get("desc")));
            // "0" takes the layout's colour. Any other value is parsed as a decimal int colour,
            // and a non-numeric value throws NumberFormatException.
            if(!"0".equals(String.valueOf(map.get("descColor")))) {
                view.my_item_desc.setTextColor(Integer.parseInt(String.valueOf(map.get("descColor"))));
            } else {
                view.my_item_desc.setTextColor(convertView.getResources().getColor(R.color.order_color));
            }
        } else {
            // A recycled row must not keep the description of the row it showed before.
            view.my_item_desc.setText("");
        }
        // Set on every bind, recycled rows included, so a listener handed this view can read the
        // row's group index through getId. A missing or non-numeric "group_idx" throws
        // NumberFormatException.
        convertView.setId(Integer.parseInt(String.valueOf(map.get("group_idx"))));
        return convertView;
    }

    class DialogView {
        int group_idx;
        LinearLayout my_item_layout;
        TextView my_item_text;
        TextView my_item_desc;
    }
}
