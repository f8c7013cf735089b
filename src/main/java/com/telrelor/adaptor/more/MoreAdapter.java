/*
 * Feeds a list with two-text rows built from the maps in the supplied list, with title and
 * description taken from each map's "MORE_TITLE" and "MORE_DESC" entries. Rows are recycled
 * through a holder stored as the view's tag. refresh swaps in a new list and has the list redraw.
 */
package com.telrelor.adaptor.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telrelor.handlogis.R;

import java.util.List;
import java.util.Map;

/**
 * 设置更多内容
 */
public class MoreAdapter extends BaseAdapter{
    private List<Map<String, Object>> mData = null;
    private LayoutInflater mInflater;

    public MoreAdapter(Context mContext, List<Map<String, Object>> mData){
        mInflater = LayoutInflater.from(mContext);
        this.mData = mData;
    }

    /**
     * Only the reference is replaced; notifyDataSetChanged makes the attached list call getCount
     * and getView again with the new data.
     */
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
        MoreView holder = null;
        if (convertView == null) {
            holder = new MoreView();
            convertView = mInflater.inflate(R.layout.adaptor_more, null);
            holder.title = (TextView) convertView.findViewById(R.id.more_title);
            holder.desc = (TextView) convertView.findViewById(R.id.more_desc);
            convertView.setTag(holder);
        } else {
            holder = (MoreView) convertView.getTag();
        }
        Map<String, Object> map = mData.get(position);
        // String.valueOf turns a missing key into the text "null" instead of throwing.
        holder.title.setText(String.valueOf(map.get("MORE_TITLE")));
        holder.desc.setText(String.valueOf(map.get("MORE_DESC")));
        return convertView;
    }

    class MoreView {
        TextView title;
        TextView desc;
    }

}
