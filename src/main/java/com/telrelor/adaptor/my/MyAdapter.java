/*
 * Builds a list of grouped sections, where each outer row holds a nested ListView. The nested
 * list's items come from the row map's "list" entry and are drawn by MyItemAdapter. Every nested
 * list gets the item-click listener given to the constructor, so one handler serves clicks in all
 * groups.
 */
package com.telrelor.adaptor.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.telrelor.handlogis.R;
import com.telrelor.utils.Utils;

import java.util.List;
import java.util.Map;

public class MyAdapter extends BaseAdapter {

    private AdapterView.OnItemClickListener onItemClickLitener;
    private List<Map<String, Object>> mData = null;
    private LayoutInflater mInflater;


    public MyAdapter(Context mContext, List<Map<String, Object>> mData, AdapterView.OnItemClickListener onItemClickLitener) {
        mInflater = LayoutInflater.from(mContext);
        this.mData = mData;
        this.onItemClickLitener = onItemClickLitener;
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

    public View getView(final int position, View convertView, ViewGroup parent) {
        MyListView view = null;
        if (convertView == null) {
            view = new MyListView();
            convertView = mInflater.inflate(R.layout.adaptor_my, null);
            view.item_list = (ListView) convertView.findViewById(R.id.item_list);
            convertView.setTag(view);
        } else {
            view = (MyListView) convertView.getTag();
        }
        Map<String, Object> map = mData.get(position);
        // A new inner adapter is made on every bind, so a recycled row always shows the current
        // position's group. The "list" value is cast unchecked and must be a list of maps.
        MyItemAdapter adapter = new MyItemAdapter(convertView.getContext(), (List<Map<String, Object>>)map.get("list"));
        view.item_list.setAdapter(adapter);
        // Called after setAdapter, so it works on this group's items.
        Utils.setListViewHeight(view.item_list);
        // The same listener object is attached to every nested list.
        view.item_list.setOnItemClickListener(onItemClickLitener);

        return convertView;
    }

    class MyListView {
        ListView item_list;
    }

}
